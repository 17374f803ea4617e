/*
 * Lists orders in a pull-to-refresh list, querying them page by page with status 2 and showing
 * each order's id, item count, total and up to three goods photos. getOrderList sends the current
 * endItem to NetFactory, and the reply arrives in the initData handler. That handler rebuilds or
 * extends the static sellerOrderList and tells MyListAdapter, which reads the same list, to
 * redraw. An endItem of 0 asks for a fresh first page that replaces all rows, while a pull-up sets
 * it to the last row's id to load more. The pull mode switches between pull-down only and both
 * directions depending on whether the last reply held at least 15 rows.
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

public class SendOrderFragment extends Fragment implements View.OnClickListener{

	/**
	 * Static, so every instance shares it and the static MyListAdapter reads it directly; only
	 * initData fills or clears it.
	 */
	private static List<Map> sellerOrderList = new ArrayList<Map>();

	protected AlertDialog alertDialog;
	protected ProgressDialog progressDialog;
	private MyListAdapter listAdapter;
	private PullToRefreshListView refreshListView;
	private ListView listview;
	private int endItem = 0;  //上拉加载时为最后一条订单的id，0表示从头查询
	private boolean isRefresh = true;
	private LayoutInflater mInflater;
	
	/**
	 * Bound to the thread that creates the fragment. Every message first ends the refresh
	 * animation, so the spinner stops whatever the outcome.
	 */
	Handler initData = new Handler() {
		public void handleMessage(Message msg) {
			refreshListView.onRefreshComplete();
			switch (msg.what) {
			case 0:
				// The result entry holds the JSON text. A reply with pageitem 15 and 15 rows adds
				// them all and enables pull-up, while pageitem 7 adds seven rows and leaves
				// pull-down only.
				Map map = (Map) msg.obj;
				String result = "" + map.get("result");
				// A first-page query replaces the rows, but the clear happens only when the reply
				// arrives, so old rows stay visible while waiting.
				if(endItem==0){
					sellerOrderList.clear();
					refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
				try {
					JSONObject jo = new JSONObject(result);
					// optInt gives 0 when pageitem is absent or not a number, so nothing is added
					// and the pull mode stays as it was (pull-down only after a refresh).
					int pageitem = jo.optInt("pageitem");
					if (pageitem > 0) {
						String item = jo.getString("item");
						JSONArray objs = new JSONArray(item);
						for (int i = 0; i < objs.length(); i++) {
							JSONObject obj = objs.getJSONObject(i);
							Map tmp = new HashMap<String, String>();
							// Every field is stored as text. obj.get throws JSONException for a
							// missing key, which ends the loop, keeps the rows already added and
							// skips the mode change.
							tmp.put("senddate", "" + obj.get("senddate"));
							tmp.put("phone", "" + obj.get("phone"));
							tmp.put("paymentway", "" + obj.get("paymentway"));
							tmp.put("totalprice", "" + obj.get("totalprice"));
							tmp.put("book_desc", "" + obj.get("book_desc"));
							tmp.put("number", "" + obj.get("number"));
							tmp.put("date", "" + obj.get("date"));
							tmp.put("contact", "" + obj.get("contact"));
							tmp.put("sendway", "" + obj.get("sendway"));
							tmp.put("id", "" + obj.get("id"));
							tmp.put("distance", "" + obj.get("distance"));
							tmp.put("address", "" + obj.get("address"));
							tmp.put("sendprice", "" + obj.get("sendprice"));
							tmp.put("goodsprice", "" + obj.get("goodsprice"));
							tmp.put("orderid", "" + obj.get("orderid"));
							tmp.put("goods", "" + obj.get("goods"));
							sellerOrderList.add(tmp);
						}
						//如果查询数据不足15条，就设置不能加载更多了,否则刷新完成后可以加载更多
						if(pageitem < 15){
							refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START );
						}else{
							refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						}
					}
				} catch (JSONException e) {
					
				}
				// Runs even after a JSON error, so the list shows whatever was cleared or added.
				listAdapter.notifyDataSetChanged();
				break;
			case 1:
				// The screen may have closed before the reply came: nothing to tell then.
				if (getActivity() == null) {
					break;
				}
				Map dataMap = (Map) msg.obj;
				String status = dataMap.get("status") + "";
				// Status 201 gets its own message. Any other status, including a missing one
				// turned into the text "null", gets the generic query-failed message.
				if (status.equals("201")) {
					Toast.makeText(getActivity(), "企业或三农不存在", Toast.LENGTH_SHORT).show();
				
				}
				else {
					Toast.makeText(getActivity(), "查询失败", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				
			}
		}
	};
	
	/**
	 * Creates the fragment with args attached as its arguments.
	 */
	public static SendOrderFragment getInstance(Bundle args) {
		SendOrderFragment mFragment = new SendOrderFragment();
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
		
		// Queries with the current endItem as soon as the view exists.
		getOrderList();
		return mLayout;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// getActivity is checked because the pager can call this before the fragment is attached,
		// and getOrderList needs the activity's context.
		if (isVisibleToUser && getActivity() != null) {
			// Queries the first page again each time the page becomes visible, replacing the rows.
			endItem = 0;
			getOrderList();
		}
	}
	
	private void getOrderList(){
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// Sends endItem under the key itme, the fixed status 2 and AppCfg.type; the reply comes
		// back to initData.
		list.add(new BasicNameValuePair("itme", endItem+""));
		list.add(new BasicNameValuePair("status", "2"));
		list.add(new BasicNameValuePair("type", AppCfg.type));
		NetFactory.instance().commonHttpCilent(initData, getActivity().getBaseContext(),
				Config.URL_RESERVATION_RECORD, list);
	}
	
	private void initmember(View view) {
		
		refreshListView = (PullToRefreshListView)view.findViewById(R.id.lv_orders);
		// Starts in pull-down only mode; only a reply with at least 15 rows turns on pull-up.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isRefresh = true;
				// Resetting endItem to 0 makes the reply replace the whole list.
				endItem = 0;
				getOrderList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isRefresh = false;
				// Takes the last row's id as the new endItem; a last row with id 42, for example,
				// sends 42 as itme. The id text must parse as an int or parseInt throws
				// NumberFormatException.
				endItem = Integer.parseInt(sellerOrderList.get(sellerOrderList.size()-1).get("id").toString());
				getOrderList();
				
			}


		});

		listview = refreshListView.getRefreshableView();
		listAdapter = new MyListAdapter(getActivity());
		listview.setAdapter(listAdapter);
		
	}

	/**
	 * The dialog can be cancelled with back but not by touching outside it; a null message leaves
	 * it without text.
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

	
	static class MyListAdapter extends BaseAdapter {
		public ImageLoaders imageLoaders;
		private LayoutInflater inflater = null;
		Context context;
		
		public MyListAdapter(Context context) {
			imageLoaders = new ImageLoaders(context, new imageLoaderListener());
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		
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

		/**
		 * Rows are recycled through the ViewHolder tag, so every text, listener and image is set
		 * again on each bind, not only when the row is created.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.order_combo_list_item, null);

				holder.orderidtxt = (TextView) convertView.findViewById(R.id.orderidtxt);
				holder.totalpricetxt= (TextView) convertView.findViewById(R.id.totalpricetxt);
				holder.numbertxt = (TextView) convertView.findViewById(R.id.numbertxt);
				holder.tv_oper = (TextView)convertView.findViewById(R.id.tv_oper);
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
			
			Map map = sellerOrderList.get(position);
			
			holder.orderidtxt.setText(""+ map.get("orderid"));
			holder.numbertxt.setText( "" + map.get("number") +" 件");
			holder.totalpricetxt.setText("" + map.get("totalprice"));
			
			// A new listener is set on each bind so a recycled row does not keep the previous one;
			// it only shows a toast.
			holder.tv_oper.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Toast.makeText(context, "toast", Toast.LENGTH_LONG).show();
				}
			});
			
			//设置图片路径并绑定图片
			for(int i = 0; i < holder.imagelist.size(); i++){
				holder.imagelist.get(i).setVisibility(View.GONE);
			}
			
			// All three images were just hidden because a recycled row may still show another
			// order's photos. Only as many as the goods array holds, up to three, are shown again,
			// so two goods show imgView1 and imgView2.
			String goods_ = map.get("goods").toString();
			JSONArray goods;
			try {
				goods = new JSONArray(goods_);
				for(int i=0 ; i<goods.length(); i++){
					if(i < 3){
						holder.imagelist.get(i).setVisibility(View.VISIBLE);
						// A missing photo key throws JSONException, which stops loading the
						// remaining images for this row.
						imageLoaders.loadImage(holder.imagelist.get(i), 
								"" + goods.optJSONObject(i).get("photo"));
					}
				}
			
			} catch (JSONException e) {
				
			}
			
			
			return convertView;
		}
		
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
		/**
		 * Puts the loaded bitmap on the view it was requested for, which must be an ImageView for
		 * the cast to succeed.
		 */
		public class imageLoaderListener implements ImageLoaders.ImageLoaderListener{
			@Override
			public void onImageLoad(View view, Bitmap bitmap, String str) {
				ImageView iv  = (ImageView) view;
				iv.setImageBitmap(bitmap);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
	}
	public void hideProgressDialog() {
		// progressDialog is only assigned in showProgressDialog, so that method must have run
		// first.
		progressDialog.dismiss();
	}
	
}
