/*
 * Shows a paged shopping cart loaded from the server, lets the user check rows to total their
 * price, change quantities or delete rows, and sends the checked rows to the order confirmation
 * screen. LoadData posts the paging cursor `item`, and `handler` parses the reply into `list`,
 * redraws the adapter and recomputes the total from `checkedGoodsList`. Quantity edits and deletes
 * go to the server through their own handlers, which reset `item` to "0" and reload the first
 * page. `checkedGoodsList` holds row maps taken from `list`, and the select-all box, the row check
 * icons and `canClear` keep it in step.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrarex.tmi.R;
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

public class ShopCarListActivity extends BaseAction implements View.OnClickListener{

	private ListView lv_shoplist;
	private ImageView  img_back;
	private PullToRefreshListView refreshListView;
	private MyAdapter adapter;
	/**
	 * Each row is a map of string values. A first-page load ("item" "0") clears it first; a later
	 * page is appended.
	 */
	ArrayList<Map> list = new ArrayList<Map>();

	private TextView tv_edit;
	private TextView commitBtn;
	private CheckBox allCheckBox;
	private TextView tv_all_price;
	/**
	 * Paging cursor sent as "item". It is "0" for the first page, or the id of the last loaded row
	 * when the user pulls up for the next page.
	 */
	String item = "0";
	//编辑商品模式
	private static final int MODE_NOMAL = 0;
	/**
	 * In delete mode each row's check icon becomes a delete button and its plus and minus buttons
	 * are disabled.
	 */
	private static final int MODE_DELETE = 1;
	private int mode = MODE_NOMAL;
	/**
	 * Upper bound for the plus button: it acts only while count < 999, so 999 is the highest count
	 * it can reach.
	 */
	public static final int MAX = 999;
	//选中的商品列表
	private ArrayList<Map> checkedGoodsList = new ArrayList<Map>();
	/**
	 * 取消全选时是否清空选中的商品列表。
	 * 单个商品取消选中而导致全选框被取消时，不清空其余选中的商品
	 */
	private boolean canClear = true;
	/**
	 * Bitmaps fetched for the rows are put on the row's ImageView by imageLoaderListener.
	 */
	private ImageLoaders imageLoaders = new ImageLoaders(context, new imageLoaderListener());
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shoppinglist_activity);
		initSystemBar(this);
		LoadView();
		LoadData();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so the first page is requested again. Clearing
		// the selection makes calculateAllPrices show a total of 0.
		item = "0";
		LoadData();
		checkedGoodsList.clear();
		calculateAllPrices();
	}
	/**
	 * 初始化页面
	 */
	private void LoadView(){
		// On KITKAT and later, pads the root layout down by the status bar height.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.ll);
			rl.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);
		refreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshView);
		// Starts with pull-down only; the handler switches to BOTH once a full page of 15 or more
		// rows arrives.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				item = "0";
				LoadData();  
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				try {
					// The cursor is the last row's id. With an empty list, get(-1) throws and the
					// catch drops the pull-up without any request.
					item = list.get(list.size() - 1).get("id").toString();
					LoadData();

				} catch (Exception e) {
				}
			}
		});

		lv_shoplist = refreshListView.getRefreshableView();
		adapter = new MyAdapter();
		lv_shoplist.setAdapter(adapter);
		allCheckBox = (CheckBox) findViewById(R.id.allCheckBox);
		tv_all_price = (TextView) findViewById(R.id.tv_all_price);
		tv_edit = (TextView) findViewById(R.id.tv_edit);
		tv_edit.setOnClickListener(this);
		commitBtn = (TextView) findViewById(R.id.commitBtn);
		commitBtn.setOnClickListener(this);
		allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking copies every row of `list` into the selection. Unchecking clears it
				// unless a row click has set canClear to false.
				if(isChecked){//选中所有的商品
					checkedGoodsList.clear();
					for (Map item : list) {
						checkedGoodsList.add(item);
					}
				}else{//取消选中商品
					if(canClear)
						checkedGoodsList.clear();
				}
				adapter.notifyDataSetChanged();
				calculateAllPrices();
			}
		});
		
	}


	/**
	 * The reply arrives on `handler`. The local `list` here holds request parameters and shadows
	 * the row list field.
	 */
	public void LoadData(){
		List<NameValuePair> list  = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("item",item));
		NetFactory.instance().commonHttpCilent(handler, context,Config.URL_GET_SHOPPING_LIST, list);
	}

	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Ends the pull indicator for every message code, including failures.
			refreshListView.onRefreshComplete();
			switch(msg.what){
			// Code 0 is a reply to parse and 101 is a timeout; other codes are ignored.
			case 0:
				// A first page replaces the rows, cleared before parsing: a JSON error midway leaves
				// only the rows parsed so far. A later page is appended.
				if (item.equals("0")) {
					list.clear();
				}
				Map map = (Map) msg.obj;
				try {
					JSONObject jsonObject = new JSONObject(map.get("result").toString());
					int pageitem = jsonObject.getInt("pageitem");
					// When pageitem is 0 or less, nothing is added and the pull mode stays as it
					// was.
					if(pageitem>0){
						JSONArray array = jsonObject.getJSONArray("item");
						Map tmp;
						for(int i=0;i<array.length();i++){
							JSONObject object = array.getJSONObject(i);
							tmp = new HashMap();
							// Each value is stored as a string. A missing key throws
							// JSONException, which ends parsing with the rows added so far.
							tmp.put("id", object.get("id")+"");
							tmp.put("photo", object.get("photo")+"");
							tmp.put("price", object.get("price")+"");
							tmp.put("count", object.get("count")+"");
							tmp.put("goodsname", object.get("goodsname")+"");//商品标题
							list.add(tmp);
						}

						// A short page is taken as the last one. For example, 7 rows disable
						// pull-up, while 15 rows enable it so the next page can be fetched.
						if(array.length()<15){
							refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}else{
							refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						}
					}
				} catch (JSONException e) {
				}
				adapter.notifyDataSetChanged();
				calculateAllPrices();
				break;
			case 101:
				AlertMsgL("超时");
				break;
			default:break;
			}
		}

	};


	/**
	 * 计算选中商品的总价
	 */
	protected void calculateAllPrices() {
		// Sums price × count over the checked rows as a float. For example, rows ("12.5", "2") and
		// ("3", "1") give 28.0, shown inside the fixed label text. A non-numeric price or count
		// throws NumberFormatException.
		float sum = 0;
		for (Map map : checkedGoodsList) {
			float price = Float.valueOf(map.get("price") + "");
			float number = Float.valueOf(map.get("count") + "");
			sum += price * number;
		}
		tv_all_price.setText("总价：￥" + sum + "元");
	}

	/**
	 * 是否是全部选中的
	 */
	private boolean isAllChecked() {
		// With an empty `list` the loop never runs and the result is true.
		boolean result  = true;
		for (Map tmp : list) {
			if(!isChecked(tmp)){
				result = false;break;
			}
		}
		return result;
	}

	/**
	 * check商品是否在选中的商品列表中
	 */
	public boolean isChecked(Map goods) {
		// Matches by id string, so a selection entry from an earlier load still matches the
		// reloaded row with the same id.
		for (Map map : checkedGoodsList) {
			if(map.get("id").toString().equals(goods.get("id").toString())){
				return true;
			}
		}
		return false;
	}

	/**
	 * 更新商品数量，数量为0时删除商品
	 * 
	 * @param map
	 * @param number
	 */
	private void updateNumber(Map map,int number) {
		// A count of 0 removes the row from the selection and sends a delete request. Any other
		// count sends a quantity update. Both replies reload the first page.
		if (number == 0) {
			if(isChecked(map)){
				checkedGoodsList.remove(map);
			}
			del_goods(map.get("id")+"");
		} else {
			editGoodsNum(map.get("id")+"", number+"");
		}
	}

	/**
	 * 修改购物车商品数量
	 * @param id
	 * @param count
	 */
	public void editGoodsNum(String id,String count){
		List<NameValuePair> list  = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("id", id));
		list.add(new BasicNameValuePair("count", count));
		list.add(new BasicNameValuePair("opt", "2"));
		NetFactory.instance().commonHttpCilent(add_goods_handler, context, Config.URL_ADD_UPDATE_SHOPPING_LIST, list);
	}
	Handler add_goods_handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				Map map = (Map) msg.obj;
				// Success reloads the first page, so the rows show the counts held by the server.
				item = "0";
				LoadData();
				break;
			case 1:
				AlertMsgL("修改商品数量失败，请稍后再试");
				break;
			case 101:
				AlertMsgL("修改商品数量超时");
				break;
			default:break;
			}
		}

	};

	/**
	 * 删除商品
	 * @param id
	 */
	public void del_goods(String id){
		List<NameValuePair> list  = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("id", id));
		NetFactory.instance().commonHttpCilent(del_goods_handler, context, Config.URL_CART_DELETE_GOODS, list);
	}
	Handler del_goods_handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				// After a delete, the first page is reloaded so the removed row disappears.
				item = "0";
				LoadData();
				break;
			case 101:
				AlertMsgL("超时");
				break;
			default:break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.img_back:
			finish();
			break;
		case R.id.tv_edit:
			// Flips between normal and delete mode, swaps the label between its two texts and
			// toggles whether select-all can be used. It then reloads the first page so the
			// adapter redraws every row in the new mode.
			mode = mode == MODE_NOMAL ? MODE_DELETE : MODE_NOMAL;
			tv_edit.setText(tv_edit.getText().toString().equals("修改") ? "完成" : "修改");
			item = "0";
			allCheckBox.setEnabled(allCheckBox.isEnabled() ? false : true);
			LoadData();
			break;
		case R.id.commitBtn:
			submint();
			break;
		}
	}

	/**
	 * 提交订单
	 */
	private void submint() {
		// Builds the order as a JSON array string by hand, for example
		// [{"id":"5","count":"2"},{"id":"9","count":"1"}], while summing the same total as
		// calculateAllPrices.
		float sum = 0;
		StringBuffer goods = new StringBuffer();
		goods.append("[");
		for (Map map : checkedGoodsList) {
			float price = Float.valueOf(map.get("price") + "");
			float number = Float.valueOf(map.get("count") + "");
			sum += price * number;
			// A length of 1 means only "[" has been written, so the first entry gets no leading
			// comma.
			if(goods.toString().length()==1){
				goods.append("{\"id\":\""+map.get("id")+"\",\"count\":\""+map.get("count")+"\"}");
			}else{
				goods.append(",{\"id\":\""+map.get("id")+"\",\"count\":\""+map.get("count")+"\"}");
			}
		}
		goods.append("]");
		// A zero total, as with an empty selection, returns without opening the order screen.
		if(sum<=0){
			return;
		}
		Intent intent = new Intent(context, ConfirmOrderActivity.class);
		intent.putExtra("money", sum);
		intent.putExtra("goods", goods.toString());
		startActivity(intent);
	}

	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// Recycled rows reuse the views cached in their tag; new rows are inflated and cached.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.shopping_list_item, parent, false);
				viewHolder.img_check = (ImageView) convertView.findViewById(R.id.img_check);
				viewHolder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
				viewHolder.tv_goodsName = (TextView) convertView.findViewById(R.id.tv_goodsName);
				viewHolder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
				viewHolder.btn_sub = (TextView) convertView.findViewById(R.id.btn_sub);
				viewHolder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
				viewHolder.btn_add = (TextView) convertView.findViewById(R.id.btn_add);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final Map map = list.get(position);
			// Starts an image load on every bind, including for recycled rows.
			imageLoaders.loadImage(viewHolder.imgView, map.get("photo")+"");
			viewHolder.tv_goodsName.setText("" + map.get("goodsname"));
			viewHolder.tv_number.setText(map.get("count") + "");
			viewHolder.tv_price.setText(map.get("price") + "");

			// In delete mode, tapping the icon passes count 0 to updateNumber, which deletes the
			// row on the server.
			if(mode == MODE_DELETE){//删除商品
				viewHolder.img_check.setImageResource(R.drawable.del);
				viewHolder.img_check.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						updateNumber(map, 0);
					}
				});
				viewHolder.img_check.setEnabled(true);
				viewHolder.btn_add.setEnabled(false);
				viewHolder.btn_sub.setEnabled(false);
			}else{
				viewHolder.img_check.setImageResource(R.drawable.ok_icon);
				viewHolder.btn_add.setEnabled(true);
				viewHolder.btn_sub.setEnabled(true);
				// The selected state is set again on every bind because a recycled view still
				// shows the state of its previous row.
				if(isChecked(map)){
					viewHolder.img_check.setSelected(true);
				}else{
					viewHolder.img_check.setSelected(false);
				}
				viewHolder.img_check.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(isChecked(map)){//已经选中了商品
							// When every row is checked, unchecking one must also uncheck
							// select-all. setChecked calls its listener at once, and canClear is
							// false during that call so the listener keeps the other selected
							// rows. It is then set back to true.
							if(isAllChecked()){//全选转成取消全选
								for (int i = 0; i < checkedGoodsList.size(); i++) {
									if(checkedGoodsList.get(i).get("id").toString().equals(map.get("id").toString())){
										checkedGoodsList.remove(i);
										break;
									}
								}
								canClear = false;
								allCheckBox.setChecked(false);
								canClear = true;
								viewHolder.img_check.setSelected(false);
								calculateAllPrices();
							}else{//从选中到不选中
								for (int i = 0; i < checkedGoodsList.size(); i++) {
									if(checkedGoodsList.get(i).get("id").toString().equals(map.get("id").toString())){
										checkedGoodsList.remove(i);
										break;
									}
								}
								viewHolder.img_check.setSelected(false);
								calculateAllPrices();
							}
						}else{//未选中的商品变成选中
							// Adding the last unchecked row checks select-all. Its listener
							// rebuilds the selection from `list` and redraws the adapter.
							checkedGoodsList.add(map);
							if(isAllChecked()){//全部选中
								allCheckBox.setChecked(true);
								viewHolder.img_check.setSelected(true);
								calculateAllPrices();
							}else{//部分选中
								viewHolder.img_check.setSelected(true);
								calculateAllPrices();
							}
						}
					}
				});

				viewHolder.btn_sub.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Minus acts only above 1, so a count never drops to 0 here. The selection
						// entry with the same id gets the new count so the total reflects it
						// before the reload.
						int num = Integer.parseInt(map.get("count").toString());
						if (num > 1)
						{
							if(isChecked(map)){
								for (int i = 0; i < checkedGoodsList.size(); i++) {
									if(checkedGoodsList.get(i).get("id").toString().equals(map.get("id").toString())){
										checkedGoodsList.get(i).put("count", (num - 1)+"");
										break;
									}
								}
							}
							updateNumber(map, num - 1);
							viewHolder.tv_number.setText((num - 1)+"");
						}
						// Runs even when the count is 1 and nothing changed.
						calculateAllPrices();
					}
				});
				viewHolder.btn_add.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int num = Integer.parseInt(map.get("count")
								.toString());
						// Same as the minus button, except the label is updated before the server
						// request is sent.
						if (num < MAX)
						{
							if(isChecked(map)){
								for (int i = 0; i < checkedGoodsList.size(); i++) {
									if(checkedGoodsList.get(i).get("id").toString().equals(map.get("id").toString())){
										checkedGoodsList.get(i).put("count", (num + 1)+"");
										break;
									}
								}
							}
							viewHolder.tv_number.setText((num + 1)+"");
							updateNumber(map, num + 1);
							calculateAllPrices();
						}
					}
				});
			}

			// Tapping anywhere else on the row opens the goods detail screen for its id.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, GoodsDetialActivity.class);
					intent.putExtra("id", "" + map.get("id"));
					startActivity(intent);
				}
			});
			return convertView;
		}

		/**
		 * Caches the row's child views so getView skips findViewById on recycled rows.
		 */
		class ViewHolder{
			public ImageView img_check;
			public ImageView imgView;
			public TextView tv_goodsName;
			public TextView tv_price;
			public TextView btn_sub;
			public TextView tv_number;
			public TextView btn_add;
		}
	}
	/**
	 * Puts each loaded bitmap on the view it was requested for.
	 */
	public class imageLoaderListener implements ImageLoaders.ImageLoaderListener{
		@Override
		public void onImageLoad(View v, Bitmap bmp, String url) {
			ImageView iv = (ImageView) v;
			iv.setImageBitmap(bmp);
		}
	}
}
