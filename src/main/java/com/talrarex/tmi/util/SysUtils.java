package com.talrarex.tmi.util;

import android.app.Activity;

public class SysUtils {

    /** Height of the status bar in pixels, 0 where the system has none. */
    public static int getStatusHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
