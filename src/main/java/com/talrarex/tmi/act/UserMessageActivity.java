/*
 * Shows a paged list of message rows from the server and lets the user pay to open a row's
 * contact. LoadData posts the paging cursor item, and handler parses the reply into the shared
 * list that messageAdapter draws. When item is "0" handler replaces the rows; any other value
 * appends after them. Pull-down resets the cursor, pull-up moves it to the last row's id, and
 * handler turns pull-up on or off by page size. A confirmed payment is answered in userContact,
 * which reloads the first page on success.
 */
package com.talrarex.tmi.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.talrarex.tmi.R;
import com.talrarex.tmi.adapter.UserMessageAdapter;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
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

public class UserMessageActivity extends BaseAction implements View.OnClickListener{
	private PullToRefreshListView refreshListView; 
	ImageView img_back;
	ListView lv_msg;
	UserMessageAdapter messageAdapter ;
	/**
	 * Rows shared with messageAdapter, one map of string fields per message; handler adds to it,
	 * and the click and pull-up code read from it.
	 */
	ArrayList<Map> list=new  ArrayList<Map>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_message_list);
		initSystemBar(this);
        LoadView();
        LoadData();
	}
	private void LoadData() {
		 List<NameValuePair> list=new ArrayList<NameValuePair>();
	     list.add(new BasicNameValuePair("item", item));
	     NetFactory.instance().commonHttpCilent(handler, context, Config.URL_GET_VIEW_FUND_LIST, list);
	}
	 /**
	  * Paging cursor sent as the item parameter: "0" asks for the first page and makes handler
	  * clear the rows, otherwise it holds the id of the last row loaded.
	  */
	 String item="0";
	private void LoadView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll=(LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back=(ImageView) findViewById(R.id.img_back);
		
		refreshListView= (PullToRefreshListView) findViewById(R.id.lv_msg);
        // Pull-down only at first; handler enables pull-up once a page comes back full.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
        	@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				item="0";
				LoadData();
			}
        	@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				try {
					// The next page starts after the last row, e.g. a last row with id 25 sends
					// item "25". On an empty list get(-1) throws, the exception is swallowed, and
					// no request goes out.
					item=list.get(list.size()-1).get("id").toString();
					LoadData();
				} catch (Exception e) {
				}
			}

		});
        lv_msg=refreshListView.getRefreshableView();
        messageAdapter = new UserMessageAdapter(context,list);
        lv_msg.setAdapter(messageAdapter);
        lv_msg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions in this view run one ahead of list indexes, so position 1 reads row 0.
				Map map=list.get(position-1);
 				// Only rows with status "1" and type "2" offer the paid view; a tap on any other
 				// row does nothing.
 				if(map.get("status").toString().equals("1")&&map.get("type").toString().equals("2")){
 					new AlertDialog.Builder(context)
			        .setTitle("付费查看")
			        .setMessage("您确定需要为此信息提供内容付费？")
			        .setPositiveButton("确认", new DialogInterface.OnClickListener(){
			           public void onClick(DialogInterface dialog, int which){
			        	   List<NameValuePair> list=new ArrayList<NameValuePair>();
			        	   list.add(new BasicNameValuePair("userid", map.get("userid").toString()));
			        	   // The row's refid is sent as the id parameter; this local list shadows
			        	   // the rows field and holds only request parameters.
			        	   list.add(new BasicNameValuePair("id", map.get("refid").toString()));
			        	   list.add(new BasicNameValuePair("type", map.get("type").toString()));		
			        	   NetFactory.instance().commonHttpCilent(userContact, context, Config.URL_VIEW_FUND_CONTACT, list);
			        	   dialog.dismiss();
			           }
			        })
			        .setNegativeButton("取消",new DialogInterface.OnClickListener(){
			           public void onClick(DialogInterface dialog, int which){
			        	   dialog.dismiss();   
			           }
			        })
			        .show();
 				}
			}
        	
		});
        img_back.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			this.finish();
			break;
		default:
			break;
		}
	}
	Handler userContact=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Map map = (Map)msg.obj;
			switch(msg.what){
			case 0:
				AlertMsgL("操作成功");
				// The first page again, replacing the rows, so the opened contact shows.
				item="0";
				LoadData();
				break;
			default:
				// Concatenating with "" turns a missing status into the text "null" instead of
				// throwing, so it falls through to the generic failure message.
				if((""+map.get("status")).equals("201")){
					AlertMsgL("用户余额不足");
				}else{
					AlertMsgL("获取用户信息失败");
				}
				break;
			}
		}
	};
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Ends the pull animation for every reply code, including timeout 101.
			refreshListView.onRefreshComplete();
			switch(msg.what){
			case 0:
				// The cursor is still "0" for a first-page reply, so the old rows are dropped
				// before the new ones are added.
				if(item.equals("0"))
					list.clear();
				String result=((Map)msg.obj).get("result").toString();
				try {
					JSONObject jo=new JSONObject(result);
					// A missing pageitem makes getInt throw and skips all rows; 0 or less leaves
					// the list unchanged.
					int pageitem=jo.getInt("pageitem");
					if (pageitem>0) {
						JSONArray ja=jo.getJSONArray("item");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo_item=ja.getJSONObject(i);
							Map mapMsg=new HashMap();
							mapMsg.put("id",jo_item.optString("id"));
							mapMsg.put("time",jo_item.optString("time"));
							mapMsg.put("desc",jo_item.optString("desc"));
							mapMsg.put("refid",jo_item.optString("refid"));
 							mapMsg.put("type",jo_item.optString("type"));
 							mapMsg.put("userid",jo_item.optString("userid"));
 							mapMsg.put("status",jo_item.optString("status"));
							list.add(mapMsg);
						}
						// A page of 16 or more rows may have a next one; e.g. 16 rows set BOTH,
						// while 9 rows set pull-from-start only, which ends paging.
						if (ja.length()<16) {
							refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}else {
							refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						}
					}
				} catch (JSONException e) {
				}
				// Redraws even when parsing stopped early, showing whatever rows were added.
				messageAdapter.notifyDataSetChanged();
				break;
			case 101:
				AlertMsgL("超时");
				break;
			}
		}
	};
}
