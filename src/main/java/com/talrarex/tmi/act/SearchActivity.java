/*
 * Shows a search screen with a grid of hot keywords fetched from the server and a list of past
 * searches kept in a serialized file under Config.PATH_SYSTEM_CACHE. Both views use the same inner
 * adapter type over a list of strings. Searching from the text box or by tapping an item opens
 * SearchUserActivity with the keyword and moves it to the top of the history. The history file is
 * rewritten on a text search, on clear and on the back key. The hot-keyword reply arrives on the
 * hotSearch Handler, which fills the grid.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oohla.android.utils.LogUtil;
import com.talrarex.tmi.R;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.SysUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchActivity extends BaseAction implements View.OnClickListener {
	private ImageView img_back;
	private EditText et_key;
	private TextView tv_search;
	private GridView gv_hot_search; // Hot Key
	private TextView tv_clear; // 清空历史搜索
	private ListView lv_history;
	/**
	 * keyAdapter backs the hot-keyword grid and historyAdapter the history list; only
	 * historyAdapter's list is saved to disk.
	 */
	private MyAdapter keyAdapter, historyAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_act);
		this.initSystemBar(this);
		LoadView();
		LoadData();
	}

	private void LoadData() {
		keyAdapter = new MyAdapter();
		historyAdapter = new MyAdapter();

		gv_hot_search.setAdapter(keyAdapter);
		lv_history.setAdapter(historyAdapter);

		// Hot keywords load asynchronously over the network, while history is read synchronously
		// from the file.
		InitHotSearch();
		InitHistory();
	}

	private void InitHistory() {
		List<String> list = LoadHistory();
		historyAdapter.setKeyList(list);
		historyAdapter.notifyDataSetChanged();
	}

	private void InitHotSearch() {
		// 准备参数
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// The request carries an empty userName; the reply arrives on hotSearch.
		list.add(new BasicNameValuePair("userName", ""));
		// 发起请求
		NetFactory.instance().commonHttpCilent(hotSearch, context,Config.URL_GET_GOODS_KEYWORDS, list);
	}

	Handler hotSearch = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Only what 0 is handled. The "result" string is parsed as a JSON array whose objects
			// each supply a "name", so [{"name":"a"},{"name":"b"}] yields grid items a and b. The
			// list is installed only after the whole loop succeeds, so a JSONException leaves the
			// grid as it was.
			case 0: {
				try {
					Map<String, Object> map = (Map<String, Object>) msg.obj;
					String result = map.get("result").toString();
					JSONArray ja = new JSONArray(result);
					List<String> keyList = new ArrayList<String>();
					for (int i = 0; i < ja.length(); i++) {
						keyList.add(ja.getJSONObject(i).getString("name"));
					}
					keyAdapter.setKeyList(keyList);
					keyAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
				}
				break;
			}
			}
		};
	};

	private void LoadView() {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back = (ImageView) findViewById(R.id.img_back);
		et_key = (EditText) findViewById(R.id.et_key);
		tv_search = (TextView) findViewById(R.id.tv_search);
		gv_hot_search = (GridView) findViewById(R.id.gv_hot_search);
		tv_clear = (TextView) findViewById(R.id.tv_clear);
		lv_history = (ListView) findViewById(R.id.lv_history);

		img_back.setOnClickListener(this);
		tv_search.setOnClickListener(this);
		tv_clear.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back: {
			finish();
			break;
		}
		case R.id.tv_search: {
			String key = et_key.getText().toString();
			// Empty text is ignored; otherwise the key goes to the top of the history, which is
			// saved before the results screen opens.
			if (!key.equals("")) {
				historyAdapter.addKeyword(key);
				historyAdapter.notifyDataSetChanged();
				saveHistory(historyAdapter.getKeyList());
				searchEvent(key);
			}

			break;
		}
		case R.id.tv_clear: {
			// Clears the adapter's own list in place, so both the view and the saved file end up
			// empty.
			historyAdapter.getKeyList().clear();
			historyAdapter.notifyDataSetChanged();
			saveHistory(historyAdapter.getKeyList());
			break;
		}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key saves the history, finishes and reports the key as handled; other keys get
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backEvent();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private void backEvent() {
		saveHistory(historyAdapter.getKeyList());
		finish();
	}

	/**
	 * Posts empty userName and PassWord pairs under the "LOGIN" method string; the reply goes to
	 * handler, which reacts only to a timeout (101).
	 */
	public void Login() {
		// 准备参数
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("userName", "")); // 用户名
		list.add(new BasicNameValuePair("PassWord", "")); // 密码
		// 发起请求
		NetFactory.instance().commonHttpCilent(handler, context, "LOGIN", list);
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: {
				@SuppressWarnings("unchecked")
				Map<String, Object> obj = (Map<String, Object>) msg.obj;

				break;
			}
			case 101: {
				AlertMsgL("超时");
				break;
			}
			}
		};
	};

	private void searchEvent(String key) {
		closeKeyboard(); // 关闭软键盘
		Intent intent = new Intent(this.context, SearchUserActivity.class);
		intent.putExtra("keywords", key);
		startActivity(intent);
	}

	/**
	 * List-backed adapter used for both keyword views. setKeyList stores the given list reference,
	 * so edits made through getKeyList() change what the adapter shows.
	 */
	private class MyAdapter extends BaseAdapter {

		private List<String> keyList = new ArrayList<String>();

		public void setKeyList(List<String> keyList) {
			this.keyList = keyList;
		}

		public List<String> getKeyList() {
			return keyList;
		}

		/** 若存在，则去重 */
		public void addKeyword(String keyword) {
			if (keyList.contains(keyword)) {
				keyList.remove(keyword);
			}
			keyList.add(0, keyword);
		}

		@Override
		public int getCount() {
			return keyList.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns the position, not the keyword.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			TextView tv_title;
			// A recycled row reuses the TextView stored in its tag, avoiding a findViewById call
			// on every bind.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.search_key_item, null);
				tv_title = (TextView) view.findViewById(R.id.titleTV);
				view.setTag(tv_title);
			} else {
				tv_title = (TextView) view.getTag();
			}
			final String key = keyList.get(i);
			tv_title.setText(key);
			// Tapping any row, hot or history, searches that key and moves it to the top of the
			// history; this path does not call saveHistory.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchEvent(key);
					historyAdapter.addKeyword(key);
					historyAdapter.notifyDataSetChanged();
				}
			});
			return view;
		}
	}

	/**
	 * Writes the whole list as one Java-serialized object, replacing the previous file; write
	 * failures are swallowed without any message.
	 */
	private void saveHistory(List<String> keywordList) {
		String path = Config.PATH_SYSTEM_CACHE + "/" + "keyword_list.dat";
		ObjectOutputStream outStream = null;
		try {
			outStream = new ObjectOutputStream(new FileOutputStream(path));
			outStream.writeObject(keywordList);
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	@SuppressWarnings("unchecked")
	private List<String> LoadHistory() {
		// Starts from an empty list, which is returned when the file is missing or reading it
		// fails.
		List<String> keywordList = new ArrayList<String>();

		String path = Config.PATH_SYSTEM_CACHE + "/" + "keyword_list.dat";
		File file = new File(path);
		if (!file.exists())
			LogUtil.debug("no cache keyword_list");
		else {
			ObjectInputStream inputStream;
			try {
				inputStream = new ObjectInputStream(new FileInputStream(path));
				keywordList = (List<String>) inputStream.readObject();
				inputStream.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (ClassNotFoundException e) {
			}
		}
		return keywordList;
	}

}
