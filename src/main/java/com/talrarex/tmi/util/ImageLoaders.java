/*
 * Downloads an image on a shared pool of three threads, caches it as a file named from the URL's
 * hash, decodes it and posts the bitmap to the main thread. The view is tagged with its URL before
 * the work starts. The listener is called only if the tag still matches, so a view reused for
 * another URL ignores stale results. A failure at any step ends with no callback.
 */
package com.talrarex.tmi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.talrarex.tmi.app.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image URL on a worker thread, keeps it under Config.PATH_CACHE_IMAGES and hands the bitmap to the
 * listener on the main thread. Needs no context.
 */
public class ImageLoaders {

    public interface ImageLoaderListener {
        void onImageLoad(View v, Bitmap bmp, String url);
    }

    /**
     * Static, so every loader shares the same three threads, and any further downloads wait in the
     * queue.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageLoaderListener listener;

    public ImageLoaders(Context context, ImageLoaderListener listener) {
        this.listener = listener;
    }

    public void loadImage(final View view, final String url) {
        // Anything not starting with "http" returns at once: the view keeps its old tag and no
        // callback comes.
        if (url == null || !url.startsWith("http")) {
            return;
        }
        view.setTag(url);
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = load(url);
                if (bmp == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a recycled row may show another image by now
                        if (url.equals(view.getTag())) {
                            listener.onImageLoad(view, bmp, url);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String url) {
        // The cache name is the URL's hash in hex, so a URL whose hashCode is 255 is stored as
        // "ff".
        File file = new File(Config.PATH_CACHE_IMAGES, Integer.toHexString(url.hashCode()));
        try {
            if (!file.isFile()) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Bytes go to a ".part" file and are renamed only after the copy ends, so a broken
                // download never leaves a file that passes the isFile check above.
                File part = new File(file.getPath() + ".part");
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    conn.disconnect();
                }
                part.renameTo(file);
            }
            try (InputStream in = new FileInputStream(file)) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
