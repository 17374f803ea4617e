/*
 * Shows the current user's shop goods in a grid. LoadData posts the user id, AppCfg.type and the
 * first-page cursor "0". The handler rebuilds `list`, which ShopManagerAdapter shares, and then
 * redraws the grid. Tapping a cell opens the goods detail screen by id. The publish button opens
 * PublishGoodsActivity for a result, and returning from it reloads the grid.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.adapter.ShopManagerAdapter;
import com.talrarex.tmi.app.AppCfg;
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

/**
 * 店铺管理
 */
public class ShopManagerActivity extends BaseAction implements View.OnClickListener{
	
	private GridView gv_shop;
	private ImageView img_back;
	private TextView tv_publish;
	private ShopManagerAdapter adapter;
	/**
	 * The same instance is passed to the adapter, so it is cleared and refilled in place rather
	 * than replaced.
	 */
	private ArrayList<Map> list = new ArrayList<Map>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_manager);
		initSystemBar(this);
		LoadView();
		LoadData();
	}
	
	private void LoadView(){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back = (ImageView)findViewById(R.id.img_back);
		tv_publish = (TextView)findViewById(R.id.tv_publish);
		gv_shop = (GridView)findViewById(R.id.gv_shop);
		adapter = new ShopManagerAdapter(context, list);
		gv_shop.setAdapter(adapter);
		
		tv_publish.setOnClickListener(this);
		img_back.setOnClickListener(this);
		
		gv_shop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(context, GoodsDetialActivity.class);
				intent.putExtra("id", ""+list.get(position).get("id"));
				startActivity(intent);
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.img_back://返回
				finish();
				break;
			case R.id.tv_publish://发布产品
				Intent intent = new Intent(context, PublishGoodsActivity.class);
				startActivityForResult(intent, 1);
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads on any return with request code 1, whatever the resultCode, including a cancel.
		if(requestCode == 1){
			LoadData();
		}
	}
	
	/**
	 * 加载数据
	 */
	public void LoadData(){
		List<NameValuePair> list  = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("userid", AppCfg._instance.getCurrentUser().getUid()+""));
		list.add(new BasicNameValuePair("type", AppCfg.type));
		// Always asks for the first page; this screen loads no further pages.
		list.add(new BasicNameValuePair("item", "0"));
		NetFactory.instance().commonHttpCilent(handler, context,Config.URL_GET_MYSHOP_GOODS, list);
	}
	
	Handler  handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				Map map = (Map) msg.obj;
				// Cleared before parsing, so a JSONException leaves only the rows parsed so far,
				// and pageitem of 0 or less leaves the grid empty.
				list.clear();
				try {
					JSONObject jsonObject = new JSONObject(map.get("result").toString());
					int pageitem = jsonObject.getInt("pageitem");
					if(pageitem>0){
						JSONArray array = jsonObject.getJSONArray("item");
						Map tmp;
						for(int i=0;i<array.length();i++){
							JSONObject object = array.getJSONObject(i);
							tmp = new HashMap();
							tmp.put("id", object.get("id")+"");
							tmp.put("goodsname", object.get("goodsname")+"");
							tmp.put("photo", object.get("photo")+"");
							tmp.put("price", object.get("price")+"");
							tmp.put("time", object.get("time")+"");
							list.add(tmp);
						}
					}
				} catch (JSONException e) {}
				adapter.notifyDataSetChanged();
				break;
			// Code 101 is a timeout; other codes are ignored.
			case 101:
				AlertMsgL("超时");
				break;
			default:break;
			}
		}
	};
}
