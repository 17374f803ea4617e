/*
 * Shows a profile screen whose head area opens LoginActivity, and opens ModifyUserInfo on top of
 * itself straight away when MainActivity.IsNoType is set at load time.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talrarex.tmi.R;
import com.talrarex.tmi.util.SysUtils;

public class MySelfPanel extends BaseAction implements View.OnClickListener{
	
	private RelativeLayout		rl_head;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myself);
		initSystemBar(this);
		LoadView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	private void LoadView()
	{
		// On KitKat and later the root layout gets top padding equal to the status bar height from
		// SysUtils, so its content starts below that bar.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout)findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		
		rl_head		=	(RelativeLayout)findViewById(R.id.rl_head);
		rl_head.setOnClickListener(this);
		
		// This check runs only from onCreate (onResume adds nothing), so the jump to
		// ModifyUserInfo happens once per creation of this activity, not on every return to it.
		if (MainActivity.IsNoType) {
			Intent intent = new Intent(context,ModifyUserInfo.class);
			startActivity(intent);
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.rl_head:{
				Intent intent = new Intent(context,LoginActivity.class);
				startActivity(intent);
			}
			break;
		}
	}
}
