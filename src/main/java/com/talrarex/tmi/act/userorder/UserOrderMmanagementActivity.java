/*
 * Hosts the user's order lists as five pages in a ViewPager, one per order-status filter, with
 * five radio buttons acting as tabs. Tapping a tab calls setCurrentItem with that tab's index.
 * Selecting a page, by tap or by swipe, checks the matching button, colours it red and colours the
 * other four gray. The tab index in onClick, the page index in FragmentAdapter.getItem and the
 * case in onPageSelected must stay in step, or a tab would show the wrong list.
 */
package com.talrarex.tmi.act.userorder;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.talrarex.tmi.R;
import com.talrarex.tmi.act.BaseAction;
import com.talrarex.tmi.util.SysUtils;

//用户订单管理
@SuppressLint("NewApi")
public class UserOrderMmanagementActivity extends FragmentActivity implements OnClickListener{

	private ImageView img_back;
	/**
	 * Tabs in page order: all_order 0, no_confirmed 1, confirmed 2, receiving 3, disable 4.
	 */
	private RadioButton all_order,no_confirmed,confirmed,receiving,disable;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; Android throws if the content is
		// added first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		BaseAction.initSystemBar(this);
		setContentView(R.layout.user_order_mmanagement);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		initView();
		addListener();
	}
	private void initView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		viewPager=(ViewPager) findViewById(R.id.pager);
		all_order=(RadioButton) findViewById(R.id.all_order);
		no_confirmed=(RadioButton) findViewById(R.id.no_confirmed);
		confirmed=(RadioButton) findViewById(R.id.confirmed);
		receiving=(RadioButton) findViewById(R.id.receiving);
		disable=(RadioButton) findViewById(R.id.disable);
		img_back=(ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);
		all_order.setOnClickListener(this);
		no_confirmed.setOnClickListener(this);
		confirmed.setOnClickListener(this);
		receiving.setOnClickListener(this);
		disable.setOnClickListener(this);
		// FragmentPagerAdapter keeps the fragments it creates in the fragment manager, so getItem
		// normally runs once per page index and later visits reuse that instance.
		FragmentAdapter adapter=new FragmentAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
	}
	private void addListener() {
		// The listener fires both for swipes and for setCurrentItem calls from onClick, so the
		// colouring here covers both paths. setChecked is needed for swipes, where no button was
		// tapped. The listener is not called for the initial page, so tab 0 starts with whatever
		// check and colour the layout gives it.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override 
			public void onPageSelected(int position) {
				// Each case checks one button, colours it red and colours the other four gray; for
				// example, position 2 turns confirmed red.
				switch (position) {
				case 0:
					all_order.setChecked(true);
					all_order.setTextColor(getResources().getColorStateList(R.color.red));
					no_confirmed.setTextColor(getResources().getColorStateList(R.color.gray));
					confirmed.setTextColor(getResources().getColorStateList(R.color.gray));
					receiving.setTextColor(getResources().getColorStateList(R.color.gray));
					disable.setTextColor(getResources().getColorStateList(R.color.gray));
					break;
				case 1:
					no_confirmed.setChecked(true);
					all_order.setTextColor(getResources().getColorStateList(R.color.gray));
					no_confirmed.setTextColor(getResources().getColorStateList(R.color.red));
					confirmed.setTextColor(getResources().getColorStateList(R.color.gray));
					receiving.setTextColor(getResources().getColorStateList(R.color.gray));
					disable.setTextColor(getResources().getColorStateList(R.color.gray));
					break;
				case 2:
					confirmed.setChecked(true);
					all_order.setTextColor(getResources().getColorStateList(R.color.gray));
					no_confirmed.setTextColor(getResources().getColorStateList(R.color.gray));
					confirmed.setTextColor(getResources().getColorStateList(R.color.red));
					receiving.setTextColor(getResources().getColorStateList(R.color.gray));
					disable.setTextColor(getResources().getColorStateList(R.color.gray));
					break;
				case 3:
					receiving.setChecked(true);
					all_order.setTextColor(getResources().getColorStateList(R.color.gray));
					no_confirmed.setTextColor(getResources().getColorStateList(R.color.gray));
					confirmed.setTextColor(getResources().getColorStateList(R.color.gray));
					receiving.setTextColor(getResources().getColorStateList(R.color.red));
					disable.setTextColor(getResources().getColorStateList(R.color.gray));
					break;
				case 4:
					disable.setChecked(true);
					all_order.setTextColor(getResources().getColorStateList(R.color.gray));
					no_confirmed.setTextColor(getResources().getColorStateList(R.color.gray));
					confirmed.setTextColor(getResources().getColorStateList(R.color.gray));
					receiving.setTextColor(getResources().getColorStateList(R.color.gray));
					disable.setTextColor(getResources().getColorStateList(R.color.red));
					break;
				default:
					break;
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	public class FragmentAdapter extends FragmentPagerAdapter {  
		  
	    public FragmentAdapter(FragmentManager fm) {  
	        super(fm);  
	    }
	    @Override 
		public Fragment getItem(int position) {
			// Positions outside 0 to 4 return null; getCount keeps the pager inside that range.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new UserAllOrderFragment();
				break;
			case 1:
				fragment = new UserNoPayOrderFragment();
				break;
			case 2:
				fragment = new UserNoSendOrderFragment();
				break;
			case 3:
				fragment = new UserNoReceiveOrderFragment();
				break;
			case 4:
				fragment = new UserNoAssessOrderFragment();
				break;
			default:
				break;
			}
			return fragment;
		}  
	    @Override  
	    public int getCount() {  
	        // Has to match the number of getItem cases and the number of tabs.
	        return 5;  
	    }  
	} 
	@Override
	public void onClick(View v) {
		// A tab click only moves the pager, and the colour update then arrives through
		// onPageSelected. Tapping the tab of the page already shown changes no colours, because
		// the page does not change.
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.all_order://点击全部
			viewPager.setCurrentItem(0);
			break;

		case R.id.no_confirmed://点击未确认
			viewPager.setCurrentItem(1);
			break;
		case R.id.confirmed://待发货
			viewPager.setCurrentItem(2);
			break;
		case R.id.receiving://待收货
			viewPager.setCurrentItem(3);
			break;
		case R.id.disable://待评价
			viewPager.setCurrentItem(4);
			break;
		default:
			break;
		}
	}
	
}
