/*
 * Shows a paged list of orders requested with status 1, each row labelled as waiting for shipment.
 * getOrderList sends the cursor endItem through NetFactory to Config.URL_GET_PAY_GOODS_LIST. The
 * initData handler receives the reply, fills the static orderList and refreshes MyListAdapter.
 * endItem is the state shared by both sides: 0 requests the first page and makes the handler
 * replace the list, while a pull-up sets it to the last order's id and the next page is appended.
 * The handler enables pull-up only after a full page, and a row tap opens UserOrderDetialActivity
 * with that order's id.
 */
package com.talrarex.tmi.act.userorder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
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

public class UserNoSendOrderFragment extends Fragment implements View.OnClickListener {

    private PullToRefreshListView refreshListView;
    private ListView listview;
    private MyListAdapter listAdapter;
    private LayoutInflater mInflater;
    /**
     * Shared by every instance of this fragment and by the static MyListAdapter; each entry maps
     * field names to text copied from one order.
     */
    private static List<Map> orderList = new ArrayList<Map>();
    protected AlertDialog alertDialog;
    protected ProgressDialog progressDialog;

    /**
     * Value of the "itme" parameter: 0 asks for the first page, otherwise it holds the id of the
     * last order shown. The reply handler checks it again to decide whether to clear the list
     * first.
     */
    private int endItem = 0;
    private boolean isRefresh = true;


    /**
     * Stores args as the fragment's arguments; this class never reads them.
     */
    public static UserNoSendOrderFragment getInstance(Bundle args) {
        UserNoSendOrderFragment mFragment = new UserNoSendOrderFragment();
        mFragment.setArguments(args);
        return mFragment;
    }


    /**
     * 更新Fragment要通过Layout来获取对象
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout mLayout = (LinearLayout) inflater.inflate(R.layout.all_order_fragment, null);
        mInflater = inflater;
        initmember(mLayout);
        // First load, of the first page (also for a view made again after a pull-up).
        // setUserVisibleHint requests the first page again whenever the tab becomes visible.
        endItem = 0;
        getOrderList();
        return mLayout;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The activity check guards the request, since getOrderList calls getActivity() and a
        // pager can call this before attachment.
        if (isVisibleToUser && getActivity() != null) {
            //加载数据或把你的处理再这里
            endItem = 0;
            getOrderList();
        }
    }


    /**
     * The result does not come back here: initData later gets what 0 with the JSON text under
     * "result", or what 1 with a "status" map. A first load sends itme=0 and status=1, and an
     * attached activity is required.
     */
    private void getOrderList() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("itme", endItem + ""));
        list.add(new BasicNameValuePair("status", "1"));
        NetFactory.instance().commonHttpCilent(initData, getActivity().getBaseContext(), Config.URL_GET_PAY_GOODS_LIST, list);
    }

    private void initmember(View view) {
        refreshListView = (PullToRefreshListView) view.findViewById(R.id.lv_orders);
        // Pull-up stays off until the handler sees a full page.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isRefresh = true;
                endItem = 0;
                getOrderList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isRefresh = false;
                // Uses the last order's id as the cursor, so a last id of "87" requests itme=87.
                // orderList must hold at least one order, and an id that is not numeric throws
                // NumberFormatException.
                endItem = Integer.parseInt(orderList.get(orderList.size() - 1).get("id").toString());
                getOrderList();
            }
        });
        listview = refreshListView.getRefreshableView();
        listAdapter = new MyListAdapter(getActivity());
        listview.setAdapter(listAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity().getBaseContext(), UserOrderDetialActivity.class);
                // The pull-to-refresh header takes position 0, so list positions run one ahead of
                // orderList: position 1 is orderList entry 0.
                intent.putExtra("id", orderList.get(position - 1).get("id").toString());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Bound to the looper of the thread that creates the fragment, so it can update the list
     * views. What 0 brings a reply to parse, what 1 a failure.
     */
    Handler initData = new Handler() {
        public void handleMessage(Message msg) {
            // Ends the pull animation up front, whichever outcome the message carries.
            refreshListView.onRefreshComplete();
            JSONObject jo;
            switch (msg.what) {
                case 0:
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    // Without a "result" entry the text becomes "null", which fails to parse,
                    // leaving a first-page list empty.
                    String str_ret = result.get("result") + "";
                    if (endItem == 0) {
                        orderList.clear();
                        // Pull-up stays off until a full page arrives.
                        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    try {
                        jo = new JSONObject(str_ret);
                        // Missing or non-numeric "pageitem" reads as 0, and then no rows are
                        // added.
                        int pageitem = jo.optInt("pageitem");
                        if (pageitem > 0) {
                            String item = jo.getString("item");
                            JSONArray objs = new JSONArray(item);
                            for (int i = 0; i < objs.length(); i++) {
                                JSONObject obj = objs.getJSONObject(i);
                                Map<String, String> tmp = new HashMap<String, String>();
                                // Values become text through + "", so numbers turn into strings
                                // and a JSON null into "null". A missing key throws from get,
                                // which stops the loop but keeps the orders already added.
                                tmp.put("id", obj.get("id") + "");
                                tmp.put("orderid", obj.get("orderid") + "");
                                tmp.put("status", obj.get("status") + "");
                                // The goods array is kept as JSON text and parsed again in getView
                                // for each row drawn.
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
                                // Logs each order's status at error level under the tag "info".
                                Log.e("info", "goods Status ======= " + tmp.get("status"));
                                orderList.add(tmp);
                            }
                            // Fewer than 15 items marks the last page, which disables pull-up;
                            // exactly 15 enables it. pageitem 0 on a later page leaves the mode
                            // unchanged.
                            if (pageitem < 15) {
                                refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            } else {
                                refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                        }
                    } catch (JSONException e) {
                    }
                    // Also after a parse error, which may leave the list cleared or partly filled.
                    listAdapter.notifyDataSetChanged();

                    break;
                case 1:
                    // The screen may have closed before the reply came: nothing to tell then.
                    if (getActivity() == null) {
                        break;
                    }
                    Map<String, String> result2 = (Map<String, String>) msg.obj;
                    // Status "201" shows a specific message; any other status shows a general
                    // query-failed toast.
                    if ((result2.get("status") + "").equals("201")) {
                        Toast.makeText(getActivity(), "企业或三农不存在", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "查询失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }

        }

        ;
    };

    /**
     * Makes a fresh cancellable dialog on every call and keeps only the newest in progressDialog;
     * hideProgressDialog dismisses that one and needs a show before it.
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

    public void hideProgressDialog() {
        progressDialog.dismiss();
    }

    /**
     * Being static, the adapter has no link to the fragment and reaches orderList only because
     * that list is static.
     */
    private static class MyListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        public ImageLoaders imageLoaders;
        private Context context;

        public MyListAdapter(Context context) {
            // This listener is called with each loaded bitmap and the view it belongs to.
            imageLoaders = new ImageLoaders(context, new imageLoaderListener());
            inflater = null;
            this.context = context;
            inflater = LayoutInflater.from(context);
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
            // The id is just the position, not an order id; order identity comes from the map's
            // "id" field.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows look up their child views once and keep them in a ViewHolder set as the
            // tag; recycled rows reuse it.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.order_combo_list_item, null);
                holder.orderidtxt = (TextView) convertView.findViewById(R.id.orderidtxt);
                holder.totalpricetxt = (TextView) convertView.findViewById(R.id.totalpricetxt);
                holder.numbertxt = (TextView) convertView.findViewById(R.id.numbertxt);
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
            holder.orderidtxt.setText(map.get("orderid") + "");
            holder.totalpricetxt.setText(map.get("totalprice") + "");
            // Only the label is set; this adapter attaches no click handler to it.
            holder.tv_oper.setText("等待发货");
            // Images from the order previously shown in a recycled row are hidden first; this
            // order's goods then reveal the slots they use.
            for (int i = 0; i < holder.imagelist.size(); i++) {
                holder.imagelist.get(i).setVisibility(View.GONE);
            }
            String goods_ = map.get("goods").toString();
            // Sums counts as floats: "2" and "1.5" give 3.5, shown as "3.5 件", while a whole total
            // such as 3 prints "3.0 件". Non-numeric counts are skipped.
            float count = 0;
            try {
                JSONArray goods = new JSONArray(goods_);
                for (int i = 0; i < goods.length(); i++) {
                    try {
                        count += Float.parseFloat(goods.optJSONObject(i).get("count") + "");
                    } catch (NumberFormatException e) {
                    }
                    // At most three goods get images, but every item adds to the count. If "count"
                    // or "icon" is missing, the JSONException ends the loop and the total so far
                    // is shown.
                    if (i < 3) {
                        holder.imagelist.get(i).setVisibility(View.VISIBLE);
                        imageLoaders.loadImage(holder.imagelist.get(i), goods.optJSONObject(i).get("icon") + "");
                    }
                }
            } catch (JSONException e) {
            }
            holder.numbertxt.setText(count + " 件");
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
         * Inner class of the adapter; it casts the view it is given to ImageView and shows the
         * bitmap there.
         */
        public class imageLoaderListener implements ImageLoaders.ImageLoaderListener {
            @Override
            public void onImageLoad(View v, Bitmap bmp, String url) {
                ImageView iv = (ImageView) v;
                iv.setImageBitmap(bmp);
            }
        }
    }
}
