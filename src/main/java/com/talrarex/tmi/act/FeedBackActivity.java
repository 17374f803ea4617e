/*
 * A feedback screen: it sends the typed suggestion, together with the current user's phone number,
 * to Config.URL_ADD_SUGGEST through NetFactory. The reply comes back as a Message on the handler
 * field, which shows a toast-style alert. On success the screen closes; on timeout it stays open
 * so the user can retry.
 */
package com.talrarex.tmi.act;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.SysUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedBackActivity extends BaseAction implements
		android.view.View.OnClickListener {
	private ImageView img_back;
	private TextView tv_handup;
	private EditText et_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		initSystemBar(this);
		LoadView();
	}

	private void LoadView() {
		// From KitKat on, the root layout is padded at the top by the status bar height from
		// SysUtils.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) this.findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back = (ImageView) this.findViewById(R.id.img_back);
		tv_handup = (TextView) this.findViewById(R.id.tv_handup);
		et_content = (EditText) this.findViewById(R.id.et_content);
		tv_handup.setOnClickListener(this);
		img_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.tv_handup:
			handsupContent();
			break;

		default:
			break;
		}
	}

	private void handsupContent() {
		String suggest = et_content.getText().toString();
		// Empty input only shows a prompt, and no request is sent.
		if(TextUtils.isEmpty(suggest)){
			AlertMsgL("请输入反馈内容");
		}else{
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("suggest", suggest));
			// The phone value comes from AppCfg's current user, so a user must be logged in before
			// this screen submits.
			list.add(new BasicNameValuePair("phone", AppCfg._instance
					.getCurrentUser().getPhone()));
			Log.e("info", "list = " + list.toString());
			NetFactory.instance().commonHttpCilent(handler, context,
					Config.URL_ADD_SUGGEST, list);
		}
	}

	/**
	 * Created during activity construction, so it is bound to the main thread's looper and its
	 * messages can update the UI.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 0 and 1 are both handled as success and close the screen.
			case 0:
				AlertMsgL("反馈成功");
				finish();
				break;
			case 1:
				AlertMsgL("反馈成功");
				finish();
				break;
			// 101 is handled as a network timeout. The activity stays open with the text intact,
			// and any other code is ignored.
			case 101:
				AlertMsgL("网络超时");
				break;
			default:
				break;
			}
		}
	};
}
