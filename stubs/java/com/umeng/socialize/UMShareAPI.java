// Stand-in for the Umeng social SDK (not served by any registry) and the WeChat, QQ and Weibo sign-in it opens:
// signing in completes at once with a local identity per platform, kept on this device.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_GET_PROFILE = 2;
    private static UMShareAPI api;
    private final SharedPreferences identities;

    private UMShareAPI(Context context) {
        identities = context.getApplicationContext().getSharedPreferences("umeng_socialize", Context.MODE_PRIVATE);
    }

    public static UMShareAPI get(Context context) {
        if (api == null) {
            api = new UMShareAPI(context);
        }
        return api;
    }

    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> data = new HashMap<String, String>();
        // Unlike the real SDK, no authorization screen opens: the listener gets the stored
        // per-device identity, under uid for Weibo and openid otherwise, with a fresh random token
        // on each call.
        data.put(platform == SHARE_MEDIA.SINA ? "uid" : "openid", identity(platform));
        data.put("access_token", UUID.randomUUID().toString());
        complete(platform, ACTION_AUTHORIZE, data, listener);
    }

    /** The profile of the signed-in identity, under the keys each platform uses. */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data = new HashMap<String, String>();
        String nickname = platform.name().toLowerCase() + "_" + identity(platform).substring(0, 6);
        if (platform == SHARE_MEDIA.WEIXIN) {
            data.put("openid", identity(platform));
            data.put("nickname", nickname);
            // Avatar fields are empty strings here, where the real platforms return an image URL.
            data.put("headimgurl", "");
        } else {
            data.put(platform == SHARE_MEDIA.SINA ? "uid" : "openid", identity(platform));
            data.put("screen_name", nickname);
            data.put("profile_image_url", "");
        }
        complete(platform, ACTION_GET_PROFILE, data, listener);
    }

    private String identity(SHARE_MEDIA platform) {
        String id = identities.getString(platform.name(), null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            identities.edit().putString(platform.name(), id).apply();
        }
        return id;
    }

    private static void complete(final SHARE_MEDIA platform, final int action, final Map<String, String> data,
                                 final UMAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, action, data);
            }
        });
    }
}
