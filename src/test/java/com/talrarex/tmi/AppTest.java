/*
 * A Robolectric base for the app's screen tests. A stub backend serves every request, and the
 * helpers drive screens by opening them, typing, tapping and reading lists. They also log in
 * through the same NetFactory and IM calls the app makes. Replies come from worker threads through
 * main-looper handlers, so every wait idles the main looper between checks.
 */
package com.talrarex.tmi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.db.DemoDBManager;
import com.talrarex.tmi.model.UserBean;
import com.talrarex.tmi.net.NetFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.Accounts;
import backend.Backend;

/** Base of the tests: the stub server, cleared before each test and stopped after each class; waiting; login. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so one server serves all the tests of a class; it is null between classes.
     */
    protected static Backend server;

    @Before
    public void startServer() throws Exception {
        // The first test of each class starts it, because stopServer nulled it.
        if (server == null) {
            server = Backend.start();
        }
        // Reset, so no test sees another test's accounts, codes or rows.
        server.reset();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until every reply asked for so far has come (NetFactory asks each in a thread of its own). */
    public static void repliesIn() {
        // Waits until no live thread has a NetFactory frame on its stack, that is, until every
        // request thread has ended; the idle after it runs the handler messages those threads
        // posted.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains(NetFactory.class.getName())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check delivers the callbacks that worker threads posted; without
            // it, a condition set inside a handler would never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" once the 10 s are spent.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void waitForToast(String text) {
        // Only the latest toast is compared, so a different toast shown after the awaited one
        // hides it.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts a screen; as on a device (target SDK below 28), its first field takes the focus. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        focus(activity, activity.getWindow().getDecorView());
        return activity;
    }

    /** Robolectric's activity keeps its own current focus: tell it, as the window would. */
    public static void focus(Activity activity, View view) {
        // FOCUS_FORWARD on the decor view hands focus to its first focusable descendant; a view
        // that can take focus itself keeps it.
        view.requestFocus(View.FOCUS_FORWARD);
        // findFocus reads back which view really got the focus, which is not the asked one when
        // that view can't take it.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    public static void type(Activity activity, int id, String text) {
        // Focus first, so the field is the current focus when its text changes, as when a user
        // types.
        focus(activity, activity.findViewById(id));
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        // performClick runs the listener at once; the idle runs what it posted, but replies from
        // worker threads still need a wait.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static JSONObject account(String phone, String password) {
        // Made straight in the server, without any screen.
        return Accounts.createUser(server, phone, password);
    }

    /** Logs in through the app's own call, as LoginActivity does; the status of the reply ("100" on success). */
    public static String login(String phone, String password) {
        // A one-element array, so the handler can store the status where the test thread reads it.
        final String[] status = new String[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Map map = (Map) msg.obj;
                // The user is built only when what is 0; "result" is URL-encoded JSON, decoded
                // before parsing.
                if (msg.what == 0) {
                    try {
                        UserBean user = new UserBean();
                        user.init(new JSONObject(URLDecoder.decode("" + map.get("result"), "utf-8")));
                        AppCfg._instance.setCurrentUser(user);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                // Recorded for every message, as text ("null" when the map has no status).
                status[0] = "" + map.get("status");
            }
        };
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("username", phone));
        list.add(new BasicNameValuePair("password", password));
        list.add(new BasicNameValuePair("identify", ""));
        NetFactory.instance().commonHttpCilent(handler, RuntimeEnvironment.getApplication(), Config.URL_LOGIN_USER, list);
        // The handler runs inside waitFor's idling of the main looper.
        waitFor(() -> status[0] != null);
        return status[0];
    }

    /** A new account, logged in. */
    public static UserBean loggedIn(String phone, String password) {
        account(phone, password);
        assertTrue("100".equals(login(phone, password)));
        return AppCfg._instance.getCurrentUser();
    }

    /** Logs the current user in to IM as LoginActivity does, making the IM account at the first login. */
    public static void imLogin() {
        final String name = AppCfg._instance.getCurrentUser().getUid() + "tmisousou";
        // Logging out and closing the database drop the previous IM user and its local data before
        // the name changes.
        DemoHelper.getInstance().logout(true, null);
        DemoDBManager.getInstance().closeDB();
        DemoHelper.getInstance().setCurrentUserName(name);
        final String[] error = new String[1];
        EMClient.getInstance().login(name, Config.IM_ACCOUNT_PASSWORD, new EMCallBack() {
            @Override
            public void onSuccess() {
                EMClient.getInstance().chatManager().loadAllConversations();
                EMClient.getInstance().updateCurrentUserNick(AppCfg._instance.getCurrentUser().getName());
                DemoHelper.getInstance().getUserProfileManager().asyncGetCurrentUserInfo();
            }

            @Override
            public void onError(int code, String message) {
                error[0] = message;
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        // error is read as soon as login returns, so only an error reported by then counts. For a
        // missing user, the account is made with the same password and the whole login runs again.
        if ("User dosn't exist.".equals(error[0])) {
            try {
                EMClient.getInstance().createAccount(name, Config.IM_ACCOUNT_PASSWORD);
            } catch (HyphenateException e) {
                throw new RuntimeException(e);
            }
            imLogin();
        } else if (error[0] != null) {
            throw new IllegalStateException(error[0]);
        }
        // Runs what the IM callbacks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of an order screen's tab (the shop's or the buyer's orders). */
    public static ListView orderList(FragmentActivity screen, int page) {
        // The tag FragmentPagerAdapter gives each page it adds: the pager's id and the page's
        // position.
        Fragment tab = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return ((PullToRefreshListView) tab.getView().findViewById(R.id.lv_orders)).getRefreshableView();
    }

    /** The order ids a list of orders shows, in order. */
    public static String shownOrders(ListView list) {
        StringBuilder ids = new StringBuilder();
        // Only the child views present now, that is, the rows laid out, not every item of the
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView id = list.getChildAt(i).findViewById(R.id.orderidtxt);
            if (id != null) {
                // Rows without the id field are skipped; the ids are joined by commas, as in
                // "12,15".
                ids.append(ids.length() > 0 ? "," : "").append(id.getText());
            }
        }
        return ids.toString();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list inside a pull-to-refresh view. */
    public static ListView refreshable(Activity screen, int id) {
        return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    /** A picture of one colour, as a file of the machine's gallery. */
    public static File picture(String name, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        // A new temporary directory for each call, so two pictures of the same name don't
        // overwrite each other.
        File file = new File(Files.createTempDirectory("gallery").toFile(), name);
        ImageIO.write(image, "png", file);
        return file;
    }
}
