/*
 * Opens the camera as soon as the screen starts, with the picture written to a new file under the
 * temp folder. When the camera returns OK, the file is read back and decoded as a QR code with
 * ZXing. The code's text is opened as the id of a user page, and this screen then closes. A
 * picture with no readable code leaves the screen open with a message, and the restart control
 * takes another picture.
 */
package com.talrarex.tmi.qcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.BaseAction;
import com.talrarex.tmi.act.PersonPageActivity;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.util.SysUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 扫一扫: asks the camera for a picture, reads the QR code in it (the user id that QRCodeActivity shows) and opens
 * that user's page.
 */
public class SaoQcodeActivity extends BaseAction implements View.OnClickListener {

    private static final int REQUEST_CODE_CAMERA = 1;
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sao_qcode_activity);
        initSystemBar(this);
        // On KitKat and later, the layout is padded by the status bar height so the content starts
        // below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
            ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
        }
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.restart_preview).setOnClickListener(this);
        cameraMethod();
    }

    /** 拍照, into a file of its own. */
    private void cameraMethod() {
        File dir = new File(Config.PATH_TEMP);
        dir.mkdirs();
        // Named by the time to the second, so each shot goes to a new file; two shots within the
        // same second would share a name.
        File out = new File(dir, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg");
        // Kept so that onActivityResult knows where the camera wrote. The path is given to the
        // camera and is not returned in data.
        imagePath = out.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or a different request leaves the screen as it is, with no message.
        if (requestCode != REQUEST_CODE_CAMERA || resultCode != RESULT_OK) {
            return;
        }
        String uid = decode(imagePath);
        if (uid == null) {
            AlertMsgL("未识别到二维码");
            return;
        }
        // The decoded text is passed unchanged as the extra "id".
        startActivity(new Intent(context, PersonPageActivity.class).putExtra("id", uid));
        finish();
    }

    /** The text of the QR code in the picture, or null when it holds none. */
    static String decode(String path) {
        try (InputStream in = new FileInputStream(path)) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            // Copies every pixel as an ARGB int for ZXing. A picture of w by h pixels takes w*h
            // ints; for example, 3000 by 4000 gives 12,000,000.
            int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            RGBLuminanceSource source = new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels);
            // HybridBinarizer turns the luminance into black and white before QRCodeReader
            // searches for the code.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back) {
            finish();
        } else if (v.getId() == R.id.restart_preview) {
            cameraMethod();
        }
    }
}
