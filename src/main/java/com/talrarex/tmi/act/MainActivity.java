/*
 * Hosts the app's five-tab home screen. fillTab builds the tabs, each backed by its own activity,
 * and the bottom panels switch between them while changeColor swaps their icons to mark the
 * selected one. On start it binds a location service into the shared static locationService,
 * starts the update check, and registers a broadcast receiver. After half a second it asks the
 * server for profile details of every stored contact and sorts the reply into the contact list.
 * Network calls go through NetFactory, whose replies arrive as Handler messages carrying a map
 * with a "result" entry, and the login reply handlers raise userStateChange so onResume rebuilds
 * the tabs.
 */
package com.talrarex.tmi.act;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.LocationService;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.hx.ContactListAct;
import com.talrarex.tmi.act.hx.ConversationListActivity;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.db.InviteMessgeDao;
import com.talrarex.tmi.db.UserDao;
import com.talrarex.tmi.domain.EaseUser;
import com.talrarex.tmi.model.UserBean;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.PingYinUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the five bottom panels share one onClick.
 */
public class MainActivity extends TabActivity implements View.OnClickListener {

	private TabHost tabHost;
	LinearLayout ll_panel1;
	LinearLayout ll_panel2;
	LinearLayout ll_panel3;
	LinearLayout ll_panel4;
	LinearLayout ll_panel5;

	ImageView img_panel1;
	ImageView img_panel2;
	ImageView img_panel3;
	ImageView img_panel4;
	ImageView img_panel5;

	/**
	 * Shared static handle to the bound location service: set when the binding connects and set
	 * back to null on disconnect, so it is null until then and readers must check it.
	 */
	public static LocationService locationService;
	/**
	 * Raised by the login reply handlers; changeState, run from onResume, consumes it by resetting
	 * it and rebuilding the tabs.
	 */
	public static boolean userStateChange = false;
	public static boolean IsNoType = false;

	/**
	 * Contacts parsed from the latest batch-user reply; the same list is cleared, refilled and
	 * passed to DemoHelper.updateContactList on each reply.
	 */
	List<EaseUser> list = new ArrayList<EaseUser>();

	/**
	 * Builds a comma-separated id list from the stored contacts and posts it as "userid" to the
	 * batch user endpoint; LoadUserHandler receives the reply. For contacts a1tmisousou and
	 * b2tmisousou the parameter is "a1,b2". With no contacts nothing is sent. It is called from a
	 * background thread in onCreate, from the receiver and from changeState.
	 */
	private void LoadUserData() {
		// 从数据库这取得用户ID列表
		Map<String, EaseUser> ulist = DemoHelper.getInstance().getContactList();
		Iterator iterator = ulist.keySet().iterator();
		StringBuffer userids = new StringBuffer();
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			EaseUser eu = ulist.get(key);
			String username = eu.getUsername();
			// Keeps only the part before "tmisousou"; the reply handler appends it again to
			// rebuild the chat username.
			username = username.substring(0, username.indexOf("tmisousou"));

			// An empty buffer means this is the first id, which gets no leading comma.
			if (userids.toString().equals(""))
				userids.append(username);
			else
				userids.append("," + username);
		}

		if (!userids.toString().equals("")) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("userid", userids.toString()));
			NetFactory.instance().commonHttpCilent(LoadUserHandler, this,
					Config.URL_BATCH_GET_USERS, list);
		}
	}

	/**
	 * Created with the activity on the main thread, so replies are handled there. A pageitem above
	 * zero means an "item" array of users with userid, name and photo. Each becomes an EaseUser
	 * whose username is userid plus "tmisousou" and whose initial letter comes from PingYinUtil
	 * applied to the name.
	 */
	Handler LoadUserHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				Map map = (Map) msg.obj;
				String result = map.get("result").toString();
				// Each reply replaces the contacts of the one before.
				list.clear();

				try {
					JSONObject jo = new JSONObject(result);
					int pageitem = jo.getInt("pageitem");
					if (pageitem > 0) {
						JSONArray ja = jo.getJSONArray("item");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject tmp = ja.getJSONObject(i);

							EaseUser eu = new EaseUser(tmp.getString("userid")
									+ "tmisousou");
							eu.setNick(tmp.getString("name"));
							eu.setInitialLetter(PingYinUtil.getFirstSpell(tmp
									.getString("name")));
							eu.setAvatar(tmp.getString("photo"));
							list.add(eu);
						}
					}

				} catch (JSONException e) {
					// A malformed reply discards any users already parsed, so a partial list is
					// never stored.
					list.clear();
				}

				// Orders contacts by initial letter; entries with letters W, L, Z end up L, W, Z.
				// compareTo needs a non-null letter on every entry.
				Collections.sort(list, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						EaseUser p1 = (EaseUser) o1;
						EaseUser p2 = (EaseUser) o2;
						return p1.getInitialLetter().compareTo(
								p2.getInitialLetter());
					}
				});

				DemoHelper.getInstance().updateContactList(list);

				break;

			}
		}

	};

	/**
	 * Receives the binding started in getlocationServive; the binder's getService publishes the
	 * service through the static locationService.
	 */
	public ServiceConnection locationConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			locationService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			locationService = ((LocationService.MyBinder) service).getService();
		}
	};

	/**
	 * requestWindowFeature must come before setContentView, and LoadView needs the inflated
	 * layout. The daos are created before anything can call getUnreadAddressCountTotal.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		getlocationServive();

		BaseAction.initSystemBar(this);

		inviteMessgeDao = new InviteMessgeDao(this);
		userDao = new UserDao(this);
		// 初始化页面控件
		LoadView();

		// Starts the update check; the listener below shows the update dialog only for status 0.
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(true);

		UmengUpdateAgent.setDownloadListener(null);

		UmengUpdateAgent.setDialogListener(null);

		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {

				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(
							getApplicationContext(), updateInfo);
					break;

				}

			}
		});

		// 注册广播接收
		receiveBroadCast = new ReceiveBroadCast();
		// Listens for the "com.talrarex.tmi.finish" action; finish unregisters this receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talrarex.tmi.finish");
		registerReceiver(receiveBroadCast, filter);

		// 加载用户信息
		new Thread() {
			// Waits half a second before asking for contact profiles; an interrupt just cuts the
			// wait short.
			public void run() {
				super.run();

				try {
					sleep(500);
				} catch (InterruptedException e) {
				}
				// 加载联系人信息
				LoadUserData();
			}
		}.start();

	}

	/**
	 * Registered in onCreate and unregistered in finish.
	 */
	class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String flag = intent.getStringExtra("flag");
			// A "com.talrarex.tmi.finish" broadcast without a "flag" extra closes this activity. Any
			// flag value reloads contacts instead.
			if (flag == null) {
				finish();
			} else {
				LoadUserData();
			}

		}

	}

	@Override
	public void finish() {
		super.finish();
		try {
			unregisterReceiver(receiveBroadCast);
			unbindService(locationConnection);
		} catch (Exception ex) {

		}

	}

	private ReceiveBroadCast receiveBroadCast;

	/**
	 * Binds LocationService with BIND_AUTO_CREATE from a new thread, so the service is created if
	 * it isn't running. The connection callbacks still arrive on the main thread.
	 */
	public void getlocationServive() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Intent mIntent = new Intent(getApplicationContext(),
						LocationService.class);
				bindService(mIntent, locationConnection, BIND_AUTO_CREATE);
			}
		});
		thread.start();
	}

	/**
	 * Picks the request by AppCfg.LoginType. With "1", the stored user name and password go to the
	 * login endpoint, only when both are non-empty, and handler gets the reply. With "2", the
	 * third-party token and type are sent and third_login gets the reply. Any other type sends
	 * nothing.
	 */
	private void login() {

		String userName = AppCfg._instance.userName;
		String pwd = AppCfg._instance.password;

		if (AppCfg._instance.LoginType.equals("1")) {
			if (!userName.equals("") && !pwd.equals("")) {

				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("username", userName));
				list.add(new BasicNameValuePair("password", pwd));
				list.add(new BasicNameValuePair("identify", ""));

				NetFactory.instance().commonHttpCilent(handler,
						getApplicationContext(), Config.URL_LOGIN_USER, list);
			}
		} else if (AppCfg._instance.LoginType.equals("2")) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("uid", AppCfg._instance.ThirdToken));
			list.add(new BasicNameValuePair("type", AppCfg._instance.ThirdType));
			list.add(new BasicNameValuePair("nickname", ""));
			list.add(new BasicNameValuePair("photo", ""));
			NetFactory.instance().commonHttpCilent(third_login,
					getApplicationContext(), Config.URL_THIRD_REQUEST_TOKEN,
					list);
		}

	}

	/**
	 * Handles the third-party login reply. Code 101 shows a timeout toast. Code 0 URL-decodes the
	 * result as UTF-8, parses it into the current user and saves, then rebuilds the tabs for the
	 * logged-in or logged-out state. A parse failure leaves the previous current user in place.
	 */
	Handler third_login = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;

			// 网络不可用
			case 101:
				Toast.makeText(getApplicationContext(), "登录超时",
						Toast.LENGTH_SHORT).show();
				break;

			case 0:
				Map map = (Map) msg.obj;
				// Prefixing an empty string turns a missing result into the text "null" instead of
				// throwing.
				String resultText = "" + map.get("result");
				String result = resultText;
				try {

					result = URLDecoder.decode(resultText, "utf-8");

					JSONObject jo = new JSONObject(result);
					UserBean user = new UserBean();
					user.init(jo);

					AppCfg._instance.setCurrentUser(user);
				} catch (Exception ex) {

				}

				userStateChange = true;
				AppCfg._instance.save();

				userStateChange = true;
				AppCfg._instance.save();

				UserBean user = AppCfg._instance.getCurrentUser();
				if (user == null) {
					login = false;

					// The selected tab index is saved before clearAllTabs and fillTab rebuild the
					// host, then restored, so the user stays on the same tab.
					int index = tabHost.getCurrentTab();

					tabHost.setCurrentTab(0);
					tabHost.clearAllTabs();

					fillTab();

					tabHost.setCurrentTab(index);

				} else {
					login = true;
					int index = tabHost.getCurrentTab();

					tabHost.setCurrentTab(0);
					tabHost.clearAllTabs();

					fillTab();

					tabHost.setCurrentTab(index);
				}

				break;

			}
		};
	};
	/**
	 * Handles the password login reply like third_login's success branch but without rebuilding
	 * the tabs. The raised userStateChange lets onResume do that later.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;

			case 0:
				Map map = (Map) msg.obj;
				String resultText = "" + map.get("result");
				String result = resultText;
				try {
					result = URLDecoder.decode(resultText, "utf-8");

					JSONObject jo = new JSONObject(result);
					UserBean user = new UserBean();
					user.init(jo);

					AppCfg._instance.setCurrentUser(user);
				} catch (Exception ex) {

				}

				userStateChange = true;
				AppCfg._instance.save();

				AppCfg._instance.getCurrentUser();

				break;

			}
		};
	};

	/**
	 * True when changeState or third_login last found a current user.
	 */
	boolean login = false;

	/**
	 * Binds the five panels and their icons and routes panel clicks to onClick. It then builds the
	 * tabs and highlights the first panel to match the first tab shown.
	 */
	private void LoadView() {
		ll_panel1 = (LinearLayout) findViewById(R.id.ll_panel1);
		ll_panel2 = (LinearLayout) findViewById(R.id.ll_panel2);
		ll_panel3 = (LinearLayout) findViewById(R.id.ll_panel3);
		ll_panel4 = (LinearLayout) findViewById(R.id.ll_panel4);
		ll_panel5 = (LinearLayout) findViewById(R.id.ll_panel5);

		img_panel1 = (ImageView) findViewById(R.id.img_panel1);
		img_panel2 = (ImageView) findViewById(R.id.img_panel2);
		img_panel3 = (ImageView) findViewById(R.id.img_panel3);
		img_panel4 = (ImageView) findViewById(R.id.img_panel4);
		img_panel5 = (ImageView) findViewById(R.id.img_panel5);

		ll_panel1.setOnClickListener(this);
		ll_panel2.setOnClickListener(this);
		ll_panel3.setOnClickListener(this);
		ll_panel4.setOnClickListener(this);
		ll_panel5.setOnClickListener(this);

		fillTab();

		changeColor(R.id.ll_panel1);
	}

	private InviteMessgeDao inviteMessgeDao;
	private UserDao userDao;

	public void updateUnreadAddressLable() {
		runOnUiThread(new Runnable() {
			public void run() {
				getUnreadAddressCountTotal();
			}
		});
	}

	/**
	 * 获取未读申请与通知消息
	 */
	public int getUnreadAddressCountTotal() {
		// Counts unread invitation messages through the dao created in onCreate.
		return inviteMessgeDao.getUnreadMessagesCount();
	}

	private void AddFriends() {
		try {
			EMClient.getInstance().contactManager().addContact("testuser", "测试消息04-17");
		} catch (HyphenateException e) {
			e.printStackTrace();
		}
	}

	private void getFriends() {
		Map<String, EaseUser> userlist = DemoHelper.getInstance().getContactList();

		System.out.println("获取的好友列表为：" + userlist.toString());

		new Thread() {

			@Override
			public void run() {
				try {

					List<String> usernames = EMClient.getInstance().contactManager().getAllContactsFromServer();

					System.out.println("获取的好友列表为：" + usernames.get(0));

				} catch (HyphenateException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Adds the five tabs in panel order, each hosting the given activity through an Intent. Each
	 * tag must match the tag onClick passes to setCurrentTabByTag. Callers that rebuild must clear
	 * the host first, or the tabs are appended again.
	 */
	private void fillTab() {
		tabHost = getTabHost();

		Intent intent;
		TabHost.TabSpec spec;

		intent = new Intent().setClass(this, WelcomePanel.class);
		spec = tabHost.newTabSpec("首页").setIndicator("首页").setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, ConversationListActivity.class);
		spec = tabHost.newTabSpec("觅聊").setIndicator("觅聊").setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, ContactListAct.class);
		spec = tabHost.newTabSpec("通讯录").setIndicator("通讯录").setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, TmiPanel.class);
		spec = tabHost.newTabSpec("T觅").setIndicator("T觅").setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, MySelfPanel1.class);
		spec = tabHost.newTabSpec("我的").setIndicator("我的").setContent(intent);
		tabHost.addTab(spec);
	}

	@Override
	protected void onResume() {
		super.onResume();

		changeState();
	}

	/**
	 * Runs once per raised flag: it clears userStateChange, rebuilds the tabs and restores the
	 * selected index. With a current user it reloads contacts first.
	 */
	private void changeState() {
		if (userStateChange == false)
			return;
		userStateChange = false;

		UserBean user = AppCfg._instance.getCurrentUser();
		// 如果没有登录
		if (user == null) {
			login = false;

			int index = tabHost.getCurrentTab();

			tabHost.setCurrentTab(0);
			tabHost.clearAllTabs();

			fillTab();

			tabHost.setCurrentTab(index);

		} else {
			// 加载联系人信息
			LoadUserData();
			login = true;
			int index = tabHost.getCurrentTab();

			tabHost.setCurrentTab(0);
			tabHost.clearAllTabs();

			fillTab();

			tabHost.setCurrentTab(index);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("conflict", false))
			showConflictDialog();
		else if (intent.getBooleanExtra("account_removed", false))
			showAccountRemovedDialog();
	}

	/**
	 * Kept so a repeated intent reuses the builder; each OK handler sets its builder back to null.
	 */
	private AlertDialog.Builder conflictBuilder;
	private AlertDialog.Builder accountRemovedBuilder;

	/**
	 * 显示帐号在别处登录dialog
	 */
	private void showConflictDialog() {

		// Logs out before anything else, so the session ends even when the activity is finishing
		// and no dialog appears.
		DemoHelper.getInstance().logout(false, null);
		String st = getResources().getString(R.string.Logoff_notification);
		if (!isFinishing()) {

			try {
				if (conflictBuilder == null)
					conflictBuilder = new AlertDialog.Builder(this);
				conflictBuilder.setTitle(st);
				conflictBuilder.setMessage(R.string.connect_conflict);
				conflictBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						conflictBuilder = null;
						finish();
						Intent intent = new Intent(MainActivity.this, LoginActivity.class);
						// NEW_TASK with CLEAR_TASK drops the existing task, so the login screen
						// starts alone in a fresh one.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				});
				// Not cancelable, so only OK dismisses it, and that leads to the login screen.
				conflictBuilder.setCancelable(false);
				conflictBuilder.create().show();
			} catch (Exception e) {

			}

		}

	}

	/**
	 * 帐号被移除的dialog
	 */
	private void showAccountRemovedDialog() {
		// Same flow as the conflict dialog, but the login screen starts without clearing the task.
		DemoHelper.getInstance().logout(false, null);
		String st5 = getResources().getString(R.string.Remove_the_notification);
		if (!isFinishing()) {

			try {
				if (accountRemovedBuilder == null)
					accountRemovedBuilder = new AlertDialog.Builder(this);
				accountRemovedBuilder.setTitle(st5);
				accountRemovedBuilder.setMessage("帐号被移除");
				accountRemovedBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						accountRemovedBuilder = null;
						finish();
						startActivity(new Intent(MainActivity.this, LoginActivity.class));
					}
				});
				accountRemovedBuilder.setCancelable(false);
				accountRemovedBuilder.create().show();
			} catch (Exception e) {

			}

		}

	}

	// 切换底部图标，当前选中的tab显示选中状态的图标
	private void changeColor(int panelId) {
		// Sets all five icons each time, with the selected one in its bb-prefixed variant, so the
		// previous highlight is reset. An id outside the five panels changes nothing.
		switch (panelId) {
		case R.id.ll_panel1:
			img_panel1.setImageResource(R.drawable.bbhome);
			img_panel2.setImageResource(R.drawable.bchat);
			img_panel3.setImageResource(R.drawable.bcontact);
			img_panel4.setImageResource(R.drawable.btmi);
			img_panel5.setImageResource(R.drawable.bmy);
			break;

		case R.id.ll_panel2:
			img_panel1.setImageResource(R.drawable.bhome);
			img_panel2.setImageResource(R.drawable.bbchat);
			img_panel3.setImageResource(R.drawable.bcontact);
			img_panel4.setImageResource(R.drawable.btmi);
			img_panel5.setImageResource(R.drawable.bmy);
			break;
		case R.id.ll_panel3:
			img_panel1.setImageResource(R.drawable.bhome);
			img_panel2.setImageResource(R.drawable.bchat);
			img_panel3.setImageResource(R.drawable.bbcontact);
			img_panel4.setImageResource(R.drawable.btmi);
			img_panel5.setImageResource(R.drawable.bmy);
			break;
		case R.id.ll_panel4:
			img_panel1.setImageResource(R.drawable.bhome);
			img_panel2.setImageResource(R.drawable.bchat);
			img_panel3.setImageResource(R.drawable.bcontact);
			img_panel4.setImageResource(R.drawable.bbtmi);
			img_panel5.setImageResource(R.drawable.bmy);
			break;
		case R.id.ll_panel5:
			img_panel1.setImageResource(R.drawable.bhome);
			img_panel2.setImageResource(R.drawable.bchat);
			img_panel3.setImageResource(R.drawable.bcontact);
			img_panel4.setImageResource(R.drawable.btmi);
			img_panel5.setImageResource(R.drawable.bbmy);
			break;
		}
	}

	/**
	 * Time of the last back press that showed the toast. Starting at 0 makes the first press
	 * always show it.
	 */
	private long firstime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 如果是返回键
			long secondtime = System.currentTimeMillis();
			if (secondtime - firstime > 3000) {// 再按一次退出的时间间隔
				Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
				firstime = System.currentTimeMillis();
				return true;
			}
		}
		// Held-key repeats inside the window are consumed without opening another dialog.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			new AlertDialog.Builder(this).setTitle("退出").setMessage("退出后无法接收到消息,确认要退出吗？")
					.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							moveTaskToBack(true);
						}
					}).setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}

		// Back stays here: the default handling would finish the screen behind the exit dialog.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.ll_panel1) {
			changeColor(v.getId());
			tabHost.setCurrentTabByTag("首页");
		} else if (v.getId() == R.id.ll_panel2) {

			Intent intent = new Intent();
			intent.setAction("action_contact_changed");
			sendBroadcast(intent);

			changeColor(v.getId());
			tabHost.setCurrentTabByTag("觅聊");

			intent.setAction("com.talrarex.tmi.conversation.notice");
			sendBroadcast(intent);
		} else if (v.getId() == R.id.ll_panel3) {

			changeColor(v.getId());
			tabHost.setCurrentTabByTag("通讯录");

			Intent intent = new Intent();
			intent.setAction("action_contact_changed");
			sendBroadcast(intent);

		} else if (v.getId() == R.id.ll_panel4) {
			changeColor(v.getId());
			tabHost.setCurrentTabByTag("T觅");
			UserBean user = AppCfg._instance.getCurrentUser();
			if (user!=null) {
				LoadData();
			}
		} else if (v.getId() == R.id.ll_panel5) {
			changeColor(v.getId());
			tabHost.setCurrentTabByTag("我的");
		}

	}

	/**
	 * Posts the current user's uid to the user info endpoint. A current user must exist, as
	 * onClick checks before calling.
	 */
	private void LoadData() {
		// 获取当前用户信息

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("uid",
				AppCfg._instance.getCurrentUser().getUid() + ""));

		NetFactory.instance().commonHttpCilent(userInfo,
				getApplicationContext(), Config.URL_GET_USERINFO, list);

	}

	/**
	 * Replaces the current user with the fetched profile, copying over the old token because the
	 * reply is parsed into a new UserBean. Unlike the login handlers, the result is not
	 * URL-decoded, and nothing is saved here. Any parse or lookup failure keeps the previous user.
	 */
	Handler userInfo = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Map map = (Map) msg.obj;
				String result = "" + map.get("result");
				try {
					JSONObject jo = new JSONObject(result);
					UserBean user = new UserBean();
					user.init(jo);
					user.setToken(AppCfg._instance.getCurrentUser().getToken());
					AppCfg._instance.setCurrentUser(user);
				} catch (Exception e) {

				}

				break;

			}
		}

	};

}
