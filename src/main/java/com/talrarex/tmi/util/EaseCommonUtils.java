package com.talrarex.tmi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrarex.tmi.domain.EaseUser;

/** Helpers of the chat part: the network state and a user's initial letter. */
public class EaseCommonUtils {

    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /** Sets the letter the contact list sorts the user by, from the nickname. */
    public static void setUserInitialLetter(EaseUser user) {
        user.setInitialLetter(PingYinUtil.getFirstSpell(user.getNick()));
    }
}
