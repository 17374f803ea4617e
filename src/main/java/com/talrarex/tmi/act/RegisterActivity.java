/*
 * Drives a phone-number registration screen where the user enters a phone number, two passwords
 * and an SMS code, picks a user type in a dialog, and must keep the agreement box ticked.
 * Requesting a code and submitting both run the same ordered field checks, then post name/value
 * pairs through NetFactory. The reply comes back as a Message on one of the Handlers here. A
 * successful code request (what 0) starts a ticker thread that shares the second and isFinish
 * fields with the UI thread and posts to changeText to update the button.
 */
package com.talrarex.tmi.act;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class RegisterActivity extends BaseAction implements View.OnClickListener {
	// 标题栏
	ImageView img_back;
	// 注册用户参数
	EditText phoneEdit, et_pwd1, et_pwd2, valicateCodeEdit;
	RelativeLayout rl_user_type;			//用户类型选择
	TextView tv_user_type;					//用户类型
	// 注册用户服务
	Button getCodeBtn, manualBtn, submitBtn;
	// 同意协议选择框
	CheckBox manualCheckBox;
	// 是否同意用户协议
	boolean agreement = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		this.initSystemBar(this);
		LoadView();
	}

	private void LoadView() {
		// On KitKat and later the root layout is padded by the status-bar height from SysUtils, so
		// content starts below the status bar.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		
		img_back = (ImageView) findViewById(R.id.img_back);
		// 注册用户参数
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		et_pwd1 = (EditText) findViewById(R.id.et_pwd1);
		et_pwd2 = (EditText) findViewById(R.id.et_pwd2);
		valicateCodeEdit = (EditText) findViewById(R.id.valicateCodeEdit);
		// 注册用户服务
		getCodeBtn = (Button) findViewById(R.id.getCodeBtn);
		manualBtn = (Button) findViewById(R.id.manualBtn);
		manualCheckBox = (CheckBox) findViewById(R.id.manualCheckBox);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		
		rl_user_type = (RelativeLayout) findViewById(R.id.rl_user_type);
		tv_user_type = (TextView) findViewById(R.id.tv_user_type);

		// 监听
		img_back.setOnClickListener(this);
		rl_user_type.setOnClickListener(this);
		getCodeBtn.setOnClickListener(this);
		manualBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		manualCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean check) {
				agreement = check;
			}
		});
	}

	/** 点击监听 */
	@Override
	public void onClick(View v) {
		// 返回
		if (v.getId() == R.id.img_back) {
			finish();
		} 
		//选择用户类型
		else if(v.getId()==R.id.rl_user_type){
			// Hides the soft keyboard using the focused view's window token before opening the
			// picker.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        
	        Intent intent = new Intent(this.context, DialogSelectOne.class);
	        // Request code 101 pairs with onActivityResult, which ignores every other request
	        // code.
	        intent.putExtra("type", 2);
	        startActivityForResult(intent, 101);
		}
		// 获取验证码
		else if (v.getId() == R.id.getCodeBtn) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			validate();
		}
		// 服务协议
		else if (v.getId() == R.id.manualBtn) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			Intent intent = new Intent(this.context,WebBrowserActivity.class);
			intent.putExtra("param_title","用户协议");
			intent.putExtra("param_url", getString(R.string.agreement));
			startActivity(intent);
		} else if (v.getId() == R.id.submitBtn) {
			// Only the agreement flag is checked here; the field checks run inside register().
			if (agreement==false) {
				AlertMsgL("请阅读《用户协议》 并在同意协议后进行注册");
			} else {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				register();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code picks the label: 1 and 2 map to the first two types, and any other
		// positive code, e.g. 3, maps to the third. A zero or negative code, such as
		// RESULT_CANCELED (0) or RESULT_OK (-1), leaves the label unchanged.
		if(requestCode==101&&resultCode>0){
			if(resultCode==1){
				tv_user_type.setText("项目方");
			}else if(resultCode==2){
				tv_user_type.setText("项目中介");
			}else{
				tv_user_type.setText("资金方");
			}
		}
	}

	// 发起注册
	private void register() {
		String phone = phoneEdit.getText().toString();
		String pwd1 = et_pwd1.getText().toString();
		String pwd2 = et_pwd2.getText().toString();
		String valicate = valicateCodeEdit.getText().toString();
		
		// Checks run in this order and stop at the first failure, which shows a short message and
		// focuses that field. The order is: empty phone, bad phone format, empty code, empty
		// password, password length, then a mismatched confirmation.
		if (phone.equals("")) {
			this.AlertMsgS("请输入手机号");
			phoneEdit.requestFocus();
			phoneEdit.findFocus();
		} else if (!CheckTextFromat.checkPhoneNumber(phone)) {
			this.AlertMsgS("手机号码有误");
			phoneEdit.requestFocus();
			phoneEdit.findFocus();
		} else if(valicate.equals("")){
			this.AlertMsgS("请输入验证码");
			valicateCodeEdit.requestFocus();
			valicateCodeEdit.findFocus();
		} else if(pwd1.equals("")){
			this.AlertMsgS("请输入密码");
			et_pwd1.requestFocus();
			et_pwd1.findFocus();
		} else if(pwd1.length()<6||pwd1.length()>16){
			this.AlertMsgS("请输入6-16位密码");
			et_pwd1.requestFocus();
			et_pwd1.findFocus();
		} else if(!pwd2.equals(pwd1)){
			this.AlertMsgS("两次密码不一致");
			et_pwd2.requestFocus();
			et_pwd2.findFocus();
		} else{
			// 准备参数
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("username", phone)); // 手机号码
			list.add(new BasicNameValuePair("codeidentity", valicate)); // 验证码
			list.add(new BasicNameValuePair("password", pwd1)); // 账户密码
			// 发起请求
			NetFactory.instance().commonHttpCilent(registerMethod, context,Config.URL_USER_REGISTER, list);
		}
	}

	/**
	 * Runs on the main thread. what 0 means success and closes the screen. what 1 carries a map
	 * whose "status" selects a message (201 already registered, 300 wrong code), and any other
	 * status shows nothing. 101 is a timeout.
	 */
	Handler registerMethod = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			 
			case 0:
				AlertMsgL("注册成功，请登录");
				finish();
				break;

			case 1:
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				// For what 1 the map must contain "status", since toString() is called on it
				// directly.
				String status = map.get("status").toString();
				if (status.equals("201")) {
					AlertMsgS("手机号码已经被注册");
				} else if (status.equals("300")) {
					AlertMsgS("验证码错误");
				}
				break;
			case 101: {
				AlertMsgL("超时");
				break;
			}
			}
		};
	};

	// 发送验证码
	private void validate() {
		// Runs the same checks as register() except for the code field, because the code has not
		// been sent yet; the password fields are checked even though only the phone is sent.
		String phone = phoneEdit.getText().toString();
		String pwd1 = et_pwd1.getText().toString();
		String pwd2 = et_pwd2.getText().toString();
		if (phone.equals("")) {
			this.AlertMsgS("请输入手机号");
			phoneEdit.requestFocus();
			phoneEdit.findFocus();
		} else if (!CheckTextFromat.checkPhoneNumber(phone)) {
			this.AlertMsgS("手机号码有误");
			phoneEdit.requestFocus();
			phoneEdit.findFocus();
		} else if(pwd1.equals("")){
			this.AlertMsgS("请输入密码");
			et_pwd1.requestFocus();
			et_pwd1.findFocus();
		} else if(pwd1.length()<6||pwd1.length()>16){
			this.AlertMsgS("请输入6-16位密码");
			et_pwd1.requestFocus();
			et_pwd1.findFocus();
		} else if(!pwd2.equals(pwd1)){
			this.AlertMsgS("两次密码不一致");
			et_pwd2.requestFocus();
			et_pwd2.findFocus();
		} else{
			// 焦点移到验证码输入框
			valicateCodeEdit.requestFocus();
			valicateCodeEdit.findFocus();
			// 准备参数
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("username", phone)); // 手机号码
			// 发起请求
			NetFactory.instance().commonHttpCilent(getCode, context,Config.URL_ENROL_CHECKUSER, list);
		}
	}

	/**
	 * what 0 starts the resend countdown. what 1 maps status 201 and 400 to messages and ignores
	 * other statuses. 101 is a timeout.
	 */
	Handler getCode = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				CountDown();
				break;

			case 1:
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				String status = map.get("status").toString();
				if (status.equals("201")) {
					AlertMsgS("号码已注册");
				} else if (status.equals("400")) {
					AlertMsgS("号码不符合规则");
				}
				break;
			case 101: {
				AlertMsgL("超时");
				break;
			}
			}
		};
	};
	
	//好控制节奏的计数器
	private Thread countDown;
	/**
	 * Ends the ticker loop; it is set by the ticker when second reaches 0 and by finish().
	 */
	private boolean isFinish = false;
	/**
	 * Seconds left before the button is re-enabled; reset to 60 at each countdown start.
	 */
	private int second = 60;
	
	//验证码发送倒计时
	private void CountDown(){
		// 按钮操作
		getCodeBtn.setEnabled(false);
		// The button is disabled and dimmed for the countdown; changeText case 2 restores both.
		getCodeBtn.setTextColor(getResources().getColor(R.color.dimwhile));
		
		//计时节奏控制
		try{if(countDown.isAlive())countDown.interrupt();}catch(Exception e){}
		// The counter and flag are reset before the new thread starts, so it runs a full 60
		// seconds.
		second = 60;
		isFinish = false;
		countDown = new Thread(new Runnable(){
			@SuppressWarnings("static-access")
			@Override
			public void run() {int x=0;
				while(!isFinish){
					//计时
					try {
						Thread.currentThread().sleep(100);
						x+=1;
					} catch (InterruptedException e) {return;} // a newer countdown took over
					//节奏点
					if(x%10==0){
						changeText.sendEmptyMessage(1);
						second-=1;
						if(second==0){isFinish=true;
							changeText.sendEmptyMessage(2);
						}
					}
				}
			}});
		countDown.start();
	}
	
	//控制节奏到期点
	Handler changeText = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1:
					getCodeBtn.setText(second+"秒后再次获取");
					break;
				case 2:
					getCodeBtn.setEnabled(true);
					getCodeBtn.setText("获取验证码");
					getCodeBtn.setTextColor(getResources().getColor(R.color.white));
					break;
			}
		}
	};
	
	/** 关闭Acitivty */
	@Override
	public void finish() {
		// Setting isFinish first makes the ticker loop exit at its next check, so it stops posting
		// to changeText once the activity closes.
		isFinish = true;
		super.finish();
	}
	
	/** 任意点击关闭键盘 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch no view consumed hides the keyboard when something has focus;
        // hideSoftInputFromWindow's result becomes the handled flag.
        if (getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager 
                    = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }
    
}
