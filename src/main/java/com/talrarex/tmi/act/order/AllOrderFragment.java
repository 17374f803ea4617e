/*
 * Shows orders in a pull-to-refresh list, one page at a time. getOrderList sends the request, and
 * the reply comes back later to the initData handler. On success the handler parses the JSON rows
 * into string maps in the static sellerOrderList, which MyListAdapter reads directly, so every
 * instance of this fragment shares the same rows. endItem is the paging cursor: 0 asks for the
 * first page and makes the handler clear the list, while a nonzero value, the id of the last row,
 * appends the next page. Pull-up paging is only offered after a reply brings at least 15 rows.
 */
package com.talrarex.tmi.act.order;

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
import com.talrarex.tmi.act.ConfirmOrderActivity;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.ImageLoaders;
import com.talrarex.tmi.util.ImageLoaders.ImageLoaderListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllOrderFragment extends Fragment implements OnClickListener{
	private PullToRefreshListView refreshListView;	
	private		  ListView 		 		listview;
	/**
	 * Static, so the rows outlive a fragment instance and are shared by all instances; the nested
	 * static adapter reaches them without a fragment reference.
	 */
	private static List<Map>  sellerOrderList = new ArrayList<Map>();	
	private static Map<String, String> orderInfo;
	private 	  MyListAdapter  		    listAdapter;
	private 	  boolean isRefresh = true;	
	/**
	 * Paging cursor sent as "itme": 0 for the first page, otherwise the id of the last loaded row.
	 * The reply handler also tests it to decide between replacing and appending.
	 */
	private 	  int endItem = 0;
	
	private LayoutInflater mInflater;
	
	public static AllOrderFragment getInstance(Bundle args) { 
		AllOrderFragment mFragment = new AllOrderFragment();
		mFragment.setArguments(args);
		return mFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout mLayout = (LinearLayout) inflater.inflate(R.layout.all_order_fragment, null);
		this.mInflater = inflater;
		// initmember must run before getOrderList, because the reply handler calls
		// onRefreshComplete on refreshListView and notifies listAdapter, and both are created in
		// initmember.
		initmember(mLayout);
		getOrderList();
		return mLayout;
	}
	
	/**
	 * Reloads the first page whenever the page becomes visible, replacing the rows.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {  
        super.setUserVisibleHint(isVisibleToUser);  
        // getOrderList dereferences getActivity() for its context, so the reload is skipped while
        // the fragment is not attached.
        if(isVisibleToUser && getActivity() != null){  
        	endItem = 0;
        	getOrderList();
        }
	}
	
	/**
	 * Hands the form fields and initData to NetFactory; the result arrives later as a message on
	 * that handler, not as a return value. Example: after a first page whose last row has id 120,
	 * "itme" is sent as "120".
	 */
	private void getOrderList(){
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("itme", ""+endItem));
		list.add(new BasicNameValuePair("status", ""));
		list.add(new BasicNameValuePair("type", AppCfg.type));
		NetFactory.instance().commonHttpCilent(initData, getActivity().getBaseContext(),
				Config.URL_RESERVATION_RECORD, list);
	}

	private void initmember(View view) {
		refreshListView = (PullToRefreshListView) view
				.findViewById(R.id.lv_orders);
		// Starts with pull-down only; the reply handler widens this to both directions once a full
		// page arrives.
		refreshListView.setMode(Mode.PULL_FROM_START);
		refreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isRefresh = true;
						// Resetting the cursor makes the handler clear the old rows before adding
						// the new first page.
						endItem = 0; 
						getOrderList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isRefresh = false;
						// The next page starts after the last row's id, stored as a string, hence
						// parseInt. This relies on the list being non-empty, which pull-up being
						// enabled only after a full page ensures.
						endItem = Integer.parseInt(sellerOrderList.get(sellerOrderList.size()-1).get("id").toString());
						getOrderList();
					}

				});
		listview = refreshListView.getRefreshableView();
		listAdapter = new MyListAdapter(getActivity());
		listview.setAdapter(listAdapter);
	}

	@SuppressLint("HandlerLeak")
	Handler initData = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			// Called first so the refresh indicator stops on both success and failure.
			refreshListView.onRefreshComplete();
			Map map = null;
			String result = null;
			switch (msg.what) {
			case 0:// 返回数据
				map = (Map) msg.obj;
				result = "" + map.get("result");							
				if (endItem == 0) {// 是刷新
					// A first-page reply replaces all rows and drops pull-up until the new page
					// proves to be full.
					sellerOrderList.clear();
					refreshListView.setMode(Mode.PULL_FROM_START);
				} 
				try {
					JSONObject jo = new JSONObject(result);
					// optInt yields 0 when "pageitem" is absent, so nothing is added and the pull
					// mode stays as it was (pull-down only after a refresh).
					int pageitem = jo.optInt("pageitem");
					if (pageitem > 0) {		
						// getString returns the rows as JSON text, which is parsed again into an
						// array here.
						String item = jo.getString("item");
						JSONArray objs = new JSONArray(item);
						for (int i = 0; i < objs.length(); i++) {							
							JSONObject obj = objs.getJSONObject(i);					
							// Every field is stored as its string form, so a JSON null becomes
							// "null" and id becomes text that pull-up later reads back with
							// parseInt. A missing key makes get throw, which ends the loop: rows
							// already added stay, and the adapter is still notified.
							Map tmp = new HashMap();
							tmp.put("senddate", ""+obj.get("senddate"));
							tmp.put("phone", ""+obj.get("phone"));
							tmp.put("paymentway", ""+obj.get("paymentway"));
							tmp.put("totalprice", ""+obj.get("totalprice"));
							tmp.put("book_desc", ""+obj.get("book_desc"));
							tmp.put("number", ""+obj.get("number"));
							tmp.put("date", ""+obj.get("date"));
							tmp.put("contact", ""+obj.get("contact"));
							tmp.put("sendway", ""+obj.get("sendway"));
							tmp.put("id", ""+obj.get("id"));
							tmp.put("distance", ""+obj.get("distance"));
							tmp.put("address", ""+obj.get("address"));
							tmp.put("sendprice", ""+obj.get("sendprice"));
							tmp.put("goodsprice", ""+obj.get("goodsprice"));
							tmp.put("orderid", ""+obj.get("orderid"));
							tmp.put("goods", ""+obj.get("goods"));
							sellerOrderList.add(tmp);
							orderInfo = tmp;
						}
						// 设置刷新控件
						if (pageitem < 15) {
							refreshListView.setMode(Mode.PULL_FROM_START);							
						} else {
							refreshListView
									.setMode(Mode.BOTH);

						}
					}
				} catch (JSONException e) {
				}				
				// Runs even after a parse failure, so a cleared list is redrawn empty.
				listAdapter.notifyDataSetChanged();
				break;
			case 1:
				// The screen may have closed before the reply came: nothing to tell then.
				if (getActivity() == null) {
					break;
				}
				map = (Map) msg.obj;
				// Status "201" gets its own message; any other failure gets the generic one.
				if (("" + map.get("status")).equals("201")) { //没有找到双创企业
					Toast.makeText(getActivity(), "企业或三农不存在", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "查询失败", Toast.LENGTH_SHORT).show();
				}
				break;
		    }
	    }
	};

	@Override
	public void onClick(View v) {
		
	}

	@SuppressLint("InflateParams")
	static class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		Context context;
		public MyListAdapter(Context context) {			
			super();			
			imageLoaders = new ImageLoaders(context, new imageLoaderListener());
			this.context = context;				
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Receives each finished load and puts the bitmap on the ImageView that was passed to
		 * loadImage.
		 */
		public class imageLoaderListener implements ImageLoaderListener{
			@Override
			public void onImageLoad(View v, Bitmap bmp, String url) {
				ImageView iv = (ImageView) v;
				iv.setImageBitmap(bmp);								
			}
		}

		public ImageLoaders imageLoaders;
		
		public int getCount() {
			return sellerOrderList.size();
		}

		public Object getItem(int position) {
			return sellerOrderList.get(position);
		}

		public long getItemId(int position) {
			// The id is the row's position, not the order's id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row has its views looked up once and cached as a ViewHolder tag; a recycled
			// row reuses that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.order_combo_list_item, null);				
				holder.orderidtxt = (TextView) convertView.findViewById(R.id.orderidtxt);
				holder.totalpricetxt = (TextView) convertView.findViewById(R.id.totalpricetxt);
				holder.numbertxt = (TextView) convertView.findViewById(R.id.numbertxt);
				holder.tv_oper = (TextView) convertView.findViewById(R.id.tv_oper);
				holder.imgView1  = (ImageView)convertView.findViewById(R.id.imgView1);
				holder.imgView1.setVisibility(View.GONE);
				holder.imgView2  = (ImageView)convertView.findViewById(R.id.imgView2);
				holder.imgView2.setVisibility(View.GONE);
				holder.imgView3  = (ImageView)convertView.findViewById(R.id.imgView3);
				holder.imgView3.setVisibility(View.GONE);
				holder.imagelist = new ArrayList<ImageView>();
				holder.imagelist.add(holder.imgView1); holder.imagelist.add(holder.imgView2);holder.imagelist.add(holder.imgView3);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Declared final so the click listener below captures this row's map. The listener is
			// replaced on each bind, so a recycled row opens the order it now shows.
			final Map map = sellerOrderList.get(position);			
			holder.orderidtxt.setText(""+map.get("orderid"));
			holder.numbertxt.setText(map.get("number") + " 件");
			holder.totalpricetxt.setText(""+map.get("totalprice"));
			holder.tv_oper.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyListAdapter.this.context,ConfirmOrderActivity.class);
					// Passes the total as a float parsed from the stored string, and the goods
					// JSON text unchanged.
					intent.putExtra("money", Float.parseFloat(""+map.get("totalprice")));
					intent.putExtra("goods", map.get("goods").toString());
					MyListAdapter.this.context.startActivity(intent);						
				}
			});			
			// A recycled row keeps the visibility from its last order, so all three images are
			// hidden before showing only as many as this order has.
			for (int i = 0; i < holder.imagelist.size(); i++) {
				holder.imagelist.get(i).setVisibility(View.GONE);						
			}
			
			String goods_ = map.get("goods").toString();
			
			try {
				JSONArray goods = new JSONArray(goods_);  
				// Only the first three goods get an image. For example, 5 goods show three photos,
				// and 2 goods show two and leave the third hidden; malformed goods text shows
				// none.
				for (int i = 0; i < goods.length(); i++) {					
					if (i < 3) {
						holder.imagelist.get(i).setVisibility(View.VISIBLE);						
						imageLoaders.loadImage(holder.imagelist.get(i), ""+goods.optJSONObject(i).get("photo"));						
					}
				}
			} catch (JSONException e) {
			}
			return convertView;
		}

		public static class ViewHolder {
			ImageView imgView1, imgView2, imgView3;
			List<ImageView> imagelist;			
			TextView orderidtxt;
			TextView totalpricetxt;
			TextView numbertxt;
			TextView tv_oper;
		}
	}
	protected ProgressDialog progressDialog;
	/**
	 * The dialog can be closed with back but not by touching outside it. Each call creates a new
	 * dialog and replaces the stored reference.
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

	protected AlertDialog alertDialog;
	
	/**
	 * 隐藏进度框
	 */
	public void hideProgressDialog() {
		// Dismisses only the dialog from the most recent showProgressDialog, which must have been
		// called first.
		progressDialog.dismiss();
	}
}
