/*
 * Shows a panel of three type buttons and a set of entry rows that open other screens.
 * AppCfg.type, a string held in a static field, decides which rows are visible: setView reads it,
 * the type buttons write it and broadcast action "com.talrarex.tmi", and the receiver registered
 * in LoadView calls setView again, so this panel redraws after each change. The receiver is
 * registered in LoadView and unregistered in onDestroy. Login posts a request whose reply goes to
 * handler.
 */
package com.talrarex.tmi.act;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.act.order.OrderMmanagementActivity;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.qcode.SaoQcodeActivity;
import com.talrarex.tmi.util.SysUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class TmiPanel extends BaseAction implements View.OnClickListener
{
	/**
	 * btn_1 to btn_3 select the type, and only the selected one carries the shadow background;
	 * btn_t opens search.
	 */
	private Button btn_1,btn_2,btn_3,btn_t;
	/**
	 * Each ll_ row wraps the matching tv_ entry; setView toggles visibility on the rows, not on
	 * the text views.
	 */
	private LinearLayout ll_friends,ll_zx,ll_fjdr,ll_sys,ll_dpgl,ll_ddgl;
	private TextView tv_friends,tv_zx,tv_fjdr,tv_sys,tv_dpgl,tv_ddgl;
	/**
	 * Listens for action "com.talrarex.tmi", the same action onClick broadcasts, so this panel redraws
	 * itself on a type change.
	 */
	private ReceiveBroadCast receiveBroadCast;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tmi_panel);
		initSystemBar(this);
		LoadView();
	}
	@Override
	protected void onDestroy()
	{
		// LoadView runs once from onCreate, so each instance registers the receiver once and this
		// call removes it before super.onDestroy.
		this.unregisterReceiver(receiveBroadCast);
		super.onDestroy();
	}
	private void LoadView()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			LinearLayout ll=(LinearLayout)findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		
		btn_1=(Button)this.findViewById(R.id.btn_1);
		btn_2=(Button)this.findViewById(R.id.btn_2);
		btn_3=(Button)this.findViewById(R.id.btn_3);
		btn_t=(Button)this.findViewById(R.id.btn_t_search);
		
		btn_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		btn_3.setOnClickListener(this);
		btn_t.setOnClickListener(this);
		
		tv_friends=(TextView)this.findViewById(R.id.tv_friends);
		tv_zx=(TextView)this.findViewById(R.id.tv_zx);
		tv_fjdr=(TextView)this.findViewById(R.id.tv_fjdr);
		tv_sys=(TextView)this.findViewById(R.id.tv_sys);
		tv_dpgl=(TextView)this.findViewById(R.id.tv_dpgl);
		tv_ddgl=(TextView)this.findViewById(R.id.tv_ddgl);
		
		ll_friends=(LinearLayout)this.findViewById(R.id.ll_friends);
		ll_zx=(LinearLayout)this.findViewById(R.id.ll_zx);
		ll_fjdr=(LinearLayout)this.findViewById(R.id.ll_fjdr);
		ll_sys=(LinearLayout)this.findViewById(R.id.ll_sys);
		ll_dpgl=(LinearLayout)this.findViewById(R.id.ll_dpgl);
		ll_ddgl=(LinearLayout)this.findViewById(R.id.ll_ddgl);
		
		tv_friends.setOnClickListener(this);
		tv_zx.setOnClickListener(this);
		tv_fjdr.setOnClickListener(this);
		tv_sys.setOnClickListener(this);
		tv_dpgl.setOnClickListener(this);
		tv_ddgl.setOnClickListener(this);
		
		ll_friends.setOnClickListener(this);
		ll_zx.setOnClickListener(this);
		ll_fjdr.setOnClickListener(this);
		ll_sys.setOnClickListener(this);
		ll_dpgl.setOnClickListener(this);
		ll_ddgl.setOnClickListener(this);
		// setView runs before the receiver is registered, so the first layout comes straight from
		// the current AppCfg.type.
		setView();
		receiveBroadCast=new ReceiveBroadCast();
		IntentFilter intentFileter = new IntentFilter();
		intentFileter.addAction("com.talrarex.tmi");
		this.registerReceiver(receiveBroadCast, intentFileter);
	}
	private void setView()
	{
		// Type "1" shows the friends, news, nearby and scan rows; "2" and "3" show news, shop and
		// order rows with different shop labels; any other value leaves visibility as the layout
		// defines it. Example: type "3" hides ll_friends, ll_fjdr and ll_sys and shows ll_zx,
		// ll_dpgl and ll_ddgl.
		if(AppCfg.type.equals("1"))
		{
			btn_1.setBackgroundResource(R.drawable.shadow);
			btn_2.setBackground(null);
			btn_3.setBackground(null);
			ll_friends.setVisibility(View.VISIBLE);
			ll_zx.setVisibility(View.VISIBLE);
			ll_fjdr.setVisibility(View.VISIBLE);
			ll_sys.setVisibility(View.VISIBLE);
			ll_dpgl.setVisibility(View.GONE);
			ll_ddgl.setVisibility(View.GONE);
		}
		else if(AppCfg.type.equals("2"))
		{
			btn_2.setBackgroundResource(R.drawable.shadow);
			btn_1.setBackground(null);
			btn_3.setBackground(null);
			ll_friends.setVisibility(View.GONE);
			ll_fjdr.setVisibility(View.GONE);
			ll_sys.setVisibility(View.GONE);
			
			ll_zx.setVisibility(View.VISIBLE);
			ll_dpgl.setVisibility(View.VISIBLE);
			ll_ddgl.setVisibility(View.VISIBLE);
			tv_dpgl.setText("店铺服务管理");
		}
		else if(AppCfg.type.equals("3"))
		{
			btn_3.setBackgroundResource(R.drawable.shadow);
			btn_2.setBackground(null);
			btn_1.setBackground(null);
			ll_friends.setVisibility(View.GONE);
			ll_fjdr.setVisibility(View.GONE);
			ll_sys.setVisibility(View.GONE);
			
			ll_zx.setVisibility(View.VISIBLE);
			ll_dpgl.setVisibility(View.VISIBLE);
			ll_ddgl.setVisibility(View.VISIBLE);
			tv_dpgl.setText("农家庄园管理");
		}
			
	}
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v)
	{
		Intent intent;
		Intent intent_t;
		switch (v.getId()) 
		{
		case R.id.btn_1:
			// The highlight moves on every tap, but the type is written and broadcast only when it
			// actually changes, so tapping the selected button sends nothing.
			btn_1.setBackgroundResource(R.drawable.shadow);
			btn_2.setBackground(null);
			btn_3.setBackground(null);
			if(!AppCfg.type.equals("1"))
			{
				AppCfg.type="1";
				Intent intent_bt = new Intent();
				intent_bt.putExtra("data", "ok");
				intent_bt.setAction("com.talrarex.tmi");
				sendBroadcast(intent_bt);
			}
			break;
		case R.id.btn_2:
			btn_2.setBackgroundResource(R.drawable.shadow);
			btn_1.setBackground(null);
			btn_3.setBackground(null);
			if(!AppCfg.type.equals("2"))
			{
				AppCfg.type="2";
				// Only a switch to type 2 or 3 sets MainActivity.userStateChange; switching to
				// type 1 leaves the flag as it is.
				MainActivity.userStateChange=true;
				Intent intent_bt = new Intent();
				intent_bt.putExtra("data", "ok");
				intent_bt.setAction("com.talrarex.tmi");
				// The broadcast also reaches this activity's own receiver, which calls setView.
				// Example: from type "1", tapping btn_2 sets type "2", sets the flag, broadcasts,
				// and the receiver hides friends, nearby and scan while showing news, shop and
				// orders.
				sendBroadcast(intent_bt);
			}
			break;
		case R.id.btn_3:
			btn_3.setBackgroundResource(R.drawable.shadow);
			btn_1.setBackground(null);
			btn_2.setBackground(null);
			if(!AppCfg.type.equals("3"))
			{
				AppCfg.type="3";
				MainActivity.userStateChange=true;
				Intent intent_bt = new Intent();
				intent_bt.putExtra("data", "ok");
				intent_bt.setAction("com.talrarex.tmi");
				sendBroadcast(intent_bt);
			}
			break;
		case R.id.btn_t_search:
			intent=new Intent(context, SearchActivity.class);
			startActivity(intent);
			break;
		// The entry rows open their screens with plain startActivity and never change AppCfg.type.
		case R.id.tv_friends:
			intent_t=new Intent(context, FriendsActivity.class);
			startActivity(intent_t);
			break;
		case R.id.tv_zx:
			intent=new Intent(context, TmiNewsActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_fjdr:
			intent=new Intent(context, NearUserActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_sys:
			intent=new Intent(context, SaoQcodeActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_dpgl:
			// Types 2 and 3 both open ShopManagerActivity from here; only the row label set in
			// setView differs.
			intent=new Intent(context, ShopManagerActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_ddgl:
			intent=new Intent(context,OrderMmanagementActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	public void Login()
	{
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("userName", ""));
		list.add(new BasicNameValuePair("PassWord", ""));
		// The reply arrives at handler below on the main thread.
		NetFactory.instance().commonHttpCilent(handler, context,
						"LOGIN", list);
	}
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				// The success reply is only cast here; nothing from it reaches the views.
				@SuppressWarnings("unchecked")
				Map<String, Object> obj = (Map<String, Object>) msg.obj;
				
				break;
			// Message 101 shows a timeout alert.
			case 101:
				AlertMsgL("超时");
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Being an inner class lets onReceive call setView directly; a receiver registered without a
	 * handler runs on the main thread, so touching the views here is allowed.
	 */
	class ReceiveBroadCast extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String data = intent.getStringExtra("data");
			// Any broadcast with this action redraws the panel from AppCfg.type, whatever its data
			// extra holds.
			setView();
		}
	}
}
