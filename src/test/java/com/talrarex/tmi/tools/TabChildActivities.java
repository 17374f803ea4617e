package com.talrarex.tmi.tools;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Starts a tab's activity as the host would: the real LocalActivityManager goes through a path that fails under
 * Robolectric at SDK 35. Each tab's activity is created once, until the tabs are cleared, and its window's decor view shown in the
 * tab content.
 */
@SuppressWarnings("deprecation")
@Implements(LocalActivityManager.class)
public class TabChildActivities {

    private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();

    @Implementation
    @SuppressWarnings("unchecked")
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> c = started.get(id);
        if (c == null) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
            started.put(id, c);
        }
        return c.get().getWindow();
    }

    /** TabHost.clearAllTabs(): the tabs' activities end, new tabs start new ones. */
    @Implementation
    protected void removeAllActivities() {
        for (ActivityController<? extends Activity> c : started.values()) {
            c.pause().stop().destroy();
        }
        started.clear();
    }
}
