/*
 * Shows the current user's name, phone and address with the amount due, lets the user choose a pay
 * way, and submits the order. The pay way comes back from DialogSelect through onActivityResult.
 * payWay reads that text both when submitting and when the reply arrives. A reply with at least
 * one row opens BookSuccessActivity with the order id and pay string, then closes this screen.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.model.UserBean;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.SysUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class ConfirmOrderActivity extends BaseAction implements View.OnClickListener {
	private ImageView img_back;
	private LinearLayout ll_top3;
	private TextView tv_name;
	private TextView tv_phone;
	private TextView tv_addr;
	private RelativeLayout rl_payway;
	private TextView tv_payway;
	private ImageView img_more;
	private TextView tv_pay_money;
	private TextView tv_commit_order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.confirm_order);
		initSystemBar(this);
		LoadView();
		LoadData();
	}

	private void LoadView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			RelativeLayout ll = (RelativeLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back = (ImageView) findViewById(R.id.img_back);
		ll_top3 = (LinearLayout) findViewById(R.id.ll_top3);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_addr = (TextView) findViewById(R.id.tv_addr);
		rl_payway = (RelativeLayout) findViewById(R.id.rl_payway);
		tv_payway = (TextView) findViewById(R.id.tv_payway);
		img_more = (ImageView) findViewById(R.id.img_more);
		tv_pay_money = (TextView) findViewById(R.id.tv_pay_money);
		tv_commit_order = (TextView) findViewById(R.id.tv_commit_order);

		img_back.setOnClickListener(this);
		ll_top3.setOnClickListener(this);
		rl_payway.setOnClickListener(this);
		img_more.setOnClickListener(this);
		tv_commit_order.setOnClickListener(this);
	}

	private void LoadData() {
		UserBean user = AppCfg._instance.getCurrentUser();
		tv_name.setText(user.getName());
		tv_phone.setText(user.getPhone());
		tv_addr.setText(user.getAddress());
		// The amount comes from the "money" float extra and is shown as Java prints a float, so
		// 12.5 gives "应付金额：￥12.5元". A missing extra shows 0.0.
		tv_pay_money.setText("应付金额：￥"
				+ this.getIntent().getFloatExtra("money", 0) + "元");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			this.finish();
			break;
		case R.id.ll_top3: // 收货信息
			AlertMsgS("收货信息请在个人中心进行维护");
			break;
		case R.id.rl_payway: // 支付方式
		case R.id.img_more:
			// Request code 1 is the one onActivityResult checks.
			startActivityForResult(new Intent(context, DialogSelect.class).putExtra("type", 100), 1);
			break;
		case R.id.tv_commit_order: // 提交订单
			submint();
			break;
		}
	}

	/**
	 * Message 0 carries a Map whose "result" entry is a JSON array; its first object holds
	 * "orderid" and "pay_str". 101 is shown as a timeout, and any other message is ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 成功
				Map map = (Map) msg.obj;
				String result = map.get("result").toString();
				try {
					JSONArray ja = new JSONArray(result);
					// An empty array or a JSON error leaves the screen open and shows no message.
					if (ja != null && ja.length() > 0) {// 请求成功
						// The same paymentway value that submint sent.
						String payway = payWay();
						Intent intent = new Intent(context,
								BookSuccessActivity.class);
						intent.putExtra("money", getIntent().getFloatExtra(
								"money", 0)
								+ "");
						intent.putExtra("orderid", ja.getJSONObject(0)
								.get("orderid").toString());
						intent.putExtra("pay_way", payway);
						intent.putExtra("pay_str", ja.getJSONObject(0)
								.get("pay_str").toString());
						startActivity(intent);
						finish();
					}
				} catch (JSONException e) {
				}
				break;
			case 101: // 超时
				AlertMsgL("超时");
				break;
			}
		}
	};

	private void submint() {
		// The address text was filled from the user profile in LoadData. An empty address stops
		// the request from being sent.
		if (tv_addr.getText().toString().equals("")) {
			AlertMsgL("请去个人中心设置个人收货地址");
		} else {
			String goods = getIntent().getStringExtra("goods");
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("goods", goods));
			list.add(new BasicNameValuePair("paymentway", payWay()));
			NetFactory.instance().commonHttpCilent(handler, context,
					Config.URL_BOOK_GOODS, list);
		}
	}

	/** The pay way tv_payway shows: "1" 货到付款, "2" 支付宝支付. */
	private String payWay() {
		// Any text other than exactly "货到付款", including whatever the layout shows at first, maps
		// to "2".
		return "货到付款".equals(tv_payway.getText().toString()) ? "1" : "2";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a positive result code counts, so RESULT_CANCELED (0) and RESULT_OK (-1) are both
		// ignored. A positive result must carry a "value" extra.
		if (requestCode == 1 && resultCode > 0) { // 返回支付方式
			String payway = data.getStringExtra("value");
			tv_payway.setText(payway);
		}
	}
}
