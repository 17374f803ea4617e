/*
 * Shows the current user's id as a QR code drawn 240 dp square. encode asks ZXing for a bit matrix
 * of exactly that pixel size and copies it cell by cell into a bitmap. If encoding fails, a toast
 * is shown and the image stays empty.
 */
package com.talrarex.tmi.act;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.util.SizeUtil;
import com.talrarex.tmi.util.SysUtils;

/**
 * The logged-in user's QR code: the user's id, which the scan screen reads back to open the user's page.
 */
public class QRCodeActivity extends BaseAction implements View.OnClickListener {

    ImageView img_qr_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code);
        initSystemBar(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
            ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
        }
        findViewById(R.id.img_back).setOnClickListener(this);
        img_qr_code = (ImageView) findViewById(R.id.img_qr_code);
        try {
            // The uid is turned into text by string concatenation before encoding.
            img_qr_code.setImageBitmap(encode(AppCfg._instance.getCurrentUser().getUid() + "", SizeUtil.dip2px(this, 240)));
        } catch (WriterException e) {
            AlertMsgL("二维码生成失败");
        }
    }

    private static Bitmap encode(String text, int size) throws WriterException {
        // Passing the pixel size as both width and height makes the matrix match the bitmap, quiet
        // zone included, so each pixel maps to one matrix cell.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Set cells are drawn black and the rest white, on an opaque ARGB_8888 bitmap.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back) {
            finish();
        }
    }
}
