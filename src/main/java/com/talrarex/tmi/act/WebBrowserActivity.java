/*
 * Loads one web address from the intent into a zoomable WebView under a title bar, and closes if
 * no address was passed. onCreate binds the views first because initWebSetting reads web_view, and
 * initData loads the page last.
 */
package com.talrarex.tmi.act;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.util.SysUtils;

public class WebBrowserActivity extends BaseAction implements View.OnClickListener {
	
	/**
	 * Intent extra keys that callers set for the address and the title.
	 */
	public static final String PARAM_URL = "param_url";
	public static final String PARAM_TITLE = "param_title";
	
	WebView web_view;
	TextView tv_title;
	ImageView img_back;
	String url;
	private final String HTTP = "http://";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_browser);
		initSystemBar(this);
		
		LoadView();
		initWebSetting();
		initData();
	}

	private void LoadView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll=(LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getIntent().getStringExtra(PARAM_TITLE));
		web_view = (WebView)findViewById(R.id.web_view);
		web_view.setVerticalScrollBarEnabled(true);//是否显示滚动条
		web_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		img_back=(ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);
	}
	
	private void initWebSetting() {
		WebSettings webSettings = web_view.getSettings();
		webSettings.setSupportZoom(true);          //支持缩放
		webSettings.setBuiltInZoomControls(true);  //启用内置缩放装置
		webSettings.setSupportZoom(true);
		// Wide viewport with overview mode lets the page lay out at its own width and open zoomed
		// out to fit the screen.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
	}
	
	private void initData() {
		url = getIntent().getStringExtra(PARAM_URL);
		// With no address there is nothing to show, so the screen closes at once.
		if(url == null || url.equals("")) {
			finish();
			return;
		}
		String title = getIntent().getStringExtra(PARAM_TITLE);
		// An address without its scheme gets http; an https one is kept as it is.
		if(!url.startsWith(HTTP) && !url.startsWith("https://"))
			url = HTTP + url + "/";
		web_view.loadUrl(url);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			this.finish();
			break;
		default:
			break;
		}
	}
	
}
