/*
 * Holds the login data and the current user in the shared instance _instance; getParameters loads
 * them and save writes them back. The static fields hold values only for the running process and
 * are not saved here. getParameters must run before save, because save writes through the
 * preferences that getParameters opens. The strings go to the preferences file "AppCfg", and the
 * current user goes to a separate file as a serialized UserBean.
 */
package com.talrarex.tmi.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrarex.tmi.model.UserBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The saved login (name, password, login type, third-party identity) and the current user, kept between starts;
 * the role and location of this run.
 */
public class AppCfg {

    public static AppCfg _instance = new AppCfg();

    /** "1" personal, "2" enterprise, "3" 三农 */
    public static String type = "1";
    public static String latitude = "";
    public static String longitude = "";
    public static String locAddr = "";
    public static String currentUserNick = "";

    public String userName = "";
    public String password = "";
    /** "0" logged out, "1" phone and password, "2" third-party */
    public String LoginType = "0";
    public String ThirdToken = "";
    /** "0" none, "1" WeChat, "2" QQ, "3" Weibo */
    public String ThirdType = "0";

    private UserBean currentUser;
    private SharedPreferences preferences;

    /**
     * Reloads every saved field, replacing values set in memory since the last load. Defaults
     * apply to keys that were never written.
     */
    public void getParameters(Context context) {
        preferences = context.getSharedPreferences("AppCfg", Context.MODE_PRIVATE);
        userName = preferences.getString("userName", "");
        password = preferences.getString("password", "");
        LoginType = preferences.getString("LoginType", "0");
        ThirdToken = preferences.getString("ThirdToken", "");
        ThirdType = preferences.getString("ThirdType", "0");
        // Reset first, so a missing, empty or unreadable user file leaves no user instead of the
        // one from an earlier load.
        currentUser = null;
        File file = new File(Config.PATH_CACHE_CURRENT_USER);
        // length() is 0 for a file that does not exist, so this also covers the first start.
        if (file.length() > 0) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                currentUser = (UserBean) in.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void save() {
        // apply writes the preferences in the background, while the user file below is written at
        // once on this thread.
        preferences.edit().putString("userName", userName).putString("password", password)
                .putString("LoginType", LoginType).putString("ThirdToken", ThirdToken)
                .putString("ThirdType", ThirdType).apply();
        File file = new File(Config.PATH_CACHE_CURRENT_USER);
        // A null user removes the file, so the next getParameters finds no user.
        if (currentUser == null) {
            file.delete();
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(currentUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public UserBean getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserBean user) {
        currentUser = user;
    }
}
