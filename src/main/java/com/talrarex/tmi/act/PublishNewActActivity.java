/*
 * Builds a post from a text and gallery pictures held in list, which backs both the grid's adapter
 * and the file map sent through UploadUtil. Picking a picture goes through onActivityResult to
 * setPicToGridView, which decodes a small preview and keeps the add button last until the picture
 * limit is reached. publish posts the text as "desc" together with each picture. onUploadDone
 * relays the server's answer to handlerUpLoad on the main thread, where status "100" ends the
 * screen with RESULT_OK.
 */
package com.talrarex.tmi.act;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.util.JsonUtil;
import com.talrarex.tmi.util.SysUtils;
import com.talrarex.tmi.util.UploadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 发布动态: a text and up to 6 pictures from the gallery, sent to Config.URL_SEND_NEWS. Started for result by the
 * post lists (request 1); on success it returns RESULT_OK and the list reloads.
 */
public class PublishNewActActivity extends BaseAction implements View.OnClickListener, UploadUtil.OnUploadProcessListener {

	/**
	 * Request code for the gallery pick, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_PHOTO = 1;
	/**
	 * The what value that carries upload completion from onUploadDone to handlerUpLoad.
	 */
	private static final int UPLOAD_FILE_DONE = 2;

	private ImageView img_back;
	private TextView tv_publish;
	private EditText et_content;
	private GridView gv_pics;
	/** Pictures picked (type "1", with "img" the File and "bitmap" its preview), then the add button (type "0"). */
	private ArrayList<Map> list = new ArrayList<Map>();
	private GridPicAdapter adapter;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_new_act);
		initSystemBar(this);
		LoadView();
	}

	private void LoadView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back = (ImageView) findViewById(R.id.img_back);
		tv_publish = (TextView) findViewById(R.id.tv_publish);
		et_content = (EditText) findViewById(R.id.et_content);
		gv_pics = (GridView) findViewById(R.id.gv_pics);
		// The list starts with just the add button, so an empty grid still offers one tile.
		Map<String, Object> add = new HashMap<String, Object>();
		add.put("type", "0");
		list.add(add);
		adapter = new GridPicAdapter(context, list);
		gv_pics.setAdapter(adapter);
		gv_pics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the add tile opens the gallery; tapping a picked picture does nothing.
				if (list.get(position).get("type").equals("0")) {
					Intent picture = new Intent(Intent.ACTION_PICK, null);
					picture.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(picture, REQUEST_CODE_PHOTO);
				}
			}
		});
		progressDialog = new ProgressDialog(context);
		img_back.setOnClickListener(this);
		tv_publish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.tv_publish:
			publish();
			break;
		default:
			break;
		}
	}

	private void publish() {
		String content = et_content.getText().toString();
		// Blank or whitespace-only text stops with a toast, but the text that is sent keeps its
		// spaces.
		if (content.trim().equals("")) {
			AlertMsgL("请输入动态内容");
			return;
		}
		Map files = new TreeMap();
		// Keys use each picture's index in list, which counts from 0 because the add tile is
		// always last. For example, three pictures go as photo0, photo1 and photo2, and the add
		// tile with type "0" is skipped.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).get("type").equals("1")) {
				files.put("photo" + i, list.get(i).get("img"));
			}
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("desc", content);
		UploadUtil.getInstance().setOnUploadProcessListener(this);
		progressDialog.setMessage("发布中...");
		progressDialog.show();
		UploadUtil.getInstance().uploadFile1(files, Config.URL_SEND_NEWS, map);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// the gallery answers with a content Uri whose DATA column is the file; a file Uri is the file itself
			Uri uri = data.getData();
			// The Uri's path is the fallback when the provider returns no cursor or no row.
			String imagePath = uri.getPath();
			Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					imagePath = cursor.getString(0);
				}
				cursor.close();
			}
			setPicToGridView(new File(imagePath));
		}
	}

	/** The picture takes the add button's place; the button comes back while there are fewer than 6. */
	private void setPicToGridView(File imgFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the picture's size, without allocating pixels.
		options.inJustDecodeBounds = true;
		decode(imgFile, options);
		// For a 4000×3000 picture this gives 4000 / 300 = 13. A 200×150 picture gives 0, which max
		// raises to 1. When the size read fails, the -1 bounds also end at 1.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 300);
		options.inJustDecodeBounds = false;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", "1");
		map.put("img", imgFile);
		map.put("bitmap", decode(imgFile, options));
		// Inserting at size - 1 puts the picture just before the add tile.
		list.add(list.size() - 1, map);
		// The sixth picture makes 7 entries, so the trailing add tile is removed and no more picks
		// are offered.
		if (list.size() > 6) {
			list.remove(list.size() - 1);
		}
		adapter.notifyDataSetChanged();
	}

	private static Bitmap decode(File file, BitmapFactory.Options options) {
		try (InputStream in = new FileInputStream(file)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			// A file that cannot be opened yields a null bitmap. The picture is still listed and
			// uploaded, but its tile shows no image.
			return null;
		}
	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		// The upload answer may arrive off the main thread, so it is handed to the handler instead
		// of touching views here.
		handlerUpLoad.sendMessage(msg);
	}

	@Override
	public void onUploadProcess(int uploadSize) {
	}

	@Override
	public void initUpload(int fileSize) {
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may update
	 * views.
	 */
	Handler handlerUpLoad = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPLOAD_FILE_DONE) {
				progressDialog.dismiss();
				Map map = JsonUtil.getMapByJsonStr((String) msg.obj);
				// The status is turned into a string first, so a numeric 100 and the text "100"
				// both count as success; a null map is shown as a timeout.
				if (map != null && "100".equals(map.get("status") + "")) {
					AlertMsgS("发布成功");
					setResult(RESULT_OK);
					finish();
				} else if (map == null) {
					AlertMsgL("操作超时，请稍后再试");
				} else {
					AlertMsgL("发布失败");
				}
			}
		}
	};

	class GridPicAdapter extends BaseAdapter {

		Context context;
		ArrayList<Map> list;

		public GridPicAdapter(Context context, ArrayList<Map> list) {
			this.context = context;
			// Holds the activity's own list instance, so notifyDataSetChanged after any edit to
			// list is enough to redraw.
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.app_img_list_item, parent, false);
			}
			ImageView img_pics = (ImageView) convertView.findViewById(R.id.img_pics);
			Map item = list.get(position);
			// Every row sets its image, so a recycled tile never keeps an earlier picture.
			if (item.get("type").equals("0")) {
				img_pics.setImageResource(R.drawable.uploadpic);
			} else {
				img_pics.setImageBitmap((Bitmap) item.get("bitmap"));
			}
			return convertView;
		}
	}
}
