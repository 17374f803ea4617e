/*
 * Shows a checkable list of files fetched from the server and hands the checked ones back to the
 * screen that opened it. onCreate binds the views and then requests the list. The reply reaches
 * the filelist handler, which refills the list of maps the adapter was built on; each row holds
 * id, filename and a check flag of "0" or "1". Tapping a row flips its flag, and the upload button
 * packs the flagged rows into a JSON array string returned as the "values" extra with result code
 * 1.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.adapter.UpLoadFileAdapter;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.SysUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpLoadFileActivity extends BaseAction  implements View.OnClickListener{

	ImageView img_back;
	Button btn_upload;
	ListView lv_files;
	/**
	 * Row data shared with fileAdapter. It is cleared and refilled in place and never reassigned,
	 * and each entry stores strings under "id", "filename" and "check".
	 */
	ArrayList<Map> list=new ArrayList<Map>();
	UpLoadFileAdapter fileAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSystemBar(this);
		setContentView(R.layout.upload_files);
		// LoadView must run before LoadData, because the reply handler uses fileAdapter and
		// lv_files, which only LoadView assigns.
		LoadView();
		LoadData();
	}
	
	
	Handler filelist=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0:
                	// Case 0 expects a Map in msg.obj with the response body under "result".
                	String result=((Map)msg.obj).get("result").toString();
                	try {
                		// Cleared before parsing, so a body that fails to parse leaves the data
                		// empty rather than holding the previous rows.
                		list.clear();
						JSONObject jo=new JSONObject(result);
						int pageitem=jo.optInt("pageitem");
						// optInt gives 0 when pageitem is absent, so such a reply produces an
						// empty list.
						if(pageitem>0){
							JSONArray ja=jo.optJSONArray("item");
							for(int i=0;i<ja.length();i++){
								JSONObject jo1=ja.getJSONObject(i);
								Map mp=new HashMap();
								mp.put("id", jo1.optString("id"));
								mp.put("filename", jo1.optString("filename"));
								// Every fetched row starts unchecked.
								mp.put("check", "0");
								list.add(mp);
							}
							
							
						}
						// Size the list view so that all rows are shown
						int totalHeight = 0;
						for (int i = 0; i < fileAdapter.getCount(); i++) {
							View v = fileAdapter
									.getView(i, null,lv_files);
							// Both specs are 0, which is MeasureSpec.UNSPECIFIED, so each row
							// reports its natural height.
							v.measure(0, 0);
							totalHeight += v.getMeasuredHeight();
						}

						ViewGroup.LayoutParams param = lv_files
								.getLayoutParams();
						// Example: three rows of 100 px with a 2 px divider give 300 + 2*2 + 30 =
						// 334 px. With no rows the divider term is negative, so the height is 30
						// minus one divider.
						param.height = totalHeight
								+ (lv_files.getDividerHeight() * (fileAdapter.getCount() - 1))+30;

						((ViewGroup.MarginLayoutParams) param).setMargins(10, 10, 10, 10);
						lv_files.setLayoutParams(param);
						
						fileAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
					}
                            	
                    break;
                    
                default:
                	break;
                    
        }
            
    }
	};
	private void LoadData(){
		List<NameValuePair> list=new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("item", "0"));
		// The reply is posted to filelist, which fills the list.
		NetFactory.instance().commonHttpCilent(filelist, context, Config.URL_GET_UPLOADFILE_LIST, list);
		
	}
	
	private void LoadView(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			LinearLayout ll=(LinearLayout)findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		
		img_back=(ImageView) findViewById(R.id.img_back);
		btn_upload=(Button) findViewById(R.id.btn_upload);
		lv_files=(ListView) findViewById(R.id.lv_files);
		fileAdapter=new UpLoadFileAdapter(context,list);
		lv_files.setAdapter(fileAdapter);
		
		lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the tapped row is toggled between "0" and "1", and the loop stops at the
				// match. The adapter is then told to redraw.
				for(int i=0;i<list.size();i++){
					if(i==position){
						if(list.get(i).get("check").toString().equals("0")){
							list.get(i).remove("check");
							list.get(i).put("check", "1");
						}else{
							list.get(i).remove("check");
							list.get(i).put("check", "0");
						}
						break;
					}
				}
				
				fileAdapter.notifyDataSetChanged();
			}
			
		});
		
		img_back.setOnClickListener(this);
		btn_upload.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.img_back:finish();break;
		case R.id.btn_upload:upLoadfile();break;
		default:break;
		}
		
	}


	private void upLoadfile() {
		JSONArray ja=new JSONArray();
		for(int i=0;i<list.size();i++){
			Map map = list.get(i);
			// Only rows flagged "1" are sent back. Unchecked rows are skipped.
			if(map.get("check").toString().equals("1")){
				JSONObject jo=new JSONObject();
				try {
					jo.put("id", map.get("id").toString());
					jo.put("filename", map.get("filename").toString());
					ja.put(jo);
				} catch (JSONException e) {
				}
			}
		}
		
		// With nothing checked this is "[]", and result code 1 is still returned.
		String values=ja.toString();
		Intent intent=new Intent();
		intent.putExtra("values", values);
		setResult(1,intent);
		finish();
		
	}
}
