/*
 * A picker activity: it reads an integer "type" extra from the launching intent, fills a list with
 * one fixed set of option strings, stretches the ListView to fit every row, and returns the tapped
 * string. The adapter holds the same listItem list the activity fills, so LoadView must run before
 * LoadData. LoadData fills that list after the ListView is attached, then resizes the view and
 * notifies the adapter. Picking a row sets result code 1 with the text in the "value" extra. The
 * cancel button sets RESULT_CANCELED, and any touch the activity itself receives closes it.
 */
package com.talrarex.tmi.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talrarex.tmi.R;

import java.util.ArrayList;

public class DialogSelect extends BaseAction implements android.view.View.OnClickListener {

	Context context;
	TextView tv_sel_title;
	Button btn_cancel;
	ListView lv_sel_item;
	/**
	 * Backing list handed to MyAdapter by reference, so items added here in LoadData show up in
	 * the ListView once the adapter is notified.
	 */
	ArrayList<String> listItem = new ArrayList<String>();
	MyAdapter adapter;
	String[] lb = {"债权", "股权", "资产收购"};
	String[] lb2 = {"债权", "股权", "资产转让"};
	String[] lb_zq = {"房地产抵押融资", "金融股权质押融资", "股票质押融资", "应收款质押融资(保理)", "政府平台融资(PPP)", "融资租赁", "短期过桥", "其他"};
	String[] lb_gq = {"VC(初创期)", "PE(成长期)", "新三板", "股票", "转让控股权/并购", "其他"};
	String[] lb_zc = {"房产物业", "票据贴现", "艺术品", "其他"};
	String[] tzqj = {"99万以下", "100万-499万", "500万-999万", "1000万-4999万", "5000万-9999万", "1亿-4.99亿", "5亿-9.99亿", "10亿以上"};
	String[] lx = {"银行", "信托", "券商", "基金子公司", "保险公司", "四大资金管理公司", "上市公司", "私募基金", "投资公司", "投资管理/资产管理", "实体企业", "其他"};
	String[] gqxz = {"新股增发", "老股转让"};
	String[] zffs = {"支付宝支付", "货到付款"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select);
		context = this;
		LoadView();
		LoadData();
	}

	private void LoadData() {
		// Type 0 (also the default when the extra is absent) closes the picker. A type with no
		// matching branch leaves the list empty.
		int type = getIntent().getIntExtra("type", 0);
		if (type == 0) {
			finish();
		} else if (type == 1) {
			// Type 1 uses a second extra: 1 selects lb, and any other value, including a missing
			// one, selects lb2.
			int type_1 = getIntent().getIntExtra("type_1", 0);
			if (type_1 == 1) {
				tv_sel_title.setText("资金类别");
				for (int i = 0;i < lb.length;i++) {
					listItem.add(lb[i]);
				}
			} else {
				tv_sel_title.setText("项目类别");
				// The loop is bounded by lb's length, which matches lb2's three entries.
				for (int i = 0;i < lb.length;i++) {
					listItem.add(lb2[i]);
				}
			}
		} else if (type == 2) {
			tv_sel_title.setText("投资类型");
			for (int i = 0;i < lb_zq.length;i++) {
				listItem.add(lb_zq[i]);
			}
		} else if (type == 3) {
			tv_sel_title.setText("投资类型");
			for (int i = 0;i < lb_gq.length;i++) {
				listItem.add(lb_gq[i]);
			}
		} else if (type == 4) {
			tv_sel_title.setText("投资类型");
			for (int i = 0;i < lb_zc.length;i++) {
				listItem.add(lb_zc[i]);
			}
		}else if (type == 5) {
			tv_sel_title.setText("投资区间");
			for (int i = 0;i < tzqj.length;i++) {
				listItem.add(tzqj[i]);
			}
		} else if (type == 6) {
			tv_sel_title.setText("资金类型");
			for (int i = 0;i < lx.length;i++) {
				listItem.add(lx[i]);
			}
		} else if (type == 7) {
			tv_sel_title.setText("股权性质");
			for (int i = 0;i < gqxz.length;i++) {
				listItem.add(gqxz[i]);
			}
		}
		// A separate if rather than another else-if, which works the same because no earlier
		// branch handles 100.
		if (type == 100) {// 支付
			tv_sel_title.setText("支付方式");
			for (int i = 0;i < zffs.length;i++) {
				listItem.add(zffs[i]);
			}
		}
		// Size the list to fit all of its items
		int totalHeight = 0;
		// Each row is inflated fresh, without a recycled view, and measured with 0 specs, meaning
		// UNSPECIFIED. This gives the row's natural height no matter how big the ListView
		// currently is.
		for (int i = 0, len = adapter.getCount() ;i < len; i++) {
			View listItem = adapter.getView(i, null, lv_sel_item);  
            listItem.measure(0, 0);  
            totalHeight += listItem.getMeasuredHeight();  
		}
		ViewGroup.LayoutParams param = lv_sel_item.getLayoutParams();
		// Adds one divider between each pair of rows plus 30 px of slack. For example, 3 rows of
		// 100 px with 2 px dividers give 300 + 2*2 + 30 = 334.
		param.height = totalHeight + lv_sel_item.getDividerHeight() * (adapter.getCount() - 1) + 30;
		((ViewGroup.MarginLayoutParams)param).setMargins(10, 10, 10, 10);
		lv_sel_item.setLayoutParams(param);
		// Required because rows were added to the shared list after setAdapter; without it the
		// ListView keeps its stale count.
		adapter.notifyDataSetChanged();
	}

	private void LoadView() {
		tv_sel_title = (TextView)findViewById(R.id.tv_sel_title);
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		adapter = new MyAdapter(context, listItem);
		lv_sel_item = (ListView)findViewById(R.id.lv_sel_item);
		lv_sel_item.setAdapter(adapter);
		lv_sel_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent data = new Intent();
				data.putExtra("value", listItem.get(position));
				// The picked value is returned with result code 1 rather than RESULT_OK, so
				// callers must test for 1.
				setResult(1, data);
				finish();
			}
		});
	}

	/**
	 * Touches that no view consumes close the picker without calling setResult, so the caller gets
	 * the default RESULT_CANCELED.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Adapter over the shared string list. Each row is a dialog_select_item layout showing one
	 * string.
	 */
	class MyAdapter extends BaseAdapter {
		Context context;
		ArrayList<String> list;
		public MyAdapter(Context context, ArrayList<String> list) {
			this.context = context;
			this.list = list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so callers go by position rather than id.
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			String item = list.get(position);
			ViewHolder item_holder = null;
			// A view is inflated only when the ListView has none to recycle. A recycled view gets
			// its holder back from the tag, which avoids repeated findViewById calls.
			if (v == null) {
				item_holder = new ViewHolder();
				v = LayoutInflater.from(context).inflate(R.layout.dialog_select_item, parent, false);
				item_holder.item_value = (TextView)v.findViewById(R.id.item_value);
				v.setTag(item_holder);
			} else {
				item_holder = (ViewHolder)v.getTag();
			}
			item_holder.item_value.setText(item);
			return v;
		}

	}

	class ViewHolder {
		TextView item_value;
	}
}
