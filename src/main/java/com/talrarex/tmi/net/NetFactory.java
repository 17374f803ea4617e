/*
 * Sends a form-encoded POST to a backend URL on a new thread for each call and reports through the
 * given Handler, so the reply is handled on that handler's thread rather than the worker. The
 * logged-in user's token is added unless the caller already sent one. Each outcome arrives as a
 * Map in msg.obj: status "100" gives what 0 plus the result text, any other status gives what 1,
 * and any failure to connect, read or parse gives what 101.
 */
package com.talrarex.tmi.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.util.UploadUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts a call to the backend on a worker thread and hands the reply to the caller's Handler:
 * what 0 with {"status","result"} on status "100", what 1 with {"status"} on any other status,
 * what 101 with {"status":"101"} when no answer comes.
 */
public class NetFactory {

    /**
     * Milliseconds, applied both to connecting and to reading the reply.
     */
    private static final int TIMEOUT = 15000;
    private static final NetFactory factory = new NetFactory();

    public static NetFactory instance() {
        return factory;
    }

    public void commonHttpCilent(final Handler handler, Context context, final String url, List<NameValuePair> params) {
        // Copied, so adding the token never changes the caller's list.
        final List<NameValuePair> list = new ArrayList<NameValuePair>(params);
        if (AppCfg._instance.getCurrentUser() != null && !has(list, "token")) {
            list.add(new BasicNameValuePair("token", AppCfg._instance.getCurrentUser().getToken()));
        }
        new Thread() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                Message msg = handler.obtainMessage();
                try {
                    JSONObject reply = new JSONObject(post(url, list));
                    String status = reply.optString("status");
                    map.put("status", status);
                    if ("100".equals(status)) {
                        // The result is handed on as its JSON text, or as an empty string when the
                        // reply has none.
                        map.put("result", reply.opt("result") == null ? "" : reply.opt("result").toString());
                        msg.what = 0;
                    } else {
                        msg.what = 1;
                    }
                } catch (Exception e) {
                    map.put("status", "101");
                    msg.what = 101;
                }
                msg.obj = map;
                handler.sendMessage(msg);
            }
        }.start();
    }

    private static boolean has(List<NameValuePair> list, String name) {
        for (NameValuePair pair : list) {
            if (pair.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String post(String url, List<NameValuePair> list) throws Exception {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : list) {
            // Joins the pairs with & in list order as name=value, each part URL-encoded as UTF-8.
            // For example, name a and page 1 give name=a&page=1, with any added token last.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // disconnect runs whether reading succeeds or throws.
        try {
            return UploadUtil.read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }
}
