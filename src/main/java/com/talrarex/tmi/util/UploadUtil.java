/*
 * One shared UploadUtil works out the size of the whole multipart body before connecting, so the
 * request can stream with a fixed length and the listener hears the total first. uploadFile1
 * copies the fields and files, adds a token and starts a thread. post writes the text fields, then
 * each file part, then the closing boundary. The thread then reads the response code and body and
 * reports them. Every listener callback runs on that upload thread, not the main thread.
 */
package com.talrarex.tmi.util;

import com.talrarex.tmi.app.AppCfg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Posts fields and files as a multipart form on a worker thread. The listener hears the size to send, the bytes
 * sent so far and, at the end, the HTTP response code with the reply text (code 0 and "" when no answer came).
 * Like NetFactory it adds the logged-in user's token when the fields have none.
 */
public class UploadUtil {

    /**
     * The order per upload: initUpload once, before the connection opens; onUploadProcess after
     * each buffer of file data; onUploadDone last.
     */
    public interface OnUploadProcessListener {
        void onUploadDone(int responseCode, String message);

        void onUploadProcess(int uploadSize);

        void initUpload(int fileSize);
    }

    private static final int TIMEOUT = 15000;
    private static final UploadUtil instance = new UploadUtil();
    /**
     * Shared by all callers of the singleton; each upload reads it once, when it starts.
     */
    private OnUploadProcessListener listener;

    public static UploadUtil getInstance() {
        return instance;
    }

    public void setOnUploadProcessListener(OnUploadProcessListener listener) {
        this.listener = listener;
    }

    /** One file under the field fileKey. */
    public void uploadFile(File file, String fileKey, String url, Map<String, String> params) {
        Map<String, File> files = new HashMap<String, File>();
        files.put(fileKey, file);
        uploadFile1(files, url, params);
    }

    /** Each file under its key, in the map's order. */
    public void uploadFile1(Map files, final String url, Map params) {
        // The copies keep the caller's maps untouched when the token is added, and they fix the
        // order used both for sizing and for writing.
        final Map<String, File> fileMap = new LinkedHashMap<String, File>(files);
        final Map<String, String> fields = new LinkedHashMap<String, String>(params);
        if (AppCfg._instance.getCurrentUser() != null && !fields.containsKey("token")) {
            fields.put("token", AppCfg._instance.getCurrentUser().getToken());
        }
        // Read now, so a listener set later for another upload doesn't receive this upload's
        // callbacks.
        final OnUploadProcessListener l = listener;
        new Thread() {
            @Override
            public void run() {
                int code = 0;
                String text = "";
                try {
                    HttpURLConnection conn = post(url, fields, fileMap, l);
                    try {
                        code = conn.getResponseCode();
                        // HttpURLConnection's getInputStream throws for error codes, so those
                        // bodies come from getErrorStream, which may return null.
                        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                        text = in == null ? "" : read(in);
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // A failure anywhere, including inside post, reports code 0 and empty text.
                    code = 0;
                    text = "";
                }
                if (l != null) {
                    l.onUploadDone(code, text);
                }
            }
        }.start();
    }

    private static HttpURLConnection post(String url, Map<String, String> fields, Map<String, File> files,
            OnUploadProcessListener l) throws Exception {
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        // All text fields are encoded up front, so their exact byte count is known before anything
        // is sent.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                    + "\"\r\n\r\n" + (field.getValue() == null ? "" : field.getValue()) + "\r\n").getBytes("UTF-8"));
        }
        // The closing boundary is ASCII, so its character count equals its byte count.
        long total = head.size() + ("--" + boundary + "--\r\n").length();
        Map<String, byte[]> partHeads = new LinkedHashMap<String, byte[]>();
        for (Map.Entry<String, File> file : files.entrySet()) {
            byte[] h = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getValue().getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
            partHeads.put(file.getKey(), h);
            // Each file adds its part header, its bytes and the CRLF written after it: a 1000-byte
            // file with a 120-byte header adds 1122.
            total += h.length + file.getValue().length() + 2;
        }
        if (l != null) {
            l.initUpload((int) total);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Fixed-length streaming sends without buffering the whole body; the bytes written must
        // add up to total exactly, or the request fails.
        conn.setFixedLengthStreamingMode(total);
        int sent = 0;
        try (OutputStream out = conn.getOutputStream()) {
            head.writeTo(out);
            // sent starts from the size of the fields, so the first progress report already
            // includes them.
            sent += head.size();
            for (Map.Entry<String, File> file : files.entrySet()) {
                out.write(partHeads.get(file.getKey()));
                try (InputStream in = new FileInputStream(file.getValue())) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        sent += n;
                        if (l != null) {
                            l.onUploadProcess(sent);
                        }
                    }
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        return conn;
    }

    /** The whole stream as UTF-8 text; closes it. */
    public static String read(InputStream in) throws Exception {
        // The loop stops when read returns -1 or 0; the finally closes the stream also when a read
        // throws.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
