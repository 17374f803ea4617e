/*
 * Shows one product's detail screen for the goods id passed in the launching Intent's "id" extra.
 * onCreate binds the views, LoadData requests the product through NetFactory, and handler fills
 * the text fields, main picture and photo list from the JSON reply, while getGoodsCount fetches
 * the cart badge count. Three Handlers receive replies by msg.what, where 0 carries a Map whose
 * "result" entry holds JSON text and 101 means a timeout. Adding to the cart posts a count of 1
 * and refreshes the badge on success; buying opens ConfirmOrderActivity with a one-item goods
 * array and the parsed price.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.adapter.GoodsDetialPicAdapter;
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

/**
 * 商品详情
 */
public class GoodsDetialActivity extends BaseAction implements View.OnClickListener {
  private TextView tv_edit, tv_name, tv_price, tv_desc, tv_shopName, tv_add_car, tv_counts_car;
  private ImageView img_back;
  private ImageView img_pic, img_more1;
  private RelativeLayout rl_cars;
  /**
   * Filled from the detail reply; userid stays "" and goodsPrice stays 0 until that reply has been
   * parsed.
   */
  private String goodsId = "";
  private float goodsPrice = 0;
  private String userid = "";
  /**
   * Shared with detialPicAdapter, so handler changes what the photo list shows by clearing and
   * refilling this same instance.
   */
  private ArrayList<Map> list = new ArrayList<Map>();
  private GoodsDetialPicAdapter detialPicAdapter;
  private ImageLoaders imageLoaders = new ImageLoaders(context, new imageLoaderListener());
  private RelativeLayout rl_add_car, rl_buy;
  private ListView lv_pics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.goods_detial);

    initSystemBar(this);
    LoadView();
    LoadData();
    getGoodsCount();
  }

  /**
   * Static, and reassigned in LoadView each time an instance is created, so the static getters
   * return the big-image overlay views of the most recently created screen.
   */
  public static ImageView g_img_back_big, g_img_big;
  public static RelativeLayout g_ll, g_layout_bigimg;

  private void LoadView() {
    g_layout_bigimg = (RelativeLayout) findViewById(R.id.g_layout_bigimg);
    g_img_back_big = (ImageView) findViewById(R.id.g_img_back_big);
    g_img_big = (ImageView) findViewById(R.id.g_img_big);
    g_ll = (RelativeLayout) findViewById(R.id.g_ll);
    // From API 19 on, g_ll is padded at the top by the status bar height so its content starts
    // below the bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      g_ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
    }
    img_back = (ImageView) findViewById(R.id.img_back);
    img_back.setOnClickListener(this);
    tv_edit = (TextView) findViewById(R.id.tv_edit);
    // Hidden here, and onClick has no case for its id, so its listener does nothing.
    tv_edit.setVisibility(View.GONE);

    img_pic = (ImageView) findViewById(R.id.img_pic);
    tv_name = (TextView) findViewById(R.id.tv_name);
    tv_price = (TextView) findViewById(R.id.tv_price);
    tv_desc = (TextView) findViewById(R.id.tv_desc);

    tv_shopName = (TextView) findViewById(R.id.tv_shopName);
    img_more1 = (ImageView) findViewById(R.id.img_more1);
    lv_pics = (ListView) findViewById(R.id.lv_pics);
    detialPicAdapter = new GoodsDetialPicAdapter(context, list);
    lv_pics.setAdapter(detialPicAdapter);

    rl_cars = (RelativeLayout) findViewById(R.id.rl_cars);
    tv_counts_car = (TextView) findViewById(R.id.tv_counts_car);
    // Stays hidden until get_goods_count_handler reads a count above zero.
    tv_counts_car.setVisibility(View.GONE);
    rl_add_car = (RelativeLayout) findViewById(R.id.rl_add_car);
    tv_add_car = (TextView) findViewById(R.id.tv_add_car);
    rl_buy = (RelativeLayout) findViewById(R.id.rl_buy);


    tv_edit.setOnClickListener(this);
    tv_shopName.setOnClickListener(this);
    img_more1.setOnClickListener(this);
    rl_cars.setOnClickListener(this);
    rl_add_car.setOnClickListener(this);
    tv_add_car.setOnClickListener(this);
    rl_buy.setOnClickListener(this);
    g_img_back_big.setOnClickListener(this);
  }

  public static ImageView g_getImageBigView() {
    return g_img_big;
  }

  public static RelativeLayout g_getLayoutView() {
    return g_ll;
  }

  public static RelativeLayout g_getBigImageLayoutView() {
    return g_layout_bigimg;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.img_back:
        finish();
        break;
      case R.id.tv_shopName:
      case R.id.img_more1:
        // The shop name and the more arrow both open the seller page with userid, which is still
        // "" if tapped before the detail reply arrives.
        Intent intent = new Intent(context, PersonPageActivity.class);
        intent.putExtra("id", userid);
        startActivity(intent);
        break;
      case R.id.rl_cars:
        intent = new Intent(context, ShopCarListActivity.class);
        startActivity(intent);
        break;
      case R.id.rl_add_car:
      case R.id.tv_add_car:
        AddGoods();
        break;
      case R.id.rl_buy://购买
        submint();
        break;
      case R.id.g_img_back_big:
        // Only hides the overlay; the big image view keeps its last bitmap.
        g_layout_bigimg.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * Builds the goods JSON by hand from the Intent id rather than goodsId; for id 42 the string is
   * [{"id":"42","count":"1"}], sent with money set to goodsPrice.
   */
  private void submint(){
    StringBuffer goods = new StringBuffer();
    goods.append("[");
    goods.append("{\"id\":\"" + getIntent().getStringExtra("id") + "\",\"count\":\"1\"}");
    goods.append("]");
    Intent intent = new Intent(context, ConfirmOrderActivity.class);
    intent.putExtra("money",goodsPrice);
    intent.putExtra("goods",goods.toString());
    startActivity(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Also runs on first launch right after onCreate's call, and again whenever the screen
    // returns, for example from ShopCarListActivity, so the badge is re-read each time.
    getGoodsCount();
  }

  Handler get_goods_count_handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          Map map = (Map) msg.obj;
          String result = "" + map.get("result");
          try {
            JSONObject json = new JSONObject(result);
            // The count arrives as a string field: "3" shows the badge with 3, "0" or a negative
            // value hides it, and a non-number or malformed JSON falls into the catches, which
            // also hide it.
            int count = Integer.parseInt(json.getString("count"));
            if (count > 0) {
              tv_counts_car.setText(count + "");
              tv_counts_car.setVisibility(View.VISIBLE);
            } else {
              tv_counts_car.setVisibility(View.GONE);
            }
          } catch (NumberFormatException e) {
            tv_counts_car.setVisibility(View.GONE);
          } catch (Exception e) {
            tv_counts_car.setVisibility(View.GONE);
          }
          break;
        case 1:
          AlertMsgL("添加商品失败，请稍后再试");
          break;
        case 101:
          AlertMsgL("添加商品超时");
          break;
      }
    }

  };


  public void getGoodsCount() {
    List<NameValuePair> list = new ArrayList<NameValuePair>();
    // Sends the goods id from the Intent, the same key used by the detail and add requests.
    list.add(new BasicNameValuePair("id", getIntent().getStringExtra("id")));
    NetFactory.instance().commonHttpCilent(get_goods_count_handler, context, Config.URL_GET_SHOPPING_LIST_COUNT, list);
  }

  Handler add_goods_handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          Map objr = (Map) msg.obj;
          AlertMsgL("添加商品成功");
          // The reply body is not read; success only triggers a fresh badge count request.
          getGoodsCount();
          break;
        case 1:
          AlertMsgL("添加商品失败，请稍后再试");
          break;
        case 101:
          AlertMsgL("添加商品超时");
          break;
      }
    }

  };

  public void AddGoods() {
    List<NameValuePair> list = new ArrayList<NameValuePair>();
    list.add(new BasicNameValuePair("id", getIntent().getStringExtra("id")));
    // Each tap adds exactly one unit; opt is sent as the fixed value "1".
    list.add(new BasicNameValuePair("count", "1"));
    list.add(new BasicNameValuePair("opt", "1"));
    NetFactory.instance().commonHttpCilent(add_goods_handler, context, Config.URL_ADD_UPDATE_SHOPPING_LIST, list);
  }

  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          Map map = (Map) msg.obj;
          try {
            String result = map.get("result").toString();
            JSONObject jsonObject = new JSONObject(result);
            // Fields are read in order, so a JSONException from a missing key leaves earlier
            // fields set and skips the rest, including resetHeight.
            goodsId = "" + jsonObject.get("id");
            tv_name.setText("" + jsonObject.get("name"));
            tv_price.setText("￥" + jsonObject.get("price"));
            // Keeps the numeric price for submint, while tv_price shows the raw value prefixed
            // with the yuan sign.
            goodsPrice = Float.parseFloat(jsonObject.get("price").toString());
            tv_desc.setText("" + jsonObject.get("desc"));
            tv_shopName.setText("" + jsonObject.get("nickname"));
            userid = jsonObject.getString("userid");
            imageLoaders.loadImage(img_pic, "" + jsonObject.get("icon"));
            // Cleared before refilling so a repeated reply replaces the photos instead of
            // appending duplicates.
            list.clear();

            JSONArray photos = new JSONArray(jsonObject.get("photos").toString());
            for (int i = 0; i < photos.length(); i++) {
              JSONObject item = photos.getJSONObject(i);
              Map tmp = new HashMap();
              tmp.put("url", "" + item.get("url"));
              list.add(tmp);
            }
            // Resizes the list to fit every photo row and notifies the adapter of the refilled
            // list.
            resetHeight(detialPicAdapter,lv_pics);
          } catch (JSONException e) {
          }

          break;
        case 101:
          AlertMsgL("超时");
          break;
      }
    }

  };

  public void LoadData() {
    List<NameValuePair> list = new ArrayList<NameValuePair>();
    list.add(new BasicNameValuePair("id", getIntent().getStringExtra("id")));
    NetFactory.instance().commonHttpCilent(handler, context, Config.URL_GET_GOODS_DETAIL, list);
  }

  /**
   * Gives the list a fixed height equal to the sum of all rows: each row is built with getView and
   * measured with measure(0, 0), which is unconstrained in both directions. For three rows of 200
   * px the height becomes 610 px with 10 px margins on each side; the cast requires the list's
   * layout params to be MarginLayoutParams.
   */
  private void resetHeight(BaseAdapter adapter, ViewGroup listView) {
    int totalHeight = 0;
    for (int i = 0; i < adapter.getCount(); i++) {
      // 获取ListView的每一个item
      View listItem = adapter.getView(i, null, listView);
      listItem.measure(0, 0);
      // 累加每个item的高度
      totalHeight += listItem.getMeasuredHeight();
    }
    // 获取布局参数
    ViewGroup.LayoutParams param = listView.getLayoutParams();
    param.height = totalHeight + 10;
    ((ViewGroup.MarginLayoutParams) param).setMargins(10, 10, 10, 10);
    // 将参数高度设置给ListView
    listView.setLayoutParams(param);
    // 刷新adapter
    adapter.notifyDataSetChanged();
  }

  /**
   * Callback passed to ImageLoaders; it assumes the target view is an ImageView and sets the
   * loaded bitmap on it.
   */
  public class imageLoaderListener implements ImageLoaders.ImageLoaderListener {

    @Override
    public void onImageLoad(View v, Bitmap bmp, String url) {
      ImageView iv = (ImageView) v;
      iv.setImageBitmap(bmp);
    }
  }
}
