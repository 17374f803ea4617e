/*
 * Shows a paged list of orders fetched from the server in a pull-to-refresh list. getOrderList
 * sends the paging cursor endItem to NetFactory, passing initData as the handler for the reply. On
 * what 0 the handler parses the JSON page into maps in the static orderList; on what 1 it shows a
 * toast. The adapter reads that same shared list to draw each row: its status label, its summed
 * item count and up to three thumbnails. Pull-down resets the cursor to 0 so the reply replaces
 * the list; pull-up sets it to the last order's id so the reply is appended.
 */
package com.talrarex.tmi.act.userorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrarex.tmi.R;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.ImageLoaders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class UserAllOrderFragment extends Fragment implements OnClickListener {

	private LayoutInflater mInflater;
	private ListView listview;
	protected ProgressDialog progressDialog;
	protected AlertDialog alertDialog;
	/**
	 * Static, so it is shared by every instance of this fragment and read directly by the static
	 * adapter class. getCount and getView follow whatever the handler last put here.
	 */
	private static List<Map> orderList = new ArrayList<Map>();
	private MyListAdapter listAdapter;
	private PullToRefreshListView refreshListView;
	/**
	 * Paging cursor sent as "itme". It is 0 for the first page and otherwise the id of the last
	 * loaded order. The handler checks it to choose between clearing the list and appending to it.
	 */
	private int endItem = 0;
	private boolean isRefresh = true;

	public static UserAllOrderFragment getInstance(Bundle args) {
		UserAllOrderFragment mFragment = new UserAllOrderFragment();
		mFragment.setArguments(args);
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout mLayout = (LinearLayout) inflater.inflate(
				R.layout.all_order_fragment, null);
		mInflater = inflater;
		initmember(mLayout);
		// Resetting the cursor before loading makes the reply replace the list rather than append
		// to it.
		endItem = 0;
		getOrderList();
		return mLayout;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Also refetches the first page whenever the page becomes visible, on top of the load in
		// onCreateView.
		if (isVisibleToUser && getActivity() != null) {
			endItem = 0;
			getOrderList();
		}
	}	

	/**
	 * Needs an attached activity, since getActivity() is dereferenced for the context. The cursor
	 * goes as a decimal string and status as an empty string.
	 */
	private void getOrderList() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("itme",""+endItem));
		list.add(new BasicNameValuePair("status",""));
		NetFactory
				.instance()
				.commonHttpCilent(
						initData,
						this.getActivity().getBaseContext(),
						Config.URL_GET_PAY_GOODS_LIST,
						list);		
	}

	private void initmember(View view) {
		refreshListView = (PullToRefreshListView) view
				.findViewById(R.id.lv_orders);
		refreshListView.setMode(Mode.PULL_FROM_START);
		refreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isRefresh = true;
						endItem = 0;
						getOrderList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isRefresh = false;
						// Example: if the last loaded order has id "57", the request carries
						// itme=57, and because endItem is then not 0 the reply is appended after
						// the existing rows.
						endItem = Integer.parseInt(orderList
								.get(orderList.size() - 1).get("id")
								.toString());
						getOrderList();
					}
				});
		listview = refreshListView.getRefreshableView();
		listAdapter = new MyListAdapter(getActivity());
		listview.setAdapter(listAdapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity().getBaseContext(),
						UserOrderDetialActivity.class);
				// The clicked position is taken as one past the order index, so position 1 opens
				// orderList.get(0).
				intent.putExtra("id", orderList.get(position - 1).get("id")
						.toString());
				startActivity(intent);
			}
		});
	}

	/**
	 * Reads the outer static orderList, so it needs no data of its own; item ids are simply row
	 * positions.
	 */
	static class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		public ImageLoaders imageLoaders;
		Context context;

		public MyListAdapter(Context context) {
			imageLoaders = new ImageLoaders(context,
					new imageLoaderListener());
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Puts each bitmap that ImageLoaders delivers onto the view that was handed to loadImage.
		 */
		public class imageLoaderListener implements
				ImageLoaders.ImageLoaderListener {
			@Override
			public void onImageLoad(View v, Bitmap bmp, String url) {
				ImageView iv = (ImageView) v;
				iv.setImageBitmap(bmp);
			}
		}

		@Override
		public int getCount() {
			return orderList.size();
		}

		@Override
		public Object getItem(int position) {
			return orderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Views are looked up once per new row and kept in the holder; imagelist keeps the
			// three thumbnails in order, so goods index i maps to thumbnail i.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.order_combo_list_item,
						null);
				holder.orderidtxt = (TextView) convertView
						.findViewById(R.id.orderidtxt);
				holder.totalpricetxt = (TextView) convertView
						.findViewById(R.id.totalpricetxt);
				holder.numbertxt = (TextView) convertView
						.findViewById(R.id.numbertxt);
				holder.tv_oper = (TextView) convertView.findViewById(R.id.tv_oper);
				holder.imgView1 = (ImageView) convertView.findViewById(R.id.imgView1);
				holder.imgView1.setVisibility(View.GONE);
				holder.imgView2 = (ImageView) convertView.findViewById(R.id.imgView2);
				holder.imgView2.setVisibility(View.GONE);
				holder.imgView3 = (ImageView) convertView.findViewById(R.id.imgView3);
				holder.imgView3.setVisibility(View.GONE);
				holder.imagelist = new ArrayList<ImageView>();
				holder.imagelist.add(holder.imgView1);
				holder.imagelist.add(holder.imgView2);
				holder.imagelist.add(holder.imgView3);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map map = orderList.get(position);
			holder.orderidtxt.setText("" + map.get("orderid"));
			holder.totalpricetxt.setText("" + map.get("totalprice"));
			String status = "" + map.get("status"); 
			// Status codes 0 to 3 each choose a different action label.
			if(status.equals("0")){
				holder.tv_oper.setText("去支付");
			}else if(status.equals("1")){
				holder.tv_oper.setText("等待发货");
			}else if(status.equals("2")){
				holder.tv_oper.setText("确认收货");
			}else if(status.equals("3")){
				holder.tv_oper.setText("去评价");
			}
			
			holder.tv_oper.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Toast.makeText(context, "toast", Toast.LENGTH_LONG).show();
				}
			});
			
			// Rows are recycled, so all thumbnails are hidden first and only those for this
			// order's goods are shown again.
			for(int i = 0;i < holder.imagelist.size();i++){
				holder.imagelist.get(i).setVisibility(View.GONE);
			}
			// goods holds the JSON array text that the handler stored as a string.
			String goods_ = map.get("goods").toString();
			// Sums every good's count as a float. For example, counts "2" and "1" give 3.0, which
			// is shown as "3.0 件".
			float itemCount = 0;
			try {
				JSONArray goods = new JSONArray(goods_);
				for(int i = 0;i < goods.length();i++){
					try{
						itemCount+=Float.parseFloat(""+ goods.optJSONObject(i).get("count"));
					}catch(NumberFormatException  e){
						// a non-numeric count is left out of the total
					}
					// only the first three goods get a thumbnail
					if(i<3){
					holder.imagelist.get(i).setVisibility(View.VISIBLE);
					imageLoaders.loadImage(holder.imagelist.get(i), ""+goods.optJSONObject(i).get("icon"));
					}
				}
			} catch (JSONException e) {
			}
			// If the goods text is not valid JSON, the count stays 0.0 and no thumbnails are
			// shown.
			holder.numbertxt.setText(itemCount+" 件");
			return convertView;
		}

		public static class ViewHolder {
			TextView orderidtxt;

			TextView totalpricetxt;

			TextView numbertxt;
			
			ImageView imgView1;
			
			ImageView imgView2;
			
			ImageView imgView3;
			
			TextView tv_oper;
			
			List<ImageView> imagelist;
		}

	}

	public void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		if (message != null) {
			progressDialog.setMessage(message);
		}
		// Back can dismiss the dialog, but touching outside it does not.
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	public void hideProgressDialog() {
		// Relies on showProgressDialog having been called first, since progressDialog is only
		// created there.
		progressDialog.dismiss();
	}

	@SuppressLint("HandlerLeak")
	Handler initData = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Stops the pull spinner before the reply is handled, whatever the outcome.
			refreshListView.onRefreshComplete();
			switch (msg.what) {
			case 0: {
				Map map = (Map) msg.obj;
				String result = "" + map.get("result");
				// A cursor of 0 means this reply is a first page, so it replaces the earlier rows.
				if (endItem == 0) {
					orderList.clear();
					// Pull-up stays off until a full page arrives.
					refreshListView.setMode(Mode.PULL_FROM_START);
				}
				try {
					JSONObject jo = new JSONObject(result);
					// optInt gives 0 when "pageitem" is missing, and then nothing is added.
					int pageitem = jo.optInt("pageitem");
					if (pageitem > 0) {
						String item = jo.getString("item");
						JSONArray objs = new JSONArray(item);
						for (int i = 0; i < objs.length(); i++) {
							JSONObject obj = objs.getJSONObject(i);
							Map tmp = new HashMap();
							// Each field is stored as a string through concatenation. obj.get
							// throws if a key is missing; the catch below then stops the loop,
							// keeping the orders added before it.
							tmp.put("id", obj.get("id") + "");
							tmp.put("orderid", obj.get("orderid") + "");
							tmp.put("status", obj.get("status") + "");
							tmp.put("goods", obj.get("goods") + "");
							tmp.put("date", obj.get("date") + "");
							tmp.put("goodsprice", obj.get("goodsprice") + "");
							tmp.put("sendprice", obj.get("sendprice") + "");
							tmp.put("totalprice", obj.get("totalprice") + "");
							tmp.put("paymentway", obj.get("paymentway") + "");
							tmp.put("remark", obj.get("remark") + "");
							tmp.put("contact", obj.get("contact") + "");
							tmp.put("phone", obj.get("phone") + "");
							tmp.put("address", obj.get("address") + "");
							orderList.add(tmp);
						}
						// A page of fewer than 15 orders is taken as the last one, so pull-up is
						// turned off. A full page turns it on to load more. An empty later page
						// leaves the mode as it was.
						if (pageitem < 15) {
							refreshListView.setMode(Mode.PULL_FROM_START);
						} else {
							refreshListView.setMode(Mode.BOTH);
						}
					}
				} catch (JSONException e) {
				}
				// Also after a parse error, which may leave the list cleared or partly filled.
				listAdapter.notifyDataSetChanged();
			}
				break;
			case 1: {
				// The screen may have closed before the reply came: nothing to tell then.
				if (getActivity() == null) {
					break;
				}
				Map map = (Map) msg.obj;
				String status = "" + map.get("status");
				// Status "201" gets its own message; any other failure status gets the general
				// one.
				if (status.equals("201")) {
					Toast.makeText(getActivity(), "企业或三农不存在",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "查询失败",
							Toast.LENGTH_SHORT).show();
				}
			}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
	}

}
