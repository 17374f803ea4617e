/*
 * Lets the user pick one or more industries from a fixed list and returns them as a comma-joined
 * string. Taps toggle entries in listRes, and the adapter redraws a check mark for each entry that
 * listRes contains. An optional "不限" row at the top selects or clears every row. When the intent
 * type is 1, the first selection confirms at once through confirmHandler; otherwise btn_ok builds
 * the result and finishes.
 */
package com.talrarex.tmi.act;

import android.content.Context;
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

import com.talrarex.tmi.R;
import com.talrarex.tmi.util.SysUtils;

import java.util.ArrayList;

public class SelectIndustry extends BaseAction implements View.OnClickListener {
	ImageView img_back;// 返回
	ListView lv_select_industry;// 列表
	Button btn_ok;
	Context context;
	MyAdapter adapter;
	/**
	 * listItem holds the rows shown, and listRes holds the selected strings in tap order, which is
	 * the order of the returned string.
	 */
	ArrayList<String> listItem = new ArrayList<String>();
	ArrayList<String> listRes = new ArrayList<String>();
	/**
	 * These names are copied into the result exactly as written, including any spaces.
	 */
	String[] hylb = new String[] { "市政公用", "房地产", "教育培训", "石油燃气", "煤炭业", "化工化纤", "化肥农药", " 建材", "有色金属",
			"建筑工程", "钢铁", "造纸印刷", "电气设备", " 机械设备", "贸易服务", "运输物流", "汽配", " 汽车", " 家电", " 日用品",
			"纺织服装", "旅游酒店", "餐饮娱乐", "文化传媒", "零售连锁", "食品饮料", "酿酒造酒", "农业", "医药生物", "银行", "信托", "券商",
			"公募基金及子公司", "保险", "其他金融机构", "IT互联网", "通信", "电子", "综合类", "国防军工", "航空航天", "节能环保", "新能源",
			"新材料", "其他" };
	/**
	 * A type of 1 makes the first selection return immediately.
	 */
	int type = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_industry);
		initSystemBar(this);
		this.context = this;
		listRes.clear();
		type = this.getIntent().getIntExtra("type", 0);
		LoadView();
		LoadData();
	}

	private void LoadData() {
		// A "buxian" extra above 0 puts 不限 first, at row 0.
		if (this.getIntent().getIntExtra("buxian", 0) > 0) {
			listItem.add("不限");
		}
		// Rows are appended without clearing, so this relies on being called once, from onCreate.
		for (int i = 0; i < hylb.length; i++) {
			listItem.add(hylb[i]);
		}
		adapter.notifyDataSetChanged();
	}

	private void LoadView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		adapter = new MyAdapter(context, listItem);
		lv_select_industry = (ListView) findViewById(R.id.lv_select_industry);
		lv_select_industry.setAdapter(adapter);
		lv_select_industry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (listItem.get(position).equals("不限")) {
					// "不限" 切换全选与全不选
					if (!listRes.contains("不限")) {
						// Selecting 不限 copies every row, 不限 included, into listRes.
						listRes.clear();
						for (int i = 0; i < listItem.size(); i++) {
							listRes.add(listItem.get(i));
						}
					} else {
						listRes.clear();
					}
				} else {
					boolean flag = false;
					// Removes the first match if the row is already selected; otherwise the row is
					// added, which makes each tap a toggle.
					for (int i = 0; i < listRes.size(); i++) {
						if (listRes.get(i).equals(listItem.get(position))) {
							flag = true;
							listRes.remove(i);
							break;
						}
					}
					if (!flag)
						listRes.add(listItem.get(position));
				}
				adapter.notifyDataSetChanged();
				if (type == 1 && listRes.size() > 0) {
					// Posting a message runs onClick(btn_ok) after this tap handler returns, once
					// the list has been told to redraw.
					confirmHandler.sendEmptyMessage(1);
				}
			}
		});
	}

	Handler confirmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				onClick(btn_ok);
				break;
			default:
				break;
			}
		}
	};

	class MyAdapter extends BaseAdapter {
		Context context;
		ArrayList<String> list;

		public MyAdapter(Context context, ArrayList<String> list) {
			this.context = context;
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			String str = list.get(position);
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.select_industry_item, null, false);
				holder.tv_industry_name = (TextView) view
						.findViewById(R.id.tv_industry_name);
				holder.img_check = (ImageView) view
						.findViewById(R.id.img_check);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.tv_industry_name.setText(str);
			// The plain border is set first because a recycled view may still show another row's
			// check mark.
			holder.img_check.setImageDrawable(getResources().getDrawable(
					R.drawable.check_border));
			for (int i = 0; i < listRes.size(); i++) {
				if (listRes.get(i).equals(str)) {
					holder.img_check.setImageDrawable(getResources()
							.getDrawable(R.drawable.check));
					break;
				}
			}
			return view;
		}
	}

	class ViewHolder {
		ImageView img_check;
		TextView tv_industry_name;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			// Back returns RESULT_CANCELED; OK returns 1 with a "value" extra.
			this.setResult(RESULT_CANCELED);
			this.finish();
		}
		if (v.getId() == R.id.btn_ok) {
			Intent data = new Intent();
			String str = "";
			// Joins the selections in tap order; for example, [不限, 房地产, 教育培训] becomes
			// "不限,房地产,教育培训".
			for (int i = 0; i < listRes.size(); i++) {
				if (i == 0) {
					str = listRes.get(i);
				} else {
					str += "," + listRes.get(i);
				}
			}
			// Drops the three leading characters "不限,", which turns the example into "房地产,教育培训"; a
			// lone "不限" has no comma and is kept.
			if (str.startsWith("不限,")) {
				str = str.substring(3);
			}
			data.putExtra("value", str);
			// The result code is 1, which differs from RESULT_OK (-1), so the caller must check
			// for 1.
			this.setResult(1, data);
			this.finish();
		}
	}

}
