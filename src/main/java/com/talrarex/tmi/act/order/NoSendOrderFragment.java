/*
 * Shows the orders requested with "status" 1 in a pull-to-refresh list filled from the server's
 * JSON reply. getOrderList posts the request through NetFactory, and the initData handler turns
 * the reply into string maps held in the static sellerOrderList, which MyListAdapter renders.
 * endItem drives paging: 0 fetches the first page and makes the handler replace the rows, while a
 * pull-up sets it to the last row's id and the reply is appended. Pull-up is offered only after a
 * page reporting 15 or more items.
 */
package com.talrarex.tmi.act.order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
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

/**
 * 
 * 未发货的订单
 *
 */
public class NoSendOrderFragment extends Fragment implements View.OnClickListener {
	private LayoutInflater mInflater;
	private MyListAdapter listAdapter;
	private ListView listview;
	/**
	 * Cursor sent as "itme": 0 requests the first page, any other value is the "id" of the last
	 * row shown. initData reads it to choose between clearing and appending.
	 */
	private int endItem = 0;
	/**
	 * Static so the static adapter can reach it, so all instances of this fragment class share one
	 * list of per-order string maps.
	 */
	private static List<Map> sellerOrderList = new ArrayList();
	private PullToRefreshListView refreshListView;
	protected ProgressDialog progressDialog;
	protected AlertDialog alertDialog;
	private boolean isRefresh = true;
	
	public static NoSendOrderFragment getInstance(Bundle args) {
		NoSendOrderFragment mFragment = new NoSendOrderFragment();
		mFragment.setArguments(args);
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with no parent. initmember has to run before getOrderList, because
		// the reply handler touches refreshListView and listAdapter.
		LinearLayout mLayout = (LinearLayout) inflater.inflate(
				R.layout.all_order_fragment, null);
		mInflater = inflater;
		initmember(mLayout);
		getOrderList();
		return mLayout;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && getActivity() != null) {
			// Asks for the first page again, so the reply replaces the rows, also after a load-more.
			endItem = 0;
			getOrderList();
		}
	}
	/**
	 * Calls getActivity().getBaseContext(), so the fragment must be attached; the result comes
	 * back through initData.
	 */
	private void getOrderList() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("itme", endItem+""));
		// Status 1 is the fixed filter for this screen's orders.
		list.add(new BasicNameValuePair("status", "1"));
		list.add(new BasicNameValuePair("type", AppCfg.type));
		NetFactory.instance().commonHttpCilent(initData, getActivity()
				.getBaseContext(), Config.URL_RESERVATION_RECORD, list);
	}

	/**
	 * 初始化数据
	 */
	private void initmember(View view) {
	
		refreshListView = (PullToRefreshListView) view
				.findViewById(R.id.lv_orders);
		// Pull-down only at first; the handler turns pull-up on when a page holds 15 or more
		// items.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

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
						// The last row's "id" becomes the cursor, e.g. a last id of "40" sends
						// itme=40. This gesture is only offered once the handler has set mode
						// BOTH.
						endItem = Integer.parseInt(sellerOrderList.get(sellerOrderList.size()-1).get("id").toString());
						getOrderList();
					}

				});
		/** 列表显示 */
		listview = refreshListView.getRefreshableView();
		// Built with the activity as context; the rows it shows come from sellerOrderList.
		listAdapter = new MyListAdapter(getActivity());
		listview.setAdapter(listAdapter);

	}


	/**
	 * Each call makes a fresh dialog that hideProgressDialog will dismiss. The back key can cancel
	 * it but a touch outside cannot; a null message keeps the default text.
	 */
	public void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		if (message != null) {
			progressDialog.setMessage(message);
		}
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * Valid only after showProgressDialog has assigned progressDialog.
	 */
	public void hideProgressDialog() {
		progressDialog.dismiss();
	}


	/**
	 * what 0 holds a map with the reply text under "result"; what 1 holds a map with a "status"
	 * entry.
	 */
	Handler initData = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Ends the spinner for every outcome, failure included.
			refreshListView.onRefreshComplete();
			switch (msg.what) {
			case 0: {
				Map map = (Map) msg.obj;
				String result = map.get("result") + "";
				// When the cursor is 0 the old rows are dropped and pull-up is disabled until this
				// page proves there is more.
				if(endItem==0){
					sellerOrderList.clear();
					refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
				try {
					JSONObject jo = new JSONObject(result);
					// optInt gives 0 when the field is missing or not numeric. That skips parsing
					// and leaves the pull mode unchanged (pull-down only after a refresh).
					int pageitem = jo.optInt("pageitem");
					if (pageitem > 0) {
						String item = jo.getString("item");
						JSONArray objs = new JSONArray(item);

						for (int i = 0; i < objs.length(); i++) {
							JSONObject obj = objs.getJSONObject(i);
							// Values are turned into strings, so a JSON null reads "null". A
							// missing key throws JSONException from get, which ends the loop and
							// keeps the rows added so far.
							Map tmp = new HashMap();
							tmp.put("senddate", obj.get("senddate")
									+ "");
							tmp.put("phone", obj.get("phone") + "");
							tmp.put("paymentway",
									obj.get("paymentway") + "");
							tmp.put("totalprice",
									obj.get("totalprice") + "");
							tmp.put("book_desc", obj.get("book_desc")
									+ "");
							tmp.put("number", obj.get("number") + "");
							tmp.put("date", obj.get("date") + "");
							tmp.put("contact", obj.get("contact") + "");
							tmp.put("sendway", obj.get("sendway") + "");
							tmp.put("id", obj.get("id") + "");
							tmp.put("distance", obj.get("distance") + "");
							tmp.put("address", obj.get("address") + "");
							tmp.put("sendprice", obj.get("sendprice") + "");
							tmp.put("goodsprice",
									obj.get("goodsprice") + "");
							tmp.put("orderid", obj.get("orderid") + "");
							// Kept as raw JSON array text, which getView parses for photos.
							tmp.put("goods", obj.get("goods") + "");
							sellerOrderList.add(tmp);
						}
						// Under 15 items is treated as the final page: 6 items leave pull-down
						// only, while 15 also allow pull-up for the next page.
						if (pageitem < 15) {
							refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						} else {
							refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						}
					}

				} catch (JSONException e) {

				}
				// the list content changed, let the ListView know
				listAdapter.notifyDataSetChanged();
			}
				break;

			case 1: {
				// The screen may have closed before the reply came: nothing to tell then.
				if (getActivity() == null) {
					break;
				}
				Map map = (Map) msg.obj;
				// "201" has a dedicated message; every other status shows the generic failure
				// toast.
				if ((map.get("status") + "").equals("201")) {
					Toast.makeText(getActivity(), "企业或三农不存在", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getActivity(), "查询失败", Toast.LENGTH_SHORT)
							.show();
				}
			}
				break;
			}
		}
	};

	/**
	 * Static nested class, so it keeps no reference to the fragment and reads the static list.
	 */
	static class MyListAdapter extends BaseAdapter {
		public ImageLoaders imageLoaders;

		/**
		 * Sets each loaded bitmap on the view that requested it.
		 */
		public class imageLoaderListener implements ImageLoaders.ImageLoaderListener {
			@Override
			public void onImageLoad(View v, Bitmap bmp, String url) {
				ImageView iv = (ImageView) v;
				iv.setImageBitmap(bmp);
			}
		}
		Context context;
		public MyListAdapter(Context context) {
			imageLoaders = new ImageLoaders(context,
					new imageLoaderListener());
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		private LayoutInflater inflater = null;

		@Override
		public int getCount() {
			return sellerOrderList.size();
		}

		@Override
		public Object getItem(int position) {
			return sellerOrderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are inflated and looked up only for new rows; recycled rows reuse the holder
			// from their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.order_combo_list_item, null);
				holder.orderidtxt = (TextView) convertView
						.findViewById(R.id.orderidtxt);
				holder.totalpricetxt = (TextView) convertView
						.findViewById(R.id.totalpricetxt);
				holder.numbertxt = (TextView) convertView
						.findViewById(R.id.numbertxt);
				holder.tv_oper = (TextView) convertView
						.findViewById(R.id.tv_oper);
				holder.imgView1 = (ImageView) convertView.findViewById(R.id.imgView1);holder.imgView1.setVisibility(View.GONE);
				holder.imgView2 = (ImageView) convertView.findViewById(R.id.imgView2);holder.imgView2.setVisibility(View.GONE);
				holder.imgView3 = (ImageView) convertView.findViewById(R.id.imgView3);holder.imgView3.setVisibility(View.GONE);
				holder.imagelist = new ArrayList<ImageView>();
				holder.imagelist.add(holder.imgView1);
				holder.imagelist.add(holder.imgView2);
				holder.imagelist.add(holder.imgView3);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map map = sellerOrderList.get(position);
			holder.orderidtxt.setText(map.get("orderid")+"");
			holder.numbertxt.setText(map.get("number")+" 件");
			holder.totalpricetxt.setText(map.get("totalprice") + "");
			// Rebound on every call, so a recycled row's listener is replaced.
			holder.tv_oper.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Toast.makeText(context, "toast", Toast.LENGTH_LONG).show();				
				}
			});
			// All slots are hidden before binding, so a reused row drops images left from its
			// earlier order.
			for (int i = 0; i < holder.imagelist.size(); i++) {
				holder.imagelist.get(i).setVisibility(View.GONE);
			}
			String goods_ = map.get("goods").toString();
			JSONArray goods;
			try {
				goods = new JSONArray(goods_);
				// At most three photos are shown: four goods show slots 0 to 2 and two goods show
				// slots 0 and 1. Goods text that is not a JSON array leaves every slot hidden.
				for (int i = 0; i < goods.length(); i++) {
					if (i < 3) {
						holder.imagelist.get(i).setVisibility(View.VISIBLE);
						imageLoaders.loadImage(holder.imagelist.get(i),
								goods.optJSONObject(i).get("photo")+"");
					}
				}
			} catch (JSONException e) {
			}
			return convertView;
		}

		/**
		 * Caches the row's views from inflation; imagelist orders the image views so goods index i
		 * maps to slot i.
		 */
		public static class ViewHolder {
			TextView orderidtxt;
			TextView totalpricetxt;
			TextView numbertxt;
			TextView tv_oper;
			ImageView imgView1;
			ImageView imgView2;
			ImageView imgView3;
			List<ImageView> imagelist;
		}

	}

	@Override
	public void onClick(View v) {
	}

}
