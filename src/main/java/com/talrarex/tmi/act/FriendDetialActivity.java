/*
 * Shows one friend-feed post and manages its comments. setData fills the header and picture list
 * from the URL-encoded "data" extra. LoadData fetches the comments for the "id" extra, and handler
 * rebuilds commentsList from the reply. Publishing and deleting each send a request, and on a
 * what-0 reply they call LoadData again so the comment list reflects the server. Both ListViews
 * are resized to the summed height of all their rows, and static fields with static getters expose
 * the views of the big-image overlay.
 */
package com.talrarex.tmi.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.adapter.CommentsItemAdapter;
import com.talrarex.tmi.adapter.FriendsDetialPicAdapter;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.ImageLoaders;
import com.talrarex.tmi.util.JsonUtil;
import com.talrarex.tmi.util.SysUtils;
import com.talrarex.tmi.util.Tool;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendDetialActivity extends BaseAction implements
		View.OnClickListener {
	
	private TextView tv_publish_commond,tv_name,tv_time,tv_desc;
	private ListView lv_pic;
	private ImageView img_back,img_user,img_set_common;
	private FriendsDetialPicAdapter detialPicAdapter;
	private ArrayList<Map> picList = new ArrayList<Map>();
	
	private ListView lv_person_comments;
	private ArrayList<Map> commentsList = new ArrayList<Map>();
	private CommentsItemAdapter adapter;
	private EditText et_common;
	/**
	 * Id of the comment picked for deletion; the item click sets it before the confirm dialog
	 * opens, and delCommon reads it only once "删除" is pressed.
	 */
	private String delCommentsId="0";
	
	/**
	 * The listener puts each loaded bitmap straight into the view passed to loadImage.
	 */
	private ImageLoaders imageLoaders = new ImageLoaders(context, new imageLoaderListener());
	
	/**
	 * Static, so they hold the views of the most recently created instance; the static getters
	 * below return these same references.
	 */
	public static ImageView img_big;
	public static RelativeLayout ll,layout_bigimg;
	public static ImageView img_back_big;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_detial);
		initSystemBar(this);
		
		// LoadView must run before LoadData, because the reply handler uses adapter and
		// lv_person_comments; LoadView also calls setData.
		LoadView();
		LoadData();
		GetData();
	}

	private void LoadView() {
	    layout_bigimg = (RelativeLayout) findViewById(R.id.layout_bigimg);
	    img_back_big  = (ImageView) findViewById(R.id.img_back_big);
	    ll = (RelativeLayout) findViewById(R.id.ll);
	    // From KitKat on, the top of ll is padded by the status bar height, so the content starts
	    // below the status bar.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
        }
	    img_big = (ImageView) findViewById(R.id.img_big);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_user = (ImageView) findViewById(R.id.img_user);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		et_common = (EditText) findViewById(R.id.et_common);
		tv_publish_commond = (TextView) findViewById(R.id.tv_publish_commond);
		tv_publish_commond.setOnClickListener(this);
		lv_pic  = (ListView) findViewById(R.id.lv_pic);
		// The adapter keeps picList, which setData fills afterwards; resetPicHeight then notifies
		// the adapter.
		detialPicAdapter = new FriendsDetialPicAdapter(context, picList);
		lv_pic.setAdapter(detialPicAdapter);
		img_set_common = (ImageView) findViewById(R.id.img_set_common);
		lv_person_comments = (ListView) findViewById(R.id.lv_person_comments);
		adapter = new CommentsItemAdapter(context, commentsList);
		lv_person_comments.setAdapter(adapter);
		
		// only the comment's own author may delete it
		lv_person_comments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map map = commentsList.get(position);
				// Ids are compared as strings: handler stores userid via ""+, so the uid is
				// concatenated too, e.g. uid 42 matches "42".
				if(map.get("userid").toString().equals(""+AppCfg._instance.getCurrentUser().getUid())){
					delCommentsId=map.get("id").toString();
					ifDelComments();
				}
			}
		});
		
		img_back_big.setOnClickListener(this);
		img_back.setOnClickListener(this);
		img_set_common.setOnClickListener(this);
		setData();
	}
	public void ifDelComments(){
		// Both buttons share one listener, which acts only on the positive button; the dialog is
		// cancelable, so back closes it without deleting.
		DialogInterface.OnClickListener name = new DeleteCommentListener();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要删除该评论？").setTitle("操作提示");
		builder.setPositiveButton("删除",name);
		builder.setNegativeButton("取消", name);
		builder.setCancelable(true);
		builder.show();
	}
	private void setData() {
		// Every field of the extra is URL-decoded as UTF-8; ""+ turns an absent key into the text
		// "null". A JSON or decoding error stops the method at that point, leaving the fields
		// already set.
		String data = getIntent().getStringExtra("data");
		try {
			Map map = JsonUtil.getMapByJsonStr(data);
			imageLoaders.loadImage(img_user, java.net.URLDecoder.decode(""+map.get("photo"), "utf-8"));
			tv_name.setText(java.net.URLDecoder.decode(""+map.get("name"), "utf-8"));
			tv_time.setText(Tool.GetDateTime(java.net.URLDecoder.decode(""+map.get("time"), "utf-8"),context));
			tv_desc.setText(java.net.URLDecoder.decode(""+map.get("desc"), "utf-8"));
			// photos holds a JSON array text, e.g. [{"url":"a"},{"url":"b"}] gives two rows, and
			// only each object's "url" is kept.
			String photos = java.net.URLDecoder.decode(""+map.get("photos"), "utf-8");
			JSONArray ja = new JSONArray(photos);
			for(int i=0;i<ja.length();i++){
				Map map1 = new HashMap();
				map1.put("url", ja.getJSONObject(i).getString("url"));
				picList.add(map1);
			}
			resetPicHeight();
		} catch (JSONException | UnsupportedEncodingException e) {
		}
	}
	/**
	 * Sums the measured heights of every row built by the adapter, so the ListView is as tall as
	 * its content, e.g. three rows of 200 px give 610 with the extra 10.
	 */
	private void resetPicHeight() {
		int totalHeight = 0;  
		for (int i = 0, len = detialPicAdapter.getCount(); i < len; i++) { // getCount()返回数据项的数目  
			View listItem = detialPicAdapter.getView(i, null, lv_pic);  
			listItem.measure(0, 0);  // 计算子项View 的宽高  
			totalHeight += listItem.getMeasuredHeight();  // 统计所有子项的总高度  
		}  
		ViewGroup.LayoutParams param = lv_pic.getLayoutParams();
		param.height = totalHeight+10;
		// The cast requires the list's layout params to support margins; other params would throw
		// ClassCastException here.
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) param ;
        marginLayoutParams.setMargins(10, 10, 10, 10);
		lv_pic.setLayoutParams(param);  
		detialPicAdapter.notifyDataSetChanged();
	}

	protected void delCommon(){
		List<NameValuePair> list =new ArrayList<NameValuePair>();
		// The server gets the chosen comment id as "id"; the reply goes to delCommonhandler.
		list.add(new BasicNameValuePair("id",delCommentsId));
		NetFactory.instance().commonHttpCilent(delCommonhandler, context, Config.URL_DELETE_NEWS_COMMENTS, list);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.img_set_common:
			System.out.println("sdkljfsdjflsjf");
			break;
		case R.id.tv_publish_commond:
			String common = et_common.getText().toString();
			// Only an empty text is refused; text made only of spaces is still sent.
			if(!common.toString().equals("")){
				publishCommon(common);
			}else{
				AlertMsgL("请输入评论内容!");
			}
			break;
		case R.id.img_back_big:
			// Hides the big-image overlay; showing it is not done in this class.
			layout_bigimg.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	private void showPopupWindow(View view) {
        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_window_common, null);
        final PopupWindow popupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        EditText et_common=(EditText) contentView.findViewById(R.id.et_common);
        Button btn_1 = (Button) contentView.findViewById(R.id.btn_1);

        // 设置按钮的点击事件
        btn_1.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                String common = et_common.getText().toString();
                publishCommon(common);
            }
        });

        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });

        openOrHiddenSoftKeyboard(et_common.getWindowToken());
        popupWindow.showAsDropDown(view);
    }
	protected void publishCommon(String common){
		List<NameValuePair> list =new ArrayList<NameValuePair>();
		// Sends the text with the post id from the "id" extra; the reply goes to
		// publishCommonhandler.
		list.add(new BasicNameValuePair("content", common));
		list.add(new BasicNameValuePair("id",getIntent().getStringExtra("id")));
		NetFactory.instance().commonHttpCilent(publishCommonhandler, context, Config.URL_SEND_NEWS_COMMENTS, list);
	}
	Handler delCommonhandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// On success the comments are reloaded rather than the new comment being added
			// locally; 1 and 101 only show a message.
			case 0:
				LoadData();
				break;
			case 1:
				AlertMsgL("删除评论失败");
				break;
			case 101:
				AlertMsgL("操作超时，请稍后再试");
				break;

			default:
				break;
			}
		}
	};
	Handler publishCommonhandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				LoadData();
				// The input is cleared and the keyboard hidden only after a successful reply, so a
				// failed comment stays in the box.
				et_common.setText("");
				hideSoftKeyboard();
				break;
			case 1:
				AlertMsgL("发布评论失败");
				break;
			case 101:
				AlertMsgL("操作超时，请稍后再试");
				break;

			default:
				break;
			}
		}
	};
	public void LoadData(){
		
		List<NameValuePair> list =new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("item", "0"));
		// The same post id is used as in publishCommon and GetData; the reply arrives in handler.
		list.add(new BasicNameValuePair("id",getIntent().getStringExtra("id")));
		NetFactory.instance().commonHttpCilent(handler, context, Config.URL_GET_NEWS_COMMENTS, list);
	}
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				Map map  = (Map) msg.obj;
				// Cleared first so each reply replaces the list instead of appending; a parse
				// error leaves the rows read before it.
				commentsList.clear();
				try {
					JSONObject result =new JSONObject(map.get("result").toString());
					int pageitem = result.getInt("pageitem");
					// With pageitem 0 the list stays empty, and resetHeight still runs, shrinking
					// the view to its 10 px padding.
					if(pageitem>0){
						JSONArray item = result.getJSONArray("item");
						for(int i=0;i<item.length();i++){
							JSONObject jo = item.getJSONObject(i);
							Map tmp=new HashMap();
							// Every value is stored as a string via ""+, which the userid check in
							// the item click relies on.
							tmp.put("id", ""+jo.get("id"));
							tmp.put("userid", ""+jo.get("userid"));
							tmp.put("name", ""+jo.get("name"));
							tmp.put("photo", ""+jo.get("photo"));
							tmp.put("content", ""+jo.get("content"));
							tmp.put("time", ""+jo.get("time"));
							commentsList.add(tmp);
						}
					}
				} catch (JSONException e) {
				}
				// Resizes the comment list to fit all rows and notifies the adapter, on success
				// and after a parse error alike.
				resetHeight(adapter,lv_person_comments);
				
				break;
			case 101:
				AlertMsgL("操作超时");
				break;

			default:
				break;
			}
		}

	};
	
	/**
	 * All three getters return the static fields set by the latest LoadView, or null if none has
	 * run yet.
	 */
	public static ImageView getImageBigView(){
        return img_big;
    }
	public static RelativeLayout getLayoutView(){
        return ll;
    }
	public static RelativeLayout getBigImageLayoutView(){
        return layout_bigimg;
    }
	
	Handler get_news = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Only a timeout gets a reaction; a successful reply to GetData is not used here.
			switch (msg.what) {
			case 101:
				AlertMsgL("操作超时");
				break;

			default:
				break;
			}
		}
	};
	
	public void GetData(){
		List<NameValuePair>  list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("id", getIntent().getStringExtra("id")));
		NetFactory.instance().commonHttpCilent(get_news, context, Config.URL_GET_NEWS, list);
	}
	
	
	/**
	 * Same measuring as resetPicHeight, but for any adapter and view; the params must also support
	 * margins for the cast.
	 */
	private void resetHeight(BaseAdapter adapter,ViewGroup listView) {
		int totalHeight = 0;  
		for (int i = 0, len = adapter.getCount(); i < len; i++) { // getCount()返回数据项的数目  
			View listItem = adapter.getView(i, null, listView);  
			listItem.measure(0, 0);  // 计算子项View 的宽高  
			totalHeight += listItem.getMeasuredHeight();  // 统计所有子项的总高度  
		}  
		ViewGroup.LayoutParams param = listView.getLayoutParams();
		param.height = totalHeight+10;
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) param ;
        marginLayoutParams.setMargins(10, 10, 10, 10);
		listView.setLayoutParams(param);  
		adapter.notifyDataSetChanged();
	}
	
	public class imageLoaderListener implements ImageLoaders.ImageLoaderListener {
		
		@Override
		public void onImageLoad(View v, Bitmap bmp, String url) {
			// Safe to cast only because every loadImage call in this class passes an ImageView.
			ImageView iv = (ImageView) v;	
			iv.setImageBitmap(bmp);
		}
		
	}
	
	class DeleteCommentListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// the positive ("删除") button
			if(which == DialogInterface.BUTTON_POSITIVE){
				delCommon();
			}
		}
		
	}
}
