/*
 * Settings screen that shows the installed version name and sends each row tap to another screen:
 * password change, a notice list, about page or feedback. Logging out has two paths. logout_new
 * waits for the chat SDK logout callback, then clears the saved login fields, broadcasts a finish
 * action and opens the login screen. logout instead signs out of the chat SDK at once and sends an
 * HTTP logout request; the handler does the same clearing when that request reports code 0.
 */
package com.talrarex.tmi.act;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.SysUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingActivity extends BaseAction implements View.OnClickListener  {
	
	
	
	TextView tv_version;
	RelativeLayout rl_update_pwd,rl_notice,rl_dt,rl_about,rl_feedback;
	ImageView img_back;
	Button btn_logout;
	/**
	 * Created with the no-argument constructor, so it is bound to the thread that builds the
	 * activity; NetFactory posts the request result from logout() here.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			  switch (msg.what) {
              // 101 only shows a timeout alert; the user stays signed in.
              case 101:  
                  AlertMsgL("超时");
                  break;
              case 0:
  					Map re = (Map)msg.obj;
  					// No callback is passed, so local clearing goes ahead whatever the SDK
  					// outcome.
  					DemoHelper.getInstance().logout(true, null);
  					// Login type, third-party token and type go back to their defaults, and the
  					// password is blanked; save() then persists the cleared state.
  					AppCfg._instance.setCurrentUser(null);
  					// Static flag shared with MainActivity, set so that class can tell the
  					// signed-in user changed.
  					MainActivity.userStateChange = true;
					AppCfg._instance.LoginType = "0";
					AppCfg._instance.ThirdToken = "";
					AppCfg._instance.ThirdType = "0";
					AppCfg._instance.password = "";
					AppCfg._instance.save();
  					Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
  					startActivity(intent);
  					// Finishing keeps Back from returning to settings after logout.
  					finish();
  				break; 
              default:
           
                  break;
			 }
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		initSystemBar(this);
		 LoadView();
	}
	
	/** 
     * 获取应用程序的版本号 
     */ 
    public String getVersion() { 
          // Stays empty if the package lookup throws, since the exception is swallowed.
          String versionName = ""; 
            try { 
            	 // 获取packagemanager的实例 
	             PackageManager packageManager = getPackageManager(); 
	             // getPackageName()是当前应用的包名
	             PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0); 
	             versionName = packInfo.versionName; 
        	} catch (Exception e) { 
            } 
            return versionName; 
    }
	private void LoadView() {
		
		// On KitKat and later the root layout is padded by the status bar height, so content
		// starts below the status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout ll = (LinearLayout)findViewById(R.id.ll);
            ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
        }
		
		tv_version = (TextView)findViewById(R.id.tv_version);
		rl_update_pwd = (RelativeLayout)findViewById(R.id.rl_update_pwd);
		rl_notice = (RelativeLayout)findViewById(R.id.rl_notice);
		rl_dt = (RelativeLayout)findViewById(R.id.rl_dt);
		rl_about = (RelativeLayout)findViewById(R.id.rl_about);
		rl_feedback= (RelativeLayout)findViewById(R.id.rl_feedback);
		img_back = (ImageView)findViewById(R.id.img_back);
		btn_logout = (Button)findViewById(R.id.btn_logout);
		
		rl_update_pwd.setOnClickListener(this);
		rl_notice.setOnClickListener(this);
		rl_dt.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);
		img_back.setOnClickListener(this);
		btn_logout.setOnClickListener(this);
		// Must run after tv_version is found above.
		tv_version.setText(getVersion());
	}
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.rl_update_pwd:
			  Intent intent0= new Intent(context,UpdatePasswordActivity.class);
	          startActivity(intent0);
			break;
		case R.id.rl_notice:
			Intent intent1 = new Intent(context,AppNoticeListActivity.class);
			// Both notice rows open the same list screen; the type extra picks the list, "2" here
			// and "1" for rl_dt.
			intent1.putExtra("type", "2");
	        startActivity(intent1);
			break;
		case R.id.rl_dt:
			Intent intent2 = new Intent(context,AppNoticeListActivity.class);
			intent2.putExtra("type", "1");
	        startActivity(intent2);
	        
			break;
		
		
		case R.id.rl_about:
			Intent intent3 = new Intent(context,WebBrowserActivity.class);
			// The page URL comes from a string resource, not from code.
			intent3.putExtra("param_url", getResources().getString(R.string.about_app));
			intent3.putExtra("param_title", "关于APP");
			startActivity(intent3);
			break;
		case R.id.rl_feedback:
			Intent intent4 = new Intent(context,FeedBackActivity.class);
			startActivity(intent4);
			break;
		case R.id.btn_logout:
			logout_new();
			break;
		default:
			break;
		}
	}
	/**
	 * 退出登录
	 */
	void logout_new() {
		// Outside taps cannot dismiss the dialog while the SDK logout is in progress.
		final ProgressDialog pd = new ProgressDialog(context);
		String st = getResources().getString(R.string.Are_logged_out);
		pd.setMessage(st);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		DemoHelper.getInstance().logout(false, new EMCallBack() {

			@Override
			public void onSuccess() {
				// The UI work is posted to the UI thread, since the callback is not assumed to run
				// there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						pd.dismiss();
						// 重新显示登陆页面
						AppCfg._instance.setCurrentUser(null);
						MainActivity.userStateChange = true;
						AppCfg._instance.LoginType = "0";
						AppCfg._instance.ThirdToken = "";
						AppCfg._instance.ThirdType = "0";
						AppCfg._instance.password = "";
						AppCfg._instance.save();
						Intent intent = new Intent();
						// The app-specific finish action is broadcast before the login screen
						// starts.
						intent.setAction("com.talrarex.tmi.finish");
					    sendBroadcast(intent);
					    startActivity(new Intent(context, LoginActivity.class));
						finish();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				// On failure only the dialog is closed; no credentials are cleared and the screen
				// stays open.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pd.dismiss();
					}
				});
			}
		});
	}
	/**
	 * Signs out of the chat SDK, then sends the logout request with an empty userName; its result
	 * goes to handler.
	 */
	public void logout(){
		DemoHelper.getInstance().logout(true, null);
		
		List<NameValuePair> param = new ArrayList<NameValuePair>();
         param.add(new BasicNameValuePair("userName", ""));
         
         NetFactory.instance().commonHttpCilent(handler, context, Config.URL_USER_LOGOUT, param);
         
	}
}
