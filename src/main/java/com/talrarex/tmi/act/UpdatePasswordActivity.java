/*
 * Lets the signed-in user change their password. The OK button runs local checks on the three
 * fields, and only if all pass does it post the current user's id and name, the old and new
 * passwords, type 1 and an empty validatecode to the reset-password endpoint. The reply reaches
 * handler, which shows a message for the result code and closes the screen on success.
 */
package com.talrarex.tmi.act;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class UpdatePasswordActivity extends BaseAction implements View.OnClickListener {

    Button btn_ok;
    ImageView img_back;
    EditText et_oldpwd, et_pwd1, et_pwd2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_password);
        initSystemBar(this);
        LoadView();
    }

    /**
     * 0 closes the screen after the success message and 101 reports a timeout. A refusal (1) or any
     * other code must carry a Map with a "status" entry in msg.obj, or toString throws.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Shows the success message and then closes the screen right away.
                    AlertMsgL("密码修改成功");
                    finish();
                    break;
                case 101:
                    AlertMsgL("超时");
                    break;
                case 1:
                default:
                    String status = ((Map) msg.obj).get("status").toString();
                    // Each listed status maps to one message, such as 207 for the password rule or
                    // 301 to 303 for the verification code. Any other status shows nothing.
                    if (status.equals("203")) {
                        AlertMsgL("旧密码和新密码不匹配、没有查找到该用户");
                    } else if (status.equals("204")) {
                        AlertMsgL("手机号未注册");
                    } else if (status.equals("207")) {
                        AlertMsgL("密码不符合规则（6-16位半角（字母、数字、符号）组成，区分大小写）");
                    } else if (status.equals("301")) {
                        AlertMsgL("验证码为空");
                    } else if (status.equals("302")) {
                        AlertMsgL("验证码失效");
                    } else if (status.equals("303")) {
                        AlertMsgL("验证码错误");
                    } else if (status.equals("200")) {
                        AlertMsgL("执行失败");
                    }
                    break;
            }
        }
    };

    private void LoadView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
            // Pads the root layout down by the status bar height from SysUtils. This is done only
            // on KitKat and later.
            ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
        }
        btn_ok = (Button) findViewById(R.id.btn_ok);
        img_back = (ImageView) findViewById(R.id.img_back);
        et_oldpwd = (EditText) findViewById(R.id.et_oldpwd);
        et_pwd1 = (EditText) findViewById(R.id.et_pwd1);
        et_pwd2 = (EditText) findViewById(R.id.et_pwd2);
        btn_ok.setOnClickListener(this);
        img_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.btn_ok:
                updatePwd();
                break;
            default:
                break;
        }

    }

    private void updatePwd() {
        String old = et_oldpwd.getText().toString();
        String pwd1 = et_pwd1.getText().toString();
        String pwd2 = et_pwd2.getText().toString();

        // The checks run in order and only the first failure is shown. For example, an empty
        // current password is reported even if the new entries also differ.
        if (old.equals("")) {
            AlertMsgL("请输入当前密码");
        } else if (pwd1.equals("")) {
            AlertMsgL("请输入新密码");
        } else if (pwd2.equals("")) {
            AlertMsgL("请重复输入新密码");
        } else if (pwd1.length() < 6 || pwd1.length() > 16) {
            AlertMsgL("请输入6~16位新密码");
        } else if (!pwd2.equals(pwd1)) {
            AlertMsgL("重复输入的新密码不一致，请确认");
        } else {
                List<NameValuePair> list=new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("type", "1"));
                // Appending "" makes each value a string; a null user name would be sent as the
                // text "null".
                list.add(new BasicNameValuePair("userid", AppCfg._instance.getCurrentUser().getUid()+""));
                list.add(new BasicNameValuePair("username", AppCfg._instance.getCurrentUser().getUserName()+""));
                list.add(new BasicNameValuePair("oldpassword", old));
                list.add(new BasicNameValuePair("newpassword", pwd1));
                // validatecode is sent empty because this request carries the old password instead
                // of a code.
                list.add(new BasicNameValuePair("validatecode", ""));
                NetFactory.instance().commonHttpCilent(handler, context, Config.URL_REQUEST_RESETPWD, list);
        }

    }
}
