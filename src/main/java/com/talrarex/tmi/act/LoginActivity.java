/*
 * Signs a user in, either with a typed name and password or through WeChat, QQ or Weibo
 * authorization via the Umeng share SDK, and then signs in to the Hyphenate chat client. On the
 * password path, onClick calls Login, which posts the form and routes the reply to the login
 * handler; on success that handler saves the credentials to the AppCfg singleton and calls
 * loginHx, which logs in to EMClient and registers the chat account through reg when the server
 * reports it missing. On the third-party path, login(type) starts OAuth, umAuthListener fetches
 * the profile, umGetfriendListener passes it to regAndLogin, and the reply goes to third_login,
 * which opens MainActivity. The progress dialog pd, the progressShow flag, currentType and
 * currentUsername are shared between these steps and the asynchronous callbacks.
 */
package com.talrarex.tmi.act;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.talrarex.tmi.DemoApplication;
import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.db.DemoDBManager;
import com.talrarex.tmi.model.UserBean;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.EaseCommonUtils;
import com.talrarex.tmi.util.SysUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Registered as the click listener for every clickable view in LoadView, so onClick tells them
 * apart by view id.
 */
public class LoginActivity extends BaseAction implements View.OnClickListener{
    /**
     * Prefilled from AppCfg in LoadView and read again by the login handler when the server reply
     * arrives, so the saved credentials are whatever the fields hold at reply time.
     */
    public EditText et_name;
    public EditText et_password;
    public Button btn_login,btn_register,btn_forgetpwd;
    private ImageView img_back;
    /**
     * Obtained in onCreate; used both to start OAuth and to fetch the platform profile afterwards.
     */
    UMShareAPI mShareAPI;
    RelativeLayout rl_wechat,rl_qq,rl_weibo;
    /**
     * Assigned only in Login; the login handler and the chat-login callbacks dismiss it, so those
     * paths expect Login to have run first.
     */
    ProgressDialog pd;
    /**
     * Set true when the dialog is shown and false when the user cancels it; onError in loginHx
     * returns early when it is false, so a cancelled login shows no error and does not try to
     * register.
     */
    private boolean progressShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before LoadView, which copies AppCfg's stored user name and password into the input
        // fields.
        AppCfg._instance.getParameters(context);
        setContentView(R.layout.login);
        initSystemBar(this);
        mShareAPI = UMShareAPI.get(this);
        // 加载视图
        LoadView();
    }
    
    /**
     * Replays the stored login: LoginType "1" re-posts the saved name and password with the reply
     * going to handler, and "2" re-posts the saved third-party uid and type, with empty nickname
     * and photo, to the token URL with the reply going to third_login. For any other LoginType, or
     * for type "1" with an empty name or password, nothing is sent.
     */
    private void login1() {
        String userName = AppCfg._instance.userName;
        String pwd = AppCfg._instance.password;
        if(AppCfg._instance.LoginType.equals("1"))
        {
            if(!userName.equals("") && !pwd.equals(""))
            {
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("username", userName));
                list.add(new BasicNameValuePair("password", pwd));
                list.add(new BasicNameValuePair("identify", ""));
                NetFactory.instance().commonHttpCilent(handler, getApplicationContext(), Config.URL_LOGIN_USER, list);
            }
        }else if(AppCfg._instance.LoginType.equals("2"))
        {
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("uid", AppCfg._instance.ThirdToken));
            list.add(new BasicNameValuePair("type", AppCfg._instance.ThirdType));
            list.add(new BasicNameValuePair("nickname", ""));
            list.add(new BasicNameValuePair("photo", ""));
            NetFactory.instance().commonHttpCilent(third_login, getApplicationContext(), Config.URL_THIRD_REQUEST_TOKEN, list);
        }
    }

    private void LoadView()
    {
        // From KitKat on, the root layout is padded by the status-bar height so the form starts
        // below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            LinearLayout ll = (LinearLayout)findViewById(R.id.ll);
            ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
        }
        et_name = (EditText) findViewById(R.id.et_name);
        img_back = (ImageView) findViewById(R.id.img_back);
        et_password = (EditText) findViewById(R.id.et_password);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_forgetpwd = (Button) findViewById(R.id.btn_forgetpwd);
        // Shows the last saved credentials so a returning user only has to press the login button.
        et_name.setText(AppCfg._instance.userName);
        et_password.setText(AppCfg._instance.password);
        rl_wechat = (RelativeLayout) findViewById(R.id.rl_wechat);
        rl_qq = (RelativeLayout) findViewById(R.id.rl_qq);
        rl_weibo = (RelativeLayout) findViewById(R.id.rl_weibo);

        btn_login.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        btn_forgetpwd.setOnClickListener(this);
        img_back.setOnClickListener(this);
        rl_wechat.setOnClickListener(this);
        rl_qq.setOnClickListener(this);
        rl_weibo.setOnClickListener(this);
    }

    /** 第三方登陆返回设置信息 */
    Handler third_login = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {

            // For what 0, a URL-encoded JSON user is decoded and stored; a parse failure breaks
            // out before anything is saved or opened. On success the user state is flagged and
            // saved, and MainActivity opens only if AppCfg then holds a current user. For what 101
            // a "network busy, try later" toast is shown.
            switch (msg.what) {

                case 0:

                    Map<String, Object> map = (Map<String, Object>) msg.obj;

                    // Concatenating with "" turns a missing result into the text "null", which
                    // then fails JSON parsing and ends in the catch block.
                    String ret = "" + map.get("result");
                    try {

                        // Turns percent-escapes into UTF-8 characters and '+' into spaces before
                        // the text is parsed as JSON.
                        String result = URLDecoder.decode(ret, "utf-8");


                        JSONObject jo = new JSONObject(result);
                        UserBean user = new UserBean();
                        user.init(jo);
                        AppCfg._instance.setCurrentUser(user);
                    } catch (Exception e) {
                        break; // no user in the reply: no login
                    }
                    MainActivity.userStateChange = true;
                    AppCfg._instance.save();
                    MainActivity.userStateChange = true;
                    AppCfg._instance.save();
                    if (AppCfg._instance.getCurrentUser() != null) {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    }

                    break;

                case 101:

                    Toast.makeText(getApplicationContext(), "网络繁忙，请稍后再试", Toast.LENGTH_SHORT).show();

                    break;

                default:

                    break;
            }

        }
    };
    
    /**
     * Reply target of login1: for what 0 it stores the parsed user and copies its name into
     * AppCfg.currentUserNick. Because the catch is empty, the user-state flag is set and AppCfg
     * saved even when parsing fails. It never navigates or starts the chat login, and every other
     * message code is ignored.
     */
    Handler handler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:

                    Map<String, Object> map = (Map<String, Object>) msg.obj;

                    String ret = "" + map.get("result");
                    try {

                        String result = URLDecoder.decode(ret, "utf-8");


                        JSONObject jo = new JSONObject(result);
                        UserBean user = new UserBean();
                        user.init(jo);
                        AppCfg.currentUserNick = "" + user.getName();
                        AppCfg._instance.setCurrentUser(user);
                    } catch (Exception e) {

                    }
                    MainActivity.userStateChange = true;
                    AppCfg._instance.save();

                    break;

                default:

                    break;
            }

        }
    };


    /**
     * Like third_login for what 0, except that it finishes the activity whether or not parsing
     * succeeded. What 1 maps server statuses to messages and what 101 reports a timeout.
     */
    Handler third_login1 = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:

                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    String ret = "" + map.get("result");
                    try {

                        String result = URLDecoder.decode(ret, "utf-8");


                        JSONObject jo = new JSONObject(result);
                        UserBean user = new UserBean();
                        user.init(jo);
                        AppCfg._instance.setCurrentUser(user);
                    } catch (Exception e) {

                    }
                    MainActivity.userStateChange = true;
                    AppCfg._instance.save();
                    finish();

                    break;

                case 1:

                    // "-200" shows "wrong password" and "-300" shows "user does not exist"; any
                    // other status shows nothing.
                    String status = ((Map<String, Object>) msg.obj).get("status").toString();
                    if (status.equals("-200")) {
                        AlertMsgL("密码错误");
                    } else if (status.equals("-300")) {
                        AlertMsgL("用户不存在");
                    }

                    break;
                case 101:
                    AlertMsgL("登录超时");

                    break;

                default:

                    break;
            }

        }
    };

    /**
     * Set by login(type) before OAuth starts; umAuthListener fetches the profile for this value
     * rather than for its own platform argument.
     */
    SHARE_MEDIA currentType = null;

    /**
     * 自定义友盟授权回调函数
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            AlertMsgL("登陆成功 开始获取个人信息");
            mShareAPI.getPlatformInfo(LoginActivity.this, currentType, umGetfriendListener);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }
    } ;

    /**
     * 自定义友盟授权回调函数
     */
    UMAuthListener umGetfriendListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // The raw profile map is shown as a long message before being handed to regAndLogin.
            AlertMsgL(data.toString());
            regAndLogin(platform, data);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }
    };



    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_login)
        {
            // Hides the soft keyboard using the window token of the view that has focus.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            Login();
        }else if(v.getId() == R.id.btn_register)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            Intent intent = new Intent(context, RegisterActivity.class);
            startActivity(intent);
        }else if(v.getId() == R.id.btn_forgetpwd)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            Intent intent = new Intent(context, ForgetPasswordActivity.class);
            startActivity(intent);
        }else if(v.getId() == R.id.rl_wechat)
        {
            login(SHARE_MEDIA.WEIXIN);
        }
        else if(v.getId() == R.id.rl_qq)
        {
            login(SHARE_MEDIA.QQ);
        }
        else if(v.getId() == R.id.rl_weibo)
        {
            login(SHARE_MEDIA.SINA);
        }
        else if(v.getId() == R.id.img_back)
        {
            finish();
        }
    }

    /**
     * Stores the platform first, because the asynchronous OAuth callback reads currentType to
     * choose where the profile comes from.
     */
    public void login(SHARE_MEDIA type) {
        currentType = type;
        mShareAPI.doOauthVerify(this, type, umAuthListener);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the third-party login request from the profile map. WeChat is type "1", QQ "2" and
     * Weibo "3"; the uid comes from "uid" for Weibo and from "openid" for QQ and WeChat, and the
     * name and photo keys differ per platform. A missing uid or openid key throws a
     * NullPointerException from toString, which is outside the try blocks.
     */
    public void regAndLogin(SHARE_MEDIA platform, Map<String, String> data) {

        // Any platform other than the three listed keeps type "1" with an empty uid, name and
        // photo.
        String thirdType = "1";
        String nameTmp = "";
        String uidTmp = "";
        String photo = "";
        if(platform.equals(SHARE_MEDIA.SINA))
        {
            thirdType = "3";
            uidTmp = data.get("uid").toString();
            try {
                // A missing key yields the text "null" rather than an exception, and that text is
                // sent as the nickname or photo.
                nameTmp = "" + data.get("screen_name");
                photo = "" + data.get("profile_image_url");

            } catch (Exception e) {
            }
        }else if(platform.equals(SHARE_MEDIA.QQ))
        {
            uidTmp = data.get("openid").toString();
            try {
                nameTmp = "" + data.get("screen_name");
                photo = "" + data.get("profile_image_url");

            } catch (Exception e) {
            }

            thirdType = "2";
        }else if(platform.equals(SHARE_MEDIA.WEIXIN)){
            uidTmp = data.get("openid").toString();
            try {
                nameTmp = "" + data.get("nickname");
                photo = "" + data.get("headimgurl");
            } catch (Exception e) {
            }
            thirdType = "1";
        }
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("uid", uidTmp));
        list.add(new BasicNameValuePair("type", thirdType));
        list.add(new BasicNameValuePair("nickname", nameTmp));
        list.add(new BasicNameValuePair("photo", photo));

        // The reply goes to third_login, which opens MainActivity once a user is parsed.
        NetFactory.instance().commonHttpCilent(
                third_login, context,
                Config.URL_THIRD_REQUEST_TOKEN, list);
        // Saved right after the request is sent, before the reply arrives and whatever it says, so
        // login1 can later replay this third-party login.
        AppCfg._instance.LoginType = "2";
        AppCfg._instance.ThirdToken = uidTmp;
        AppCfg._instance.ThirdType = thirdType;
        AppCfg._instance.save();
    }


    /**
     * Checks connectivity and that both fields are non-empty, then shows a cancellable progress
     * dialog and posts the form, with the reply going to the login handler.
     */
    public void Login() {
        if (!EaseCommonUtils.isNetWorkConnected(this)) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        String userName = et_name.getText().toString();
        String passWord = et_password.getText().toString();
        if (userName.equals("")) {
            AlertMsgS("请输入用户名");
            et_name.findFocus();
        } else if (passWord.equals("")) {
            AlertMsgS("请输入用户密码");
            et_password.findFocus();
        } else {
            // Set before the dialog is shown; the cancel listener below clears it so that
            // loginHx's error path stays silent after the user dismisses the dialog.
            progressShow = true;
            pd = new ProgressDialog(this);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d(getClass().getSimpleName(), "EMClient.getInstance().onCancel");
                    progressShow = false;
                }
            });
            pd.setMessage("登录中……");
            pd.show();
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("username", userName));
            list.add(new BasicNameValuePair("password", passWord));
            list.add(new BasicNameValuePair("identify", ""));
            NetFactory.instance().commonHttpCilent(login, context, Config.URL_LOGIN_USER, list);
        }
    }


    /**
     * 登录接口返回信息
     */
    Handler login = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // For what 0, the parsed user is stored and the typed credentials are saved with
            // LoginType "1"; the dialog stays open while loginHx signs in to chat. A parse failure
            // dismisses the dialog and shows "login failed". Codes 1, 101 and any other value all
            // dismiss the dialog, and codes 1 and 101 also show a message.
            switch (msg.what) {
                case 0:
                    Map<String, Object> map = (Map<String, Object>) msg.obj;

                    String ret = "" + map.get("result");
                    try {
                        String result = URLDecoder.decode(ret, "utf-8");
                        JSONObject jo = new JSONObject(result);
                        UserBean user = new UserBean();
                        user.init(jo);
                        AppCfg._instance.setCurrentUser(user);
                        // Stored before loginHx runs, because loginHx's success callback pushes
                        // this name to the chat server as the display nickname.
                        DemoApplication.currentUserNick = user.getName();
                    } catch (Exception e) {
                        pd.dismiss();
                        AlertMsgL("登录失败");
                        break;
                    }
                    MainActivity.userStateChange = true;
                    AppCfg._instance.userName = et_name.getText().toString();
                    AppCfg._instance.password = et_password.getText().toString();
                    AppCfg._instance.LoginType = "1";
                    AppCfg._instance.save();
                    // Runs only after AppCfg holds the new user, because loginHx builds the chat
                    // account name from that user's uid.
                    loginHx();
                    break;
                case 1:
                    pd.dismiss();
                    String status = ((Map<String, Object>) msg.obj).get("status").toString();
                    if (status.equals("-200")) {
                        AlertMsgL("密码错误");
                    } else if (status.equals("-300")) {
                        AlertMsgL("用户不存在");
                    }

                    break;
                case 101:
                    pd.dismiss();
                    AlertMsgL("登录超时");

                    break;
                default:
                    pd.dismiss();
                    break;
            }

        }
    };


    /**
     * Chat account name built in loginHx and reused by its error path, so reg registers exactly
     * the name that failed to log in.
     */
    String currentUsername = "";
    /**
     * Logs out any previous chat session, clears the local contact list and re-registers the group
     * and contact listeners. It then logs in to EMClient as this user, and on success loads local
     * groups and conversations, updates the nickname and opens MainActivity.
     */
    private void loginHx() {
        DemoHelper.getInstance().logout(true,null);
        try {
            DemoDBManager.getInstance().deleteContactList();
            DemoHelper.getInstance().registerGroupAndContactListener();
        } catch (Exception e1) {
        }
        // The chat name is the app uid with a fixed suffix, e.g. uid 42 gives "42tmisousou"; every
        // account shares Config.IM_ACCOUNT_PASSWORD.
        currentUsername = AppCfg._instance.getCurrentUser().getUid() + "tmisousou";
        DemoDBManager.getInstance().closeDB();
        // reset current user name before login
        DemoHelper.getInstance().setCurrentUserName(currentUsername);

        // call login method
        EMClient.getInstance().login(currentUsername, Config.IM_ACCOUNT_PASSWORD, new EMCallBack() {

            @Override
            public void onSuccess() {
                // Dismisses only while the activity is not finishing and the dialog is still
                // showing.
                if (!LoginActivity.this.isFinishing() && pd.isShowing()) {
                    pd.dismiss();
                }
                // ** manually load all local groups and conversation
                EMClient.getInstance().groupManager().loadAllGroups();
                // Local groups and conversations are loaded before MainActivity opens, so its
                // lists start populated.
                EMClient.getInstance().chatManager().loadAllConversations();

                // update current user's display name
                boolean updatenick = EMClient.getInstance().updateCurrentUserNick(
                        DemoApplication.currentUserNick);

                // A failed nickname update is only logged; the login still continues to
                // MainActivity.
                if (!updatenick) {
                    Log.e("LoginActivity", "update current user nick fail");
                }
                DemoHelper.getInstance().getUserProfileManager().asyncGetCurrentUserInfo();

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                LoginActivity.this.finish();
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
                // Dialog and toast work is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only this exact server message triggers registration, after which reg
                        // calls loginHx again; any other message dismisses the dialog and shows it
                        // to the user.
                        if (message.equals("User dosn't exist.")) {
                            reg(currentUsername,Config.IM_ACCOUNT_PASSWORD);
                        } else {
                            pd.dismiss();
                            AlertMsgL("登录失败：" + message);
                        }
                    }
                });
            }
        });
    }

    boolean regOk = false;
    /**
     * createAccount is a blocking network call, so it runs on a new thread. On success the UI
     * thread stores the user name and calls loginHx, which logs in the account just created; on
     * failure the dialog is dismissed and the error code picks the toast.
     */
    public boolean reg(final String username, final String pwd) {
        regOk = false;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // call method in SDK
                    EMClient.getInstance().createAccount(username, pwd);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!LoginActivity.this.isFinishing()) {
                                // save current user
                                DemoHelper.getInstance().setCurrentUserName(username);
                            }
                            regOk = true;
                            loginHx();
                        }
                    });
                } catch (final HyphenateException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!LoginActivity.this.isFinishing()) {
                                pd.dismiss();
                            }
                            // Network errors, existing user, authentication failure and an illegal
                            // user name each get their own message; any other code shows the
                            // exception's message.
                            int errorCode=e.getErrorCode();
                            if(errorCode==EMError.NETWORK_ERROR){
                                Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
                            }else if(errorCode==EMError.USER_ALREADY_EXIST){
                                Toast.makeText(getApplicationContext(), "用户已存在", Toast.LENGTH_SHORT).show();
                            }else if(errorCode==EMError.USER_AUTHENTICATION_FAILED){
                                Toast.makeText(getApplicationContext(), "注册失败：无权限", Toast.LENGTH_SHORT).show();
                            }else if(errorCode==EMError.USER_ILLEGAL_ARGUMENT){
                                Toast.makeText(getApplicationContext(), "注册用户名不符合要求", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getApplicationContext(), "注册失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
        return regOk;
    }

    /**
     * Same checks and request as Login, but with no prompts and no progress dialog. The reply
     * still goes to the login handler, which dismisses pd, so Login must already have created it.
     */
    public void AuthLogin(){
        if (!EaseCommonUtils.isNetWorkConnected(this)) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        String userName = et_name.getText().toString();
        String passWord = et_password.getText().toString();
        if (userName.equals("")) {
            et_name.findFocus();
        } else if (passWord.equals("")) {
            et_password.findFocus();
        } else {
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("username", userName));
            list.add(new BasicNameValuePair("password", passWord));
            list.add(new BasicNameValuePair("identify", ""));
            NetFactory.instance().commonHttpCilent(login, context,
                    Config.URL_LOGIN_USER, list);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for Back consumes the key so it never leaves this screen; the back image
        // is the way out. Every other key returns false without calling super.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }


}
