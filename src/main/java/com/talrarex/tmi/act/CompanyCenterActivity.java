/*
 * Shows and edits the current user's company or farm profile; AppCfg.type "2" selects the company
 * labels and any other value the farm ones. LoadData asks the server for the profile, the userInfo
 * handler copies the reply into the shared current UserBean, and ShowUserInfos renders it,
 * including the photo grid backed by list. Texts are edited in CommondEditActivity and come back
 * through onActivityResult. Pictures from the camera or gallery are either uploaded at once as the
 * avatar or queued in the grid, and a successful upload reply triggers LoadData again.
 */
package com.talrarex.tmi.act;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.model.UserBean;
import com.talrarex.tmi.net.NetFactory;
import com.talrarex.tmi.util.BitmapUtil;
import com.talrarex.tmi.util.ImageLoaders;
import com.talrarex.tmi.util.JsonUtil;
import com.talrarex.tmi.util.SizeUtil;
import com.talrarex.tmi.util.SysUtils;
import com.talrarex.tmi.util.Tool;
import com.talrarex.tmi.util.UploadUtil;
import com.talrarex.tmi.widget.CircleImage;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the upload listener so that both the avatar upload and the profile save report back
 * to onUploadDone, which hands the reply to handlerUpLoadPic.
 */
public class CompanyCenterActivity extends BaseAction implements View.OnClickListener, UploadUtil.OnUploadProcessListener {
	private final static int REQUEST_CODE_CAMERA = 2; // 拍照
	/**
	 * These codes and the codes 101 to 104 used for the edit screens are all distinct, so
	 * onActivityResult can tell each result apart by request code alone.
	 */
	public static final int REQUEST_CODE_CROP_IMAGE = 3;
	private final static int REQUEST_CODE_PHOTO = 1; // 图库选择图片

	private CircleImage img_head;
	private ImageView img_back, img_tmp1, img_tmp2, img_tmp3, img_tmp4, img_tmp5;
	private TextView tv_tmp0, tv_tmp1, tv_tmp2, tv_tmp3, tv_tmp4, tv_qm, tv_title, tv_nickname, tv_shdz, tv_gjc, tv_save;
	private Button btn_save;
	private GridView gv_pics;
	private RelativeLayout rl_nickname, rl_erweima, rl_shdz, rl_gjc, rl_grzy, rl_grdt;
	private LinearLayout ll_qm;
	private ProgressDialog progressDialog;

	private String areaId = "0";
	/**
	 * Grid model shared with GridPicAdapter: "type" is "0" for the add tile, "1" for a picture
	 * picked here (with "img" file and "bitmap"), and "2" for a server photo (with "url" and
	 * "id"). The add tile is appended only while fewer than six entries precede it.
	 */
	private ArrayList<Map> list = new ArrayList<>();
	/**
	 * Screen width in pixels, used as the decode width for pictures put into the grid.
	 */
	private int width = 0;
	/**
	 * Set just before the picker dialog opens and read again when the gallery or crop result
	 * arrives, so it decides whether the picture becomes the avatar or a grid entry.
	 */
	private int SelectImageType = 0; // 0代表头像，1代表照片
	GridPicAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.company_center);
		initSystemBar(this);
		// LoadView must run before LoadData, because the reply handler writes into the views and
		// the adapter that LoadView creates.
		LoadView();
		LoadData();
	}

	private void LoadView() {
		// From KitKat on, the root layout is padded by the status bar height so its content starts
		// below the bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		width = getScreenWidth(context);
		progressDialog = new ProgressDialog(this);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_head = (CircleImage) findViewById(R.id.img_head);
		img_tmp1 = (ImageView) findViewById(R.id.img_tmp1);
		img_tmp2 = (ImageView) findViewById(R.id.img_tmp2);
		img_tmp3 = (ImageView) findViewById(R.id.img_tmp3);
		img_tmp4 = (ImageView) findViewById(R.id.img_tmp4);
		img_tmp5 = (ImageView) findViewById(R.id.img_tmp5);

		tv_tmp0 = (TextView) findViewById(R.id.tv_tmp0);
		tv_tmp1 = (TextView) findViewById(R.id.tv_tmp1);
		tv_tmp2 = (TextView) findViewById(R.id.tv_tmp2);
		tv_tmp3 = (TextView) findViewById(R.id.tv_tmp3);
		tv_tmp4 = (TextView) findViewById(R.id.tv_tmp4);

		rl_nickname = (RelativeLayout) findViewById(R.id.rl_nickname);
		rl_erweima = (RelativeLayout) findViewById(R.id.rl_erweima);
		rl_shdz = (RelativeLayout) findViewById(R.id.rl_shdz);
		rl_gjc = (RelativeLayout) findViewById(R.id.rl_gjc);
		rl_grzy = (RelativeLayout) findViewById(R.id.rl_grzy);
		rl_grdt = (RelativeLayout) findViewById(R.id.rl_grdt);
		ll_qm = (LinearLayout) findViewById(R.id.ll_qm);

		tv_qm = (TextView) findViewById(R.id.tv_qm);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_shdz = (TextView) findViewById(R.id.tv_shdz);
		tv_gjc = (TextView) findViewById(R.id.tv_gjc);
		tv_save = (TextView) findViewById(R.id.tv_save);
		btn_save = (Button) findViewById(R.id.btn_save);

		gv_pics = (GridView) findViewById(R.id.gv_pics);
		adapter = new GridPicAdapter(context, list);
		gv_pics.setAdapter(adapter);
		gv_pics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Only the add tile reacts to a tap; it marks the pick as a grid photo and reuses
				// the avatar's camera or gallery dialog.
				if (list.get(index).get("type").toString().equals("0")) {
					SelectImageType = 1;
					updateHeadImage();
				}
			}
		});
		UserBean ub = AppCfg._instance.getCurrentUser();

		img_back.setOnClickListener(this);
		img_head.setOnClickListener(this);
		img_tmp1.setOnClickListener(this);
		img_tmp2.setOnClickListener(this);
		img_tmp3.setOnClickListener(this);
		img_tmp4.setOnClickListener(this);
		img_tmp5.setOnClickListener(this);
		rl_nickname.setOnClickListener(this);
		rl_erweima.setOnClickListener(this);
		rl_shdz.setOnClickListener(this);
		rl_gjc.setOnClickListener(this);
		rl_gjc.setOnClickListener(this);
		rl_grzy.setOnClickListener(this);
		rl_grdt.setOnClickListener(this);
		ll_qm.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		tv_save.setOnClickListener(this);

		// Only the labels differ between the two user types; the views and actions are the same.
		if (AppCfg.type.equals("2")) {
			tv_title.setText("企业中心");
			tv_tmp0.setText("企业Logo");
			tv_tmp1.setText("企业名称");
			tv_tmp3.setText("企业简介");
			tv_tmp4.setText("商铺展");
		} else {
			tv_title.setText("三农中心");
			tv_tmp0.setText("农场Logo");
			tv_tmp1.setText("农场名称");
			tv_tmp3.setText("农场简介");
			tv_tmp4.setText("农场形象照");
		}
	}

	public static int getScreenWidth(Context context) {
		// Returns the default display's width in pixels through the deprecated Display API.
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = manager.getDefaultDisplay();
		return display.getWidth();
	}

	private void LoadData() {
		// This local list shadows the grid field and only carries the request parameters type and
		// userid.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("type", AppCfg.type));
		list.add(new BasicNameValuePair("userid", AppCfg._instance.getCurrentUser().getUid() + ""));
		// The reply is delivered to the userInfo handler, which reads it as a map holding a
		// "result" JSON string.
		NetFactory.instance().commonHttpCilent(userInfo, context, Config.URL_GET_USERINFO, list);
	}

	// 设置查询到的用户信息
	private void ShowUserInfos() {
		// Reads the shared UserBean that the userInfo handler has just filled from the server
		// reply.
		UserBean user = AppCfg._instance.getCurrentUser();
		tv_nickname.setText(user.getName());
		imageLoaders.loadImage(img_head, user.getUserPhoto());
		tv_qm.setText(user.getIntro());
		tv_shdz.setText(user.getAddress());
		tv_gjc.setText(user.getKeywords());

		// Rebuilding from the server photos drops any picked but unsaved pictures of type "1".
		list.clear();
		List<Map> lst = AppCfg._instance.getCurrentUser().getPhotos();
		if (lst != null) {
			for (int i = 0; i < lst.size(); i++) {
				Map m = lst.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("type", "2");
				map.put("url", "" + m.get("url"));
				map.put("id", "" + m.get("id"));
				list.add(map);
			}
		}
		// Example: three server photos give four entries with the add tile last; six photos give
		// no tile, so the grid accepts no more taps.
		if (list.size() < 6) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", "0");
			list.add(map);
		}
		adapter.notifyDataSetChanged();
		// 动态设置gridview的高度
		resetHeight();
	}

	/**
	 * Replaces the trailing add tile with the picked picture and appends a new tile unless six
	 * entries are reached. It relies on the last entry being the tile, which holds because
	 * SelectImageType 1 is only set by tapping that tile.
	 */
	private void setPicToGridView(File imgFile) {
		try {
			// Decoding comes before the list is touched, so if it throws, the empty catch leaves
			// the grid unchanged.
			Bitmap img = BitmapUtil.decodeFileFitSize(context, imgFile.getPath(), width, 90);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", "1");
			map.put("img", imgFile);
			map.put("bitmap", img);
			list.remove(list.size() - 1);
			list.add(map);
			// Example: five photos plus the tile make six; the picked picture replaces the tile,
			// the size stays six and the row count is unchanged, so only a refresh is needed.
			if (list.size() == 6) {
				adapter.notifyDataSetChanged();
			} else {
				// 最后放上一个加载图片的图像
				Map<String, Object> map1 = new HashMap<String, Object>();
				map1.put("type", "0");
				list.add(map1);
				// 动态设置gridview的高度
				resetHeight();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Sizes the grid to show every row by measuring the first item of each three-column row with
	 * unspecified specs and summing, plus 30 pixels. Example: five entries measure indices 0 and
	 * 3, giving two rows.
	 */
	private void resetHeight() {
		int col = 3; // 列数
		int totalHeight = 0; // gridview总高度
		for (int i = 0; i < adapter.getCount(); i += col) {
			// 每行取一个item测量高度
			View listItem = adapter.getView(i, null, gv_pics);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams param = gv_pics.getLayoutParams();
		param.height = totalHeight + 30;
		((ViewGroup.MarginLayoutParams) param).setMargins(10, 10, 10, 10);
		gv_pics.setLayoutParams(param);
		adapter.notifyDataSetChanged();
	}

	// 监听回调的事件处理
	Handler userInfo = new Handler() {
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {
			// Only what 0 is handled. If any expected key is missing, the JSONException stops the
			// copy partway, and the empty catch leaves the screen unchanged.
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				String result = map.get("result") + "";
				try {
					JSONObject jo = new JSONObject(result);
					AppCfg._instance.getCurrentUser().setName(jo.getString("name"));
					AppCfg._instance.getCurrentUser().setUserPhoto(jo.getString("userphoto"));
					AppCfg._instance.getCurrentUser().setIntro(jo.getString("intro"));
					AppCfg._instance.getCurrentUser().setAddress(jo.getString("address"));
					AppCfg._instance.getCurrentUser().setLat(jo.getString("lat"));
					AppCfg._instance.getCurrentUser().setLng(jo.getString("lng"));
					AppCfg._instance.getCurrentUser().setKeywords(jo.getString("keywords"));
					AppCfg._instance.getCurrentUser().setShopdesc(jo.getString("shopdesc"));
					// "photos" is a JSON array string whose objects each give an id and a url;
					// they are stored as maps for ShowUserInfos.
					String photos = jo.getString("photos");
					JSONArray ja = new JSONArray(photos);
					List<Map> photosList = new ArrayList<Map>();
					for (int i = 0; i < ja.length(); i++) {
						JSONObject photoJson = ja.getJSONObject(i);
						Map photo = new HashMap<>();
						photo.put("id", photoJson.getString("id"));
						photo.put("url", photoJson.getString("url"));
						photosList.add(photo);
					}
					AppCfg._instance.getCurrentUser().setPhotos(photosList);
					// avatarUpload is only cleared in saveUserInfo, so any reload after an avatar
					// upload skips the full redraw until the next save.
					if (avatarUpload) {
						imageLoaders.loadImage(img_head, AppCfg._instance.getCurrentUser().getUserPhoto());
					} else {
						ShowUserInfos();
					}
					break;
				} catch (Exception ex) {
				}
			}
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Shows a short success note for what 0 and a long timeout note for what 101.
			switch (msg.what) {

			case 0:
				AlertMsgS("用户信息保存成功");
				break;
			case 101:
				AlertMsgL("超时");
				break;
			}
		}
	};

	// 点击事件
	public void onClick(View v) {
		// A row and its icon share a case, so tapping either opens the same screen.
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.btn_save:
		case R.id.tv_save:
			saveUserInfo();
			break;
		case R.id.img_head:
			SelectImageType = 0;
			updateHeadImage();
			break;
		case R.id.rl_nickname:
		// The edit screen receives a type code and the current text; its answer returns under
		// request code 101 and is written back into tv_nickname.
		case R.id.img_tmp1:
			// 名称
			Intent intent = new Intent(context, CommondEditActivity.class);
			// 通过putExtra方法传入参数（前面的参数为key 和 后面的参数为传的值 类似于map集合）
			intent.putExtra("type", "104");
			intent.putExtra("data", tv_nickname.getText().toString());
			startActivityForResult(intent, 101);
			break;
		case R.id.rl_erweima:
		case R.id.img_tmp2:
			// 二维码
			Intent intent2 = new Intent(context, QRCodeActivity.class);
			startActivity(intent2);
			break;
		case R.id.ll_qm:
		case R.id.img_tmp3:
			// 简介
			Intent intent3 = new Intent(context, CommondEditActivity.class);
			intent3.putExtra("type", "105");
			intent3.putExtra("data", tv_qm.getText().toString());
			startActivityForResult(intent3, 102);

			break;
		case R.id.rl_shdz:
		case R.id.img_tmp4:
			// 收货地址
			Intent intent1 = new Intent(context, CommondEditActivity.class);
			intent1.putExtra("type", "106");
			intent1.putExtra("data", tv_shdz.getText().toString());
			startActivityForResult(intent1, 103);
			break;
		case R.id.rl_gjc:
		case R.id.img_tmp5:
			// 关键词
			Intent intent0 = new Intent(context, CommondEditActivity.class);
			intent0.putExtra("type", "108");
			intent0.putExtra("data", tv_gjc.getText().toString());
			startActivityForResult(intent0, 104);
			break;
		case R.id.rl_grzy:
			// 点击个人主页
			Intent intent4 = new Intent(context, PersonPageActivity.class);
			// The user id is passed as a string, as the other screens read it.
			intent4.putExtra("id", AppCfg._instance.getCurrentUser().getUid() + "");
			startActivity(intent4);
			break;
		case R.id.rl_grdt:
			// 个人动态
			Intent intent5 = new Intent(context, UserNewsActivity.class);
			intent5.putExtra("userid", AppCfg._instance.getCurrentUser().getUid() + "");
			startActivity(intent5);
			break;
		}
	}

	/**
	 * Returns false when there is no user, the type is "0", or any listed field is empty; only the
	 * name and nickname are trimmed first.
	 */
	private boolean checkUserInfoNotNull() {
		UserBean user = AppCfg._instance.getCurrentUser();
		if (user != null) {
			if (user.getType().equals("0") || user.getName().trim().equals("") || user.getNickName().trim().equals("") || user.getSex().equals("")
					|| user.getCompany().equals("") || user.getDepartment().equals("") || user.getPosition().equals("") || user.getPhone().equals("")
					|| user.getEmail().equals("")) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Needs a non-blank name. It gathers newly picked files and the ids of kept server photos,
	 * then uploads them with all texts in one request.
	 */
	private void saveUserInfo() {
		// 保存名称，简介，地址，关键词，并一同上传新选的照片
		String name = tv_nickname.getText().toString();
		if (!name.trim().equals("")) {
			// The TreeMap keeps the files ordered by key, so photo0 comes before photo1 in the
			// upload.
			Map files = new TreeMap<>();
			String fileid = "";
			// Keys use the grid index, so they may have gaps, for example photo1 and photo3 when
			// index 2 is a server photo.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).get("type").toString().equals("1")) {
					File photoFile = (File) list.get(i).get("img");
					files.put("photo" + i, photoFile);
				} else if (list.get(i).get("type").toString().equals("2")) {
					// Example: server photos with ids "7" and "9" give fileid "7,9"; with no
					// server photos it stays empty.
					if (fileid.equals("")) {
						fileid = list.get(i).get("id").toString();
					} else {
						fileid += "," + list.get(i).get("id").toString();
					}
				}
			}

			Map map = new HashMap<>();
			map.put("type", AppCfg.type);
			map.put("name", name);
			// Both shopdesc and intro take the text from tv_qm.
			map.put("shopdesc", tv_qm.getText().toString());
			map.put("lat", AppCfg.latitude);
			map.put("lng", AppCfg.longitude);
			map.put("address", tv_shdz.getText().toString());
			map.put("keywords", "" + tv_gjc.getText());
			map.put("intro", tv_qm.getText().toString());
			map.put("fileid", fileid);

			UploadUtil uploadUtil = UploadUtil.getInstance();
			uploadUtil.setOnUploadProcessListener(this); // 设置监听器监听上传状态

			progressDialog.setMessage("发布中...");
			progressDialog.show();
			// Cleared so that the reload after this upload redraws the whole screen from the saved
			// data.
			avatarUpload = false;
			UploadUtil.getInstance().uploadFile1(files, Config.URL_UPDATE_PERSON_INFO, map);
		} else {
			AlertMsgS("请填写昵称");
		}
	}

	// 更换头像
	private void updateHeadImage() {
		// Index 0 opens the camera and index 1 the gallery; the caller has already set
		// SelectImageType, so the same dialog serves the avatar and the grid.
		String[] chooseItems = new String[] { "相机拍摄", "手机相册" };
		AlertDialog.Builder imageDialog = new AlertDialog.Builder(context);
		imageDialog.setTitle("修改头像");
		imageDialog.setItems(chooseItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // 相机拍摄
					cameraMethod();
					break;
				case 1:// 手机相册
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, REQUEST_CODE_PHOTO);
					break;
				default:
					break;
				}
			}
		});
		imageDialog.setNegativeButton("取消", null);
		imageDialog.show();
	}

	/**
	 * Path of the picture being handled. It is set before the camera starts or when the gallery
	 * answers, and read back in onActivityResult.
	 */
	private String imagePath;
	String filePath = "";
	// True while the last upload is the avatar's: the reload after it then shows only the new avatar,
	// keeping the name, texts and picked photos not saved yet.
	private boolean avatarUpload = false;

	/**
	 * Names the photo by a timestamp to the second, creates the temp folder if needed, and has the
	 * camera write to that file through EXTRA_OUTPUT.
	 */
	private void cameraMethod() {
		Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String strImgPath = Config.PATH_TEMP;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = formatter.format(new Date()) + ".jpg";
		File dir = new File(strImgPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File imageFile = new File(strImgPath, fileName);
		// Built by plain concatenation, so it names the same file as imageFile only when
		// Config.PATH_TEMP ends with a separator.
		imagePath = strImgPath + fileName;
		Uri uri = Uri.fromFile(imageFile);
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(imageCaptureIntent, REQUEST_CODE_CAMERA);
	}

	public static final int TO_SELECT_PHOTO = 3;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK is -1, so these branches expect the edit screen to return a positive result
		// code with the new text in "data".
		if (requestCode == 101 && resultCode > 0) {
			tv_nickname.setText(data.getStringExtra("data"));
		}
		if (requestCode == 102 && resultCode > 0) {
			tv_qm.setText(data.getStringExtra("data"));
		}
		if (requestCode == 103 && resultCode > 0) {
			tv_shdz.setText(data.getStringExtra("data"));
		}
		if (requestCode == 104 && resultCode > 0) {
			tv_gjc.setText(data.getStringExtra("data"));
		}
		// Request codes 101 to 104 match no case below, so after the texts are set they fall
		// through the switch untouched.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case REQUEST_CODE_PHOTO:
				// Takes the file path from the DATA column of the cursor's first row, or falls
				// back to the URI's path when the query returns no cursor.
				if (data.getData() != null) {
					Uri uri = Uri.parse(data.getData().toString());
					ContentResolver cr = context.getContentResolver();
					Cursor cursor = cr.query(uri, null, null, null, null);
					if (cursor != null) {
						cursor.moveToFirst();
						for (int i = 0; i < cursor.getColumnCount(); i++) {
							imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						}
					} else {
						imagePath = uri.getPath();
					}
					// The head image (type 0) goes through cropping and is then uploaded. A grid
					// photo from the gallery is added without cropping, as a compressed copy in the
					// temp folder: the gallery's picture stays as it is.
					if (SelectImageType == 0) {
						startPhotoZoom(imagePath);
					} else {
						File imgFile = new File(imagePath);
						try {
							File copy = File.createTempFile("photo", ".jpg", new File(Config.PATH_TEMP));
							Tool.copyFile(imgFile, copy);
							imgFile = copy;
							Tool.compressImage(imgFile);
						} catch (Exception ex) {
						}
						setPicToGridView(imgFile);
					}
				}
				break;
			// 拍照返回
			case REQUEST_CODE_CAMERA:
				try {
					// A camera photo always goes to cropping, whether it is meant for the avatar
					// or the grid; the crop result then decides where it goes.
					Tool.changeImageBitmap(imagePath);
					startPhotoZoom(imagePath);
				} catch (Exception ex) {
				}
				break;
			// 处理裁剪后的图片
			case REQUEST_CODE_CROP_IMAGE:
				try {
					Bitmap bm;
					try {
						// return-data is set in startPhotoZoom, so the cropped bitmap arrives in
						// the extras. It is written to a new file in the temp folder, so the
						// picture the crop started from (a gallery's) stays as it is.
						bm = (Bitmap) data.getExtras().get("data");
						@SuppressWarnings("deprecation")
						File imgFile = File.createTempFile("crop", ".jpg", new File(Config.PATH_TEMP));
						FileOutputStream out = new FileOutputStream(imgFile);
						bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
						Tool.compressImage(imgFile);
						// The avatar is shown at once and uploaded under form field "file" with
						// the user type and token; the status "100" reply then reloads only the
						// head image.
						if (SelectImageType == 0) {
							setPicToView(imgFile);
							Map<String, String> map = new HashMap<>();
							map.put("usertype", AppCfg.type);
							map.put("token", AppCfg._instance.getCurrentUser().getToken());
							UploadUtil uploadUtil = UploadUtil.getInstance();
							uploadUtil.setOnUploadProcessListener(this); // 设置监听器监听上传状态
							progressDialog.setMessage("正在上传头像...");
							progressDialog.show();
							avatarUpload = true;
							UploadUtil.getInstance().uploadFile(imgFile, "file", Config.URL_UPLOAD_AVATAR, map);
						} else {
							setPicToGridView(imgFile);
						}
					} catch (Exception ex) {

					}
				} catch (Error err) {
				}
				break;
			}
		}
	}

	// 将图像显示在画面上
	private void setPicToView(File imgFile) {
		try {
			// Decodes the file to the head view's current size; any failure leaves the previous
			// image in place.
			Bitmap headBitmap = BitmapUtil.decodeFileFitSize(context, imgFile.getPath(), img_head.getWidth(), img_head.getHeight());
			img_head.setImageBitmap(headBitmap);
		} catch (Exception Ex) {
		}
	}

	// 裁剪图片
	private void startPhotoZoom(String imagePath) {
		// Asks the system crop screen for a square crop whose side is 60 dip converted by
		// SizeUtil. The bitmap is returned in the extras under request code
		// REQUEST_CODE_CROP_IMAGE.
		Uri uri = Uri.fromFile(new File(imagePath));
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX,aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", SizeUtil.dip2px(context, 60.0F));
		intent.putExtra("outputY", SizeUtil.dip2px(context, 60.0F));
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * One loader serves both the head image and the grid; its listener puts each loaded bitmap
	 * into the view that was passed to loadImage.
	 */
	private ImageLoaders imageLoaders = new ImageLoaders(context, new imageLoaderListener());

	public class imageLoaderListener implements ImageLoaders.ImageLoaderListener {
		@Override
		public void onImageLoad(View v, Bitmap bmp, String url) {
			ImageView iv = (ImageView) v;
			iv.setImageBitmap(bmp);
		}
	}

	protected static final int TO_UPLOAD_FILE = 1;
	protected static final int UPLOAD_FILE_DONE = 2; // 上传文件响应
	private static final int UPLOAD_INIT_PROCESS = 4;
	private static final int UPLOAD_IN_PROCESS = 5;

	Handler handlerUpLoadPic = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Only UPLOAD_FILE_DONE is handled; the init and progress messages arrive but are
			// ignored. If JsonUtil returns no map, nothing is shown.
			switch (msg.what) {
			case UPLOAD_FILE_DONE:
				String reply = (String) msg.obj;
				Map<?, ?> map = JsonUtil.getMapByJsonStr(reply);
				if (map != null) {
					// Status "100" triggers a reload from the server, which replaces the grid with
					// server photos (after the avatar's upload, only the avatar is shown anew). Any
					// other status shows a failure message.
					if (map.get("status").toString().equals("100")) {
						LoadData();
					} else {
						AlertMsgL("操作失败");
					}
				}
				break;
			}
		}
	};

	@Override
	public void onUploadDone(int responseCode, String message) {
		// Dismisses the progress dialog, then posts the reply to handlerUpLoadPic, so parsing and
		// any reload run on that handler's thread.
		progressDialog.dismiss();
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		handlerUpLoadPic.sendMessage(msg);
	}

	@Override
	public void onUploadProcess(int uploadSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize;
		handlerUpLoadPic.sendMessage(msg);
	}

	@Override
	public void initUpload(int fileSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;
		handlerUpLoadPic.sendMessage(msg);
	}

	/**
	 * Holds the same list instance as the activity, so any change to the list shows once
	 * notifyDataSetChanged is called.
	 */
	class GridPicAdapter extends BaseAdapter {
		Context context;
		ArrayList<Map> list;

		public GridPicAdapter(Context context, ArrayList<Map> list) {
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
			// Always returns 0; the click listener works with the index instead.
			return 0;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			Map map = list.get(index);
			ViewHolder holder = null;
			if (view == null) {
				holder = new ViewHolder();
				// 将R.layout.app_img_list_item实例化成View对象，也就是获取列表项的布局
				view = LayoutInflater.from(context).inflate(R.layout.app_img_list_item, parent, false);
				// 为ViewHolder的元素初始化，每个元素都对应列表项布局文件里的一个控件
				holder.img_pics = (ImageView) view.findViewById(R.id.img_pics);
				// 将ViewHolder存放到列表项View的tag中
				view.setTag(holder);
			} else {
				// 如果convertView不为空，也就是说列表项的项里已经填充了数据，此时可以通过getTag()方法，把convertView携带的tag值赋给ViewHolder
				// 这样在getView()重新加载时，就不用再次对控件实例化和调用findViewById()方法
				holder = (ViewHolder) view.getTag();
			}
			// 对ViewHolder中的内容进行数据填充
			if (map.get("type").equals("0")) {
				// An add tile shows the upload icon, a picked picture shows the bitmap decoded
				// when it was added, and a server photo is loaded from its url by the shared
				// loader.
				holder.img_pics.setImageDrawable(getResources().getDrawable(R.drawable.uploadpic));
			} else {
				if (map.get("type").equals("1")) {
					holder.img_pics.setImageBitmap((Bitmap) map.get("bitmap"));
				} else {
					imageLoaders.loadImage(holder.img_pics, "" + map.get("url"));
				}
			}
			// 返回convertView，该方法中的convertView也就是每个列表项里显示的View对象
			return view;
		}

		// 自定义的ViewHolder类，用于节省资源
		class ViewHolder {
			public ImageView img_pics;
		}
	}
}
