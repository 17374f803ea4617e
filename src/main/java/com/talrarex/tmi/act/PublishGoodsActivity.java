/*
 * Collects a goods listing, checks each text field, and hands the fields and an optional picture
 * to UploadUtil, which answers through onUploadDone. The answer is passed through handlerUpLoad to
 * the main thread. There, a status of "100" in the JSON reply closes the screen with RESULT_OK,
 * and anything else shows an error toast. The picture comes from the gallery through
 * onActivityResult and is previewed on the add button.
 */
package com.talrarex.tmi.act;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.util.JsonUtil;
import com.talrarex.tmi.util.SysUtils;
import com.talrarex.tmi.util.UploadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 发布产品: a goods name, price, number, description and a picture from the gallery, sent to Config.URL_SEND_GOODS
 * for the shop of the current role (AppCfg.type). Started for result by ShopManagerActivity (request 1); on success
 * it returns RESULT_OK and the shop's grid reloads.
 */
public class PublishGoodsActivity extends BaseAction implements View.OnClickListener, UploadUtil.OnUploadProcessListener {

	/**
	 * Request code for the gallery pick, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_PHOTO = 1;
	/**
	 * The what value that carries upload completion from onUploadDone to handlerUpLoad.
	 */
	private static final int UPLOAD_FILE_DONE = 2;

	private ImageView img_back, img_add;
	private TextView tv_publish;
	private EditText et_goodsName, et_price, et_numbers, et_desc;
	/** The picked picture, null until one is picked. */
	private File photo;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_goods);
		initSystemBar(this);
		LoadView();
	}

	private void LoadView() {
		// From KitKat on the status bar is translucent, so the layout is padded down by the bar's
		// height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back = (ImageView) findViewById(R.id.img_back);
		img_add = (ImageView) findViewById(R.id.img_add);
		tv_publish = (TextView) findViewById(R.id.tv_publish);
		et_goodsName = (EditText) findViewById(R.id.et_goodsName);
		et_price = (EditText) findViewById(R.id.et_price);
		et_numbers = (EditText) findViewById(R.id.et_numbers);
		et_desc = (EditText) findViewById(R.id.et_desc);
		progressDialog = new ProgressDialog(context);
		img_back.setOnClickListener(this);
		img_add.setOnClickListener(this);
		tv_publish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.img_add:
			Intent picture = new Intent(Intent.ACTION_PICK, null);
			picture.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(picture, REQUEST_CODE_PHOTO);
			break;
		case R.id.tv_publish:
			publish();
			break;
		default:
			break;
		}
	}

	private void publish() {
		String name = et_goodsName.getText().toString().trim();
		String price = et_price.getText().toString().trim();
		String number = et_numbers.getText().toString().trim();
		String desc = et_desc.getText().toString().trim();
		// Fields are checked in the order name, price, number, description. The first one that is
		// empty after trimming stops with a toast, and nothing is sent.
		if (name.equals("")) {
			AlertMsgL("请输入产品名称");
			return;
		}
		if (price.equals("")) {
			AlertMsgL("请输入产品价格");
			return;
		}
		if (number.equals("")) {
			AlertMsgL("请输入产品数量");
			return;
		}
		if (desc.equals("")) {
			AlertMsgL("请输入产品描述");
			return;
		}
		// Without a picked picture the file map stays empty and only the text fields are posted.
		Map files = new TreeMap();
		if (photo != null) {
			files.put("photo", photo);
		}
		Map<String, String> map = new HashMap<String, String>();
		// AppCfg.type is read at send time, so a role change while the screen is open is picked
		// up.
		map.put("type", AppCfg.type);
		map.put("goodsname", name);
		map.put("price", price);
		map.put("number", number);
		map.put("desc", desc);
		// The listener is set on the shared UploadUtil instance just before each upload, so this
		// screen receives the answer to its own post.
		UploadUtil.getInstance().setOnUploadProcessListener(this);
		progressDialog.setMessage("发布中...");
		progressDialog.show();
		UploadUtil.getInstance().uploadFile1(files, Config.URL_SEND_GOODS, map);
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
			photo = new File(imagePath);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 4 decodes a quarter of each side, so a 4000×3000 picture previews
			// at 1000×750; the full file is what gets uploaded.
			options.inSampleSize = 4;
			try (InputStream in = new FileInputStream(photo)) {
				img_add.setImageBitmap(BitmapFactory.decodeStream(in, null, options));
			} catch (IOException e) {
				// A file that cannot be opened is dropped, so publish sends no picture.
				photo = null;
			}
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
				// both count as success.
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
}
