package com.talrarex.tmi.act;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Base of the app's screens: the context their field initialisers read, the status bar, toasts and the keyboard.
 */
public class BaseAction extends Activity {

    protected Context context = this;

    /** Lets the screen draw under the status bar; the screens pad their R.id.ll by its height. */
    public static void initSystemBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void AlertMsgL(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void AlertMsgS(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void closeKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            openOrHiddenSoftKeyboard(view.getWindowToken());
        }
    }

    public void hideSoftKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void openOrHiddenSoftKeyboard(IBinder token) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(token, 0);
        } else {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
