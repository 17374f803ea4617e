/*
 * Shows a list of file maps as rows of a name and a tick image, reusing recycled rows through a
 * ViewHolder kept in each row's tag. It only reads the maps, so a changed "check" appears once the
 * list redraws its rows.
 */
package com.talrarex.tmi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrarex.tmi.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the file list: maps with "filename" and "check" ("1" ticked, "0" not), shown as the name and a tick.
 */
public class UpLoadFileAdapter extends BaseAdapter {
	Context context;
	ArrayList<Map> list;

	class ViewHolder {
		TextView tv_file_name;
		ImageView img_check;
	}

	public UpLoadFileAdapter(Context c, ArrayList<Map> list1) {
		context = c;
		list = list1;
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
		Map map = list.get(index);
		ViewHolder holder;
		// A null view means there is no row to recycle, so a new one is inflated and its children
		// are looked up once.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.uploadfile_list_item, parent, false);
			holder.tv_file_name = (TextView) view.findViewById(R.id.tv_file_name);
			holder.img_check = (ImageView) view.findViewById(R.id.img_check);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.tv_file_name.setText(map.get("filename") + "");
		// Only the string "1" gives the ticked drawable; a missing key, "0" or any other value
		// shows the empty border. equals is called on the literal, so a null value gives false.
		holder.img_check.setImageResource("1".equals(map.get("check")) ? R.drawable.check : R.drawable.check_border);
		return view;
	}
}
