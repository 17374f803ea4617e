/*
 * Shows the search layout, padding its root by the status-bar height on KitKat and later; onClick
 * has an empty body and no view is registered with it.
 */
package com.talrarex.tmi.act;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.talrarex.tmi.R;
import com.talrarex.tmi.util.SysUtils;

public class SearchPanel extends BaseAction implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		this.initSystemBar(this);
		LoadView();
	}

	private void LoadView() {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
	}

	@Override
	public void onClick(View v) {
	}
	
}
