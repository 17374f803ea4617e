/*
 * An Android screen for editing the signed-in user's profile: nickname, signature, shop address,
 * avatar and a grid of up to six photos. onCreate fills the views from the user object held by
 * AppCfg._instance and then asks the server for the profile; the userInfo handler writes the reply
 * back into that same user object and redraws. Text fields are edited in CommondEditActivity under
 * request codes 101–103. Images come from the camera or gallery and may pass through a crop, then
 * are either uploaded at once as the avatar or added to the grid's list, which the activity and
 * GridPicAdapter share. Saving uploads picked grid files and the kept photo ids, and an upload
 * reply with status "100" triggers a fresh profile fetch.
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
 * 资料设置 编辑
 */
public class ModifyUserInfo extends BaseAction implements View.OnClickListener, UploadUtil.OnUploadProcessListener {

    /**
     * Built in LoadView over the same list object as the field below, so edits to that list show
     * after notifyDataSetChanged.
     */
    GridPicAdapter adapter;

    private ImageView img_back;            // 返回按钮
    private CircleImage img_head;        // 头像
    private ImageView img_tmp1;
    private ImageView img_tmp2;
    private ImageView img_tmp3;
    private ImageView img_tmp4;

    private RelativeLayout rl_nickname;    // 用户昵称 的 Layout
    private RelativeLayout rl_erweima;    // 二维码 的 Layout
    private RelativeLayout rl_shdz;        // 商户地址 的 Layout
    private RelativeLayout rl_grzy;        // 个人主页 的 Layout
    private RelativeLayout rl_grdt;        // 个人动态 的 Layout

    private LinearLayout ll_qm;            // 个人签名 的 Layout
    private TextView tv_qm;                // 个人签名

    private TextView tv_save;            // 保存
    private Button btn_save;
    private TextView tv_nickname;        // 昵称

    private TextView tv_shdz;            // 商户地址

    private String areaId = "0";

    /**
     * Grid entries keyed by "type": "0" is the add tile, "1" a locally picked file with "img"
     * (File) and "bitmap", "2" a stored photo with "url" and "id".
     */
    private ArrayList<Map> list = new ArrayList<>();

    private GridView gv_pics;

    private ProgressDialog progressDialog;

    /**
     * Display width in pixels, used as the target width when decoding picked pictures for the
     * grid.
     */
    private int width = 0;

    //	用来区分图片选择功能( 0 = 选择头像  1 = 选择相册 )
    private int SelectImageType = 0;
    private static final int REQUEST_CODE_PHOTO = 1;
    private static final int REQUEST_CODE_CAMERA = 2;
    public static final int REQUEST_CODE_CROP_IMAGE = 3;
    /**
     * Path of the last camera shot or gallery pick. cameraMethod sets it before the camera starts,
     * because the camera result is read from this path rather than from the returned Intent.
     */
    private String imagePath;
    String filePath = "";
    // True while the last upload is the avatar's: the reload after it then shows only the new avatar,
    // keeping the name, texts and picked photos not saved yet.
    private boolean avatarUpload = false;

    /**
     * Its listener puts each loaded bitmap straight into the view that asked for it, for the
     * avatar and the type "2" grid cells alike.
     */
    private ImageLoaders imageLoaders = new ImageLoaders(context, new imageLoaderListener());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.edit_person_infomation);
        initSystemBar(this);

        // LoadView must come first: it creates the adapter and views that the userInfo handler
        // redraws through ShowUserInfos when the LoadData reply arrives.
        LoadView();

        LoadData();
    }

    /**
     * 初始化View
     */
    private void LoadView() {

        // From KitKat on, the top padding equals the status bar's height, so the layout starts
        // below the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout ll = (LinearLayout) this.findViewById(R.id.ll);
            ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
        }

        width = ModifyUserInfo.getScreenWidth(context);

        progressDialog = new ProgressDialog(this);
        img_back = (ImageView) this.findViewById(R.id.img_back);
        img_head = (CircleImage) this.findViewById(R.id.img_head);        // 头像
        img_tmp1 = (ImageView) this.findViewById(R.id.img_tmp1);
        img_tmp2 = (ImageView) this.findViewById(R.id.img_tmp2);
        img_tmp3 = (ImageView) this.findViewById(R.id.img_tmp3);
        img_tmp4 = (ImageView) this.findViewById(R.id.img_tmp4);

        rl_nickname = (RelativeLayout) this.findViewById(R.id.rl_nickname);    // 用户昵称 的 Layout
        rl_erweima = (RelativeLayout) this.findViewById(R.id.rl_erweima);    // 二维码 的 Layout
        rl_shdz = (RelativeLayout) this.findViewById(R.id.rl_shdz);            // 商户地址 的 Layout
        rl_grzy = (RelativeLayout) this.findViewById(R.id.rl_grzy);            // 个人主页 的 Layout
        rl_grdt = (RelativeLayout) this.findViewById(R.id.rl_grdt);            // 个人动态 的 Layout
        ll_qm = (LinearLayout) this.findViewById(R.id.ll_qm);                // 个人签名 的 Layout
        tv_qm = (TextView) this.findViewById(R.id.tv_qm);                    // 个人签名
        tv_save = (TextView) this.findViewById(R.id.tv_save);                // 保存
        tv_nickname = (TextView) this.findViewById(R.id.tv_nickname);        // 昵称
        tv_shdz = (TextView) this.findViewById(R.id.tv_shdz);                // 商户地址
        btn_save = (Button) this.findViewById(R.id.btn_save);

        gv_pics = (GridView) this.findViewById(R.id.gv_pics);
        adapter = new GridPicAdapter(context, list);
        gv_pics.setAdapter(adapter);
        // Only the add tile reacts. It sets SelectImageType to 1 so the picked picture goes to the
        // grid, not the avatar; taps on photo cells do nothing.
        gv_pics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map map = list.get(position);
                if (map.get("type").toString().equals("0")) {
                    SelectImageType = 1;
                    updateHeadImage();
                }
            }
        });

        AppCfg._instance.getCurrentUser();
        img_back.setOnClickListener(this);
        img_head.setOnClickListener(this);
        img_tmp1.setOnClickListener(this);
        img_tmp2.setOnClickListener(this);
        img_tmp3.setOnClickListener(this);
        img_tmp4.setOnClickListener(this);
        rl_nickname.setOnClickListener(this);
        rl_erweima.setOnClickListener(this);
        rl_shdz.setOnClickListener(this);
        rl_grzy.setOnClickListener(this);
        rl_grdt.setOnClickListener(this);
        ll_qm.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        tv_save.setOnClickListener(this);

        // Shows the cached user at once, before the server's reply replaces it.
        ShowUserInfos();
    }

    /**
     * Width in pixels of the default display of the given context's window manager.
     */
    public static int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * 加载数据
     */
    private void LoadData() {
        // Sends the app's user type and the current user's uid as text; the reply reaches the
        // userInfo handler as message 0.
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("type", AppCfg.type));
        list.add(new BasicNameValuePair("userid", AppCfg._instance.getCurrentUser().getUid() + ""));
        NetFactory.instance().commonHttpCilent(userInfo, context, Config.URL_GET_USERINFO, list);
    }


    /**
     * 填充内容到布局
     */
    private void ShowUserInfos() {
        // 获取当前用户信息
        UserBean user = AppCfg._instance.getCurrentUser();

        // 填充 昵称
        tv_nickname.setText(user.getName());
        // 头像
        imageLoaders.loadImage(img_head, user.getUserPhoto());
        // 签名
        tv_qm.setText(user.getIntro());
        // 商户地址
        tv_shdz.setText(user.getAddress());

        // The grid is rebuilt from the current user's stored photos. Any "1" entries picked but
        // not yet saved are dropped each time this runs, including after the LoadData response
        // (but for the one after the avatar's upload, which shows only the avatar).
        list.clear();

        // Each stored photo becomes a type "2" entry. Appending "" turns a missing url or id into
        // the text "null" rather than a null value.
        List<Map> lst = AppCfg._instance.getCurrentUser().getPhotos();
        if (lst != null) {
            for (int i = 0; i < lst.size(); i++) {
                Map m = lst.get(i);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("type", "2");
                map.put("url", m.get("url") + "");
                map.put("id", m.get("id") + "");
                list.add(map);
            }
        }
        // The add tile is appended only below six entries. For example, four stored photos give
        // five entries (four photos plus the tile), while six stored photos give six entries and
        // no tile, so the grid never offers a seventh.
        if (list.size() < 6) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", "0");
            list.add(map);
        }
        adapter.notifyDataSetChanged();
        resetHeight();
    }


    /**
     * Adds a picked file as a type "1" entry in place of the last entry, which is the add tile
     * whenever the tile can be clicked. Decoding runs first, so a failure there leaves the list
     * untouched; any exception is swallowed.
     */
    private void setPicToGridView(File imgFile) {
        try {
            Bitmap img = BitmapUtil.decodeFileFitSize(context, imgFile.getPath(), width, 90);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", "1");
            map.put("img", imgFile);
            map.put("bitmap", img);
            list.remove(list.size() - 1);
            list.add(map);
            // For example, [2,2,2,2,1,0] loses its tile and gains a photo, giving six entries and
            // no new tile. The row count stays at two for six entries, so the height is not
            // recomputed; below six a new tile is added and resetHeight runs.
            if (list.size() == 6) {
                adapter.notifyDataSetChanged();
            } else {
                Map<String, Object> map1 = new HashMap<String, Object>();
                map1.put("type", "0");
                list.add(map1);
                resetHeight();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Draws the shared entry list. getItemId is 0 for every position and is not used to tell items
     * apart.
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
            return 0;
        }

        /**
         * Views are recycled through a ViewHolder tag. The add tile shows the upload drawable, a
         * type "1" entry shows its decoded bitmap, and any other type loads its url through
         * imageLoaders.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map item = list.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.app_img_list_item, parent, false);
                holder.img_pics = (ImageView) convertView
                        .findViewById(R.id.img_pics);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            if (item.get("type").equals("0")) {
                holder.img_pics.setImageDrawable(getResources().getDrawable(R.drawable.uploadpic));
            } else if (item.get("type").equals("1")) {
                holder.img_pics.setImageBitmap((Bitmap) item.get("bitmap"));
            } else {
                imageLoaders.loadImage(holder.img_pics, item.get("url") + "");
            }

            return convertView;
        }

        class ViewHolder {
            public ImageView img_pics;
        }

    }

    /**
     * Gives the GridView a fixed height that fits every row. It measures only the first cell of
     * each row of three, with an unspecified size (0, 0). For example, five entries measure
     * positions 0 and 3, so the height is two cell heights plus 30 px.
     */
    private void resetHeight() {
        // 计算GridView的高度
        int totalHeight = 0;
        int col = 3;
        for (int i = 0; i < adapter.getCount(); i += col) {
            View listItem = adapter.getView(i, null, gv_pics);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 累加每行的高度
        }

        // The cast requires the GridView's layout params to be margin-capable, which depends on
        // its parent layout; the margins are 10 px on each side.
        ViewGroup.LayoutParams param = gv_pics.getLayoutParams();
        param.height = totalHeight + 30; // 设置GridView高度
        ((ViewGroup.MarginLayoutParams) param).setMargins(10, 10, 10, 10);
        gv_pics.setLayoutParams(param);
        adapter.notifyDataSetChanged();
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void onClick(View v) {
        // Each text editor is opened by its row or its icon, gets the current text as "data" and
        // returns under its own request code.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.btn_save:
            case R.id.tv_save:
                saveUserInfo();
                break;
            case R.id.img_head:
            {
                SelectImageType = 0;
                updateHeadImage();
            }
            break;
            case R.id.rl_nickname:
            case R.id.img_tmp1: {
                Intent intent = new Intent(context, CommondEditActivity.class);
                intent.putExtra("type", "101");
                intent.putExtra("data", tv_nickname.getText().toString());
                startActivityForResult(intent, 101);
            }
            break;
            // The QR code, personal page and activity screens need no result and are started
            // without a request code.
            case R.id.rl_erweima:
            case R.id.img_tmp2: {
                Intent intent = new Intent(context, QRCodeActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.ll_qm:
            case R.id.img_tmp3: {
                Intent intent = new Intent(context, CommondEditActivity.class);
                intent.putExtra("type", "102");
                intent.putExtra("data", tv_qm.getText().toString());
                startActivityForResult(intent, 102);
            }
            break;
            case R.id.rl_shdz:
            case R.id.img_tmp4: {
                Intent intent = new Intent(context, CommondEditActivity.class);
                intent.putExtra("type", "103");
                intent.putExtra("data", tv_shdz.getText().toString());
                startActivityForResult(intent, 103);
            }
            break;
            case R.id.rl_grzy: {
                Intent intent = new Intent(context, PersonPageActivity.class);
                intent.putExtra("id", AppCfg._instance.getCurrentUser().getUid() + "");
                startActivity(intent);
            }
            break;
            case R.id.rl_grdt: {
                Intent intent = new Intent(context, UserNewsActivity.class);
                intent.putExtra("userid", AppCfg._instance.getCurrentUser().getUid() + "");
                startActivity(intent);
            }
            break;
        }

    }

    /**
     * 个人信息资料是否完整
     */
    private boolean checkUserInfoNotNull() {
        // Returns true only when the user exists, its type is not "0" and every listed field is
        // non-empty. Name and nickname are trimmed first, the rest are not, so a field holding
        // only spaces passes.
        UserBean user = AppCfg._instance.getCurrentUser();
        if (user != null) {
            if (user.getType().equals("0")) {
                return false;
            }
            if (user.getName().trim().equals("")) {
                return false;
            }
            if (user.getNickName().trim().equals("")) {
                return false;
            }
            if (user.getSex().equals("")) {
                return false;
            }
            if (user.getCompany().equals("")) {
                return false;
            }
            if (user.getDepartment().equals("")) {
                return false;
            }
            if (user.getPosition().equals("")) {
                return false;
            }
            if (user.getPhone().equals("")) {
                return false;
            }
            if (user.getEmail().equals("")) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 上传用户信息
     */
    private void saveUserInfo() {
        // A nickname that is empty after trimming stops the save with a message before any upload.
        String name = tv_nickname.getText().toString();
        if (name.trim().equals("")) {
            AlertMsgS("请填写昵称");
            return;
        }
        File imgFile;
        Map files = new TreeMap();
        String fileid = "";
        // Picked files are keyed "photo" plus their grid position. With at most six entries the
        // index is a single digit, so the TreeMap's text order matches grid order. Stored photos
        // still in the grid are sent as a comma list, for example ids 7 and 9 give "7,9".
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).get("type").toString().equals("0")) {
                continue;
            } else if (list.get(i).get("type").toString().equals("1")) {
                imgFile = (File) list.get(i).get("img");
                files.put("photo" + i, imgFile);
            } else if (list.get(i).get("type").toString().equals("2")) {
                if (fileid.equals("")) {
                    fileid = list.get(i).get("id").toString();
                } else {
                    fileid += "," + list.get(i).get("id").toString();
                }
            }
        }

        Map<String, String> map = new HashMap<>();
        map.put("type", AppCfg.type);
        map.put("name", name);
        map.put("intro", tv_qm.getText().toString());
        map.put("lat", AppCfg.latitude);
        map.put("lng", AppCfg.longitude);
        map.put("address", tv_shdz.getText().toString());
        map.put("keywords", "");
        map.put("shopdesc", "");
        map.put("fileid", fileid);

        // The listener is set on the shared UploadUtil instance before each upload, so the done
        // and progress callbacks reach this activity.
        UploadUtil uploadUtil = UploadUtil.getInstance();
        uploadUtil.setOnUploadProcessListener(this);
        progressDialog.setMessage("发布中...");
        progressDialog.show();
        // Cleared so the reload after a successful save redraws every field and the grid.
        avatarUpload = false;
        UploadUtil.getInstance().uploadFile1(files, Config.URL_UPDATE_PERSON_INFO, map);
    }

    /**
     * 修改头像的弹出选择框
     */
    private void updateHeadImage() {
        // Serves both the avatar and the grid's add tile; the caller sets SelectImageType first,
        // and the results branch on it. Item 0 opens the camera, item 1 a gallery pick under
        // REQUEST_CODE_PHOTO.
        final String[] chooseItems = {"相机拍摄", "手机相册"};
        AlertDialog.Builder imageDialog = new AlertDialog.Builder(context);
        imageDialog.setTitle("修改头像");
        imageDialog.setItems(chooseItems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                cameraMethod();
                                break;
                            case 1:
                                Intent picture = new Intent(Intent.ACTION_PICK, null);
                                picture.setDataAndType(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(picture, REQUEST_CODE_PHOTO);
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
     * 拍照
     */
    private void cameraMethod() {
        // The temp folder is created if missing. EXTRA_OUTPUT tells the camera to write the full
        // picture to that file, and the path is kept in imagePath.
        Intent imageCaptureIntent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        String strImgPath = Config.PATH_TEMP;
        String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        File dir = new File(strImgPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File photoFile = new File(strImgPath, fileName);
        // Joined without a separator, so Config.PATH_TEMP must end with one for this string to
        // name the same file as photoFile. The file name has second precision; two shots in the same
        // second share a name.
        imagePath = strImgPath + fileName;// 该照片的绝对路径
        Uri uri = Uri.fromFile(photoFile);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(imageCaptureIntent, REQUEST_CODE_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result code above zero applies an edited text, so the editor must finish with a
        // positive code; RESULT_OK, which is -1, would not pass.
        super.onActivityResult(requestCode, resultCode, data);

        // 处理从修改昵称，个人签名，商户地址返回的信息
        if (requestCode == 101 && resultCode > 0) {
            tv_nickname.setText(data.getStringExtra("data"));
        }
        if (requestCode == 102 && resultCode > 0) {
            tv_qm.setText(data.getStringExtra("data"));
        }
        if (requestCode == 103 && resultCode > 0) {
            tv_shdz.setText(data.getStringExtra("data"));
        }

        // Any code but RESULT_CANCELED continues, and requests 101–103 fall through to
        // default here.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                // The camera result always goes to the crop, for the avatar and the grid alike,
                // and the crop's result is then routed by SelectImageType.
                case REQUEST_CODE_CAMERA:
                    try {
                        Tool.changeImageBitmap(imagePath);
                        startPhotoZoom(imagePath);
                    } catch (Exception e) {
                    }
                    break;
                case REQUEST_CODE_PHOTO:
                    // The file path is read from the DATA column of the first row. The loop reads
                    // that same column each pass, so its result is the same as a single read.
                    // Without a cursor, the Uri's own path is used.
                    if (data.getData() != null) {
                        Uri uri = Uri.parse(data.getData().toString());
                        ContentResolver cr = context.getContentResolver();
                        Cursor cursor = cr.query(uri, null, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int pathIndex = -1;
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                imagePath = cursor.getString(pathIndex);
                            }
                            cursor.close();
                        } else {
                            imagePath = uri.getPath();
                        }
                        //判断用户选择的是头像还是相册照片
                        if (SelectImageType == 0) {
                            startPhotoZoom(imagePath);
                        } else {
                            // A compressed copy in the temp folder joins the grid: the gallery's
                            // picture stays as it is.
                            File imgFile = new File(imagePath);
                            // If the copy fails, imgFile still names the gallery file, which is
                            // then added to the grid uncompressed.
                            try {
                                File copy = File.createTempFile("photo", ".jpg", new File(Config.PATH_TEMP));
                                Tool.copyFile(imgFile, copy);
                                imgFile = copy;
                                Tool.compressImage(imgFile);
                            } catch (Exception e) {
                            }
                            setPicToGridView(imgFile);
                        }
                    }
                    break;

                case REQUEST_CODE_CROP_IMAGE:
                    try {
                        try {
                            // The crop was asked for with "return-data", so the result arrives as
                            // a bitmap in the "data" extra. It is written as JPEG to a new file in
                            // the temp folder, so the picture the crop started from (a gallery's)
                            // stays as it is. Any failure here, including an Error, is swallowed
                            // and nothing is shown.
                            Bitmap bm = (Bitmap) data.getExtras().get("data");
                            File imgFile = File.createTempFile("crop", ".jpg", new File(Config.PATH_TEMP));
                            FileOutputStream out = new FileOutputStream(imgFile);
                            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                            Tool.compressImage(imgFile);
                            //判断用户选择的是头像还是相册照片
                            if (SelectImageType == 0) {
                                // The new avatar is shown locally at once and then uploaded as the
                                // "file" part with the user type and token. The flag makes the
                                // reload after the upload redraw only the header.
                                setPicToView(imgFile);

                                Map<String, String> map = new HashMap<>();
                                map.put("usertype", AppCfg.type);
                                map.put("token", AppCfg._instance.getCurrentUser().getToken());

                                UploadUtil uploadUtil = UploadUtil.getInstance();
                                uploadUtil.setOnUploadProcessListener(this);
                                progressDialog.setMessage("正在上传头像...");
                                progressDialog.show();
                                avatarUpload = true;
                                UploadUtil.getInstance().uploadFile(imgFile, "file", Config.URL_UPLOAD_AVATAR, map);
                            } else {
                                setPicToGridView(imgFile);

                            }
                        } catch (Exception e) {
                        }

                    } catch (Error e) {
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 把图片文件显示到头像组件上
     *
     * @param imgFile
     */

    private void setPicToView(File imgFile) {
        // The bitmap is decoded to the avatar view's current width and height; a failure leaves
        // the old picture.
        try {
            //设置显示在头像位置
            Bitmap headBitmap = BitmapUtil.decodeFileFitSize(context, imgFile.getPath(), img_head.getWidth(), img_head.getHeight());
            img_head.setImageBitmap(headBitmap);
        } catch (Exception e) {
        }


    }


    // ================================== 更换头像所用的方法 开始 ==================================

    private void startPhotoZoom(String imagePath) {
        // Asks for a square (1:1) crop scaled to 60 dp converted to pixels, for example 120 × 120
        // px at density 2. "return-data" makes the cropped bitmap come back in the result Intent.
        Uri uri = Uri.fromFile(new File(imagePath));

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", SizeUtil.dip2px(context, 60));
        intent.putExtra("outputY", SizeUtil.dip2px(context, 60));
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    // ================================== 更换头像所用的方法 结束 ==================================

    protected static final int TO_UPLOAD_FILE = 1;
    /**
     * Message codes for handlerUpLoadPic, which acts only on UPLOAD_FILE_DONE; the init and
     * progress messages reach it and match no case.
     */
    protected static final int UPLOAD_FILE_DONE = 2;
    public static final int TO_SELECT_PHOTO = 3;
    private static final int UPLOAD_INIT_PROCESS = 4;
    private static final int UPLOAD_IN_PROCESS = 5;


    /**
     * 上传服务器响应回调
     */
    @Override
    public void onUploadDone(int responseCode, String message) {
        // Closes the progress dialog and passes the response code and body to handlerUpLoadPic, so
        // parsing and UI work run on the thread that created that Handler.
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
     * Handles message 0, whose Map holds the reply's JSON text under "result". Each key is read
     * with getString, which throws when a key is missing. Fields already set stay set, and the
     * rest, including the redraw, is skipped.
     */
    Handler userInfo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Map map = (Map) msg.obj;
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

                        // "photos" is read as text and parsed again as an array. Each element
                        // keeps only its id and url, the same shape ShowUserInfos reads.
                        String photos = jo.getString("photos");
                        JSONArray ja = new JSONArray(photos);
                        List<Map> photosList = new ArrayList<>();
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo1 = ja.getJSONObject(i);
                            Map photo = new HashMap<>();
                            photo.put("id", jo1.getString("id"));
                            photo.put("url", jo1.getString("url"));
                            photosList.add(photo);
                        }
                        AppCfg._instance.getCurrentUser().setPhotos(photosList);

                        // avatarUpload stays true until the next save clears it.
                        if (avatarUpload) {
                            imageLoaders.loadImage(img_head, AppCfg._instance.getCurrentUser().getUserPhoto());
                        } else {
                            ShowUserInfos();
                        }
                    } catch (Exception e) {

                    }
                    break;
            }
        }
    };



    /**
     * Message 0 shows a short saved notice and message 101 a long timeout notice; other codes do
     * nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    AlertMsgS("用户信息保存成功");
                }
                break;
                case 101:
                    AlertMsgL("超时");
                    break;
            }
        }
    };


    Handler handlerUpLoadPic = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_FILE_DONE:
                    String reply = (String) msg.obj;
                    // A reply that does not parse to a map shows nothing, and the progress dialog
                    // has already been closed.
                    Map<?, ?> map = JsonUtil.getMapByJsonStr(reply);
                    if (map != null) {
                        // Status "100" counts as success. The profile is then fetched again, which
                        // refreshes the header, text fields and grid through ShowUserInfos (after
                        // the avatar's upload, the header alone).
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

    /**
     * Casts the view to ImageView, so every view handed to loadImage must be one.
     */
    public class imageLoaderListener implements ImageLoaders.ImageLoaderListener {

        @Override
        public void onImageLoad(View v, Bitmap bmp, String tag) {

            ImageView item_headimg = (ImageView) v;
            item_headimg.setImageBitmap(bmp);
        }
    }


}
