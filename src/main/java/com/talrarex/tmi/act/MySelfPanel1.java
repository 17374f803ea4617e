/*
 * Shows the "me" screen in one of three layouts chosen by the global AppCfg.type: "1" shows the
 * personal items, "2" shows the centre row labelled 企业中心, and any other value shows it labelled
 * 三农中心. The three role buttons rewrite AppCfg.type and send a broadcast with action
 * "com.talrarex.tmi". ReceiveBroadCast, registered in LoadView and unregistered in onDestroy,
 * answers that broadcast by running setView again, so the layout follows the new type. LoadData
 * reloads the current user's photo into img_phone when the view is built and on every resume.
 */
package com.talrarex.tmi.act;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.act.userorder.UserOrderMmanagementActivity;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.model.UserBean;
import com.talrarex.tmi.util.ImageLoaders;
import com.talrarex.tmi.util.SysUtils;

@SuppressLint("NewApi")
/**
 * 这个是我的界面
 */
public class MySelfPanel1 extends BaseAction implements View.OnClickListener{
	
	private Button btn_1;// 用户按钮
	private Button btn_2;// 企业中心按钮
	private Button btn_3;// 三农中心按钮
	Button btn_search;// 搜索按钮
	private ImageView img_phone;// 头像
	UserBean user=null;// 我的用户资料
	/**
	 * Bitmaps loaded here come back through imageLoaderListener, which casts the view given to
	 * loadImage to ImageView and sets the bitmap on it.
	 */
	private ImageLoaders imageLoaders = new ImageLoaders(context, new imageLoaderListener());// 图片缓存类
	
	private TextView tv_qy_center;//设置显示的内容
	
	private ReceiveBroadCast receiveBroadCast;
	
	/* 跳转之类的 */
	private RelativeLayout rl_user_center;// 个人中心 区域
	private LinearLayout ll_order;// 我的订单
	private LinearLayout ll_mycar;// 我的购物车
	private LinearLayout ll_qy_center;// 商家用户 跟农民用户的 区域
	private LinearLayout ll_about;// 关于
	private LinearLayout ll_setting;// 设置
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myself_panal);
		initSystemBar(this);
		LoadView();
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registerReceiver call in LoadView, which onCreate always reaches, so
		// the receiver is registered before it is removed here.
		unregisterReceiver(receiveBroadCast);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The photo is fetched again on each resume, so a photo changed while another screen was
		// on top shows when this one returns; on first start LoadData therefore runs twice, once
		// at the end of LoadView and once here.
		LoadData();
	}
	/**
	 *  内部类 获取图片
	 */
	public class imageLoaderListener implements ImageLoaders.ImageLoaderListener {

		@Override
		public void onImageLoad(View v, Bitmap bmp, String url) {
			ImageView iv = (ImageView) v;
			iv.setImageBitmap(bmp);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void LoadData()
	{
		// user.getPhoto()+"" turns a null photo into the string "null" instead of passing null to
		// the loader.
		user = AppCfg._instance.getCurrentUser();
		imageLoaders.loadImage(img_phone, user.getPhoto()+"");
	}
	private void LoadView()
	{
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout)findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		
		btn_1		       =	(Button) findViewById(R.id.btn_1);
		btn_2		       =	(Button) findViewById(R.id.btn_2);
		btn_3		       =	(Button) findViewById(R.id.btn_3);
		btn_search	       =	(Button) findViewById(R.id.btn_search);
		btn_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		btn_3.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		
		rl_user_center     =    (RelativeLayout) findViewById(R.id.rl_user_center);
		ll_order		   =	(LinearLayout) findViewById(R.id.ll_order);
		ll_mycar		   = 	(LinearLayout) findViewById(R.id.ll_mycar);
		ll_about		   =  	(LinearLayout) findViewById(R.id.ll_about);
		ll_setting		   =  	(LinearLayout) findViewById(R.id.ll_setting);
		ll_qy_center	   =	(LinearLayout) findViewById(R.id.ll_qy_center);
		tv_qy_center	   =	(TextView)	   findViewById(R.id.tv_qy_center);
		img_phone          =    (ImageView)    findViewById(R.id.img_phone);
		rl_user_center.setOnClickListener(this);
		ll_order.setOnClickListener(this);
		ll_mycar.setOnClickListener(this);
		ll_about.setOnClickListener(this);
		ll_setting.setOnClickListener(this);
		ll_qy_center.setOnClickListener(this);
		// setView runs once here so the first layout matches AppCfg.type; later type changes reach
		// it only through the broadcast receiver registered below.
		setView();
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talrarex.tmi");
		// Any broadcast with action "com.talrarex.tmi", including the ones the role buttons below send,
		// makes this screen run setView again.
		registerReceiver(receiveBroadCast, filter);
		
		LoadData();
	}
	/**
	 * 根据不同的身份 显示不同的界面
	 */
	private void setView() {
		// AppCfg.type must be non-null here; any value other than "1" or "2", for example "3",
		// falls into the last branch.
		if (AppCfg.type.equals("1")) {
			btn_1.setBackgroundResource(R.drawable.shadow);
			// setBackground needs API 16, which the class-level NewApi suppression keeps lint from
			// flagging.
			btn_2.setBackground(null);
			btn_3.setBackground(null);
			
			rl_user_center.setVisibility(View.VISIBLE);
			ll_setting.setVisibility(View.VISIBLE);
			ll_order.setVisibility(View.VISIBLE);
			ll_mycar.setVisibility(View.VISIBLE);
			ll_about.setVisibility(View.VISIBLE);
			ll_qy_center.setVisibility(View.GONE);
		}else if(AppCfg.type.equals("2"))
		{
			btn_2.setBackgroundResource(R.drawable.shadow);
			btn_1.setBackground(null);
			btn_3.setBackground(null);
			
			rl_user_center.setVisibility(View.GONE);
			ll_setting.setVisibility(View.GONE);
			ll_order.setVisibility(View.GONE);
			ll_mycar.setVisibility(View.GONE);
			ll_about.setVisibility(View.GONE);
			ll_qy_center.setVisibility(View.VISIBLE);
			tv_qy_center.setText("企业中心");
			
		}else{
			btn_3.setBackgroundResource(R.drawable.shadow);
			btn_1.setBackground(null);
			btn_2.setBackground(null);
			
			rl_user_center.setVisibility(View.GONE);
			ll_setting.setVisibility(View.GONE);
			ll_order.setVisibility(View.GONE);
			ll_mycar.setVisibility(View.GONE);
			ll_about.setVisibility(View.GONE);
			ll_qy_center.setVisibility(View.VISIBLE);
			tv_qy_center.setText("三农中心");	
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_search:{
			Intent intent_m = new Intent(context,SearchActivity.class);
			startActivity(intent_m);
		}
			break;
		case R.id.rl_user_center:{
			Intent intent = new Intent(context,ModifyUserInfo.class);
			startActivity(intent);
		}
			break;
		case R.id.ll_order:{
			Intent intent = new Intent(context,UserOrderMmanagementActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.ll_mycar:{
			Intent intent = new Intent(context,ShopCarListActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.ll_qy_center:{
			Intent intent = new Intent(context,CompanyCenterActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.btn_1:{
			// The highlight moves at once, but the visible sections switch only when the broadcast
			// below reaches ReceiveBroadCast; pressing the role already selected sends nothing.
			btn_1.setBackgroundResource(R.drawable.shadow);
			btn_2.setBackground(null);
			btn_3.setBackground(null);
			 
			if (!AppCfg.type.equals("1")) {
				AppCfg.type = "1";
				Intent intent = new Intent();
				intent.putExtra("data", "ok");
				intent.setAction("com.talrarex.tmi");
				sendBroadcast(intent);
			}
		}
			break;
		case R.id.btn_2:{
			btn_2.setBackgroundResource(R.drawable.shadow);
			btn_1.setBackground(null);
			btn_3.setBackground(null);
			
			if (!AppCfg.type.equals("2")) {
				AppCfg.type = "2";
				// The btn_2 and btn_3 branches also set MainActivity.userStateChange before
				// broadcasting, while the btn_1 branch does not.
				MainActivity.userStateChange = true;
				Intent intent = new Intent();
				intent.putExtra("data", "ok");
				intent.setAction("com.talrarex.tmi");
				sendBroadcast(intent);
			}
			
		}
			break;
		case R.id.btn_3:{
			btn_3.setBackgroundResource(R.drawable.shadow);
			btn_1.setBackground(null);
			btn_2.setBackground(null);
			
			if (!AppCfg.type.equals("3")) {
				AppCfg.type = "3";
				MainActivity.userStateChange = true;
				Intent intent = new Intent();
				intent.putExtra("data", "ok");
				intent.setAction("com.talrarex.tmi");
				sendBroadcast(intent);
			}
		}
			break;
		
		case R.id.ll_setting:{
			Intent intent = new Intent(context,SettingActivity.class);
			startActivity(intent);
		}
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 *	接受广播 
	 */
class ReceiveBroadCast extends BroadcastReceiver{
		
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		intent.getStringExtra("data");
    	    // A receiver registered through registerReceiver without a handler runs onReceive on
    	    // the main thread, so setView can change the views directly here.
    	    setView();
    	}
    }
}
