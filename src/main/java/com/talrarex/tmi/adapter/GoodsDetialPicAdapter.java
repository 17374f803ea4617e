/*
 * Shows one picture per map in a list, with each row a goods_img_list_item_full layout reused
 * through a ViewHolder kept in the view tag. Each row loads the map's "url". A tap loads that url
 * into GoodsDetialActivity's large image view and shows the activity's large-image layout.
 */
package com.talrarex.tmi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.act.GoodsDetialActivity;
import com.talrarex.tmi.util.ImageLoaders;

import java.util.ArrayList;
import java.util.Map;

public class GoodsDetialPicAdapter extends BaseAdapter{
	Context context;
	ArrayList<Map> list;
	private ImageLoaders imageLoaders;
	class ViewHolder {
		 public ImageView img_pics;
	}
	
	public GoodsDetialPicAdapter(Context c,ArrayList<Map> list1) {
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
		// Returns 0 for every row, so positions, not ids, identify rows.
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		
		final Map map = list.get(index); //根据索引获取属性值
		ViewHolder holder;
		
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.goods_img_list_item_full, parent, false);
			holder.img_pics = (ImageView) view.findViewById(R.id.img_pics);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
			// Set on each bind, as a recycled row shows another picture: the tap opens this row's.
			// The listener casts context to GoodsDetialActivity. The adapter must be created with
			// that activity, or the tap throws ClassCastException.
			holder.img_pics.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					System.out.println("tupian02 = " + map.get("url"));
					// The tapped row's url goes into the activity's large view through this
					// adapter's loader, and the layout around that view is then made visible.
					imageLoaders.loadImage(((GoodsDetialActivity) context).g_getImageBigView(), ""+map.get("url"));
					((GoodsDetialActivity) context).g_getBigImageLayoutView().setVisibility(View.VISIBLE);
				}
			});
			// Concatenating with an empty string makes a missing url the text "null" instead of a
			// null argument.
			imageLoaders.loadImage(holder.img_pics, ""+map.get("url"));

		return view;
	}
	
	/**
	 * Callback for the loader. It casts the view to ImageView before setting the bitmap, so only
	 * ImageViews may be handed to loadImage.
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
