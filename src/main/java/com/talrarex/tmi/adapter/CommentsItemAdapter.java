/*
 * Binds each comment map to a row with the author's photo, name, formatted time and text. Rows are
 * reused through a ViewHolder stored in the view's tag. The photo loads asynchronously through
 * ImageLoaders and is set when it arrives. The list is the caller's own reference, so the caller
 * changes it and then notifies the adapter.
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
import com.talrarex.tmi.util.Tool;

import java.util.ArrayList;
import java.util.Map;

/**
 * The comments of a post. Each row is a Map with "id", "userid", "name", "photo", "content" and "time".
 */
public class CommentsItemAdapter extends BaseAdapter {
	Context context;
	ArrayList<Map> list;
	private ImageLoaders imageLoaders;

	class ViewHolder {
		public ImageView img_user;
		public TextView tv_name, tv_time, tv_desc;
	}

	public CommentsItemAdapter(Context c, ArrayList<Map> list1) {
		context = c;
		list = list1;
		imageLoaders = new ImageLoaders(c, new imageLoaderListener());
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
		// Unlike the position ids elsewhere, this parses the comment's "id": "42" gives 42, and a
		// missing or non-numeric id throws.
		return Long.parseLong(list.get(position).get("id").toString());
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		Map map = list.get(index);
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.comments_item, parent, false);
			holder.img_user = (ImageView) view.findViewById(R.id.img_user);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			holder.tv_desc = (TextView) view.findViewById(R.id.tv_desc);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Cleared before loading so a reused row does not keep another author's photo.
		holder.img_user.setImageBitmap(null);
		imageLoaders.loadImage(holder.img_user, map.get("photo") + "");
		holder.tv_name.setText(map.get("name") + "");
		// The raw "time" value passes through Tool.GetDateTime with the context rather than being
		// shown as is.
		holder.tv_time.setText(Tool.GetDateTime(map.get("time") + "", context));
		holder.tv_desc.setText(map.get("content") + "");
		return view;
	}

	public class imageLoaderListener implements ImageLoaders.ImageLoaderListener {

		@Override
		public void onImageLoad(View v, Bitmap bmp, String url) {
			ImageView iv = (ImageView) v;
			iv.setImageBitmap(bmp);
		}

	}
}
