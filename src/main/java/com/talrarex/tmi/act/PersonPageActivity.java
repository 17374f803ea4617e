/*
 * Shows a user's home page in three sections: personal news and photos from "user1", an enterprise
 * shop from "user2", and a sanNong shop from "user3". onCreate calls LoadView before LoadData, so
 * every view, adapter and backing list exists before the reply is handled. LoadData posts the "id"
 * extra to the home-page URL, and the handler passes the reply map to the three setData methods in
 * turn. Each of them clears and refills the list behind its adapter, then calls resetHeight to
 * size the list or grid to its rows. Clicks open detail, contact, news and goods screens, each
 * passing the same "id" extra or an item's id.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.hx.AddContactActivity;
import com.talrarex.tmi.adapter.PersonPagePart1Adapter;
import com.talrarex.tmi.adapter.ShopManagerAdapter;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.domain.EaseUser;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.ImageLoaders;
import com.talrarex.tmi.util.JsonUtil;
import com.talrarex.tmi.util.SysUtils;
import com.talrarex.tmi.widget.CircleImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonPageActivity extends BaseAction implements View.OnClickListener{
	private GridView gv_sn,gv_qy;
	private LinearLayout ll_sn,ll_qy;
	private CircleImage img_sn_head,img_qy_head;
	private TextView tv_sn_name,tv_qy_name;
	private ImageView img_back;
	private TextView tv_title;//标题
	private TextView tv_add;//添加
	/**
	 * Views in the personal section end in 1, views in the enterprise section end in 11, and views
	 * in the sanNong section end in 111. The two LinearLayouts in each group are the first and
	 * second photo rows, and each row holds three image slots.
	 */
	private LinearLayout ll_pic1,ll_pic2;
	private ImageView img_pic1,img_pic2,img_pic3,img_pic4,img_pic5,img_pic6;
	private TextView tv_gxqm,tv_more1;//个性签名
	private ImageView img_more1;
	private ListView lv_person1;
	private PersonPagePart1Adapter adapter;
	private ShopManagerAdapter shopManagerAdapter,sanNongManagerAdapter;
	/**
	 * Backs the personal news ListView. setData clears and refills this same instance and the
	 * click listener reads it by position, so it must never be replaced by a new list.
	 */
	private ArrayList<Map> list = new ArrayList<Map>();
	/**
	 * Backs the enterprise goods grid. setData_qy refills it in place, and the grid click listener
	 * reads ids from it by position.
	 */
	private ArrayList<Map> list_qy = new ArrayList<Map>();
	/**
	 * Backs the sanNong goods grid. setData_sn refills it in place, and the grid click listener
	 * reads ids from it by position.
	 */
	private ArrayList<Map> list_sn = new ArrayList<Map>();
	private LinearLayout ll_pic11,ll_pic21;
	private ImageView img_pic11,img_pic21,img_pic31,img_pic41,img_pic51,img_pic61;
	private TextView tv_dpjs,tv_more11;
	private ImageView img_more11;
	private LinearLayout ll_pic111,ll_pic211;
	private ImageView img_pic111,img_pic211,img_pic311,img_pic411,img_pic511,img_pic611;
	private TextView tv_snjs,tv_more111;
	private ImageView img_more111;
	
	/**
	 * Every image that loads here goes through imageLoaderListener, which puts the bitmap on the
	 * target view.
	 */
	private ImageLoaders imageLoaders = new ImageLoaders(context, new imageLoaderListener());
	/**
	 * Message 0 must carry a Map whose "result" entry holds the reply JSON. The three setters
	 * parse that same string separately, so a malformed section only affects its own part of the
	 * page.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what)
			{
			case 0:
				Map map = (Map) msg.obj;
				setData(map);
				setData_qy(map);
				setData_sn(map);
				break;
			// Message 101 only shows a timeout alert and leaves the page as it is.
			case 101:
				AlertMsgL("超时");
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_page);
		initSystemBar(this);
		// Must run before LoadData, because the handler writes into the views and lists that
		// LoadView creates.
		LoadView();
		LoadData();
	}
	private void LoadView()
	{
		// From KitKat on, the root layout gets top padding equal to the status bar height, so the
		// header starts below the bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back=(ImageView)findViewById(R.id.img_back);
		tv_title=(TextView)findViewById(R.id.tv_title);//标题
		tv_add=(TextView)findViewById(R.id.tv_add);//添加
		img_back.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		
		// The "id" extra is required, because equals is called on it directly. When the id matches
		// the current user's uid as text, the page is the user's own, so the add button is hidden.
		if(getIntent().getStringExtra("id").equals(AppCfg._instance.getCurrentUser().getUid()+""))
		{
			tv_add.setVisibility(View.GONE);
		}else
		{
			Map<String, EaseUser> map = DemoHelper.getInstance().getContactList();
			// The contact list is keyed by the user id with "tmisousou" appended. A matching key
			// means this user is already a contact, so the add button is hidden.
			if(map.containsKey(getIntent().getStringExtra("id")+"tmisousou"))
			{
				tv_add.setVisibility(View.GONE);
			}
		}
		
		
		ll_pic1=(LinearLayout)findViewById(R.id.ll_pic1);
		ll_pic2=(LinearLayout)findViewById(R.id.ll_pic2);
		img_pic1=(ImageView)findViewById(R.id.img_pic1);
		img_pic2=(ImageView)findViewById(R.id.img_pic2);
		img_pic3=(ImageView)findViewById(R.id.img_pic3);
		img_pic4=(ImageView)findViewById(R.id.img_pic4);
		img_pic5=(ImageView)findViewById(R.id.img_pic5);
		img_pic6=(ImageView)findViewById(R.id.img_pic6);
		tv_gxqm=(TextView)findViewById(R.id.tv_gxqm);//个性签名
		tv_more1=(TextView)findViewById(R.id.tv_more1);
		img_more1=(ImageView)findViewById(R.id.img_more1);
		
		lv_person1=(ListView)findViewById(R.id.lv_person1);
		adapter=new PersonPagePart1Adapter(context, list);
		lv_person1.setAdapter(adapter);
		
		tv_more1.setOnClickListener(this);
		img_more1.setOnClickListener(this);
		lv_person1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped row's map supplies both the id and a JSON copy of the whole row for
				// the detail screen.
				Map map=list.get(position);
				Intent intent = new Intent(context, FriendDetialActivity.class);
				intent.putExtra("id", map.get("id")+"");
				intent.putExtra("data", JsonUtil.returnJsonForMap(map));
				startActivity(intent);
			}
		});
		
		ll_qy=(LinearLayout)findViewById(R.id.ll_qy);
		img_qy_head=(CircleImage)findViewById(R.id.img_qy_head);
		tv_qy_name=(TextView)findViewById(R.id.tv_qy_name);
		ll_pic11=(LinearLayout)findViewById(R.id.ll_pic11);
		ll_pic21=(LinearLayout)findViewById(R.id.ll_pic21);
		img_pic11=(ImageView)findViewById(R.id.img_pic11);
		img_pic21=(ImageView)findViewById(R.id.img_pic21);
		img_pic31=(ImageView)findViewById(R.id.img_pic31);
		img_pic41=(ImageView)findViewById(R.id.img_pic41);
		img_pic51=(ImageView)findViewById(R.id.img_pic51);
		img_pic61=(ImageView)findViewById(R.id.img_pic61);
		tv_dpjs=(TextView)findViewById(R.id.tv_dpjs);//店铺介绍
		tv_more11=(TextView)findViewById(R.id.tv_more11);
		img_more11=(ImageView)findViewById(R.id.img_more11);
		gv_qy=(GridView)findViewById(R.id.gv_qy);
		shopManagerAdapter = new ShopManagerAdapter(context, list_qy);
		gv_qy.setAdapter(shopManagerAdapter);
		
		tv_more11.setOnClickListener(this);
		img_more11.setOnClickListener(this);
		// A goods tap passes only that goods id. This listener and the sanNong one below differ
		// only in which list they read.
		gv_qy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context,
						GoodsDetialActivity.class);
				intent.putExtra("id", list_qy.get(position).get("id") + "");
				startActivity(intent);
			}
		});
		
		ll_sn=(LinearLayout)findViewById(R.id.ll_sn);
		img_sn_head=(CircleImage)findViewById(R.id.img_sn_head);
		tv_sn_name=(TextView)findViewById(R.id.tv_sn_name);
		ll_pic111=(LinearLayout)findViewById(R.id.ll_pic111);
		ll_pic211=(LinearLayout)findViewById(R.id.ll_pic211);
		img_pic111=(ImageView)findViewById(R.id.img_pic111);
		img_pic211=(ImageView)findViewById(R.id.img_pic211);
		img_pic311=(ImageView)findViewById(R.id.img_pic311);
		img_pic411=(ImageView)findViewById(R.id.img_pic411);
		img_pic511=(ImageView)findViewById(R.id.img_pic511);
		img_pic611=(ImageView)findViewById(R.id.img_pic611);
		tv_snjs=(TextView)findViewById(R.id.tv_snjs);
		tv_more111=(TextView)findViewById(R.id.tv_more111);
		img_more111=(ImageView)findViewById(R.id.img_more111);
		gv_sn=(GridView)findViewById(R.id.gv_sn);
		sanNongManagerAdapter = new ShopManagerAdapter(context, list_sn);
		gv_sn.setAdapter(sanNongManagerAdapter);
		
		tv_more111.setOnClickListener(this);
		img_more111.setOnClickListener(this);
		gv_sn.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context,
						GoodsDetialActivity.class);
				intent.putExtra("id", list_sn.get(position).get("id") + "");
				startActivity(intent);
			}
		});
	}
	/**
	 * The "more" links for enterprise and sanNong open the same goods screen with the same userid,
	 * and only the "type" extra tells them apart: "2" for enterprise and "3" for sanNong.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.img_back:
			finish();//完成
			break;
		case R.id.tv_add:
			intent = new Intent(context,AddContactActivity.class);//添加联系人
			intent.putExtra("userid", getIntent().getStringExtra("id"));
			startActivity(intent);
			break;
		case R.id.tv_more1:
		case R.id.img_more1://更多
			intent = new Intent(context,UserNewsActivity.class);
			intent.putExtra("userid", getIntent().getStringExtra("id"));
			startActivity(intent);
			break;
		case R.id.tv_more11:
		case R.id.img_more11:
			intent = new Intent(context,ShowShopGoodsActivity.class);
			intent.putExtra("userid", getIntent().getStringExtra("id"));
			intent.putExtra("type", "2");
			startActivity(intent);
			break;
		case R.id.tv_more111:
		case R.id.img_more111:
			intent = new Intent(context,ShowShopGoodsActivity.class);
			intent.putExtra("userid", getIntent().getStringExtra("id"));
			intent.putExtra("type", "3");
			startActivity(intent);
			break;
		}
	}
	/**
	 * Sends one request with the "userid" parameter. The reply comes back to the handler as
	 * message 0, or as message 101 on a timeout.
	 */
	public void LoadData()
	{
		List<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("userid", getIntent().getStringExtra("id")));
		NetFactory.instance().commonHttpCilent(handler, context, Config.URL_GET_USER_HOME, nvp);
	}
	
	/**
	 * Fills the enterprise section from "user2". It follows the same photo rules as setData, with
	 * the first-row and second-row containers ll_pic11 and ll_pic21. Without "user2" the section
	 * is hidden.
	 */
	private void setData_qy(Map map)
	{
		// The list is cleared first, so a repeated reply replaces the goods instead of adding them
		// twice.
		list_qy.clear();
		String result = map.get("result").toString();
		try {
			JSONObject json = new JSONObject(result);
			// optJSONObject gives null when "user2" is absent, and only in that case is the whole
			// section hidden.
			JSONObject json1 = json.optJSONObject("user2");
			
			if(json1==null)
			{
				ll_qy.setVisibility(View.GONE);
				return;
			}
			
			// getString and getJSONArray throw a JSONException when a key is missing. That jumps
			// to the catch and skips the rest of the parsing, but resetHeight still runs on
			// whatever goods were added so far.
			String userphoto = json1.getString("userphoto");
			imageLoaders.loadImage(img_qy_head, userphoto);
			String nickname = json1.getString("name");
			if (!nickname.equals("")) {
				tv_qy_name.setText(nickname+" [企业]");
			} else {
				tv_qy_name.setText("企业");
			}
			tv_dpjs.setText(json1.getString("shopdesc"));
			JSONArray goods_qy = json1.getJSONArray("goods");
			for (int i = 0; i < goods_qy.length(); i++) {
				JSONObject good = goods_qy.getJSONObject(i);
				// Each goods item becomes a TreeMap with four string entries: id, goodsname, photo
				// and price.
				Map map_good = new TreeMap();
				map_good.put("id", good.getString("id"));
				map_good.put("goodsname", good.getString("goodsname"));
				map_good.put("photo", good.getString("photo"));
				map_good.put("price", good.getString("price"));
				list_qy.add(map_good);
			}
			
			JSONArray photos_qy = json1.getJSONArray("photos");
			if(photos_qy==null||photos_qy.length()==0)
			{
				ll_pic11.setVisibility(View.GONE);
				ll_pic21.setVisibility(View.GONE);
			}else
			{
				// One to three photos use only the first row. Unused slots become INVISIBLE rather
				// than GONE, so the visible photos keep their column positions. For example, with
				// two photos, pic11 and pic21 show and pic31 holds an empty third column.
				if(photos_qy.length()<=3)
				{
					ll_pic11.setVisibility(View.VISIBLE);
					ll_pic21.setVisibility(View.GONE);
					for(int i=0;i<photos_qy.length();i++)
					{
						switch (i) {
						case 0:
							JSONObject j = photos_qy.getJSONObject(i);
							imageLoaders.loadImage(img_pic11, j.getString("url"));
							break;
						case 1:
							JSONObject j1 = photos_qy.getJSONObject(i);
							imageLoaders.loadImage(img_pic21, j1.getString("url"));
							break;
						case 2:
							JSONObject j2 = photos_qy.getJSONObject(i);
							imageLoaders.loadImage(img_pic31, j2.getString("url"));
							break;
						}
					}
					if(photos_qy.length()==1)
					{
						img_pic11.setVisibility(View.VISIBLE);
						img_pic21.setVisibility(View.INVISIBLE);
						img_pic31.setVisibility(View.INVISIBLE);
					}else if(photos_qy.length()==2)
					{
						img_pic11.setVisibility(View.VISIBLE);
						img_pic21.setVisibility(View.VISIBLE);
						img_pic31.setVisibility(View.INVISIBLE);
					}else if(photos_qy.length()==3)
					{
						img_pic11.setVisibility(View.VISIBLE);
						img_pic21.setVisibility(View.VISIBLE);
						img_pic31.setVisibility(View.VISIBLE);
					}
				}else
				{
					// Four or more photos show both rows. Only indexes 0 to 5 are loaded. For
					// example, with five photos the whole first row shows, pic41 and pic51 show,
					// and pic61 stays invisible. With more than six photos, none of the branches
					// below match, so the second-row slots keep their earlier visibility.
					ll_pic11.setVisibility(View.VISIBLE);
					ll_pic21.setVisibility(View.VISIBLE);
					
					for(int i=0;i<photos_qy.length();i++)
					{
						switch (i) {
						case 0:
							JSONObject j = photos_qy.getJSONObject(i);
							imageLoaders.loadImage(img_pic11, j.getString("url"));
							break;
						case 1:
							JSONObject j1 = photos_qy.getJSONObject(i);
							imageLoaders.loadImage(img_pic21, j1.getString("url"));
							break;
						case 2:
							JSONObject j2 = photos_qy.getJSONObject(i);
							imageLoaders.loadImage(img_pic31, j2.getString("url"));
							break;
						case 3:
							JSONObject j3 = photos_qy.getJSONObject(i);
							imageLoaders.loadImage(img_pic41, j3.getString("url"));
							break;
						case 4:
							JSONObject j4 = photos_qy.getJSONObject(i);
							imageLoaders.loadImage(img_pic51, j4.getString("url"));
							break;
						case 5:
							JSONObject j5 = photos_qy.getJSONObject(i);
							imageLoaders.loadImage(img_pic61, j5.getString("url"));
							break;
						}
					}
					
					img_pic11.setVisibility(View.VISIBLE);
					img_pic21.setVisibility(View.VISIBLE);
					img_pic31.setVisibility(View.VISIBLE);
					
					if(photos_qy.length()==4)
					{
						img_pic41.setVisibility(View.VISIBLE);
						img_pic51.setVisibility(View.INVISIBLE);
						img_pic61.setVisibility(View.INVISIBLE);
					}else if(photos_qy.length()==5)
					{
						img_pic41.setVisibility(View.VISIBLE);
						img_pic51.setVisibility(View.VISIBLE);
						img_pic61.setVisibility(View.INVISIBLE);
					}else if(photos_qy.length()==6)
					{
						img_pic41.setVisibility(View.VISIBLE);
						img_pic51.setVisibility(View.VISIBLE);
						img_pic61.setVisibility(View.VISIBLE);
					}
				}
			}
			
			
		} catch (JSONException e) {
			// 数据格式不对时忽略
		}
		// The grid has two columns, so its height is counted one row per two items.
		resetHeight(shopManagerAdapter, gv_qy, 2);
	}
	
	/**
	 * Fills the sanNong section from "user3". It follows the same rules as setData_qy, using the
	 * views whose names end in 111 and 211. Without "user3" the section is hidden.
	 */
	private void setData_sn(Map map)
	{
		list_sn.clear();
		String result = map.get("result").toString();
		try {
			JSONObject json = new JSONObject(result);
			// As in setData_qy, "user3" is optional, and without it the whole sanNong section is
			// hidden.
			JSONObject json1 = json.optJSONObject("user3");
			
			if(json1==null)
			{
				ll_sn.setVisibility(View.GONE);
				return;
			}
			
			String userphoto = json1.getString("userphoto");
			imageLoaders.loadImage(img_sn_head, userphoto);
			String nickname = json1.getString("name");
			if (!nickname.equals("")) {
				tv_sn_name.setText(nickname+" [三农]");
			} else {
				tv_sn_name.setText("三农");
			}
			tv_snjs.setText(json1.getString("shopdesc"));
			JSONArray goods_sn = json1.getJSONArray("goods");
			for (int i = 0; i < goods_sn.length(); i++) {
				JSONObject good = goods_sn.getJSONObject(i);
				// These maps use the same four keys as the enterprise goods, because both grids
				// use ShopManagerAdapter.
				Map map_good = new TreeMap();
				map_good.put("id", good.getString("id"));
				map_good.put("goodsname", good.getString("goodsname"));
				map_good.put("photo", good.getString("photo"));
				map_good.put("price", good.getString("price"));
				list_sn.add(map_good);
			}
			JSONArray photos_sn = json1.getJSONArray("photos");
			if(photos_sn==null||photos_sn.length()==0)
			{
				ll_pic111.setVisibility(View.GONE);
				ll_pic211.setVisibility(View.GONE);
			}else
			{
				// The photo rules match setData_qy, with slots 111 to 611 in place of 11 to 61.
				if(photos_sn.length()<=3)
				{
					ll_pic111.setVisibility(View.VISIBLE);
					ll_pic211.setVisibility(View.GONE);
					for(int i=0;i<photos_sn.length();i++)
					{
						switch (i) {
						case 0:
							JSONObject j = photos_sn.getJSONObject(i);
							imageLoaders.loadImage(img_pic111, j.getString("url"));
							break;
						case 1:
							JSONObject j1 = photos_sn.getJSONObject(i);
							imageLoaders.loadImage(img_pic211, j1.getString("url"));
							break;
						case 2:
							JSONObject j2 = photos_sn.getJSONObject(i);
							imageLoaders.loadImage(img_pic311, j2.getString("url"));
							break;
						}
					}
					if(photos_sn.length()==1)
					{
						img_pic111.setVisibility(View.VISIBLE);
						img_pic211.setVisibility(View.INVISIBLE);
						img_pic311.setVisibility(View.INVISIBLE);
					}else if(photos_sn.length()==2)
					{
						img_pic111.setVisibility(View.VISIBLE);
						img_pic211.setVisibility(View.VISIBLE);
						img_pic311.setVisibility(View.INVISIBLE);
					}else if(photos_sn.length()==3)
					{
						img_pic111.setVisibility(View.VISIBLE);
						img_pic211.setVisibility(View.VISIBLE);
						img_pic311.setVisibility(View.VISIBLE);
					}
				}else
				{
					ll_pic111.setVisibility(View.VISIBLE);
					ll_pic211.setVisibility(View.VISIBLE);
					
					for(int i=0;i<photos_sn.length();i++)
					{
						switch (i) {
						case 0:
							JSONObject j = photos_sn.getJSONObject(i);
							imageLoaders.loadImage(img_pic111, j.getString("url"));
							break;
						case 1:
							JSONObject j1 = photos_sn.getJSONObject(i);
							imageLoaders.loadImage(img_pic211, j1.getString("url"));
							break;
						case 2:
							JSONObject j2 = photos_sn.getJSONObject(i);
							imageLoaders.loadImage(img_pic311, j2.getString("url"));
							break;
						case 3:
							JSONObject j3 = photos_sn.getJSONObject(i);
							imageLoaders.loadImage(img_pic411, j3.getString("url"));
							break;
						case 4:
							JSONObject j4 = photos_sn.getJSONObject(i);
							imageLoaders.loadImage(img_pic511, j4.getString("url"));
							break;
						case 5:
							JSONObject j5 = photos_sn.getJSONObject(i);
							imageLoaders.loadImage(img_pic611, j5.getString("url"));
							break;
						}
					}
					
					img_pic111.setVisibility(View.VISIBLE);
					img_pic211.setVisibility(View.VISIBLE);
					img_pic311.setVisibility(View.VISIBLE);
					
					if(photos_sn.length()==4)
					{
						img_pic411.setVisibility(View.VISIBLE);
						img_pic511.setVisibility(View.INVISIBLE);
						img_pic611.setVisibility(View.INVISIBLE);
					}else if(photos_sn.length()==5)
					{
						img_pic411.setVisibility(View.VISIBLE);
						img_pic511.setVisibility(View.VISIBLE);
						img_pic611.setVisibility(View.INVISIBLE);
					}else if(photos_sn.length()==6)
					{
						img_pic411.setVisibility(View.VISIBLE);
						img_pic511.setVisibility(View.VISIBLE);
						img_pic611.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (JSONException e) {
			// 数据格式不对时忽略
		}
		// Two grid columns, the same as the enterprise grid.
		resetHeight(sanNongManagerAdapter, gv_sn, 2);
	}
	
	private void setData(Map map) {
		list.clear();
		String result = map.get("result").toString();
		try {
			JSONObject json = new JSONObject(result);
			// Unlike user2 and user3, "user1" is read with getJSONObject. If it is missing, the
			// exception skips this whole section, and the cleared news list stays empty.
			JSONObject json1 = json.getJSONObject("user1");
			//个人信息
			String nickname = json1.getString("nickname");
			String userphoto = json1.getString("userphoto");
			// An empty nickname falls back to the generic home-page title.
			if(!nickname.equals(""))
			{
				tv_title.setText(nickname);//标题
			}else
			{
				tv_title.setText("个人主页");
			}
			tv_gxqm.setText(json1.getString("intro"));
			
			JSONArray news = json1.getJSONArray("news");
			for(int i=0;i<news.length();i++)
			{
				JSONObject new1 = news.getJSONObject(i);
				Map map_new1 = new TreeMap();
				map_new1.put("id", new1.getString("id"));
				map_new1.put("desc", new1.getString("desc"));
				// Each news row copies the owner's nickname and photo so the row can show its
				// author. "photos" is stored as the raw JSON string, not parsed.
				map_new1.put("name", nickname);
				map_new1.put("photo", userphoto);
				map_new1.put("view_count", new1.getString("view_count"));
				map_new1.put("comment_count", new1.getString("comment_count"));
				map_new1.put("photos", new1.getString("photos"));
				list.add(map_new1);
			}
			JSONArray photos = json1.getJSONArray("photos");
			// An empty photo array hides both rows and all six slots with GONE. The other two
			// sections hide only the row containers.
			if(photos==null||photos.length()==0)
			{
				ll_pic1.setVisibility(View.GONE);
				ll_pic2.setVisibility(View.GONE);
				img_pic1.setVisibility(View.GONE);
				img_pic2.setVisibility(View.GONE);
				img_pic3.setVisibility(View.GONE);
				img_pic4.setVisibility(View.GONE);
				img_pic5.setVisibility(View.GONE);
				img_pic6.setVisibility(View.GONE);
			}else
			{
				// The row and slot rules for one to six photos match the enterprise section, with
				// slots pic1 to pic6.
				if(photos.length()<=3)
				{
					ll_pic1.setVisibility(View.VISIBLE);
					ll_pic2.setVisibility(View.GONE);
					for(int i=0;i<photos.length();i++)
					{
						switch (i) {
						case 0:
							JSONObject j = photos.getJSONObject(i);
							imageLoaders.loadImage(img_pic1, j.getString("url"));
							break;
						case 1:
							JSONObject j1 = photos.getJSONObject(i);
							imageLoaders.loadImage(img_pic2, j1.getString("url"));
							break;
						case 2:
							JSONObject j2 = photos.getJSONObject(i);
							imageLoaders.loadImage(img_pic3, j2.getString("url"));
							break;
						}
					}
					if(photos.length()==1)
					{
						img_pic1.setVisibility(View.VISIBLE);
						img_pic2.setVisibility(View.INVISIBLE);
						img_pic3.setVisibility(View.INVISIBLE);
					}else if(photos.length()==2)
					{
						img_pic1.setVisibility(View.VISIBLE);
						img_pic2.setVisibility(View.VISIBLE);
						img_pic3.setVisibility(View.INVISIBLE);
					}else if(photos.length()==3)
					{
						img_pic1.setVisibility(View.VISIBLE);
						img_pic2.setVisibility(View.VISIBLE);
						img_pic3.setVisibility(View.VISIBLE);
					}
				}else
				{
					ll_pic1.setVisibility(View.VISIBLE);
					ll_pic2.setVisibility(View.VISIBLE);
					
					for(int i=0;i<photos.length();i++)
					{
						switch (i) {
						case 0:
							JSONObject j = photos.getJSONObject(i);
							imageLoaders.loadImage(img_pic1, j.getString("url"));
							break;
						case 1:
							JSONObject j1 = photos.getJSONObject(i);
							imageLoaders.loadImage(img_pic2, j1.getString("url"));
							break;
						case 2:
							JSONObject j2 = photos.getJSONObject(i);
							imageLoaders.loadImage(img_pic3, j2.getString("url"));
							break;
						case 3:
							JSONObject j3 = photos.getJSONObject(i);
							imageLoaders.loadImage(img_pic4, j3.getString("url"));
							break;
						case 4:
							JSONObject j4 = photos.getJSONObject(i);
							imageLoaders.loadImage(img_pic5, j4.getString("url"));
							break;
						case 5:
							JSONObject j5 = photos.getJSONObject(i);
							imageLoaders.loadImage(img_pic6, j5.getString("url"));
							break;
						}
					}
					
					img_pic1.setVisibility(View.VISIBLE);
					img_pic2.setVisibility(View.VISIBLE);
					img_pic3.setVisibility(View.VISIBLE);
					
					if(photos.length()==4)
					{
						img_pic4.setVisibility(View.VISIBLE);
						img_pic5.setVisibility(View.INVISIBLE);
						img_pic6.setVisibility(View.INVISIBLE);
					}else if(photos.length()==5)
					{
						img_pic4.setVisibility(View.VISIBLE);
						img_pic5.setVisibility(View.VISIBLE);
						img_pic6.setVisibility(View.INVISIBLE);
					}else if(photos.length()==6)
					{
						img_pic4.setVisibility(View.VISIBLE);
						img_pic5.setVisibility(View.VISIBLE);
						img_pic6.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (JSONException e) {
			// 数据格式不对时忽略
		}
		// The news list has one item per row, so every item's height is counted.
		resetHeight(adapter, lv_person1, 1);
	}
	
	/**
	 * Sets the list or grid height to the sum of its row heights, so it shows every row at once.
	 * It steps through the items coln at a time and measures only the first item of each row, so
	 * each row is taken to be as tall as its first item. For example, five goods with coln 2
	 * measure items 0, 2 and 4, which gives three rows, and then 30 pixels are added. measure(0,
	 * 0) passes an unspecified size, so each item reports its natural height. The layout params
	 * must be MarginLayoutParams, or the cast fails.
	 */
	private void resetHeight(BaseAdapter adapter,ViewGroup vg,int coln) {
		int totalHeight = 0;
		for (int i = 0, len = adapter.getCount(); i < len; i+=coln) { // listAdapter.getCount()返回数据项的数目
			View listItem = adapter.getView(i, null, vg);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams param = vg.getLayoutParams();
		param.height = totalHeight+30;
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) param;
		mlp.setMargins(10, 10, 10, 10);
		vg.setLayoutParams(param);
		// Lets the adapter redraw with the data the calling setter has just refilled.
		adapter.notifyDataSetChanged();
	}
	
	public class imageLoaderListener implements ImageLoaders.ImageLoaderListener {

		@Override
		public void onImageLoad(View v, Bitmap bmp, String url) {
			// Casts to ImageView, so every view passed to loadImage in this class must be an
			// ImageView.
			ImageView iv = (ImageView) v;
			iv.setImageBitmap(bmp);
		}
	}
}
