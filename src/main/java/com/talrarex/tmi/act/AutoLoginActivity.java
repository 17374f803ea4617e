/*
 * Splash screen that tries to sign the saved user in again while it is shown, then after three
 * seconds opens MainActivity if login is set, or LoginActivity if not. onCreate loads the saved
 * settings and calls AuthLogin, which sends either a password login or a third-party token request
 * through NetFactory; the reply arrives in handler or in third_login. On the password path handler
 * then needs an IM session, so it calls loginHx; if the IM server reports that the account does
 * not exist, reg creates it and calls loginHx again. The login flag is the only state the
 * three-second timer reads.
 */
package com.talrarex.tmi.act;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.db.DemoDBManager;
import com.talrarex.tmi.model.UserBean;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.SysUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AutoLoginActivity extends BaseAction implements View.OnClickListener {

	private boolean progressShow = true; // the start screen stays while the login runs: its IM errors are handled
	ProgressDialog pd; // none on the start screen
	/**
	 * Read by the timer in onCreate; set true only once a user was decoded and, on the password
	 * path, an IM session exists or loginHx succeeded.
	 */
	boolean login=false;
	/**
	 * Receives the reply to the third-party token request; what 0 carries a map whose "result"
	 * entry is URL-encoded JSON describing the user, while 1 and 101 leave login false.
	 */
	Handler third_login=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 线程处理完毕，刷新界面
				Map<String, String> map = (Map<String, String>) msg.obj;
				// Prefixing "" turns a missing entry into the text "null", which fails JSON
				// parsing and lands in the catch.
				String result = "" + map.get("result");
				try {
					result = URLDecoder.decode(result, "utf-8");
					JSONObject jo = new JSONObject(result);
					UserBean user = new UserBean();
					user.init(jo);
					AppCfg._instance.setCurrentUser(user);
				} catch (Exception e) {
					break; // no user in the reply: no login (login stays false)
				}
				// The main screen is flagged to refresh its user state, and the new user is saved
				// before login is decided.
				MainActivity.userStateChange = true;
				AppCfg._instance.save();
				UserBean user = AppCfg._instance.getCurrentUser();
				// On this path login depends only on a stored current user; no IM login is
				// attempted.
				if (user == null) {
					login = false;
				} else {
					login = true;
				}
				break;
			case 1:// 其它
				login = false;
				break;
			case 101:// 网络异常
				login = false;
				break;
			}
		}
	};
	/**
	 * Receives the reply to the username and password login; on what 0 it stores the decoded user
	 * and keeps its name as the IM nickname used later by loginHx.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) { // 获取msg中的what,判断是哪个线程传回的信息
			case 0:
				// 线程处理完毕，刷新界面
				Map<String, String> map = (Map<String, String>) msg.obj;
				String result = "" + map.get("result");
				try {
					result = URLDecoder.decode(result, "utf-8");
					JSONObject jo = new JSONObject(result);
					UserBean user = new UserBean();
					user.init(jo);
					// 修改昵称
					AppCfg.currentUserNick = "" + user.getName();
					// 2.将用户信息写入本地
					AppCfg._instance.setCurrentUser(user);
				} catch (Exception e) {
					break; // no user in the reply: no login (login stays false)
				}
				// Without an IM session, login becomes true only later, in the onSuccess callback
				// of loginHx.
				if (!DemoHelper.getInstance().isLoggedIn()) {
					loginHx();
				} else {
					login = true;
				}
				break;
			case 1:// 其它
				login = false;
				break;
			case 101:// 网络异常
				login = false;
				break;
			// Any unexpected what code counts as a failed login.
			default:
				login = false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.auto_login);
		// Fills the user name, password, login type and third-party fields that AuthLogin reads,
		// so it has to run first.
		AppCfg._instance.getParameters(getApplicationContext());
		AuthLogin();
		// 3秒后按登录结果跳转到主界面或登录界面
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent;
				// The flag is read once, when the timer fires, so a login that completes after
				// 3000 ms still leads to LoginActivity.
				if (AutoLoginActivity.this.login) {
					intent = new Intent(AutoLoginActivity.this, MainActivity.class);
				} else {
					intent = new Intent(AutoLoginActivity.this, LoginActivity.class);
				}
				AutoLoginActivity.this.startActivity(intent);
				// Finishing the splash keeps Back on the next screen from returning to it.
				AutoLoginActivity.this.finish();
			}
		}, 3000L);
	}

	/**
	 * LoginType "1" sends the saved username and password to the login URL; "2" sends the saved
	 * third-party uid and type with empty nickname and photo. Any other type, or an empty username
	 * or password on type "1", sends nothing, so login stays false and the timer opens
	 * LoginActivity.
	 */
	private void AuthLogin() {
		login=false;
		String username = AppCfg._instance.userName;
		String password = AppCfg._instance.password;
		if(AppCfg._instance.LoginType.equals("1")){
			if (username.equals(""))
				return;
			if (password.equals(""))
				return;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("identify", ""));
			NetFactory.instance().commonHttpCilent(handler, getApplicationContext(), Config.URL_LOGIN_USER, params);
		}else if(AppCfg._instance.LoginType.equals("2")){
			// 第三方登陆信息
			// 在服务器端验证
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid", AppCfg._instance.ThirdToken));
			params.add(new BasicNameValuePair("type", AppCfg._instance.ThirdType));
			params.add(new BasicNameValuePair("nickname", ""));
			params.add(new BasicNameValuePair("photo", ""));
			NetFactory.instance().commonHttpCilent(third_login, getApplicationContext(), Config.URL_THIRD_REQUEST_TOKEN, params);
		}
	}
	String currentUsername = "";
	/**
	 * Logs into the IM server with the current user's uid plus the fixed suffix "tmisousou" (uid
	 * 42 gives "42tmisousou") and the shared password from Config; it needs the current user that
	 * handler stored just before.
	 */
	private void loginHx(){
		currentUsername = "" + AppCfg._instance.getCurrentUser().getUid() + "tmisousou";
		DemoDBManager.getInstance().closeDB();
		DemoHelper.getInstance().setCurrentUserName(currentUsername);
		EMClient.getInstance().login(currentUsername, Config.IM_ACCOUNT_PASSWORD, new EMCallBack() {// 回调
			@Override
			public void onSuccess() {
				Log.d(getClass().getSimpleName(), "login: onSuccess");
				// ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();
				// 更改昵称
				boolean updatenick = EMClient.getInstance().updateCurrentUserNick(AppCfg.currentUserNick.trim());
				if (!updatenick) {
					Log.e("LoginActivity", "update current user nick fail");
				}
				DemoHelper.getInstance().getUserProfileManager().asyncGetCurrentUserInfo();// 获取个人信息
				login=true;
			}

			@Override
			public void onProgress(int progress, String status) {
				Log.d(getClass().getSimpleName(), "login: onProgress");
			}

			@Override
			public void onError(final int code, final String message) {
				Log.d(getClass().getSimpleName(), "login: onError: " + code);
				if (!progressShow) {
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// Only this exact message starts registration and a retry; any other error
						// dismisses the dialog if one exists and shows the message.
						if(message.equals("User dosn't exist.")){
							reg(currentUsername, Config.IM_ACCOUNT_PASSWORD);
						}else{
							if (pd != null) pd.dismiss();
							AlertMsgL("登录失败：" + message);
						}
					}
				});
			}
		});
	}
	boolean regOk = false;
	/**
	 * createAccount blocks, so it runs on a new thread; on success the UI thread records the name
	 * and calls loginHx again, and on failure it shows a toast chosen by the error code.
	 */
	public boolean reg(final String username,final String pwd) {
		regOk=false;
		new Thread(new Runnable() {
			public void run() {
				try {
					// call method in SDK
					EMClient.getInstance().createAccount(username, pwd);
					runOnUiThread(new Runnable() {
						public void run() {
							// The helper's user name is set only while the screen is still open,
							// but loginHx runs in either case.
							if (!AutoLoginActivity.this.isFinishing()) {
								DemoHelper.getInstance().setCurrentUserName(username);// 设置自动登录使用的id
							}
							regOk = true;
							loginHx();
						}
					});
				} catch (final HyphenateException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (!AutoLoginActivity.this.isFinishing() && pd != null) {
								pd.dismiss();
							}
							int errorCode = e.getErrorCode();
							if (errorCode == EMError.NETWORK_ERROR) {
								Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
							} else if (errorCode == EMError.USER_ALREADY_EXIST) {
								Toast.makeText(getApplicationContext(), "用户已存在", Toast.LENGTH_SHORT).show();
							} else if (errorCode == EMError.USER_AUTHENTICATION_FAILED) {
								Toast.makeText(getApplicationContext(), "注册失败：无权限", Toast.LENGTH_SHORT).show();
							} else if (errorCode == EMError.USER_ILLEGAL_ARGUMENT) {
								Toast.makeText(getApplicationContext(), "注册用户名不符合要求", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), "注册失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}).start();
		return regOk;
	}
	@Override
	public void onClick(View v) {
	}

	/**
	 * On API 19 and above, pads the root layout by the status bar height so its content starts
	 * below the bar.
	 */
	private void LoadView() {
		// 将状态栏的空间自动占位
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			int statusheight = SysUtils.getStatusHeight(this);
			ll.setPadding(0, statusheight, 0, 0);
		}
	}
}
