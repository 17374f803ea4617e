/*
 * Binds a list of maps to list rows, one row per map, showing an avatar, a name, a formatted time,
 * a description and view and comment counts, then laying out up to six pictures whose URLs come
 * from a JSON array in the map. Rows are recycled with a ViewHolder kept in the view's tag, so
 * each getView call sets again every field it shows. All images go through one ImageLoaders
 * instance, whose listener puts each loaded bitmap into its ImageView.
 */
package com.talrarex.tmi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.util.ImageLoaders;
import com.talrarex.tmi.util.Tool;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendsAdapter extends BaseAdapter{
	Context context;
	ArrayList<Map> list;
	private ImageLoaders imageLoaders;
	/**
	 * Holds a row's child views so a recycled row needs no findViewById lookups; img_pic1 to
	 * img_pic3 are shown along with ll_pic1, and img_pic4 to img_pic6 along with ll_pic2.
	 */
	class ViewHolder {
		 public ImageView img_user,img_pic1,img_pic2,img_pic3,img_pic4,img_pic5,img_pic6,img_see,img_common;
		 public TextView tv_name,tv_time,tv_desc,tv_see_num,tv_common_num;
		 public LinearLayout ll_pic1,ll_pic2;
	}
	
	public FriendsAdapter(Context c,ArrayList<Map> list1) {
		imageLoaders= new ImageLoaders(c,new imageLoaderListener());
		context=c;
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
		// The id is the map's "id" value as text. It must parse as a long, or Long.parseLong
		// throws NumberFormatException.
		return Long.parseLong(list.get(position).get("id").toString());
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		final Map map = list.get(index); //根据索引获取属性值
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.friends_list_item, parent, false);
			holder.img_user = (ImageView) view.findViewById(R.id.img_user);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			holder.tv_desc = (TextView) view.findViewById(R.id.tv_desc);
			holder.img_pic1 = (ImageView) view.findViewById(R.id.img_pic1);
			holder.img_pic2 = (ImageView) view.findViewById(R.id.img_pic2);
			holder.img_pic3 = (ImageView) view.findViewById(R.id.img_pic3);
			holder.img_pic4 = (ImageView) view.findViewById(R.id.img_pic4);
			holder.img_pic5 = (ImageView) view.findViewById(R.id.img_pic5);
			holder.img_pic6 = (ImageView) view.findViewById(R.id.img_pic6);
			holder.img_see = (ImageView) view.findViewById(R.id.img_see);
			holder.img_common = (ImageView) view.findViewById(R.id.img_common);
			holder.tv_see_num = (TextView) view.findViewById(R.id.tv_see_num);
			holder.tv_common_num = (TextView) view.findViewById(R.id.tv_common_num);
			holder.ll_pic1 = (LinearLayout) view.findViewById(R.id.ll_pic1);
			holder.ll_pic2 = (LinearLayout) view.findViewById(R.id.ll_pic2);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
			// Each of these keys must be present. A missing one gives null, and toString on it
			// throws NullPointerException.
			imageLoaders.loadImage(holder.img_user, map.get("photo").toString());
			holder.tv_name.setText(map.get("name").toString());
			// Tool.GetDateTime turns the raw time string into the text shown, using the context.
			holder.tv_time.setText(Tool.GetDateTime(map.get("time").toString(),this.context));
			holder.tv_desc.setText(map.get("desc").toString());	
			holder.tv_see_num.setText(map.get("view_count").toString());
			holder.tv_common_num.setText(map.get("comment_count").toString());	
			// Concatenation turns a missing photos value into the text "null". JSONArray cannot
			// parse that, so the catch is reached and the picture layout is skipped for this row.
			String photos="" + map.get("photos");
			 JSONArray ja;
			try {
				ja = new JSONArray(photos);
				// No pictures, so both picture rows are GONE and take no space.
				if(ja.length()==0){
					holder.ll_pic1.setVisibility(View.GONE);
					holder.ll_pic2.setVisibility(View.GONE);
				}else if(ja.length()<=3){
					holder.ll_pic1.setVisibility(View.VISIBLE);
					holder.ll_pic2.setVisibility(View.GONE);
					 // The index picks the target view. Each entry must be an object with a string
					 // "url", or JSONException is thrown.
					 for(int i = 0; i <ja.length(); i++) {
						 switch (i){
						 case 0:
							 imageLoaders.loadImage(holder.img_pic1, ja.getJSONObject(i).getString("url"));
							 break;
						 case 1:
							 imageLoaders.loadImage(holder.img_pic2, ja.getJSONObject(i).getString("url"));
							 break;
						 case 2:
							 imageLoaders.loadImage(holder.img_pic3, ja.getJSONObject(i).getString("url"));
							 break;
						 }
					 }
					 if(ja.length()==1){
						 holder.img_pic1.setVisibility(View.VISIBLE);
						 holder.img_pic2.setVisibility(View.INVISIBLE);
						 holder.img_pic3.setVisibility(View.INVISIBLE);
					 }else if(ja.length()==2){
						 holder.img_pic1.setVisibility(View.VISIBLE);
						 holder.img_pic2.setVisibility(View.VISIBLE);
						 holder.img_pic3.setVisibility(View.INVISIBLE);
					 }else if(ja.length()==3){
						 holder.img_pic1.setVisibility(View.VISIBLE);
						 holder.img_pic2.setVisibility(View.VISIBLE);
						 holder.img_pic3.setVisibility(View.VISIBLE);
					 }

				}else if(ja.length()>3){
					holder.ll_pic1.setVisibility(View.VISIBLE);
					holder.ll_pic2.setVisibility(View.VISIBLE);
					 for(int i = 0; i <ja.length(); i++) {
						 switch (i){
						 case 0:
							 imageLoaders.loadImage(holder.img_pic1, ja.getJSONObject(i).getString("url"));
							 break;
						 case 1:
							 imageLoaders.loadImage(holder.img_pic2, ja.getJSONObject(i).getString("url"));
							 break;
						 case 2:
							 imageLoaders.loadImage(holder.img_pic3, ja.getJSONObject(i).getString("url"));
							 break;
						 case 3:
							 imageLoaders.loadImage(holder.img_pic4, ja.getJSONObject(i).getString("url"));
							 break;
						 case 4:
							 imageLoaders.loadImage(holder.img_pic5, ja.getJSONObject(i).getString("url"));
							 break;
						 case 5:
							 imageLoaders.loadImage(holder.img_pic6, ja.getJSONObject(i).getString("url"));
							 break;
						 }
					 }
					 holder.img_pic1.setVisibility(View.VISIBLE);
					 holder.img_pic2.setVisibility(View.VISIBLE);
					 holder.img_pic3.setVisibility(View.VISIBLE);
					 if(ja.length()==4){
						 holder.img_pic4.setVisibility(View.VISIBLE);
						 holder.img_pic5.setVisibility(View.INVISIBLE);
						 holder.img_pic6.setVisibility(View.INVISIBLE);
					 }else if(ja.length()==5){
						 holder.img_pic4.setVisibility(View.VISIBLE);
						 holder.img_pic5.setVisibility(View.VISIBLE);
						 holder.img_pic6.setVisibility(View.INVISIBLE);
					 }else if(ja.length()==6){
						 holder.img_pic4.setVisibility(View.VISIBLE);
						 holder.img_pic5.setVisibility(View.VISIBLE);
						 holder.img_pic6.setVisibility(View.VISIBLE);
					 }

				}
				
				} catch (JSONException e) {

			}
			
		return view;
	}
	
	/**
	 * Callback handed to the loader. It casts the view to ImageView and sets the bitmap, so only
	 * ImageViews may be passed to loadImage here.
	 */
	public class imageLoaderListener implements
	ImageLoaders.ImageLoaderListener {

	@Override
	public void onImageLoad(View v, Bitmap bmp, String url) {
		ImageView iv = (ImageView) v;
		iv.setImageBitmap(bmp);
	}

}

}
