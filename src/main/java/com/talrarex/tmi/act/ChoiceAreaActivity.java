/*
 * Lets the user pick a region from lists fetched over HTTP and hands the choice back to the
 * calling screen through setResult. With the "leave" extra at 0, the user drills down from
 * provinces to cities to areas. A tap passes the row to the change handler, which records it and
 * requests the next level, and proHandler refills addressList and advances the level when the
 * reply arrives. With a positive "leave", taps toggle rows in listRes instead, and the OK button
 * joins the chosen names. At 100, a single tap picks one row and confirms at once.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrarex.tmi.R;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.model.AddressModel;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.SysUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceAreaActivity extends BaseAction implements View.OnClickListener {

	Button btn_ok;
	TextView tv_title;
	ImageView img_back;
	private ListView lv_select_industry;
	private MyAdapter myAdapter;
	/**
	 * Rows of the level now shown. MyAdapter reads them, and proHandler replaces them on each
	 * reply.
	 */
	private List<AddressModel> addressList = new ArrayList<AddressModel>();
	/**
	 * Drill-down depth for leave 0, counted in lists loaded: 0 means the list shows provinces, 1
	 * cities, 2 or more areas.
	 */
	private int flag = 0;
	/**
	 * True from a drill-down tap until the next level's list arrives or fails to; taps on the old
	 * list meanwhile are not taken.
	 */
	private boolean loading = false;
	/**
	 * Taken from the "leave" extra. 0 means drill-down, 100 means single pick, and any other
	 * positive value means multi-select, which gets a leading "不限" row when resultCode is 1.
	 */
	private int leave = 0;
	/**
	 * Rows picked in the positive-leave modes, matched by id. getView ticks the rows found here,
	 * and onClick joins their names.
	 */
	ArrayList<AddressModel> listRes = new ArrayList<AddressModel>();
	int is_wuxian = 1;
	/**
	 * Handles each list reply. Message 0 carries a Map whose "result" entry is a JSON array of
	 * objects with "id" and "name".
	 */
	Handler proHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 获得省局的信息
				addressList.clear();
				try {
					Map map = (Map) msg.obj;
					String jsonStr = map.get("result").toString();
					JSONArray ja = new JSONArray(jsonStr);
					// The "不限" row, id -1, is added only in multi-select mode, only for resultCode
					// 1, and only when the reply has at least one row.
					if (ja.length() > 0 && leave>0 && leave != 100 && getIntent().getIntExtra("resultCode", 0) == 1) {
						AddressModel model = new AddressModel();
						model.setId(-1);
						model.setName("不限");
						addressList.add(model);
					}
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo = ja.getJSONObject(i);
						AddressModel model = new AddressModel();
						model.setId(jo.getInt("id"));
						model.setName(jo.getString("name"));
						addressList.add(model);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				is_wuxian ++ ;
				// Only a reply awaited by a drill-down tap moves the level. The first load from
				// initData leaves flag at 0.
				if (loading) {
					flag++;
					loading = false;
				}
				myAdapter.notifyDataSetChanged();
				break;
			default:
				// Any message other than 0 is treated as a failed request, and the list keeps its
				// previous contents and level.
				loading = false;
				Toast.makeText(context, "未能获取到信息", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_industry);
		initSystemBar(this);
		initComponent();
		initData();
	}

	private void initComponent() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		// Read before the click listener is set, because the listener branches on it.
		leave = this.getIntent().getIntExtra("leave", 0);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("选择地区");
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);
		lv_select_industry = (ListView) findViewById(R.id.lv_select_industry);
		myAdapter = new MyAdapter();
		lv_select_industry.setAdapter(myAdapter);
		if (leave == 0) {
			btn_ok.setVisibility(View.GONE);
		}
		lv_select_industry.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 为列表添加点击事件
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						AddressModel model = addressList.get(position);
						if (leave>0 ) {
						    if(leave != 100){
						    	// The -1 row works as select-all. If it was already picked, every
						    	// pick is cleared; otherwise listRes becomes every row shown, the
						    	// -1 row included.
						    	if(model.getId() == -1){
						    		boolean flag = false;
									for(int i=0;i<listRes.size();i++){
										if(listRes.get(i).getId() == -1 ){
											flag = true;
											break;
										}
									}
									listRes.clear();
									if(flag == false){
										for(int i=0;i<addressList.size();i++){
											listRes.add(addressList.get(i));
										}
									}
						    	}else{
									// Any other row toggles: a row already in listRes with the
									// same id is removed, otherwise the row is added.
									boolean flag = false;
									for(int i=0;i<listRes.size();i++){
										if(listRes.get(i).getId() == model.getId()){
											flag = true;
											listRes.remove(i);
											break;
										}
									}
									if(flag == false){
										listRes.add(model);
									}
						    	}
							}else{
								// Single-pick mode: message 1 on confirmHandler runs the
								// OK-button path, which returns this one row and finishes.
								listRes.add(model);
								confirmHandler.sendEmptyMessage(1);
							}
							myAdapter.notifyDataSetChanged();
						} 
						else if (!loading) {

							// Here flag is the int field, the level of the list shown; it advances
							// when the next level's list arrives (proHandler).
							if (flag == 0) {// 市
								Message msg = change.obtainMessage();
								msg.obj = model;
								msg.what = 0;
								change.sendMessage(msg);
							} else if (flag == 1) {
								Message msg = change.obtainMessage();
								msg.obj = model;
								msg.what = 1;
								change.sendMessage(msg);
							} else {
								Message msg = change.obtainMessage();
								msg.obj = model;
								msg.what = 2;
								change.sendMessage(msg);
							}
							// Only province and city taps wait for a reply. An area tap ends the
							// screen through change, so loading stays false.
							loading = flag < 2;
						}
					}
				});

	}

	private void initData() {
		// 加载省级
		int resultCode = 0;
		try{
			resultCode = this.getIntent().getIntExtra("resultCode", 0);
		}catch(Exception e){
			
		}
		// resultCode 2 loads the abroad list; 1, 0 or any other value loads the province list.
		if (resultCode != 0 && resultCode == 1) { // 国内地区
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NetFactory.instance().commonHttpCilent(proHandler, context,
					Config.URL_PROVINCE_INFO, params);
		}else if (resultCode != 0 && resultCode == 2) { // 国外地区
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NetFactory.instance().commonHttpCilent(proHandler, context,
					Config.URL_GET_ABROAD_COUNTTYS, params);
		}else{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NetFactory.instance().commonHttpCilent(proHandler, context,
					Config.URL_PROVINCE_INFO, params);
		}
	}

	/**
	 * The flag parameter shadows the field. 1 fetches the cities of province id, and any other
	 * value fetches the areas of city id; both replies go to proHandler.
	 */
	private void loadCityOrArea(int flag, int id) {
		if (flag == 1) {// 加在市级信息
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("provinceid", id + ""));
			NetFactory.instance().commonHttpCilent(proHandler, context,
					Config.URL_CITY_INFO, params);
		} else {// 加载区域级
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("cityid", id + ""));
			NetFactory.instance().commonHttpCilent(proHandler, context,
					Config.URL_AREA_INFO, params);
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return addressList.size();
		}

		@Override
		public Object getItem(int position) {
			return addressList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.select_industry_item, parent, false);
				viewHolder.tv_industry_name = (TextView) convertView
						.findViewById(R.id.tv_industry_name);
				viewHolder.img_check = (ImageView) convertView
						.findViewById(R.id.img_check);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The tick is reset first, because a recycled row may still show the check of the row
			// it held before.
			viewHolder.img_check.setImageDrawable(getResources().getDrawable(
					R.drawable.check_border));
			AddressModel model = addressList.get(position);
			viewHolder.tv_industry_name.setText(model.getName());
			for(int i=0;i<listRes.size();i++){
				if(listRes.get(i).getId() == model.getId() ){
					viewHolder.img_check.setImageDrawable(getResources().getDrawable(
							R.drawable.check));
					break;
				}
			}
			return convertView;
		}

		class ViewHolder {
			public TextView tv_industry_name;
			public ImageView img_check;
		}

	}

	/**
	 * Indexed by level: 0 province, 1 city, 2 area. change fills them as the user drills down.
	 */
	String[] ids = new String[3];
	String[] names = new String[3];
	Handler change = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 市
				AddressModel model = (AddressModel) msg.obj;
				ids[0] = model.getId() + "";
				names[0] = model.getName();
				loadCityOrArea(1, model.getId());
				break;
			case 1: // 区
				AddressModel city = (AddressModel) msg.obj;
				ids[1] = city.getId() + "";
				names[1] = city.getName();
				loadCityOrArea(2, city.getId());
				break;
			case 2: // 完成
				AddressModel area = (AddressModel) msg.obj;
				ids[2] = area.getId() + "";
				names[2] = area.getName();
				String name = "";
				// Equal province and city ids mark a municipality. With ids[0] and ids[1] both "5"
				// and names P, P, Q, the result is "P Q"; with different ids it would be "P P Q".
				if(ids[0].equals(ids[1])){ // 直辖市
					name = names[0] +" " +names[2];
				}else{
					name = names[0] + " " + names[1] + " " + names[2];
				}
				Intent intent = new Intent();
				// Only the area id is returned, together with the full name path.
				intent.putExtra("id", ids[2]);
				intent.putExtra("name", name);
				setResult(1, intent);
				finish();
				break;
			case 3:
				AddressModel row = (AddressModel) msg.obj;
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_ok) {
			Intent data = new Intent();
			String str = "";
			// x counts the -1 rows seen so far, so i == x holds only when every earlier entry was
			// -1, and the first real name then starts the string without a comma. For example,
			// [-1, A, B] gives "A,B", and an empty listRes gives "".
			int x = 0;
			for(int i=0;i<listRes.size();i++){
				if(listRes.get(i).getId() == -1){
					x++;
				}else if (i == x){
					str = listRes.get(i).getName();
				}else{
					str += "," + listRes.get(i).getName();
				}
			}
			data.putExtra("value", str);
			setResult(1, data);
			finish();
		} else if (v.getId() == R.id.img_back) {
			// RESULT_CANCELED tells the caller that nothing was chosen.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Sending message 1 runs the OK path on a later pass of the main loop, after the item-click
	 * code that sent it has returned.
	 */
	Handler confirmHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				onClick(btn_ok);
				break;
			}
		}
		
	};
}
