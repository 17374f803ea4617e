/*
 * Feeds a grid of goods from a list of maps, one cell per map, in list order. getView reuses a
 * recycled cell through the ViewHolder kept in its tag, then fills in the name, the price after a
 * ￥ sign and the picture. The picture arrives later through the ImageLoaders callback, which sets
 * the bitmap on whichever ImageView it was asked to fill.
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

/** Cells of a goods grid: maps with "goodsname", "photo" (an image URL) and "price"; "id" is read by the screen. */
public class ShopManagerAdapter extends BaseAdapter {
	Context context;
	ArrayList<Map> list;
	private ImageLoaders imageLoaders;

	class ViewHolder {
		ImageView img_pic;
		TextView tv_goodsname, tv_price;
	}

	public ShopManagerAdapter(Context c, ArrayList<Map> list1) {
		context = c;
		list = list1;
		// One loader serves the adapter for its whole life. Its callback casts the view back to
		// ImageView, so only ImageViews may be passed to loadImage.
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
		Map map = list.get(index);
		ViewHolder holder;
		// A null view means there is no cell to recycle, so a new one is inflated and its children
		// are looked up once, then stored as the tag.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.shop_manager_list_item, parent, false);
			holder.img_pic = (ImageView) view.findViewById(R.id.img_pic);
			holder.tv_goodsname = (TextView) view.findViewById(R.id.tv_goodsname);
			holder.tv_price = (TextView) view.findViewById(R.id.tv_price);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Clears the picture that a recycled cell still shows from its previous item, so the cell
		// stays blank until this item's image arrives.
		holder.img_pic.setImageBitmap(null);
		imageLoaders.loadImage(holder.img_pic, map.get("photo") + "");
		// Concatenating with "" turns a missing key into the text "null" rather than throwing.
		holder.tv_goodsname.setText(map.get("goodsname") + "");
		holder.tv_price.setText("￥" + map.get("price"));
		return view;
	}
}
