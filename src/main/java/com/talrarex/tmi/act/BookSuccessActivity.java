/*
 * Order confirmation screen that shows the order id, amount, contact name and phone, then either
 * closes on confirm for cash on delivery or starts an Alipay payment with a prepared order string.
 * The payment runs on a worker thread through PayTask, and its raw result is posted to mHandler as
 * SDK_PAY_FLAG, where it is parsed into a toast; a successful payment also closes the screen.
 * check follows the same thread-and-handler route with SDK_CHECK_FLAG to report whether an Alipay
 * account exists.
 */
package com.talrarex.tmi.act;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.model.UserBean;
import com.talrarex.tmi.pay.PayResult;
import com.talrarex.tmi.util.SysUtils;

public class BookSuccessActivity extends BaseAction implements View.OnClickListener {

	private TextView tv_order_id, tv_order_lxr, tv_order_phone;
	private ImageView img_back;
	private TextView tv_order_money, tv_order_payway;
	private Button btn_pay;
	public static final String RSA_PUBLIC = "";
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * "1" means cash on delivery, and any other value is treated as Alipay; LoadData replaces it
	 * with the intent's pay_way extra.
	 */
	private String pay_way="1";
	/**
	 * Order string taken from the intent and passed unchanged to PayTask.pay.
	 */
	private String pay_str="";
	/**
	 * Runs on the main thread, so the worker threads in pay and check hand their results to it
	 * before any toast is shown or the screen is finished.
	 */
	private Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(BookSuccessActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					// Only the success status closes the screen; pending and failed results leave
					// it open, so the pay button can be pressed again.
					finish();
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(BookSuccessActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toast.makeText(BookSuccessActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(BookSuccessActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_success);
		initSystemBar(this);
		LoadView();
		// LoadView must run first, because LoadData writes into the views it looks up.
		LoadData();
	}

	private void LoadData() {
		String orderid=getIntent().getStringExtra("orderid");
		String money=getIntent().getStringExtra("money");
		getIntent().getStringExtra("");
		pay_way=getIntent().getStringExtra("pay_way");
		pay_str=getIntent().getStringExtra("pay_str");
		// Contact name and phone come from the stored current user, not from the intent.
		UserBean user = AppCfg._instance.getCurrentUser();
		String name = user.getName();
		String phone = user.getPhone();
		tv_order_id.setText(orderid);
		tv_order_money.setText(money);
		tv_order_lxr.setText(name);
		tv_order_phone.setText(phone);
		// The pay_way extra has to be present because equals is called on it; any value other than
		// "1" shows Alipay and a pay label on the button.
		if(pay_way.equals("1")){
			tv_order_payway.setText("货到付款");
			btn_pay.setText("确 定");
		}else{
			tv_order_payway.setText("支付宝支付");
			btn_pay.setText("去支付");
		}
	}

	private void LoadView() {
		// 将状态栏的空间自动占位
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			int statusheight = SysUtils.getStatusHeight(this);
			ll.setPadding(0, statusheight, 0, 0);
		}
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);
		tv_order_id = (TextView) findViewById(R.id.tv_order_id);
		tv_order_money = (TextView) findViewById(R.id.tv_order_money);
		tv_order_lxr = (TextView) findViewById(R.id.tv_order_lxr);
		tv_order_phone = (TextView) findViewById(R.id.tv_order_phone);
		tv_order_payway = (TextView) findViewById(R.id.tv_order_payway);
		btn_pay = (Button) findViewById(R.id.btn_pay);
		btn_pay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.btn_pay:
			// Cash on delivery needs no payment step, so confirming just closes the screen.
			if ("1".equals(pay_way)) {
				finish();
			} else {
				pay(null);
			}
			break;
		}
	}

	public void pay(View v) {
		// PayTask.pay blocks until the payment UI returns, so it runs off the main thread; passing
		// true asks the SDK to show its own loading indicator.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(BookSuccessActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(pay_str, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	public void check(View v) {
		Runnable checkRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask payTask = new PayTask(BookSuccessActivity.this);
				// 调用查询接口，获取查询结果
				boolean isExist = payTask.checkAccountIfExist();

				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				// The Boolean result is boxed into msg.obj and shown in the toast as true or
				// false.
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};

		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();

	}
}
