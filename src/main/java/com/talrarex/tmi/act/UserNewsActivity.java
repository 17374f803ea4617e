/*
 * Shows the posts of the user whose id comes in the "userid" extra and opens a post's detail on
 * tap. LoadData always asks for the first page, and handler clears the shared list, refills it
 * from the reply, then redraws friendsAdapter. The request runs on create, on every resume, and
 * after the publish screen returns, so each return to this screen reloads the rows.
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
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.adapter.FriendsAdapter;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.JsonUtil;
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
 * 个人动态
 */
public class UserNewsActivity extends BaseAction implements View.OnClickListener{
	ListView lv_friends;
	private TextView tv_title;
	private TextView tv_publish;
	private ImageView img_back;
	
	/**
	 * Rows drawn by friendsAdapter, one map of strings per post; only handler changes it.
	 */
	ArrayList<Map> list = new ArrayList<Map>();
	FriendsAdapter friendsAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends);
		initSystemBar(this);
		
		LoadView();
		LoadData();
		
	}
	
	private void LoadView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll=(LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back=(ImageView) findViewById(R.id.img_back);
		lv_friends = (ListView) findViewById(R.id.lv_friends);
		tv_publish = (TextView) findViewById(R.id.tv_publish);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("个人动态");
		// A GONE view takes no clicks, so the publish case in onClick is not reached from this
		// screen.
		tv_publish.setVisibility(View.GONE);
		
		friendsAdapter = new FriendsAdapter(context, list);
		lv_friends.setAdapter(friendsAdapter);
		
		lv_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A plain ListView, so position is the row index as it is. The detail screen gets
				// the id and the whole row as JSON.
				Map map = list.get(position);
				Intent intent=new Intent(context, FriendDetialActivity.class);
				intent.putExtra("id", map.get("id")+"");
				intent.putExtra("data", JsonUtil.returnJsonForMap(map));
				startActivity(intent);
			}
		});
		img_back.setOnClickListener(this);
		tv_publish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			this.finish();
			break;
		 case R.id.tv_publish:
			 Intent intent=new Intent(context, PublishNewActActivity.class);
			 startActivityForResult(intent, 1);
            break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 1 is the publish screen; the list reloads whatever the result code, a
		// cancel included.
		case 1:
			LoadData();
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so the first display sends this request twice.
		LoadData();
	}
	public void LoadData(){
		List<NameValuePair> list=new ArrayList<NameValuePair>();
        // Always the first page; no later page is requested here.
        list.add(new BasicNameValuePair("item", "0"));
        // getStringExtra returns null when the extra is absent.
        list.add(new BasicNameValuePair("userid", getIntent().getStringExtra("userid")));
        NetFactory.instance().commonHttpCilent(handler, context, Config.URL_GET_USER_NEWS, list);
	}
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Map map = (Map)msg.obj;
				try {
					// Cleared before parsing, so a reply that fails at once, e.g. one without
					// pageitem, leaves the list empty.
					list.clear();
					JSONObject result = new JSONObject(map.get("result").toString());
					int pageitem=result.getInt("pageitem");
					if(pageitem > 0){
						JSONArray item = result.getJSONArray("item");
						for(int i=0;i<item.length();i++)
						{
							JSONObject jo = item.getJSONObject(i);
							Map tmp = new HashMap();
							// get throws on a missing key, which ends parsing with the rows
							// read before it.
							tmp.put("id", jo.get("id")+"");
							// Concatenating with "" turns a JSON null into the text "null" and
							// numbers into their decimal text.
							tmp.put("userid", jo.get("userid")+"");
							tmp.put("name", jo.get("name")+"");
							tmp.put("photo", jo.get("photo")+"");
							tmp.put("desc", jo.get("desc")+"");
							tmp.put("time", jo.get("time")+"");
							tmp.put("view_count", jo.get("view_count")+"");
							tmp.put("comment_count", jo.get("comment_count")+"");
							tmp.put("photos", jo.get("photos")+"");
							list.add(tmp);
						}
					}
				}catch (JSONException e) {}
				// Also after a parse error, so the list shows the rows read before it.
				friendsAdapter.notifyDataSetChanged();
				break;
			case 101:
				AlertMsgL("超时");
				break;
			}
		}
	};
}
