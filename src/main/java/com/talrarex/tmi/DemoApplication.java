package com.talrarex.tmi;

import android.app.Application;

import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;

import java.io.IOException;

/**
 * The application: reads res/raw/config and the saved login, and starts the IM, before any screen starts.
 */
public class DemoApplication extends Application {

    public static String currentUserNick;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Config.init(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppCfg._instance.getParameters(this);
        DemoHelper.getInstance().init(this);
    }
}
