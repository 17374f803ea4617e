/*
 * Runs a keyword search for users and shows the results in a paged pull-to-refresh list, and can
 * open a chat or a profile from a result. The keyword comes from the "keywords" intent extra, and
 * the search type comes from the label on tv_type, which the popup changes. LoadData posts the
 * query to NetFactory with handler as the reply target, and setData parses each reply into the
 * shared list that WelcomeListAdapter draws. The callBack handler, passed to the adapter, turns a
 * user id into a chat: it uses the cached user if there is one, otherwise it fetches the user
 * first and then opens ChatActivity.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.hx.ChatActivity;
import com.talrarex.tmi.adapter.WelcomeListAdapter;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.domain.EaseUser;
import com.talrarex.tmi.domain.RobotUser;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.PingYinUtil;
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

//搜人
public class SearchUserActivity extends BaseAction implements View.OnClickListener {
	private ImageView img_back;// 返回
	private TextView tv_title;// 标题
	private TextView tv_type;// 按个人
	private PullToRefreshListView refreshListView;
	private WelcomeListAdapter listAdapter;
	private ListView lv_near_user;
	RelativeLayout rl_top1;
	/**
	 * The paging cursor: 0 asks for the first page, otherwise it holds the userid of the last row
	 * shown and is sent as "item" so the server returns the rows after it.
	 */
	private int endItem = 0;// 一页最后一个id
	/**
	 * Rows are maps with the string keys userid, name, photo, desc and distance; the adapter holds
	 * this same list, so setData changes it in place and then notifies.
	 */
	private ArrayList<HashMap> list = new ArrayList<HashMap>();// 列表数据
	boolean isOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_user);
		initSystemBar(this);
		LoadView();
		LoadData();
	}

	private void LoadView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back = (ImageView) findViewById(R.id.img_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		// The title shows the same "keywords" extra that LoadData sends as the query.
		tv_title.setText(this.getIntent().getStringExtra("keywords"));
		tv_type = (TextView) findViewById(R.id.tv_type);
		rl_top1 = (RelativeLayout) findViewById(R.id.rl_top1);

		refreshListView = (PullToRefreshListView) findViewById(R.id.lv_near_user);
		// Only pull-down is enabled at first; setData turns pull-up on once a full page arrives.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting to 0 makes setData clear the rows, so the reply replaces the list
				// instead of extending it.
				endItem = 0;
				LoadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The last row's userid becomes the cursor, so it must parse as an int; for
				// example, a last row with userid "532" sends item=532.
				endItem = Integer.parseInt(list.get(list.size() - 1).get("userid").toString()); // 分页
				LoadData();
			}
		});
		lv_near_user = refreshListView.getRefreshableView(); // 数据列表

		// The adapter gets callBack, the handler whose what-100 case starts a chat for a user id.
		listAdapter = new WelcomeListAdapter(context, list, callBack);
		lv_near_user.setAdapter(listAdapter);
		lv_near_user.setOnItemClickListener(new ItemClickListener());
		img_back.setOnClickListener(this);
		tv_type.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			this.finish();
			break;
		case R.id.tv_type:
			// Sets the activity window's alpha to 0.7 before showing the type popup.
			backgroundAlpha(0.7f);
			showPopupWindow(rl_top1);
			break;
		default:
			break;
		}
	}

	private void showPopupWindow(View view) {
		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(context).inflate(R.layout.pop_window_search, null);
		// 设置按钮的点击事件
		final PopupWindow popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		TextView tv_type1 = (TextView) contentView.findViewById(R.id.tv_type1);
		TextView tv_type2 = (TextView) contentView.findViewById(R.id.tv_type2);
		TextView tv_type3 = (TextView) contentView.findViewById(R.id.tv_type3);
		tv_type1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				TextView type1=(TextView) v;
				String common = type1.getText().toString();
				tv_type.setText(common);
				// The tapped text becomes tv_type's label; its first page replaces the rows.
				endItem = 0;
				LoadData();
			}
		});
		tv_type2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				TextView type2=(TextView) v;
				String common = type2.getText().toString();
				tv_type.setText(common);
				endItem = 0;
				LoadData();
			}
		});
		tv_type3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				TextView type3=(TextView) v;
				String common = type3.getText().toString();
				tv_type.setText(common);
				endItem = 0;
				LoadData();
			}
		});
		// 设置好参数之后再show
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击PopupWindow，屏幕会返回原有亮度，但是PopupWindow不会消失
			}
		});
		// The background drawable is set before showAsDropDown, along with the touch settings
		// above.
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		backgroundAlpha(1f);
		popupWindow.showAsDropDown(view);
	}

	public void LoadData() {
		// The visible label selects the type: 个人 sends 1, 企业 sends 2, and any other text sends 3.
		String type = tv_type.getText().toString();
		if (type.equals("个人"))
			type = "1";
		else if (type.equals("企业"))
			type = "2";
		else
			type = "3";
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("type", type));
		list.add(new BasicNameValuePair("keywords", this.getIntent()
				.getStringExtra("keywords")));
		list.add(new BasicNameValuePair("item", endItem + ""));
		list.add(new BasicNameValuePair("lat", AppCfg.latitude));
		list.add(new BasicNameValuePair("lng", AppCfg.longitude));
		// The reply is delivered to handler, not callBack, so it ends in setData.
		NetFactory.instance().commonHttpCilent(handler, context,
				Config.URL_SEARCH_USERS, list);
	}

	protected void setData(Map map) {
		String result = map.get("result") + "";
		// The first page clears the rows before parsing, so if the parse fails the list stays
		// empty.
		if (endItem == 0) {
			list.clear();
		}
		try {
			JSONObject obj = new JSONObject(result);
			// pageitem is the number of rows in this reply.
			int pageitem = obj.getInt("pageitem");
			// A count of 0 adds nothing and leaves only pull-down: there is no more to pull up.
			if (pageitem > 0) {
				JSONArray objList = obj.getJSONArray("item");
				for (int i = 0; i < objList.length(); i++) {
					JSONObject jo = objList.getJSONObject(i);
					HashMap<String, String> map_temp = new HashMap<String, String>();
					map_temp.put("userid", jo.get("userid") + "");
					map_temp.put("name", jo.get("name") + "");
					map_temp.put("photo", jo.get("photo") + "");
					map_temp.put("desc", jo.get("desc") + "");	
					map_temp.put("distance", jo.get("distance") + "");
					list.add(map_temp);
				}
				// 不足一页时只允许下拉刷新
				if (pageitem < 15) {
					refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					// A page of 15 or more rows also enables pull-up; for example, 15 rows gives
					// BOTH, while 9 rows leaves only pull-down.
					refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
			} else {
				refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		} catch (JSONException e) {
		}
		// This runs even after a JSON error, so a cleared list is still redrawn.
		listAdapter.notifyDataSetChanged();
	}

	Handler callBack = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reply to the URL_BATCH_GET_USERS request made in case 100; only the first returned
			// user is used.
			case 0:
				Map map = (Map) msg.obj;
				String result = map.get("result").toString();
				try {
					JSONObject jo = new JSONObject(result);
					int pageitem = jo.getInt("pageitem");
					if (pageitem > 0) {
						JSONArray ja = jo.getJSONArray("item");
						if (ja.length() > 0) {
							JSONObject tmp = ja.getJSONObject(0);
							// The chat username is the server userid plus "tmisousou", the same
							// suffix case 100 uses for its cache lookup.
							EaseUser eu = new EaseUser(tmp.getString("userid")
									+ "tmisousou");
							eu.setNick(tmp.getString("name"));
							eu.setInitialLetter((PingYinUtil
									.getFirstSpell(tmp.getString("name"))));
							eu.setAvatar(tmp.getString("photo"));

							RobotUser ru = new RobotUser(eu.getUsername());
							ru.setAvatar(eu.getAvatar());
							ru.setNick(eu.getNick());

							// The robot record is saved before the self check, so it is stored
							// even for the current user's own id.
							DemoHelper.getInstance().saveRobot(ru);
							if (tmp.getString("userid").equals(
									AppCfg._instance.getCurrentUser().getUid()
											+ "")) {
								AlertMsgL("不能跟自己聊天");
								// This break leaves the switch, so no chat is started with
								// oneself.
								break;
							}
							startActivity(new Intent(context,
									ChatActivity.class).putExtra("userId",
									eu.getUsername()));
						}
					}
				} catch (JSONException e) {
				}

				break;
			case 100:
				try {
					// msg.obj is read as a user id through string concatenation.
					String userid = msg.obj + "";
					// If the user is cached, the chat opens at once; if not, the request below
					// fetches the user and its reply comes back to case 0.
					EaseUser eu = DemoHelper.getInstance().getUserInfo(
							userid + "tmisousou");
					if (eu != null) {
						if (!userid.equals(AppCfg._instance.getCurrentUser()
								.getUid()
								+ "")) {
							startActivity(new Intent(context,
									ChatActivity.class).putExtra("userId",
									userid + "tmisousou"));
						} else {
							AlertMsgL("不能跟自己聊天");
						}
					} else {
						List<NameValuePair> list = new ArrayList<NameValuePair>();
						list.add(new BasicNameValuePair("userid", userid));
						NetFactory.instance().commonHttpCilent(callBack,
								context, Config.URL_BATCH_GET_USERS, list);
					}
				} catch (Exception ex) {

				}
				break;
			}
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The refresh indicator is stopped for every message, including a timeout, before the
			// message is handled.
			refreshListView.onRefreshComplete();// 下拉刷新或上拉加载结束

			switch (msg.what) {
			case 0:
				Map map = (Map) msg.obj;
				setData(map);// 设置数据
				break;

			// 101 is the timeout code; the rows are left unchanged.
			case 101:
				AlertMsgL("超时");
				break;
			}
		}
	};

	// 用户点击事件
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(context, PersonPageActivity.class);
			// Positions from the list view run one ahead of list indices, so position 1 maps to
			// row 0.
			intent.putExtra("id", list.get(position - 1).get("userid") + "");
			startActivity(intent);
		}
	}
	/**
	 * Sets the alpha of the whole activity window: 1 is opaque and 0.7 is dimmed.
	 */
	public void backgroundAlpha(float bgAlpha)
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; 
        getWindow().setAttributes(lp);
    }
}
