/*
 * Lists notices from the server in a pull-to-refresh list, with the Intent's type extra choosing
 * both the request type and the screen title. LoadData sends the item cursor and the type to
 * Config.URL_GET_NOTICE_LIST through NetFactory. The notice handler then parses the reply into
 * rows, clears old rows on a first-page reply and decides whether pull-up paging is allowed.
 * Tapping a row opens WebBrowserActivity with its url and title.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrarex.tmi.R;
import com.talrarex.tmi.adapter.AppNoticeAdapter;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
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

public class AppNoticeListActivity extends BaseAction implements View.OnClickListener {

    private ImageView img_back;

    private ListView lv_app_notice;

    private PullToRefreshListView refreshListView;

    TextView tv_title;

    AppNoticeAdapter appNoticeAdapter;

    /**
     * Rows as maps with id, title, time, icon and url keys; notice fills it and then calls
     * notifyDataSetChanged.
     */
    ArrayList<Map> list = new ArrayList<Map>();

    /**
     * Paging cursor: 0 for a fresh load, otherwise the id of the last row; notice compares it with
     * 0 to decide whether to clear the rows first.
     */
    String item = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSystemBar(this);
        setContentView(R.layout.app_notice_list);
        LoadView();
        LoadData();

    }

    private void LoadData() {
        // The local list below holds request parameters and hides the field list of rows.
        String type = getIntent().getStringExtra("type");
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("item", item));
        list.add(new BasicNameValuePair("type", type));
        NetFactory.instance().commonHttpCilent(notice, context, Config.URL_GET_NOTICE_LIST, list);
    }

    private void LoadView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
            ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
        }
        tv_title = (TextView) findViewById(R.id.tv_title);

        img_back = (ImageView) findViewById(R.id.img_back);
        refreshListView = (PullToRefreshListView) findViewById(R.id.lv_app_notice);
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                item = "0";
                LoadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no rows, list.get(-1) throws and the catch drops it, so nothing is
                // requested and the refresh indicator stays on.
                try {
                    item = list.get(list.size() - 1).get("id").toString();
                    LoadData();
                } catch (Exception e) {}
            }
        });
        lv_app_notice = refreshListView.getRefreshableView();
        appNoticeAdapter = new AppNoticeAdapter(context, list);
        lv_app_notice.setAdapter(appNoticeAdapter);
        img_back.setOnClickListener(this);

        lv_app_notice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("rawtypes")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The refreshable ListView has a header row at position 0, so position - 1 is the
                // row index.
                Map map = list.get(position - 1);
                Intent intent = new Intent(context, WebBrowserActivity.class);
                intent.putExtra("param_url", map.get("url") + "");
                intent.putExtra("param_title", map.get("title") + "");
                startActivity(intent);
            }
        });
        // Requires the type extra, since without it this call throws; 2 titles the screen APP
        // announcements, any other value APP news.
        if (getIntent().getStringExtra("type").equals("2")) {
            tv_title.setText("APP公告");
        } else {
            tv_title.setText("APP动态");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_back:
            finish();
            break;
        }
    }

    @SuppressWarnings("unchecked")
    Handler notice = new Handler() {
        public void handleMessage(Message msg) {
            // Runs before the switch so the pull indicator stops for every reply, whatever its
            // what value.
            refreshListView.onRefreshComplete();
            switch (msg.what) {
            case 0:
                if (item.equals("0"))
                    list.clear();
                Map<String, String> map = (Map<String, String>) msg.obj;
                String res = map.get("result") + "";
                try {
                    JSONObject jo = new JSONObject(res);
                    int pageitem = jo.getInt("pageitem");
                    // A pageitem of 0 or less skips parsing and turns pull-up off. Otherwise a
                    // batch of fewer than 15 entries turns it off and 15 or more allows it, so a
                    // 7-entry reply ends paging while a 15-entry one lets the next pull-up send
                    // the last row's id.
                    if (pageitem > 0) {
                        // This local item hides the cursor field; the value is read as text and
                        // then parsed as an array.
                        String item = jo.getString("item");
                        JSONArray ja = new JSONArray(item);
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo1 = ja.getJSONObject(i);
                            Map<String, String> map1 = new HashMap<String, String>();
                            map1.put("id", jo1.optString("id"));
                            map1.put("title", jo1.optString("title"));
                            map1.put("time", jo1.optString("time"));
                            map1.put("icon", jo1.optString("icon"));
                            map1.put("url", jo1.optString("url"));
                            list.add(map1);
                        }
                        // 不足一页时关闭上拉加载
                        if (ja.length() < 15)
                            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        else
                            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    } else
                        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } catch (JSONException e) {

                }
                // Also runs after a JSONException, so rows added before the failure still show,
                // and a failed first page shows the rows already cleared.
                appNoticeAdapter.notifyDataSetChanged();
                break;
            }
        };
    };
}
