/*
 * Shows user maps as rows of photo, name, description and distance, reusing recycled rows through
 * a ViewHolder in each row's tag. Photos load later through one ImageLoaders instance, whose
 * callback sets the bitmap on the ImageView it was given. Tapping a row's message icon does
 * nothing here itself: it sends a message to the Handler passed in, and the screen decides what to
 * do with the user id.
 */
package com.talrarex.tmi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.util.ImageLoaders;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of a user list (recommended, nearby, searched): maps with "userid", "name", "photo", "desc" and "distance".
 * The chat control of a row posts what 100 with the row's userid to the screen's handler.
 */
public class WelcomeListAdapter extends BaseAdapter {
	Context context;
	ArrayList<HashMap> list;
	/**
	 * Receives what 100 with the tapped row's userid as a String obj. The message runs on the
	 * thread of this handler's looper.
	 */
	Handler callBack;
	private ImageLoaders imageLoaders;

	class ViewHolder {
		ImageView img_user, img_msg;
		TextView tv_name, tv_desc, tv_distances;
	}

	public WelcomeListAdapter(Context c, ArrayList<HashMap> list1, Handler handler) {
		context = c;
		list = list1;
		callBack = handler;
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
		return position;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		// final so that the click listener below can capture this row's map.
		final HashMap map = list.get(index);
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.welcome_list_item, parent, false);
			holder.img_user = (ImageView) view.findViewById(R.id.img_user);
			holder.img_msg = (ImageView) view.findViewById(R.id.img_msg);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_desc = (TextView) view.findViewById(R.id.tv_desc);
			holder.tv_distances = (TextView) view.findViewById(R.id.tv_distances);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Blanks a recycled row's old photo until this row's photo has loaded.
		holder.img_user.setImageBitmap(null);
		imageLoaders.loadImage(holder.img_user, map.get("photo") + "");
		holder.tv_name.setText(map.get("name") + "");
		holder.tv_desc.setText(map.get("desc") + "");
		holder.tv_distances.setText(map.get("distance") + "");
		// A new listener is set on every bind, replacing the one a recycled row carried, so a tap
		// always sends the userid of the map now shown.
		holder.img_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack.obtainMessage(100, map.get("userid") + "").sendToTarget();
			}
		});
		return view;
	}
}
