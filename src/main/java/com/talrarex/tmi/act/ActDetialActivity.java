/*
 * Shows one activity's details, fetched from the server by the id passed in the Intent. onCreate
 * binds the views, then LoadData posts the id to Config.URL_GET_ACTIVE_DETAIL through NetFactory
 * with initData as the reply handler. initData parses the JSON reply, fills the text views and
 * starts the banner load, and only after that does it show btn_reg. Loaded images come back
 * through imageLoaderListener, which puts the bitmap into the view it was given.
 */
package com.talrarex.tmi.act;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.ImageLoaders;
import com.talrarex.tmi.util.SysUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActDetialActivity extends BaseAction implements View.OnClickListener {

    ImageView img_back;

    ImageView img_top1;

    TextView tv_act_name;

    TextView tv_act_status;

    TextView tv_act_time;

    TextView tv_act_time2;

    TextView tv_act_addr;

    TextView tv_act_inviter;

    TextView tv_act_contact;

    TextView tv_act_money;

    TextView tv_act_persion_number;

    TextView tv_act_detail;

    Button btn_reg;

    /**
     * Set from the id extra in LoadData and sent as the only request parameter.
     */
    String id = "";

    private ImageLoaders imageLoaders = new ImageLoaders(context, new imageLoaderListener());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSystemBar(this);
        setContentView(R.layout.act_detial);
        LoadView();
        LoadData();
    }

    private void LoadData() {
        id = getIntent().getStringExtra("id");
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("id", id));
        NetFactory.instance().commonHttpCilent(initData, context, Config.URL_GET_ACTIVE_DETAIL, list);
    }

    private void LoadView() {
        // On KITKAT and later the root layout is padded by the status bar height, so content
        // starts below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
            ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
        }
        img_back = (ImageView) findViewById(R.id.img_back);
        img_top1 = (ImageView) findViewById(R.id.img_top1);
        tv_act_name = (TextView) findViewById(R.id.tv_act_name);
        tv_act_status = (TextView) findViewById(R.id.tv_act_status);
        tv_act_time = (TextView) findViewById(R.id.tv_act_time);
        tv_act_time2 = (TextView) findViewById(R.id.tv_act_time2);
        tv_act_addr = (TextView) findViewById(R.id.tv_act_addr);
        tv_act_inviter = (TextView) findViewById(R.id.tv_act_inviter);
        tv_act_contact = (TextView) findViewById(R.id.tv_act_contact);
        tv_act_money = (TextView) findViewById(R.id.tv_act_money);
        tv_act_persion_number = (TextView) findViewById(R.id.tv_act_persion_number);
        tv_act_detail = (TextView) findViewById(R.id.tv_act_detail);
        btn_reg = (Button) findViewById(R.id.btn_reg);
        btn_reg.setOnClickListener(this);
        img_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_back:
            finish();
            break;
        }
    }

    Handler initData = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                Map<String, String> map = (Map<String, String>) msg.obj;
                // Concatenation turns a missing result into the text null, which fails to parse as
                // an object and lands in the catch.
                String result = "" + map.get("result");
                try {
                    JSONObject jo = new JSONObject(result);
                    String act_time = jo.optString("active_time");
                    // Values of at least 19 characters are split: characters 0 to 15 go to the
                    // first time view and 19 onward to the second, dropping 16 to 18. A
                    // 30-character value gives 16 and 11 characters, and exactly 19 leaves the
                    // second view empty; shorter values go whole to the first view.
                    if (act_time.length() >= 19) {
                        tv_act_time.setText(act_time.substring(0, 16));
                        tv_act_time2.setText(act_time.substring(19));
                    } else
                        tv_act_time.setText(act_time);
                    // Status 0 shows not started, 1 shows in progress, and any other value, an
                    // empty one included, shows ended.
                    String status = jo.optString("status");
                    if (status.equals("0"))
                        status = "未开始";
                    else if (status.equals("1"))
                        status = "进行中";
                    else
                        status = "已结束";
                    imageLoaders.loadImage(img_top1, jo.optString("banner"));
                    tv_act_name.setText(jo.optString("title"));
                    tv_act_status.setText(status);
                    tv_act_addr.setText(jo.optString("address"));
                    tv_act_inviter.setText(jo.optString("invite_persion"));
                    tv_act_contact.setText(jo.optString("contact"));
                    // The fee gets a yuan-per-person suffix and the count a persons suffix;
                    // optString gives an empty value for a missing key, so only the suffix then
                    // shows.
                    tv_act_money.setText(jo.optString("money") + "元/人");
                    tv_act_persion_number.setText(jo.optString("persion_number") + "人");
                    tv_act_detail.setText(jo.optString("detail"));
                } catch (JSONException e) {
                    // Only the JSONObject constructor can throw here, since the opt getters return
                    // defaults; on a bad reply no view is filled and btn_reg keeps its layout
                    // visibility.
                    break;
                }
                btn_reg.setVisibility(View.VISIBLE);

                break;
            }
        }
    };

    class imageLoaderListener implements ImageLoaders.ImageLoaderListener {
        @Override
        public void onImageLoad(View v, Bitmap bmp, String url) {
            ImageView iv = (ImageView) v;
            iv.setImageBitmap(bmp);
        }
    }
}
