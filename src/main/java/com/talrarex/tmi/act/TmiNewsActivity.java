/*
 * Fetches a list of news posts and shows them in a list view; tapping a row opens a detail screen
 * with that row's id and data. LoadView binds the list field to the adapter before LoadData posts
 * item 0 to the news list URL. The reply arrives on the main thread through handler, which parses
 * it into string maps and notifies the adapter. The publish button opens the post screen for
 * result under request code 1, and its return reloads the list.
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

public class TmiNewsActivity extends BaseAction implements View.OnClickListener
{
	/**
	 * Shared by the adapter and the handler; each row is a map of string values keyed by the JSON
	 * field names read in the handler.
	 */
	ArrayList<Map> list=new ArrayList<>();
	ListView lv_friends;
	FriendsAdapter friendsAdapter;
	private TextView tv_publish;
	private ImageView img_back;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tmi_news);
		initSystemBar(this);
		LoadView();
		LoadData();
	}
	private void LoadView()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			LinearLayout ll=(LinearLayout)findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back=(ImageView)this.findViewById(R.id.img_back);
		lv_friends=(ListView)this.findViewById(R.id.lv_friends);
		tv_publish=(TextView)this.findViewById(R.id.tv_publish);
		friendsAdapter=new FriendsAdapter(context, list);
		lv_friends.setAdapter(friendsAdapter);
		
		lv_friends.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The whole row map is turned into JSON by JsonUtil and passed along with its id,
				// so the detail screen gets exactly the fields read in the handler.
				Map map=list.get(position);
				Intent intent=new Intent(context, FriendDetialActivity.class);
				intent.putExtra("id", ""+map.get("id"));
				intent.putExtra("data", JsonUtil.returnJsonForMap(map));
				startActivity(intent);
			}
		});
		img_back.setOnClickListener(this);
		tv_publish.setOnClickListener(this);
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.img_back:
			finish();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any return under request 1 reloads the list, whatever the result code.
		if(requestCode==1)
		{
			LoadData();
		}
	}
	public void LoadData()
	{
		// This local parameter list shadows the list field; only item 0 is sent.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("item", "0"));
		NetFactory.instance().commonHttpCilent(handler, context,Config.URL_GET_NEWS_LIST, list);
	}
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				try
				{
					// Clearing before parsing makes each reply replace the earlier rows; a
					// pageitem of 0 leaves the list empty.
					list.clear();
					JSONObject jo=new JSONObject(map.get("result").toString());
					int pageitem=jo.getInt("pageitem");
					if(pageitem>0)
					{
						JSONArray ja=jo.getJSONArray("item");
						for (int i = 0; i < ja.length(); i++)
						{
							JSONObject n=ja.getJSONObject(i);
							Map<String, Object> tmp=new HashMap<>();
							// Every field goes through ""+, so numbers become their text and a
							// JSON null becomes "null"; a missing key throws and ends the loop.
							tmp.put("id", ""+n.get("id"));
							tmp.put("userid", ""+n.get("userid"));
							tmp.put("name", ""+n.get("name"));
							tmp.put("photo", ""+n.get("photo"));
							tmp.put("desc", ""+n.get("desc"));
							tmp.put("time", ""+n.get("time"));
							tmp.put("view_count", ""+n.get("view_count"));
							tmp.put("comment_count", ""+n.get("comment_count"));
							// Whatever JSON value photos holds is stored as its text, so an array
							// arrives here as its JSON string.
							tmp.put("photos", ""+n.get("photos"));
							list.add(tmp);
						}
					}
				} catch (JSONException e)
				{
				}
				// Also after a parse error, so the list shows the rows read before it.
				friendsAdapter.notifyDataSetChanged();
				break;
			// Message 101 shows a timeout alert and leaves the current rows on screen.
			case 101:
				AlertMsgL("超时");
				break;
			default:
				break;
			}
		}
	};
}
