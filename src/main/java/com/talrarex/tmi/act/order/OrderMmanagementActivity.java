/*
 * Shows an order-management screen with five tab buttons above a ViewPager of order-list
 * fragments. onCreate works out a one-tab-wide indicator size from the screen width, then initView
 * binds the views and installs the pager adapter, and addListener hooks page changes. initView
 * must run before addListener because addListener uses the viewPager that initView assigns.
 * Tapping a tab moves the pager to that page, and any page selection, by tap or swipe, checks the
 * matching button, colors it red and turns the other four gray.
 */
package com.talrarex.tmi.act.order;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.talrarex.tmi.R;
import com.talrarex.tmi.act.BaseAction;
import com.talrarex.tmi.util.SysUtils;

/**
 * 订单管理
 */
@SuppressLint("NewApi")
public class OrderMmanagementActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Tab buttons and pages share one fixed index order (all_order 0, no_confirmed 1, confirmed 2,
	 * receiving 3, disable 4), which onClick, onPageSelected and FragmentAdapter.getItem all rely
	 * on.
	 */
	private ViewPager viewPager;
	private RadioButton all_order, no_confirmed, confirmed, receiving, disable;

	private ImageView imageView, img_back;

	/**
	 * Width in pixels of one tab, a fifth of the screen width; onCreate sets it before initView
	 * reads it for the indicator's layout.
	 */
	private int imgWidth = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		BaseAction.initSystemBar(this);
		
		setContentView(R.layout.order_mmanagement);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int screenWidth = dm.widthPixels;
		// Integer division drops any remainder: a 1080-pixel-wide screen gives 216, a 1081-pixel
		// one also gives 216.
		imgWidth = screenWidth / 5;
		
		initView();
		addListener();
	}

	private void initView() {
		// From API 19 the root layout gets top padding equal to the value SysUtils.getStatusHeight
		// returns, so the content starts below the status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			LinearLayout ll = (LinearLayout)findViewById(R.id.ll);
			ll.setPadding(0,SysUtils.getStatusHeight(this),0,0);
		}
		viewPager = (ViewPager) findViewById(R.id.pager);
		all_order = (RadioButton) findViewById(R.id.all_order);
		no_confirmed = (RadioButton) findViewById(R.id.no_confirmed);
		confirmed = (RadioButton) findViewById(R.id.confirmed);
		receiving = (RadioButton) findViewById(R.id.receiving);
		disable = (RadioButton) findViewById(R.id.disable);
		imageView = (ImageView) findViewById(R.id.img1);
		img_back = (ImageView) findViewById(R.id.img_back);

		// The indicator is one tab wide and 5 pixels tall, pinned to the parent's bottom.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				imgWidth, 5);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		imageView.setLayoutParams(params);
		imageView.setVisibility(View.GONE);
		
		img_back.setOnClickListener(this);
		all_order.setOnClickListener(this);
		no_confirmed.setOnClickListener(this);
		confirmed.setOnClickListener(this);
		receiving.setOnClickListener(this);
		disable.setOnClickListener(this);

		// The adapter uses the support fragment manager, which holds the page fragments once
		// created.
		FragmentAdapter adapter = new FragmentAdapter(
				getSupportFragmentManager());
		viewPager.setAdapter(adapter);
	}

	private void addListener() {
		// Only onPageSelected acts; the scroll callbacks do nothing.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Each case checks the button for the page and repaints all five texts, the
				// selected one red and the rest gray; swiping to page 2, for example, checks
				// confirmed and grays all_order, no_confirmed, receiving and disable.
				switch (position) {
				case 0:
					all_order.setChecked(true);
					all_order.setTextColor(getResources().getColorStateList(
							R.color.red));
					no_confirmed.setTextColor(getResources().getColorStateList(
							R.color.gray));
					confirmed.setTextColor(getResources().getColorStateList(
							R.color.gray));
					receiving.setTextColor(getResources().getColorStateList(
							R.color.gray));
					disable.setTextColor(getResources().getColorStateList(
							R.color.gray));
					break;
				case 1:
					no_confirmed.setChecked(true);
					all_order.setTextColor(getResources().getColorStateList(
							R.color.gray));
					no_confirmed.setTextColor(getResources().getColorStateList(
							R.color.red));
					confirmed.setTextColor(getResources().getColorStateList(
							R.color.gray));
					receiving.setTextColor(getResources().getColorStateList(
							R.color.gray));
					disable.setTextColor(getResources().getColorStateList(
							R.color.gray));
					break;
				case 2:
					confirmed.setChecked(true);
					all_order.setTextColor(getResources().getColorStateList(
							R.color.gray));
					no_confirmed.setTextColor(getResources().getColorStateList(
							R.color.gray));
					confirmed.setTextColor(getResources().getColorStateList(
							R.color.red));
					receiving.setTextColor(getResources().getColorStateList(
							R.color.gray));
					disable.setTextColor(getResources().getColorStateList(
							R.color.gray));
					break;
				case 3:
					receiving.setChecked(true);
					all_order.setTextColor(getResources().getColorStateList(
							R.color.gray));
					no_confirmed.setTextColor(getResources().getColorStateList(
							R.color.gray));
					confirmed.setTextColor(getResources().getColorStateList(
							R.color.gray));
					receiving.setTextColor(getResources().getColorStateList(
							R.color.red));
					disable.setTextColor(getResources().getColorStateList(
							R.color.gray));
					break;
				case 4:
					disable.setChecked(true);
					all_order.setTextColor(getResources().getColorStateList(
							R.color.gray));
					no_confirmed.setTextColor(getResources().getColorStateList(
							R.color.gray));
					confirmed.setTextColor(getResources().getColorStateList(
							R.color.gray));
					receiving.setTextColor(getResources().getColorStateList(
							R.color.gray));
					disable.setTextColor(getResources().getColorStateList(
							R.color.red));
					break;

				default:
					break;
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		// Back closes the activity. Each tab passes its index to setCurrentItem, which fires
		// onPageSelected when the page changes, so tab colors are only set there.
		switch (v.getId()) {
		case R.id.img_back:  
			finish();
			break;
		case R.id.all_order:
			viewPager.setCurrentItem(0);
			break;
		case R.id.no_confirmed:
			viewPager.setCurrentItem(1);
			break;
		case R.id.confirmed:
			viewPager.setCurrentItem(2);
			break;
		case R.id.receiving:
			viewPager.setCurrentItem(3);
			break;
		case R.id.disable:
			viewPager.setCurrentItem(4);
			break;
		default:
			break;
		}
	}

	/**
	 * FragmentPagerAdapter calls getItem only when the manager does not already hold the fragment
	 * for a position, so each page is built once and then reused.
	 */
	public class FragmentAdapter extends FragmentPagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			// Positions outside 0 to 4 leave fragment null; getCount keeps the pager inside that
			// range.
			switch (position) {
			case 0:
				fragment = new AllOrderFragment();
				break;
			case 1:
				fragment = new NoPayOrderFragment();
				break;
			case 2:
				fragment = new NoSendOrderFragment();
				break;
			case 3:
				fragment = new SendOrderFragment();
				break;
			case 4:
				fragment = new FinishOrderFragment();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Must match the five tab buttons and the five getItem cases.
			return 5;
		}
	}
}
