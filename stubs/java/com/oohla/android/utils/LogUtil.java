package com.oohla.android.utils;

import android.util.Log;

/** Stand-in for the oohla utility library's LogUtil: writes to android.util.Log. */
public class LogUtil {

    public static void debug(String msg) {
        Log.d("tmi", msg);
    }
}
