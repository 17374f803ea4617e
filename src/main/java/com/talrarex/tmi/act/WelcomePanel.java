/*
 * Shows a paged list of users fetched from the server in one of two modes, recommend or search,
 * with pull-down to reload and pull-up to fetch the next page. Both load methods post to
 * `handler`, whose results `setData` parses into `list`, the same list the adapter draws from. The
 * paging cursor `endItem` is set to 0 for a fresh load or to the last row's userid for the next
 * page. Role buttons change the shared `AppCfg.type`, reload, and broadcast an action that
 * `ReceiveBroadCast` answers by redrawing the button highlights. `callBack` opens a chat with a
 * user, first fetching and caching that user's profile if it is not known locally.
 */
package com.talrarex.tmi.act;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hyphenate.chat.EMClient;
import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.hx.ChatActivity;
import com.talrarex.tmi.adapter.WelcomeListAdapter;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.domain.EaseUser;
import com.talrarex.tmi.domain.RobotUser;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.PingYinUtil;
import com.talrarex.tmi.util.SysUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WelcomePanel extends BaseAction implements View.OnClickListener  {

	Button btn_1,btn_2,btn_3,btn_search; //分别为头部按钮布局
	LinearLayout ll_top1,ll_top2; //分别为下部按钮布局，用于点击事件
	ImageView img1,img2;
	ImageView img_line1,img_line2; //分别为下面的线条
	TextView txt1,txt2; //“推荐”和“附近”

	ListView lv_common;
	private PullToRefreshListView refreshListView;
	WelcomeListAdapter listAdapter;
	
	private ReceiveBroadCast receiveBroadCast;
	ArrayList<HashMap> list = new ArrayList<>(); //列表数据

	/**
	 * 0 asks for the first page. Pull-down, a tab or a role change resets it to 0.
	 */
	private int endItem = 0; //分页起点，取自列表最后一项的userid
	/**
	 * Every reload path reads this to pick LoadRecommendUsers (1) or LoadNearbyUsers (any other
	 * value).
	 */
	private int currentClick = 1; //查询条件为  1是推荐 2是查询
	
	/**
	 * Receives the replies to both load requests. what 0 carries a Map whose "result" is the JSON
	 * text, and 101 shows a timeout alert.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs before the switch so the refresh spinner stops for success, timeout and any
			// other code alike.
			refreshListView.onRefreshComplete();
			switch (msg.what) {
			case 0:
				Map  map=(Map)msg.obj;
				setData(map);
				break;
			case 101:
				AlertMsgL("超时");
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSystemBar(this);
		setContentView(R.layout.welcome);
		LoadView();
		// The first request runs with endItem 0 and currentClick 1, so the screen opens in
		// recommend mode on page one.
		LoadRecommendUsers();
		
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in LoadView.
		unregisterReceiver(receiveBroadCast);
		super.onDestroy();
	}

	/**
	 * Sends the stored position and the paging cursor. The reply reaches `handler` and then
	 * setData.
	 */
	public void LoadRecommendUsers() {
		List<NameValuePair> list=new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("lat",AppCfg.latitude));
		list.add(new BasicNameValuePair("lng",AppCfg.longitude));
		list.add(new BasicNameValuePair("item", endItem+""));
		NetFactory.instance().commonHttpCilent(handler, context,Config.URL_GET_RECOMMEND_USERS,list);
	}
	
	/**
	 * Unlike the recommend request, this one also sends AppCfg.type, so a role change alters its
	 * results. Both requests post to the same handler, so setData cannot tell which mode produced
	 * a page.
	 */
	public void LoadNearbyUsers() {
		List<NameValuePair> list=new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("keywords",""));
		list.add(new BasicNameValuePair("type",AppCfg.type));
		list.add(new BasicNameValuePair("item", endItem+""));
		list.add(new BasicNameValuePair("lat",AppCfg.latitude));
		list.add(new BasicNameValuePair("lng",AppCfg.longitude));
		NetFactory.instance().commonHttpCilent(handler, context,Config.URL_SEARCH_USERS,list);
	}
	
	/**
	 * Replaces the list when endItem is 0 and appends otherwise. A page of at least 15 items
	 * enables pull-up; a shorter page disables it. For example, a page of 15 gives BOTH, pulling
	 * up fetches after the last userid, and a following page of 7 is appended with pull-up turned
	 * off. A later page with pageitem 0 leaves the mode unchanged.
	 */
	protected void setData(Map map) {
		// A missing "result" becomes the text "null", which fails to parse as an object and lands
		// in the empty catch.
		String result =map.get("result")+"";
		if(endItem==0){
			list.clear();
			// Pull-up stays off until a full page arrives.
			refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
		JSONObject obj;
		try {
			obj = new JSONObject(result);
			// If "pageitem" is absent, getInt throws and the list update is skipped.
			int pageitem = obj.getInt("pageitem");
			if(pageitem > 0){
				 JSONArray objList = obj.getJSONArray("item");
				 for (int i = 0; i < objList.length(); i++) {
					JSONObject jo = objList.getJSONObject(i);
					HashMap<String, String> map_temp=new HashMap<String, String>();
					// get throws when a key is missing, so one incomplete entry stops the loop
					// with the earlier rows already added. JSON null values become the text
					// "null".
					map_temp.put("userid", jo.get("userid")+"");
					map_temp.put("name", jo.get("name")+"");
					map_temp.put("photo", jo.get("photo")+"");
					map_temp.put("desc", jo.get("desc")+"");
					map_temp.put("distance", jo.get("distance")+"");
					list.add(map_temp);
				 }
				if(pageitem<15){
					refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}else{
					refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
			}
		} catch (JSONException e) {
		}
		// Also runs after a parse failure, so a first-page failure shows the cleared, empty list.
		listAdapter.notifyDataSetChanged();
	}

	private void LoadView() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// 4.4及以上使用沉浸式状态栏，顶部留出状态栏高度
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(WelcomePanel.this), 0, 0);
		}
		refreshListView = (PullToRefreshListView) findViewById(R.id.lv_common);
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With the cursor at 0, setData clears the list instead of appending to it.
				endItem = 0;
				if(currentClick==1){
					LoadRecommendUsers();
				}else{
					LoadNearbyUsers();
				}
				
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The next page starts after the last row's userid, and a non-numeric id makes
				// parseInt throw. Pull-up is enabled only after a page of 15 or more rows, so the
				// list is not empty here.
				endItem=Integer.parseInt(list.get(list.size()-1).get("userid").toString());
				if(currentClick==1){
					LoadRecommendUsers();
				}else{
					LoadNearbyUsers();
				}
			}
		});
		lv_common = refreshListView.getRefreshableView();
		
		 // The adapter shares `list`, so notifyDataSetChanged in setData is enough to show new
		 // rows. Its what 100 messages to callBack are expected to carry a userid.
		 listAdapter=new WelcomeListAdapter(context, list,callBack);
		 lv_common.setAdapter(listAdapter);

		lv_common.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(WelcomePanel.this.context,PersonPageActivity.class);
				// Position 0 is treated as a row ahead of the data, hence the subtraction of 1
				// before indexing `list`.
				intent.putExtra("id", list.get(position-1).get("userid")+"");
				startActivity(intent);
			}
		});
		
		btn_1 = (Button) findViewById(R.id.btn_1);
		btn_2 = (Button) findViewById(R.id.btn_2);
		btn_3 = (Button) findViewById(R.id.btn_3);
		btn_search = (Button) findViewById(R.id.btn_search);
		ll_top1 = (LinearLayout) findViewById(R.id.ll_top1);
		ll_top2 = (LinearLayout) findViewById(R.id.ll_top2);
		txt1 = (TextView) findViewById(R.id.txt1);
		txt2 = (TextView) findViewById(R.id.txt2);
		img_line1 = (ImageView) findViewById(R.id.img_line1);
		img_line2 = (ImageView) findViewById(R.id.img_line2);

		btn_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		btn_3.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		ll_top1.setOnClickListener(this);
		ll_top2.setOnClickListener(this);

		// Highlights btn_1 at start without consulting AppCfg.type. setView matches the highlight
		// to the type only when a broadcast arrives.
		btn_1.setBackgroundResource(R.drawable.shadow);
		btn_2.setBackground(null);
		btn_3.setBackground(null);
		
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter();
		// The same action onClick broadcasts after a role change, so this screen receives its own
		// broadcasts.
		filter.addAction("com.talrarex.tmi");
		registerReceiver(receiveBroadCast, filter);
	}
	
	/**
	 * Time of the last Back press that showed the toast. 0 makes the first press always show it.
	 */
	private long firstime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long secondtime = System.currentTimeMillis();
			// The first press shows a toast and is consumed. A second press within 3000 ms falls
			// through to the exit dialog, and a press after that window shows the toast again.
			if (secondtime - firstime > 3000) {
				Toast.makeText(context, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
				firstime = System.currentTimeMillis();
				return true;
			}
		}
		
		// A repeat count of 0 keeps a held key from stacking several dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			new AlertDialog.Builder(context).setTitle("退出")
			.setMessage("退出后无法接收到消息,确认要退出吗？")
			.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Logs out of the chat service before closing, which is why the dialog warns
					// that messages will stop.
					EMClient.getInstance().logout(true);
					finish();
					
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
		// Back stays here: the default handling would finish the screen behind the exit dialog.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Role buttons write "1", "2" or "3" into AppCfg.type only when the value changes. They then
	 * reset the cursor, reload the current mode and broadcast the change. The two mode areas
	 * always reload, even when their mode is already active.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_1:
				btn_1.setBackgroundResource(R.drawable.shadow);
				btn_2.setBackground(null);
				btn_3.setBackground(null);
				// Tapping the already active role only redraws the highlight, with no reload or
				// broadcast.
				if(!AppCfg.type.equals("1")){
					AppCfg.type = "1";
					endItem = 0;
					if(currentClick==1){
						LoadRecommendUsers();
					}else{
						LoadNearbyUsers();
					}
					Intent intent = new Intent();
					intent.putExtra("data","ok");
					intent.setAction("com.talrarex.tmi");
					sendBroadcast(intent);
				}
				break;
			case R.id.btn_2:
				btn_2.setBackgroundResource(R.drawable.shadow);
				btn_1.setBackground(null);
				btn_3.setBackground(null);
				if(!AppCfg.type.equals("2")){
					AppCfg.type = "2";
					endItem = 0;
					// Only btn_2 and btn_3 set this flag; btn_1 leaves it untouched.
					MainActivity.userStateChange= true;
					if(currentClick==1){
						LoadRecommendUsers();
					}else{
						LoadNearbyUsers();
					}
					Intent intent = new Intent();
					intent.putExtra("data","ok");
					intent.setAction("com.talrarex.tmi");
					sendBroadcast(intent);
				}
				break;
			case R.id.btn_3:
				btn_3.setBackgroundResource(R.drawable.shadow);
				btn_1.setBackground(null);
				btn_2.setBackground(null);
				if(!AppCfg.type.equals("3")){
					AppCfg.type = "3";
					endItem = 0;
					MainActivity.userStateChange= true;
					if(currentClick==1){
						LoadRecommendUsers();
					}else{
						LoadNearbyUsers();
					}
					Intent intent = new Intent();
					intent.putExtra("data","ok");
					intent.setAction("com.talrarex.tmi");
					sendBroadcast(intent);
				}
				break;
			case R.id.btn_search:
				Intent intent = new Intent(context,SearchActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_top1:
				txt1.setTextColor(Color.RED);
				txt2.setTextColor(Color.BLACK);
				currentClick = 1;
				endItem = 0;
				// Unlike the role buttons, this reloads even when recommend mode is already
				// active.
				LoadRecommendUsers();
				break;
			case R.id.ll_top2:
				txt1.setTextColor(Color.BLACK);
				txt2.setTextColor(Color.RED);
				currentClick = 2;
				endItem = 0;
				LoadNearbyUsers();
				break;
		default:
			break;
		}
	}

	/**
	 * Ignores the extra and redraws the highlight from AppCfg.type, so a role changed on another
	 * screen shows here.
	 */
	class ReceiveBroadCast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getStringExtra("data"); 
			setView();
		} 
	}
	
	
	/**
	 * Any type other than "1", "2" or "3" leaves the backgrounds unchanged.
	 */
	private void setView() {
		if(AppCfg.type.equals("1")){
			btn_1.setBackgroundResource(R.drawable.shadow);
			btn_2.setBackground(null);
			btn_3.setBackground(null);
		}else if(AppCfg.type.equals("2")){
			btn_2.setBackgroundResource(R.drawable.shadow);
			btn_1.setBackground(null);
			btn_3.setBackground(null);
		}else if(AppCfg.type.equals("3")){
			btn_3.setBackgroundResource(R.drawable.shadow);
			btn_2.setBackground(null);
			btn_1.setBackground(null);
		}
	}
	
	/**
	 * Works in two stages. what 100 carries a userid and looks up the local profile under that id
	 * plus the "tmisousou" suffix. A known user opens the chat directly; an unknown one triggers a
	 * batch lookup whose reply comes back here as what 0.
	 */
	Handler callBack=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100: //启动聊天界面
				try{
					String userid = msg.obj+"";
					EaseUser eu = DemoHelper.getInstance().getUserInfo(userid+"tmisousou");
					if(eu!=null){
						// Compares the plain userid, without the suffix, against the current
						// user's uid.
						if(userid.equals(AppCfg._instance.getCurrentUser().getUid()+"")){
							AlertMsgL("不能跟自己聊天");
							return;
						}
						startActivity(new Intent(context, ChatActivity.class).putExtra("userId",userid+"tmisousou"));
					}else{
						List<NameValuePair> list=new ArrayList<NameValuePair>();
						list.add(new BasicNameValuePair("userid",userid));
						// Passing callBack instead of handler routes the reply to case 0 below
						// rather than to setData.
						NetFactory.instance().commonHttpCilent(callBack, context,Config.URL_BATCH_GET_USERS,list);
					}
				}catch(Exception e){
					
				}
				break;
			case 0:
				Map  map=(Map)msg.obj;
				// Unlike setData, toString() throws here when "result" is absent, and this sits
				// outside the JSONException catch.
				String result =map.get("result").toString();
				try {
					JSONObject jo = new JSONObject(result);
					int pageitem = jo.getInt("pageitem");
					if(pageitem>0){
						JSONArray ja = jo.getJSONArray("item");
						if(ja.length()>0){
							// Only the first returned entry is used.
							JSONObject tmp = ja.getJSONObject(0);
							EaseUser eu = new EaseUser(tmp.getString("userid")+"tmisousou");
							eu.setNick(tmp.getString("name"));
							eu.setInitialLetter(PingYinUtil.getFirstSpell(tmp.getString("name")));
							eu.setAvatar(tmp.getString("photo"));
							RobotUser ru = new RobotUser(eu.getUsername());
							ru.setAvatar(eu.getAvatar());
							ru.setNick(eu.getNick());
							// The profile is saved before the self check, so even the current
							// user's own entry gets cached.
							DemoHelper.getInstance().saveRobot(ru);
							
							if(tmp.getString("userid").equals(AppCfg._instance.getCurrentUser().getUid()+"")){
								AlertMsgL("不能跟自己聊天");
								return;
							}
							startActivity(new Intent(context, ChatActivity.class).putExtra("userId",eu.getUsername()));
						}
					}
				} catch (JSONException e) {
				}
				break;
			default:
				break;
			}
			
		}
	};
}
