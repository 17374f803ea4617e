/*
 * Binds each map of the list passed in to a row with an icon, a title and a time, reusing rows
 * through a ViewHolder tag. The adapter stores the caller's list reference, so the caller changes
 * that list and then notifies the adapter.
 */
package com.talrarex.tmi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.util.ImageLoaders;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the app notice / app news list: maps with "title", "time" and "icon" (an image URL); "id" and "url" are
 * read by the screen.
 */
public class AppNoticeAdapter extends BaseAdapter {
	Context context;
	ArrayList<Map> list;
	private ImageLoaders imageLoaders;

	class ViewHolder {
		ImageView iv_icon;
		TextView tv_title, tv_time;
	}

	public AppNoticeAdapter(Context c, ArrayList<Map> list1) {
		context = c;
		list = list1;
		// Each loaded bitmap is set on the ImageView it was requested for.
		imageLoaders = new ImageLoaders(context, new ImageLoaders.ImageLoaderListener() {
			@Override
			public void onImageLoad(View v, Bitmap bmp, String url) {
				((ImageView) v).setImageBitmap(bmp);
			}
		});
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not the maps' "id" values.
		return position;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		Map map = list.get(index);
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.app_notice_list_item, parent, false);
			holder.iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
			holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Clearing first stops a reused row from showing the previous item's icon until the new
		// one loads.
		holder.iv_icon.setImageBitmap(null);
		// A missing key gives the string "null", because of the concatenation.
		imageLoaders.loadImage(holder.iv_icon, map.get("icon") + "");
		holder.tv_title.setText(map.get("title") + "");
		holder.tv_time.setText(map.get("time") + "");
		return view;
	}
}
