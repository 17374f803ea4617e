/*
 * Adapts a list of post records for a person page: each row shows a formatted time, a description,
 * view and comment counts, and up to three photo thumbnails taken from a JSON array in the record.
 * getView reuses recycled row views through a ViewHolder stored as the view's tag, so child
 * lookups happen only when a row is first inflated. Photo URLs go to ImageLoaders, which was built
 * with the inner listener that puts a delivered bitmap onto the ImageView it is handed.
 */
package com.talrarex.tmi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.util.ImageLoaders;
import com.talrarex.tmi.util.Tool;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PersonPagePart1Adapter extends BaseAdapter{

    private ImageLoaders imageLoaders;
    /**
     * Holds the caller's list by reference; each map is read through the keys "id", "time",
     * "desc", "view_count", "comment_count" and "photos".
     */
    ArrayList<Map> list;
    Context context;

    public PersonPagePart1Adapter(Context context, ArrayList<Map> list) {
        // The listener passed here is what sets a loaded bitmap on the target ImageView, so
        // loadImage calls depend on it.
        this.imageLoaders  = new ImageLoaders(context, new imageLoaderListener());
        this.context = context;
        this.list = list;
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
        // The "id" value must be present and parse as a long, e.g. "42" gives 42; otherwise
        // toString or parseLong throws.
        return Long.parseLong(list.get(position).get("id").toString());
    }

    /**
     * 视图的重用，优化
     */
    public View getView(final int index, View convertView,ViewGroup parent) {
        final Map map = list.get(index);
        ViewHolder holder=null;
        // Inflate and look up children only for a fresh row; a recycled row brings its holder back
        // through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.person_page_item1, parent, false);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.img_see = (ImageView) convertView.findViewById(R.id.img_see);
            holder.img_common = (ImageView) convertView.findViewById(R.id.img_common);
            holder.tv_see_num = (TextView) convertView.findViewById(R.id.tv_see_num);
            holder.tv_common_num = (TextView) convertView.findViewById(R.id.tv_common_num);
            holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.rl_pic11 = (RelativeLayout) convertView.findViewById(R.id.rl_pic11);
            holder.img_pic1 = (ImageView) convertView.findViewById(R.id.img_pic1);
            holder.img_pic2 = (ImageView) convertView.findViewById(R.id.img_pic2);
            holder.img_pic3 = (ImageView) convertView.findViewById(R.id.img_pic3);
            holder.rl_tmp11 = (RelativeLayout) convertView.findViewById(R.id.rl_tmp11);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // The time is appended to "" so a missing value becomes the text "null"; the next three
        // keys must be present because toString is called on them directly.
        holder.tv_time.setText(Tool.GetDateTime(map.get("time")+"", context));
        holder.tv_desc.setText(map.get("desc").toString());
        holder.tv_see_num.setText(map.get("view_count").toString());
        holder.tv_common_num.setText(map.get("comment_count").toString());
        //photo
        String photos = map.get("photos") + "";
        // 开始解析JSON数据
        try {
            JSONArray ja = new JSONArray(photos);
            // With no photos the whole picture strip is hidden instead of showing empty slots.
            if (ja.length() == 0) {
                holder.rl_pic11.setVisibility(View.GONE);
            }else if (ja.length() <= 3){
                holder.rl_pic11.setVisibility(View.VISIBLE);
                // Index i fills slot i+1; with at most three entries the default branch is not
                // reached here.
                for (int i = 0; i < ja.length(); i++) {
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
                        default:
                            break;
                    }
                }
                // A recycled row may still show earlier slots, so visibility is reset each time;
                // INVISIBLE keeps unused slots' space, e.g. two photos leave pic3 blank but laid
                // out.
                if (ja.length() == 1) {
                    holder.img_pic1.setVisibility(View.VISIBLE);
                    holder.img_pic2.setVisibility(View.INVISIBLE);
                    holder.img_pic3.setVisibility(View.INVISIBLE);
                }else if(ja.length() == 2){
                    holder.img_pic1.setVisibility(View.VISIBLE);
                    holder.img_pic2.setVisibility(View.VISIBLE);
                    holder.img_pic3.setVisibility(View.INVISIBLE);
                }else if(ja.length() == 3){
                    holder.img_pic1.setVisibility(View.VISIBLE);
                    holder.img_pic2.setVisibility(View.VISIBLE);
                    holder.img_pic3.setVisibility(View.VISIBLE);
                }
            }else if(ja.length() > 3){
                holder.rl_pic11.setVisibility(View.VISIBLE);
                for (int i = 0; i < ja.length(); i++) {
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
                        default:
                            break;
                    }
                }
                holder.img_pic1.setVisibility(View.VISIBLE);
                holder.img_pic2.setVisibility(View.VISIBLE);
                holder.img_pic3.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
        }
        return convertView;
    }
    /**
     * Caches the row's child views so getView can rebind a recycled row without repeated
     * findViewById calls.
     */
    class ViewHolder{
        public TextView tv_time;
        public ImageView img_see;
        public ImageView img_common;
        public TextView tv_see_num;
        public TextView tv_common_num;
        public TextView tv_desc;
        public RelativeLayout rl_pic11;
        public ImageView img_pic1;
        public ImageView img_pic2;
        public ImageView img_pic3;
        public RelativeLayout rl_tmp11;
    }
    public class imageLoaderListener implements ImageLoaders.ImageLoaderListener {
        @Override
        public void onImageLoad(View v, Bitmap b, String url){
            ImageView iv=(ImageView)v;
            iv.setImageBitmap(b);
        }
    }
}
