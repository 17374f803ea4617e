/*
 * Changes the signed-in user's phone number in two steps, and each step's request is answered on
 * its own handler. Get-code checks the number locally and posts it to the enrol-check endpoint. On
 * success getCode starts a 60-second countdown that disables the button and relabels it once per
 * second through changeText. Submit posts the number and code to the change-phone endpoint; on
 * success it stores the new number on the current user, sets result 1 and closes. The countdown
 * thread and changeText share the fields second and isFinish.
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
import com.talrarex.tmi.util.CheckTextFromat;
import com.talrarex.tmi.util.SysUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdatePhoneActivity extends BaseAction implements View.OnClickListener {
    private EditText et_phone, et_valicateCode;
    private ImageView img_back;
    private Button btn_getCode, btn_submit;

    Handler submit = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:

                    // Reads the field when the reply arrives, so an edit made while the request
                    // was pending is what gets stored.
                    AppCfg._instance.getCurrentUser().setPhone(et_phone.getText().toString());
                    AlertMsgS("手机号码修改成功");
                    setResult(1);
                    finish();

                    break;
                case 1:
                    Map map = (Map) msg.obj;
                    // Appending "" turns a missing status into "null" instead of throwing, so it
                    // then matches no branch and no message shows.
                    String status = map.get("status") + "";
                    if (status.equals("201")) {
                        AlertMsgS("号码已注册");
                    } else if (status.equals("301")) {
                        AlertMsgS("验证码错误");
                    }
                    break;
                case 101:
                    // 超时
                    AlertMsgL("网络连接超时");
                    break;

                default:
                    break;
            }

        }
    };

    Handler getCode = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:

                    // The countdown starts only after the server accepts the number.
                    CountDown();

                    break;
                case 1:
                    Map map = (Map) msg.obj;
                    // Unlike the submit handler, toString here needs a "status" entry in msg.obj.
                    String status = map.get("status").toString();
                    if (status.equals("201")) {
                        AlertMsgS("号码已注册");
                    } else if (status.equals("400")) {
                        AlertMsgS("号码不符合规则");
                    }
                    break;
                case 101:
                    // 超时
                    AlertMsgL("超时");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_phone);
        initSystemBar(this);
        LoadView();

    }

    private void LoadView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
            ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
        }
        img_back = (ImageView) findViewById(R.id.img_back);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_valicateCode = (EditText) findViewById(R.id.et_valicateCode);
        btn_getCode = (Button) findViewById(R.id.btn_getCode);
        btn_submit = (Button) findViewById(R.id.btn_submit);

        img_back.setOnClickListener(this);
        btn_getCode.setOnClickListener(this);
        btn_submit.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                // Back reports RESULT_CANCELED, while a successful change reports 1.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_submit:
                submit();
                break;
            case R.id.btn_getCode:
                validate();
                break;
            default:
                break;
        }
    }

    private void submit() {
        String phone = et_phone.getText().toString();
        String validateCode = et_valicateCode.getText().toString();
        // The empty check comes before the format check so each case shows its own message. Focus
        // moves to the field at fault.
        if (phone.equals("")) {
            AlertMsgS("请输入手机号");
            et_phone.requestFocus();
            et_phone.findFocus();
        } else if (!CheckTextFromat.checkPhoneNumber(phone)) {
            AlertMsgS("手机号码有误");
            et_phone.requestFocus();
            et_phone.findFocus();
        } else if (validateCode.equals("")) {
            AlertMsgS("请输入验证码");
            et_valicateCode.requestFocus();
            et_valicateCode.findFocus();
        } else {
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("phonenumber", phone));
            list.add(new BasicNameValuePair("code", validateCode));
            NetFactory.instance().commonHttpCilent(submit, context, Config.URL_CHANGE_PHONE, list);
        }
    }

    private void validate() {
        String phone = et_phone.getText().toString();
        if (phone.equals("")) {
            AlertMsgS("请输入手机号");
            et_phone.requestFocus();
            et_phone.findFocus();
        } else if (!CheckTextFromat.checkPhoneNumber(phone)) {
            AlertMsgS("手机号码有误");
            et_phone.requestFocus();
            et_phone.findFocus();
        } else {
            // Focus moves to the code field before the request is sent, ready for the code to be
            // typed.
            et_valicateCode.requestFocus();
            et_valicateCode.findFocus();
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            // The number is sent as "username". Reply 201 means the number is already registered
            // and 400 means it breaks the format rule.
            list.add(new BasicNameValuePair("username", phone));
            NetFactory.instance().commonHttpCilent(getCode, context, Config.URL_ENROL_CHECKUSER, list);
        }

    }

    /**
     * Null until the first CountDown call.
     */
    private Thread countDown;
    private boolean isFinish = false;
    /**
     * Seconds left. The worker thread decrements it, and changeText reads it to draw the label.
     */
    private int second = 60;

    private void CountDown() {
        btn_getCode.setEnabled(false);
        btn_getCode.setTextColor(getResources().getColor(R.color.gray));
        // 如果进程不死
        try {
            // On the first call countDown is null and the catch absorbs the resulting exception.
            // Later calls interrupt a running thread so its next sleep throws and it returns,
            // leaving only one countdown running.
            if (countDown.isAlive()) {
                countDown.interrupt();
            }
        } catch (Exception e) {
        }
        // These are reset before the new thread starts, so a restart always counts a full 60
        // seconds.
        second = 60;
        isFinish = false;
        countDown = new Thread(new Runnable() {

            @Override
            public void run() {
                // The loop ticks every 100 ms and x counts ticks, so x % 10 == 0 is true on every
                // tenth tick, about once a second.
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
                        // After 60 such seconds second reaches 0, isFinish stops the loop, and
                        // message 2 restores the button.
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

    Handler changeText = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The label shows the current value of second followed by a "seconds until
                    // retry" suffix.
                    btn_getCode.setText(second + "秒后再次获取");
                    break;
                case 2:
                    // Undoes the disabling and gray text set at the start of CountDown.
                    btn_getCode.setEnabled(true);
                    btn_getCode.setText("获取验证码");
                    btn_getCode.setTextColor(getResources().getColor(R.color.black));
                    break;

                default:
                    break;
            }
        };
    };
}
