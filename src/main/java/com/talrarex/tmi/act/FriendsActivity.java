/*
 * Lists friend-feed posts and opens the detail screen for a tapped post. LoadData requests the
 * list, and handler clears list, refills it with string-valued maps and notifies friendsAdapter.
 * onCreate and onResume both call LoadData, so the first display sends two requests; returning
 * from the publish screen sends one more, besides the onResume call. A tapped row's "id" and its
 * whole map as JSON are passed to FriendDetialActivity as the "id" and "data" extras.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

public class FriendsActivity extends BaseAction implements View.OnClickListener {
	
	private TextView tv_publish;
	private ImageView img_back;
	ListView lv_friends;
	FriendsAdapter friendsAdapter;
	
	/**
	 * Shared with friendsAdapter; handler replaces its contents on each successful reply.
	 */
	ArrayList<Map> list= new ArrayList<Map>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends);
		initSystemBar(this);
		
		LoadView();
		LoadData();
	}

	private void LoadView() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		    LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
            ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back = (ImageView) findViewById(R.id.img_back);
		lv_friends= (ListView) findViewById(R.id.lv_friends);
		tv_publish = (TextView) findViewById(R.id.tv_publish);
		friendsAdapter = new FriendsAdapter(context, list);
		lv_friends.setAdapter(friendsAdapter);
		lv_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map map = list.get(position);
				Intent intent = new Intent(context,FriendDetialActivity.class);
				// FriendDetialActivity uses "id" for its requests and "data" for its header;
				// photos is already a JSON text here, which the detail screen URL-decodes and then
				// parses.
				intent.putExtra("id", ""+map.get("id"));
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
			finish();
			break;
		case R.id.tv_publish:
			Intent intent = new Intent(context,PublishNewActActivity.class);
			// Request code 1 is matched in onActivityResult; resultCode is not checked, so even a
			// cancelled publish reloads the list.
			startActivityForResult(intent,1);
			break;

		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			LoadData();
			break;

		default:
			break;
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so edits made on the detail screen show up without
		// a manual refresh.
		LoadData();
	}
	Handler handler  = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				Map map  = (Map) msg.obj;
				try {
					// Cleared before parsing so a new reply replaces the old rows; with pageitem 0
					// the list ends up empty.
					list.clear();
					JSONObject result =new JSONObject(map.get("result").toString());
					int pageitem = result.getInt("pageitem");
					if(pageitem>0){
						JSONArray item = result.getJSONArray("item");
						for(int i=0;i<item.length();i++){
							JSONObject jo = item.getJSONObject(i);
							Map tmp=new HashMap();
							// Every value is stored as a string via ""+, so an absent field
							// becomes the text "null" rather than failing.
							tmp.put("id", ""+jo.get("id"));
							tmp.put("userid", ""+jo.get("userid"));
							tmp.put("name", ""+jo.get("name"));
							tmp.put("photo", ""+jo.get("photo"));
							tmp.put("desc", ""+jo.get("desc"));
							tmp.put("time", ""+jo.get("time"));
							tmp.put("view_count", ""+jo.get("view_count"));
							tmp.put("comment_count", ""+jo.get("comment_count"));
							tmp.put("photos", ""+jo.get("photos"));
							list.add(tmp);
						}
					}
				} catch (JSONException e) {
				}
				// Also after a parse error, so the list shows the rows read before it.
				friendsAdapter.notifyDataSetChanged();
				break;
			case 101:
				AlertMsgL("超时");
				break;

			default:
				break;
			}
		}

	};
	
	public void LoadData(){
		
		// This local list shadows the field of the same name; it holds only the request
		// parameters, and the field is left unchanged.
		List<NameValuePair> list =new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("item", "0"));
		NetFactory.instance().commonHttpCilent(handler, context, Config.URL_GET_FRIEND_NEWS_LIST, list);
	}

}
