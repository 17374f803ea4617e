/*
 * Lists one user's shop goods in a grid and opens a goods detail screen when a cell is tapped.
 * onCreate builds the views and adapter first, then LoadData posts the user id and type taken from
 * the launching intent. The server reply comes back through handler on the main thread, which
 * refills the shared list field and tells the adapter to redraw. A return from the publish screen
 * under request code 1 runs the same reload.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Build;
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

public class ShowShopGoodsActivity extends BaseAction implements View.OnClickListener
{
	private GridView gv_shop;
	private ShopManagerAdapter adapter;
	private TextView tv_publish;
	private ImageView img_back;
	/**
	 * Shared by the adapter and the handler: the adapter reads these rows and the handler replaces
	 * them, so every change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<Map> list=new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_manager);
		initSystemBar(this);
		LoadView();
		LoadData();
	}
	private void LoadView()
	{
		// On API 19 and above the root layout is pushed down by the status bar height.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			LinearLayout ll=(LinearLayout)findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		
		img_back=(ImageView)findViewById(R.id.img_back);
		tv_publish=(TextView)this.findViewById(R.id.tv_publish);
		gv_shop=(GridView)this.findViewById(R.id.gv_shop);
		adapter=new ShopManagerAdapter(context, list);
		gv_shop.setAdapter(adapter);
		
		tv_publish.setOnClickListener(this);
		tv_publish.setVisibility(View.GONE);
		img_back.setOnClickListener(this);
		gv_shop.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent=new Intent(context, GoodsDetialActivity.class);
				// The handler stores every value as a string, so the id passed on is text, and
				// "null" if the server sent a JSON null.
				intent.putExtra("id", ""+list.get(position).get("id"));
				startActivity(intent);
			}
		});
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
			Intent intent=new Intent(context, PublishGoodsActivity.class);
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
		// Reloads whenever request 1 returns, whatever the result code, so a cancelled publish
		// also refetches the grid.
		if(requestCode==1)
		{
			LoadData();
		}
	}
	public void LoadData()
	{
		// This local list of request parameters shadows the list field, so the rows on screen stay
		// as they are until the reply arrives.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("userid", this.getIntent().getStringExtra("userid")));
		list.add(new BasicNameValuePair("type", this.getIntent().getStringExtra("type")));
		list.add(new BasicNameValuePair("item", "0"));
		NetFactory.instance().commonHttpCilent(handler, context,Config.URL_GET_MYSHOP_GOODS, list);
	}
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				// Cleared before parsing so each reply replaces the grid instead of appending to
				// it; a pageitem of 0 or an unreadable top-level reply leaves the grid empty.
				list.clear();
				try
				{
					JSONObject jo=new JSONObject(map.get("result").toString());
					int pageitem=jo.getInt("pageitem");
					if(pageitem>0)
					{
						JSONArray ja=jo.getJSONArray("item");
						for (int i = 0; i < ja.length(); i++)
						{
							JSONObject data=ja.getJSONObject(i);
							Map<String, Object> tmp=new HashMap<>();
							// A missing key makes get throw and ends the loop, so the rows already
							// added are still shown.
							tmp.put("id", ""+data.get("id"));
							tmp.put("goodsname", ""+data.get("goodsname"));
							tmp.put("photo", ""+data.get("photo"));
							tmp.put("price", ""+data.get("price"));
							tmp.put("time", ""+data.get("time"));
							list.add(tmp);
						}
					}
				} catch (JSONException e)
				{
				}
				adapter.notifyDataSetChanged();
				break;
			// Message 101 shows a timeout alert and keeps the current rows.
			case 101:
				AlertMsgL("超时");
				break;
			default:
				break;
			}
		}
	};
}
