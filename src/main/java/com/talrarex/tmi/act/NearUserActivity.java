/*
 * Lists nearby users, fetched from Config.URL_GET_NEARLY_USERS with AppCfg's type and coordinates,
 * in a pull-to-refresh list backed by the field list of string maps. Responses arrive at handler,
 * which stops the refresh animation and has setData parse the JSON into list. A row tap opens
 * PersonPageActivity. The adapter is given callBack: message 100 opens a chat for a user id, first
 * fetching the user from Config.URL_BATCH_GET_USERS when no local record exists, and message 0
 * handles that fetch and then opens the chat.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

/**
 * 附近的人 页面
 */
public class NearUserActivity extends BaseAction implements View.OnClickListener{

	private ImageView img_back;
	
	private PullToRefreshListView refreshListView;
	private ListView lv_near_user;
	private WelcomeListAdapter listAdapter;
	
	/**
	 * endItem decides what setData does with the next response: 0 replaces the rows, any other
	 * value (set from the last row's userid on pull-up) keeps the rows and appends the new ones.
	 */
	private int endItem = 0;
	private ArrayList<HashMap> list = new ArrayList<HashMap>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near_user);
		initSystemBar(this);
		LoadView();
		LoadData();
	}
	private void LoadView()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) this.findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		
		img_back = (ImageView)findViewById(R.id.img_back);
		refreshListView = (PullToRefreshListView) findViewById(R.id.lv_near_user);
		// With PULL_FROM_START only the pull-down gesture is enabled, and that gesture resets
		// endItem to 0 before reloading.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				endItem = 0;
	            LoadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// This needs a non-empty list whose last userid parses as an int; otherwise get or
				// parseInt throws.
				endItem = Integer.parseInt(list.get(list.size() - 1).get("userid").toString());
                LoadData();
			}
			
		});
		lv_near_user = refreshListView.getRefreshableView();
		
		
		listAdapter = new WelcomeListAdapter(context, list, callBack);
		
		lv_near_user.setAdapter(listAdapter);
		
		lv_near_user.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, PersonPageActivity.class);
				// The position counts the refreshable list's header row, so one is subtracted to
				// index into list; the id is passed on as a string.
				intent.putExtra("id", ""+list.get(position-1).get("userid"));
				startActivity(intent);
			}
				
		});
		
		
		img_back.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.img_back:{
			finish();
			}
			break;
		}
	}
	public void LoadData() {
		// This local list holds only request parameters and hides the field of the same name that
		// holds the displayed rows.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("type",AppCfg.type));
		list.add(new BasicNameValuePair("lat", AppCfg.latitude));
		list.add(new BasicNameValuePair("lng", AppCfg.longitude));
		NetFactory.instance().commonHttpCilent(handler, context,
				Config.URL_GET_NEARLY_USERS, list);
	}
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The refresh indicator is stopped for every message code, including timeouts and
			// codes that have no case below.
			refreshListView.onRefreshComplete();
			switch (msg.what) {
			case 0:
				// 正常
				@SuppressWarnings("rawtypes")
				Map map = (Map) msg.obj;
				setData(map);
				break;
			case 101:
				AlertMsgL("超时");
				break;
			}
		};
	};
	protected void setData(@SuppressWarnings("rawtypes") Map map) {
		// A missing "result" becomes the string "null", which fails JSON parsing and is swallowed
		// below.
		String result = map.get("result")+"";
		
		// For example, with endItem 0 a response of three items leaves exactly three rows; with
		// endItem 42 those three are added after the existing rows.
		if(endItem==0){
			list.clear();
		}
		try {
			JSONObject obj = new JSONObject(result);
			int pageitem = obj.getInt("pageitem");
			// The expected shape is {"pageitem":n,"item":[{userid,name,photo,desc,distance}]};
			// every value is stored as a string through +"", and pageitem 0 after a clear leaves
			// the list empty.
			if(pageitem>0){
				JSONArray objList = obj.getJSONArray("item");
				for (int i = 0; i < objList.length(); i++) {
					JSONObject jo = objList.getJSONObject(i);
					HashMap<String, String> map_temp = new HashMap<String, String>();
					map_temp.put("userid", jo.get("userid") + "");
					map_temp.put("name", jo.get("name") + "");
					map_temp.put("photo", jo.get("photo") + "");
					map_temp.put("desc", jo.get("desc") + "");
					map_temp.put("distance", jo.get("distance") +"");
					list.add(map_temp);
				}
			}
		} catch (JSONException e) {
			
		}
		// The adapter is notified even when parsing failed, so a failed refresh with endItem 0
		// shows an empty list.
		listAdapter.notifyDataSetChanged();
	}
	Handler callBack = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 批量获取环信后台的名字和头像的
				// Only the first element of "item" is used from this batch response.
				String result =  ((Map) msg.obj).get("result").toString();
				try {
					JSONObject jo = new JSONObject(result);
					int pageitem = jo.getInt("pageitem");
					if(pageitem>0){
						JSONArray ja = jo.getJSONArray("item");
						if(ja.length()>0){
							JSONObject tmp = ja.getJSONObject(0);
							// Chat user names are the server userid with "tmisousou" appended, for
							// example 42 becomes "42tmisousou"; case 100 looks users up with the
							// same suffix, so both must stay in step.
							EaseUser eu = new EaseUser(tmp.getString("userid") + "tmisousou");
							eu.setNick(tmp.getString("name"));
							eu.setInitialLetter(PingYinUtil.getFirstSpell(tmp.getString("name")));
							eu.setAvatar(tmp.getString("photo"));
							//把获取到的机器人的存入sqlite
							RobotUser ru = new RobotUser(eu.getUsername());
							ru.setAvatar(eu.getAvatar());
							ru.setNick(eu.getNick());
							// The user is saved as a RobotUser before the self check below, so the
							// current user's own record can be stored too.
							DemoHelper.getInstance().saveRobot(ru);
							//然后再开启一个聊天的界面
							if(tmp.getString("userid").equals(AppCfg._instance.getCurrentUser().getUid()+"")){//不能和自己聊天
								AlertMsgL("不能跟自己聊天");
							}else{
								startActivity(new Intent(context, ChatActivity.class).putExtra("userId", eu.getUsername()));
							}
							
						}
					}
				} catch (JSONException e) {
				}
				break;
			case 100:// 开启单聊
				try {
					String userid = ""+msg.obj;
					// msg.obj holds a plain userid; a user with no local record is requested from
					// the server with callBack as the reply handler, so the reply comes back as
					// case 0 above, which opens the chat.
					EaseUser eu = DemoHelper.getInstance().getUserInfo(userid + "tmisousou");
					// 跳转到聊天界面 去
					
							if (eu == null) {
								// 找环信服务器获取一下
								List<NameValuePair> list = new ArrayList<NameValuePair>();
								list.add(new BasicNameValuePair("userid",userid));
								NetFactory.instance().commonHttpCilent(callBack, context, Config.URL_BATCH_GET_USERS, list);
							} else {
								if(userid.equals(AppCfg._instance.getCurrentUser().getUid()+"")){//不能和自己聊天
									AlertMsgL("不能跟自己聊天");
								}else{
									startActivity(new Intent(context, ChatActivity.class).putExtra("userId", userid + "tmisousou"));
								}
								
							}
				} catch (Exception e) {
				} 
				break;
			}
		}
		
	};
}
