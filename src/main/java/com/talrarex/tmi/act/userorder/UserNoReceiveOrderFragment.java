/*
 * Shows a paged list of orders requested with status 2, each row carrying a confirm-receipt label.
 * getOrderList hands the cursor endItem and the status to NetFactory for
 * Config.URL_GET_PAY_GOODS_LIST. The reply comes back as a Message to the initData handler, which
 * copies the orders into the static orderList and tells MyListAdapter to redraw. endItem drives
 * paging: 0 asks for the first page and makes the handler replace the list, while a pull-up sets
 * it to the last order's id so the next page is appended. The handler also turns pull-up on or off
 * by page size, and tapping a row opens UserOrderDetialActivity with that order's id.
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

public class UserNoReceiveOrderFragment extends Fragment implements View.OnClickListener {

    private PullToRefreshListView refreshListView;
    private ListView listview;
    private MyListAdapter listAdapter;
    private LayoutInflater mInflater;
    /**
     * Static, so every instance of this fragment and the static MyListAdapter share one list. Each
     * entry is a map of string fields copied from one order in a reply.
     */
    private static List<Map> orderList = new ArrayList<Map>();
    protected AlertDialog alertDialog;
    protected ProgressDialog progressDialog;

    /**
     * Paging cursor sent as the "itme" parameter: 0 for the first page, otherwise the id of the
     * last order already shown. The handler reads it again when the reply arrives, to choose
     * between replacing the list and appending to it.
     */
    private int endItem = 0;
    private boolean isRefresh = true;


    /**
     * Attaches args as the fragment's arguments; nothing in this class reads them back.
     */
    public static UserNoReceiveOrderFragment getInstance(Bundle args) {
        UserNoReceiveOrderFragment mFragment = new UserNoReceiveOrderFragment();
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
        // Loads the first page when the view is built (also again after a pull-up).
        // setUserVisibleHint loads the first page again each time the tab becomes visible.
        endItem = 0;
        getOrderList();
        return mLayout;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager may call this before the fragment is attached, and getOrderList needs
        // getActivity() to build its request, hence the activity check.
        if (isVisibleToUser && getActivity() != null) {
            //加载数据或把你的处理再这里
            endItem = 0;
            getOrderList();
        }
    }


    /**
     * Returns nothing; initData receives the outcome, with what 0 carrying a map with the JSON
     * text under "result" and what 1 a map with "status". It needs an attached activity. On a
     * first load it sends itme=0 and status=2.
     */
    private void getOrderList() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("itme", endItem + ""));
        list.add(new BasicNameValuePair("status", "2"));
        NetFactory.instance().commonHttpCilent(initData, getActivity().getBaseContext(), Config.URL_GET_PAY_GOODS_LIST, list);
    }

    private void initmember(View view) {
        refreshListView = (PullToRefreshListView) view.findViewById(R.id.lv_orders);
        // Starts with pull-down only; the handler enables pull-up once a full page has arrived.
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
                // The last order's id becomes the cursor: a last id of "87" sends itme=87. This
                // relies on orderList holding at least one order, and a non-numeric id would throw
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
                // Positions are offset by one against orderList because the pull-to-refresh header
                // occupies position 0, so tapping position 1 opens orderList entry 0.
                intent.putExtra("id", orderList.get(position - 1).get("id").toString());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Created on the thread that builds the fragment and bound to its looper, so it may touch the
     * list views. Message 0 is a reply to parse, message 1 a failure to report.
     */
    Handler initData = new Handler() {
        public void handleMessage(Message msg) {
            // Stops the pull animation before either branch runs, so it ends on success and on
            // failure alike.
            refreshListView.onRefreshComplete();
            JSONObject jo;
            switch (msg.what) {
                case 0:
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    // A missing "result" becomes the text "null", which fails to parse below; on a
                    // first-page reply the list is then left empty.
                    String str_ret = result.get("result") + "";
                    if (endItem == 0) {
                        orderList.clear();
                        // Pull-up stays off until a full page arrives.
                        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    try {
                        jo = new JSONObject(str_ret);
                        // optInt gives 0 when "pageitem" is absent or not a number, so such a
                        // reply adds no rows.
                        int pageitem = jo.optInt("pageitem");
                        if (pageitem > 0) {
                            String item = jo.getString("item");
                            JSONArray objs = new JSONArray(item);
                            for (int i = 0; i < objs.length(); i++) {
                                JSONObject obj = objs.getJSONObject(i);
                                Map tmp = new HashMap<String, String>();
                                // Every value is turned into text with + "", so numbers are stored
                                // as strings and a JSON null as "null". A missing key makes get
                                // throw, which ends the loop and keeps the orders copied so far.
                                tmp.put("id", obj.get("id") + "");
                                tmp.put("orderid", obj.get("orderid") + "");
                                tmp.put("status", obj.get("status") + "");
                                // "goods" keeps the nested goods array as JSON text, which getView
                                // parses again each time the row is drawn.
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
                            // A short page means there is no more data. A page of 15 items turns
                            // pull-up on; a page of 9 turns it off. A later page with pageitem 0
                            // leaves the mode as it was.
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
                    // Status "201" gets its own message; any other failure shows a general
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
     * Each call builds a new dialog and stores only the latest in progressDialog, which
     * hideProgressDialog dismisses, so a hide must follow a show on this instance.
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
     * Static, so it holds no reference to the fragment; it can read orderList directly only
     * because that list is static too.
     */
    static class MyListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        public ImageLoaders imageLoaders;
        Context context;

        public MyListAdapter(Context context) {
            // The listener receives each loaded bitmap along with the view it was requested for.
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
            // Row ids are plain positions and do not identify orders; code that needs an order
            // reads its "id" field.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Child views are looked up once per new row and cached in a ViewHolder tag, so
            // recycled rows skip the lookups.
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
            holder.tv_oper.setText("确认收货");
            // A new listener replaces the previous one on every bind; it only shows a toast with
            // the same label.
            holder.tv_oper.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Toast.makeText(context, "确认收货", Toast.LENGTH_LONG).show();
                }
            });
            // A recycled row may still show another order's images, so all three are hidden before
            // this order's goods turn the needed ones back on.
            for (int i = 0; i < holder.imagelist.size(); i++) {
                holder.imagelist.get(i).setVisibility(View.GONE);
            }
            String goods_ = map.get("goods").toString();
            // Counts are summed as floats: counts "2" and "1.5" give 3.5, shown as "3.5 件", and
            // whole totals print with ".0", as in "3.0 件". A count that is not a number is
            // skipped.
            float count = 0;
            try {
                JSONArray goods = new JSONArray(goods_);
                for (int i = 0; i < goods.length(); i++) {
                    try {
                        count += Float.parseFloat(goods.optJSONObject(i).get("count") + "");
                    } catch (NumberFormatException e) {
                    }
                    // Only the first three goods get an image slot, while a fourth still adds to
                    // the count. A missing "count" or "icon" key throws JSONException, which
                    // leaves the loop and shows the total so far.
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
         * Inner class of the adapter; it casts the reported view to ImageView and sets the bitmap
         * on it.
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
