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
 * tab content. As ActivityGroup has it, the current tab's activity is resumed and paused with the group's.
 */
@SuppressWarnings("deprecation")
@Implements(LocalActivityManager.class)
public class TabChildActivities {

    private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
    private ActivityController<? extends Activity> current;
    private boolean resumed;

    @Implementation
    @SuppressWarnings("unchecked")
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> c = started.get(id);
        if (c == null) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
            started.put(id, c);
        }
        if (current != c && current != null && current.get().isResumed()) {
            current.pause();
        }
        current = c;
        if (resumed && !c.get().isResumed()) {
            c.resume();
        }
        return c.get().getWindow();
    }

    @Implementation
    protected void dispatchResume() {
        resumed = true;
        if (current != null && !current.get().isResumed()) {
            current.resume();
        }
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        resumed = false;
        if (current != null && current.get().isResumed()) {
            current.pause();
        }
    }

    /** TabHost.clearAllTabs(): the tabs' activities end, new tabs start new ones. */
    @Implementation
    protected void removeAllActivities() {
        for (ActivityController<? extends Activity> c : started.values()) {
            (c.get().isResumed() ? c.pause() : c).stop().destroy();
        }
        started.clear();
        current = null;
    }
}
