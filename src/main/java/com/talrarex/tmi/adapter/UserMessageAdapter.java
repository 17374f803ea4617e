/*
 * Shows the user's message maps as rows of a description, a time and a state label, one row per
 * map, reusing recycled rows through the ViewHolder kept in each row's tag.
 */
package com.talrarex.tmi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrarex.tmi.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the user's messages: maps with "desc", "time", "type" and "status"; a row of type "2" with status "1" is
 * marked as one to pay for (the screen asks before paying).
 */
public class UserMessageAdapter extends BaseAdapter {
	Context context;
	ArrayList<Map> list;

	class ViewHolder {
		TextView tv_desc, tv_time, tv_state;
	}

	public UserMessageAdapter(Context c, ArrayList<Map> list1) {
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
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.user_message_list_item, parent, false);
			holder.tv_desc = (TextView) view.findViewById(R.id.tv_desc);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			holder.tv_state = (TextView) view.findViewById(R.id.tv_state);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// A missing "desc" or "time" shows as the text "null", since null is concatenated with an
		// empty string.
		holder.tv_desc.setText(map.get("desc") + "");
		holder.tv_time.setText(map.get("time") + "");
		// Both tests must pass for the 付费查看 label. Any other pair, for example type "2" with
		// status "0", sets empty text, which also clears a label left on a recycled row. equals is
		// called on the literals, so a missing key gives false instead of an exception.
		holder.tv_state.setText(("1".equals(map.get("status")) && "2".equals(map.get("type"))) ? "付费查看" : "");
		return view;
	}
}
