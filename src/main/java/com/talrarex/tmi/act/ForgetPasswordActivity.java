/*
 * Drives a password-reset screen: the phone number is checked locally, one request asks the server
 * to send a verification code, and a second request carrying that code and a new password performs
 * the reset. Both requests go to the same reset URL through NetFactory. They differ in the type
 * value and in which fields are filled, and their replies arrive on separate Handlers. A
 * successful code request starts a worker thread that counts down 60 seconds. It shares second and
 * isFinish with the changeText Handler, which relabels the code button and finally re-enables it.
 */
package com.talrarex.tmi.act;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.CheckTextFromat;
import com.talrarex.tmi.util.SysUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ForgetPasswordActivity extends BaseAction implements
		View.OnClickListener {
	private EditText phoneEdit, valicateCodeEdit,et_pwd1,et_pwd2;
	private Button getCodeBtn;
	private ImageView img_back;
	private TextView submitBtn;
	
	/**
	 * Keeps the current countdown worker so that a new countdown can interrupt the previous one
	 * before starting.
	 */
	private Thread countDown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_passwrod);
		initSystemBar(this);
		LoadView();
	}
	
	private void LoadView() {
		
		// On KitKat and later, the root layout is padded at the top by the status bar height
		// returned by SysUtils.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back=(ImageView)findViewById(R.id.img_back);
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		valicateCodeEdit = (EditText) findViewById(R.id.valicateCodeEdit);
		getCodeBtn = (Button) findViewById(R.id.getCodeBtn);
		et_pwd1 = (EditText) findViewById(R.id.et_pwd1);
		et_pwd2 = (EditText) findViewById(R.id.et_pwd2);
		submitBtn = (TextView) findViewById(R.id.submitBtn);

		img_back.setOnClickListener(this);
		getCodeBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.img_back:
			finish();
			break;
		case R.id.getCodeBtn:
			// Hides the soft keyboard from the focused view's window before the code request is
			// validated and sent.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			validate();
			break;
		case R.id.submitBtn:// 重置密码
			
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure, showing a message and
	 * focusing that field. The order is: empty phone, phone format, empty code, empty password,
	 * password length outside 6 to 16, then mismatch with the confirmation. A 5- or 17-character
	 * password fails the length check.
	 */
	private void submit() { // 确认提交修改
		String phone = phoneEdit.getText().toString();
		String pwd1 = et_pwd1.getText().toString();
		String pwd2 = et_pwd2.getText().toString();
		String vcode = valicateCodeEdit.getText().toString();


		if (phone.equals("")) {
			AlertMsgS("请输入手机号");
			phoneEdit.requestFocus();
			phoneEdit.findFocus();
		} else if (!CheckTextFromat.checkPhoneNumber(phone)) {
			AlertMsgS("手机号码有误");
			phoneEdit.requestFocus();
			phoneEdit.findFocus();
		} else if (vcode.equals("")) {
			AlertMsgS("请输入验证码");
			valicateCodeEdit.requestFocus();
			valicateCodeEdit.findFocus();
		} else if (pwd1.equals("")) {
			AlertMsgS("请输入密码");
			et_pwd1.requestFocus();
			et_pwd1.findFocus();
		} else if (pwd1.length() < 6 || pwd1.length() > 16) {
			AlertMsgS("请输入6-16位密码");
			et_pwd1.requestFocus();
			et_pwd1.findFocus();
		} else if (!pwd2.equals(pwd1)) {
			AlertMsgS("两次密码不一致");
			et_pwd2.requestFocus();
			et_pwd2.findFocus();
		} else {

			// Sends type 2 with the phone as username, the new password and the code, leaving
			// userid and oldpassword empty; the reply goes to submitHandler.
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("type", "2"));
			list.add(new BasicNameValuePair("userid", ""));
			list.add(new BasicNameValuePair("username", phone));
			list.add(new BasicNameValuePair("oldpassword", ""));
			list.add(new BasicNameValuePair("newpassword", pwd1));
			list.add(new BasicNameValuePair("validatecode", vcode));
			NetFactory.instance().commonHttpCilent(submitHandler, context,
					Config.URL_REQUEST_RESETPWD, list);

		}
	}

	/**
	 * Only the phone number is checked here, and the two password reads discard their results. On
	 * success, focus moves to the code field and a type 3 request with every other field empty is
	 * sent, answered on getCode.
	 */
	private void validate() { // 获取验证码
		String phone = phoneEdit.getText().toString();
		et_pwd1.getText().toString();
		et_pwd2.getText().toString();

		if (phone.equals("")) {
			AlertMsgS("请输入手机号");
			phoneEdit.requestFocus();
			phoneEdit.findFocus();
		} else if (!CheckTextFromat.checkPhoneNumber(phone)) {
			AlertMsgS("手机号码有误");
			phoneEdit.requestFocus();
			phoneEdit.findFocus();
		} else {
			valicateCodeEdit.requestFocus();
			valicateCodeEdit.findFocus();

			List<NameValuePair> list = new ArrayList<NameValuePair>();

			list.add(new BasicNameValuePair("type", "3"));
			list.add(new BasicNameValuePair("userid", ""));
			list.add(new BasicNameValuePair("username", phone));
			list.add(new BasicNameValuePair("oldpassword", ""));
			list.add(new BasicNameValuePair("newpassword", ""));
			list.add(new BasicNameValuePair("validatecode", ""));
			NetFactory.instance().commonHttpCilent(getCode, context,
					Config.URL_REQUEST_RESETPWD, list);
		}

	}

	/**
	 * what 0 starts the countdown. what 1 carries a Map in obj, where status 204 shows the
	 * unregistered-phone message and anything else shows a generic failure. 101 shows a timeout.
	 */
	Handler getCode = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				CountDown();
				break;
			case 1:
				Map map = (Map) msg.obj;
				
				if(("" + map.get("status")).equals("204"))
					AlertMsgS("手机号未注册");
				else 
					AlertMsgS("获取验证码失败");
				break;
			case 101:
				AlertMsgL("超时");
			default:
				break;
			}
		};
	};

	/**
	 * what 0 reports success and closes the screen. what 1 maps status 302 to an expired code, 303
	 * to a wrong code and any other status to a general failure.
	 */
	Handler submitHandler = new Handler() {
		public void handleMessage(Message msg) {
			Map map = (Map) msg.obj;
			switch (msg.what) {
			case 0:
				AlertMsgS("密码重置成功，请登录");
				finish();
				break;
			case 1:
				String sta = map.get("status").toString();
				if (sta.equals("302")) 
					AlertMsgS("验证码失效");
				else if (sta.equals("303")) 
					AlertMsgS("验证码错误");
				else 
					AlertMsgS("执行失败");
				break;
			case 101:
				AlertMsgL("操作超时");
			default:
				break;
			}
		};
	};

	/**
	 * Seconds left and the loop's stop flag, written by the worker thread and, on the UI thread,
	 * by CountDown and finish.
	 */
	private int second = 60;
	private boolean isFinish = false;
	/**
	 * Lets the worker touch the button only through messages: 1 shows the remaining seconds, and 2
	 * restores the label, color and enabled state.
	 */
	Handler changeText = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getCodeBtn.setText("" + second + "秒后再次获取");
				break;
			case 2:
				getCodeBtn.setEnabled(true);
				getCodeBtn.setText("获取验证码");
				getCodeBtn.setTextColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
			}
		};
	};

	private void CountDown() {
		getCodeBtn.setEnabled(false);
		getCodeBtn.setTextColor(getResources().getColor(R.color.dimwhile));
		// Interrupting a live earlier worker makes it return from sleep. Any exception here is
		// ignored, including the one raised before any worker exists.
		try {
			if (countDown.isAlive())
				countDown.interrupt();
		} catch (Exception e) {
		}
		second = 60;
		isFinish = false;
		countDown = new Thread(new Runnable() {
			@Override
			public void run() {
				// x counts 100 ms ticks, so every tenth tick is about one second. After 10 ticks
				// the label update is posted and second drops from 60 to 59. After 600 ticks
				// second reaches 0, the loop stops and message 2 re-enables the button.
				int x = 0;
				while (!isFinish) {
					try {
						Thread.sleep(100);
						x++;
					} catch (InterruptedException e) {
						return; // a newer countdown took over
					}
					if (x % 10 == 0) {
						changeText.sendEmptyMessage(1);
						second--;
						if (second == 0) {
							isFinish = true;
							changeText.sendEmptyMessage(2);
						}
					}
				}
			}
		});
		countDown.start();
	}


	@Override
	public void finish() {
		// Ends the worker loop at its next check, so no further updates are posted after the
		// screen closes.
		isFinish = true;
		super.finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When a view has focus, the touch hides the keyboard and returns whether it was hidden;
		// otherwise normal handling applies.
		if (getCurrentFocus() != null) {
			InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			return mInputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}

}
