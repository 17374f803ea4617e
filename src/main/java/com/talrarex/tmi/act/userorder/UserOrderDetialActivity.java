/*
 * Shows the details of one order. LoadData sends the order id from the launching Intent to the
 * booking-details URL, along with handler. handleMessage parses the JSON reply on message code 0:
 * it fills the header text views, picks the action label from the status and appends one row per
 * goods entry to the shared list. MyListAdapter draws each goods row from that same list, and
 * tapping a row opens GoodsDetialActivity with that row's goodid. LoadView must run before
 * LoadData so that the views and adapter exist when a reply is handled.
 */
package com.talrarex.tmi.act.userorder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.act.BaseAction;
import com.talrarex.tmi.act.GoodsDetialActivity;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.ImageLoaders;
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

public class UserOrderDetialActivity extends BaseAction implements OnClickListener{
	private TextView orderidtxt ,totalpricetxt,receiver_addresstxt,tv_order_datetime;
	private ImageView img_back;
	private ListView listview;
	private MyListAdapter adapter;
	private LinearLayout receiver_addressly;
	private String state,activity;
	private TextView tv_oper;
	/**
	 * Goods rows for the adapter, each a map of string values keyed goodid, goodsname, price,
	 * photo and count. The shown code only appends to it, so a second successful reply would add
	 * its goods after the first.
	 */
	private List<Map> list = new ArrayList<Map>();
	Map orderMap=new HashMap();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_details);
		initSystemBar(this);
		LoadView();
		// LoadView comes first because the reply handler writes to the text views and calls
		// adapter.notifyDataSetChanged, and those fields are set there.
		LoadData();
	}

	private void LoadView() {
		// From KitKat on, the root layout is padded by the status bar height so that content
		// starts below the bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);

		}
		img_back=(ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);
		tv_oper=(TextView) findViewById(R.id.tv_oper);
		orderidtxt=(TextView) findViewById(R.id.orderidtxt);
		totalpricetxt=(TextView) findViewById(R.id.totalpricetxt);
		receiver_addresstxt=(TextView) findViewById(R.id.receiver_addresstxt);
		tv_order_datetime=(TextView) findViewById(R.id.tv_order_datetime);
		listview=(ListView) findViewById(R.id.listview);
		adapter=new MyListAdapter();
		listview.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		default:
			break;
		}
	}

	public void LoadData() {
		// Holds request parameters only; this local list shadows the goods-row field of the same
		// name.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// If the Intent carries no "id" extra, getStringExtra returns null and that null is what
		// gets sent.
		list.add(new BasicNameValuePair("id", getIntent().getStringExtra("id")));
		NetFactory.instance().commonHttpCilent(handler, context, Config.URL_GET_GOODS_BOOKING_DETAILS, list);
	}

	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Case 0 expects msg.obj to be a Map whose "result" entry is the JSON text of one
				// order object.
				String result = ((Map) msg.obj).get("result").toString();
				try {
					JSONObject obj = new JSONObject(result);
					@SuppressWarnings("rawtypes")
					Map orderMap = new HashMap();
					// Each value is stored as a string by concatenation, so a JSON null becomes
					// "null" and a nested array becomes its JSON text. A missing key makes get
					// throw, which jumps to the catch and leaves the later views unset.
					orderMap.put("id", ""+obj.get("id"));
					orderMap.put("orderid", ""+obj.get("orderid"));
					orderMap.put("status", ""+obj.get("status"));
					orderMap.put("goods", ""+obj.get("goods"));
					orderMap.put("date", ""+obj.get("date"));
					orderMap.put("goodsprice", ""+obj.get("goodsprice"));
					orderMap.put("sendprice", ""+obj.get("sendprice"));
					orderMap.put("totalprice", ""+obj.get("totalprice"));
					orderMap.put("paymentway", ""+obj.get("paymentway"));
					orderMap.put("remark", ""+obj.get("remark"));
					orderMap.put("contact", ""+obj.get("contact"));
					orderMap.put("phone", ""+obj.get("phone"));
					orderMap.put("address", ""+obj.get("address"));
					orderidtxt.setText(""+obj.get("orderid"));
					totalpricetxt.setText(""+obj.get("totalprice"));
					receiver_addresstxt.setText(""+obj.get("address"));
					tv_order_datetime.setText(""+obj.get("date"));
					// Status "0" shows a pay label, "1" a waiting-to-ship label and hides the
					// view, "2" a confirm-receipt label and "3" a review label; any other value
					// leaves tv_oper as it was.
					String status=""+obj.get("status");
					if (status.equals("0")) {
						tv_oper.setText("去支付");
					}else if(status.equals("1")){
						tv_oper.setText("等待发货");
						tv_oper.setVisibility(View.GONE);
					}else if(status.equals("2")){
						tv_oper.setText("确认收货");
					}else if(status.equals("3")){
						tv_oper.setText("去评价");
					}
					// The goods entry was turned into a string above, so it is parsed back into an
					// array here; "[{...},{...}]" yields two rows. If the text is not an array,
					// the constructor throws and no rows are added.
					JSONArray goodsArray=new JSONArray(""+orderMap.get("goods"));
					for (int i = 0; i < goodsArray.length(); i++) {
						Map good = new HashMap();
						JSONObject goodsObject=goodsArray.getJSONObject(i);
						good.put("goodid", ""+goodsObject.get("goodid"));
						good.put("goodsname", ""+goodsObject.get("goodsname"));
						good.put("price", ""+goodsObject.get("price"));
						good.put("photo", ""+goodsObject.get("photo"));
						good.put("count", ""+goodsObject.get("count"));
						// Rows are added one at a time, so an error on the third entry still
						// leaves the first two in list.
						list.add(good);
					}
				} catch (JSONException e) {
				}
				// Also after a parse error, which may leave goods rows added.
				adapter.notifyDataSetChanged();
				break;
			// Code 101 shows the timeout text through AlertMsgL and leaves the screen unchanged.
			case 101:
				AlertMsgL("超时");
				break;
			default:
				break;
			}
		}
	};

	private class MyListAdapter extends BaseAdapter {
		/**
		 * One loader per adapter; its listener puts each loaded bitmap on the view the loader
		 * hands back.
		 */
		private ImageLoaders imageLoaders = new ImageLoaders(context, new imageLoaderListener());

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
			// The row id is goodid parsed as a long, so a non-numeric goodid makes this throw
			// NumberFormatException.
			return Long.parseLong(list.get(position).get("goodid").toString());
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row reuses the ViewHolder stored in its tag, which skips inflation and
			// the findViewById lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.order_details_list_item, null);
				holder = new ViewHolder();
				holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
				holder.goodsnametxt = (TextView) convertView.findViewById(R.id.goodsnametxt);
				holder.pricetxt = (TextView) convertView.findViewById(R.id.pricetxt);
				holder.weighttxt = (TextView) convertView.findViewById(R.id.weighttxt);
				holder.btn_ckwl = (Button) convertView.findViewById(R.id.btn_ckwl);
				holder.vi_line = convertView.findViewById(R.id.vi_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Map goods = list.get(position);
			// Views are bound on every call, so a recycled view gets the current row's image and
			// text.
			imageLoaders.loadImage(holder.imgView, "" + goods.get("photo"));
			holder.goodsnametxt.setText("" + goods.get("goodsname"));
			holder.pricetxt.setText("￥" + goods.get("price"));// 价格
			holder.weighttxt.setText("数量：x" + goods.get("count"));// 数量
			// The button and line from the item layout are hidden on every row of this screen.
			holder.btn_ckwl.setVisibility(View.GONE);
			holder.vi_line.setVisibility(View.GONE);
			// A new listener is made on each bind and captures this row's map, so a recycled view
			// opens the goods it now shows.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, GoodsDetialActivity.class);
					intent.putExtra("id", String.valueOf(goods.get("goodid")));
					startActivity(intent);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgView;
			public TextView goodsnametxt;
			public TextView pricetxt;
			public TextView weighttxt;
			private Button btn_ckwl;
			private View vi_line;
		}

		/**
		 * inner class ImageLoaderListener
		 */
		public class imageLoaderListener implements ImageLoaders.ImageLoaderListener {

			@Override
			public void onImageLoad(View v, Bitmap bmp, String url) {
				// The cast holds because the only view passed to loadImage is holder.imgView.
				ImageView iv = (ImageView) v;
				iv.setImageBitmap(bmp);
			}

		}
	}
}
