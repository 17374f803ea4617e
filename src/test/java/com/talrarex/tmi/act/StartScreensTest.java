/*
 * Runs the app's start and main screens under Robolectric, with shadows that let the tab host hold
 * real child activities. It covers the timed start screen's auto-login, phone and platform logins,
 * the five main tabs and the end of an IM session, the home tab's user lists and paging, the
 * role-dependent Tmi and My panels, settings and logout, location fixes and the QR scan. Before
 * each test the static role and coordinates in AppCfg are reset, and a LocationService built here
 * is registered as the binder for its component, so any screen that binds it gets this instance.
 * Helpers read list rows straight from the adapter past the header views, and they advance the
 * main looper to wait for delayed posts and started intents.
 */
package com.talrarex.tmi.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.talrarex.tmi.AppTest;
import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.LocationService;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.hx.ChatActivity;
import com.talrarex.tmi.act.order.OrderMmanagementActivity;
import com.talrarex.tmi.act.userorder.UserOrderMmanagementActivity;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.domain.EaseUser;
import com.talrarex.tmi.model.UserBean;
import com.talrarex.tmi.qcode.SaoQcodeActivity;
import com.talrarex.tmi.tools.MediaScanner;
import com.talrarex.tmi.tools.RealTabActivity;
import com.talrarex.tmi.tools.RealTabHost;
import com.talrarex.tmi.tools.RealTabSpec;
import com.talrarex.tmi.tools.TabChildActivities;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import backend.Backend;

/** The start, login, the main screen and its tabs, settings, location and the QR scan. */
@Config(shadows = {RealTabActivity.class, RealTabHost.class, RealTabSpec.class, TabChildActivities.class})
public class StartScreensTest extends AppTest {

    // Writes the name and coordinates into a new account; empty strings leave the user without a
    // place.
    private static JSONObject user(String phone, String name, String lat, String lng) {
        JSONObject user = account(phone, "secret1");
        Backend.put(user, "name", name);
        Backend.put(user, "lat", lat);
        return Backend.put(user, "lng", lng);
    }

    private static Intent started(Activity screen) {
        // Some screens start the next one only after a server reply; peeking leaves the intent for
        // getNextStartedActivity to take.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void idleFor(int seconds) {
        // Moves the main looper's clock on, which runs delayed posts such as the start screen's
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Sets and saves the fields a previous login leaves behind, for AutoLoginActivity to read.
    private static void saveLogin(String type, String name, String password) {
        AppCfg._instance.LoginType = type;
        AppCfg._instance.userName = name;
        AppCfg._instance.password = password;
        AppCfg._instance.save();
    }

    private static int count(ListView list) {
        // The adapter count includes header and footer views; for example, 1 header, 2 users and 1
        // footer give 2.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View rowAt(ListView list, int row) {
        // The row is built straight from the adapter with the header offset, so it need not be on
        // screen.
        return list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
    }

    private static String textAt(ListView list, int row, int id) {
        return ((TextView) rowAt(list, row).findViewById(id)).getText().toString();
    }

    /** The list's row of the user with this name, or -1. */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < count(list); i++) {
            if (name.equals(textAt(list, i, R.id.tv_name))) {
                return i;
            }
        }
        return -1;
    }

    private static int colorOf(ImageView icon) {
        // Each tab icon is a GradientDrawable; the selected one is filled with 0xff1e88e5.
        return ((GradientDrawable) icon.getDrawable()).getColor().getDefaultColor();
    }

    // Created, never started, in each setUp; destroying it ends the fixes it hands on.
    private ServiceController<LocationService> locating;
    private LocationService location;

    /** A start of the app: the role and place of this run; the service MainActivity binds, as the host has it. */
    @Before
    public void startOfARun() {
        AppCfg.type = "1";
        AppCfg.latitude = "";
        AppCfg.longitude = "";
        // Static and kept across tests, so it is cleared for each run.
        MainActivity.userStateChange = false;
        Context app = RuntimeEnvironment.getApplication();
        // The service is only created; the binder from onBind is what bindService gets for its
        // component.
        locating = Robolectric.buildService(LocationService.class).create();
        location = locating.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), location.onBind(null));
    }

    @Test
    public void startsTheLoginScreenWithoutASavedLoginAndTheMainScreenWithOne() {
        AutoLoginActivity first = open(AutoLoginActivity.class);
        // The start screen waits 3 seconds; with no saved login it opens login and finishes.
        idleFor(3);
        assertStarts(LoginActivity.class, shadowOf(first).getNextStartedActivity());
        assertTrue(first.isFinishing());

        UserBean me = loggedIn("13800000101", "secret1");
        imLogin();
        // Logs out of the IM and drops the current user, so the start must log in again from the
        // saved credentials alone.
        DemoHelper.getInstance().logout(true, null);
        AppCfg._instance.setCurrentUser(null);
        saveLogin("1", "13800000101", "secret1");
        AutoLoginActivity again = open(AutoLoginActivity.class);
        waitFor(() -> DemoHelper.getInstance().isLoggedIn());
        idleFor(3);
        assertStarts(MainActivity.class, shadowOf(again).getNextStartedActivity());
        // The IM user id is the account's uid with a fixed suffix.
        assertEquals(me.getUid() + "tmisousou", EMClient.getInstance().getCurrentUser());
        assertEquals(me.getUid(), AppCfg._instance.getCurrentUser().getUid());

        // a saved login whose IM account is not made yet: the start makes it and logs in
        JSONObject other = account("13800000115", "secret1");
        DemoHelper.getInstance().logout(true, null);
        saveLogin("1", "13800000115", "secret1");
        AutoLoginActivity third = open(AutoLoginActivity.class);
        waitFor(() -> DemoHelper.getInstance().isLoggedIn());
        idleFor(3);
        assertStarts(MainActivity.class, shadowOf(third).getNextStartedActivity());
        assertEquals(other.optString("uid") + "tmisousou", EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void logsInWithPhoneAndPasswordAndMakesTheImAccountAtTheFirstLogin() {
        JSONObject me = account("13800000102", "secret1");
        LoginActivity screen = open(LoginActivity.class);
        // An unknown phone and then a wrong password each give their own toast, and the screen
        // stays.
        type(screen, R.id.et_name, "13800000109");
        type(screen, R.id.et_password, "secret1");
        tap(screen, R.id.btn_login);
        waitForToast("用户不存在");
        type(screen, R.id.et_name, "13800000102");
        type(screen, R.id.et_password, "wrong11");
        tap(screen, R.id.btn_login);
        waitForToast("密码错误");
        type(screen, R.id.et_password, "secret1");
        tap(screen, R.id.btn_login);
        assertStarts(MainActivity.class, started(screen));
        assertEquals(me.optString("uid") + "tmisousou", EMClient.getInstance().getCurrentUser());
        // LoginType "1" is the phone-and-password login that a later start replays.
        assertEquals("1", AppCfg._instance.LoginType);
        assertEquals("13800000102", AppCfg._instance.userName);
    }

    @Test
    public void logsInWithEachPlatformToItsOwnAccountAndStartsWithIt() {
        // The button at index i logs in with ThirdType i + 1.
        int[] buttons = {R.id.rl_wechat, R.id.rl_qq, R.id.rl_weibo};
        for (int i = 0; i < 3; i++) {
            LoginActivity screen = open(LoginActivity.class);
            tap(screen, buttons[i]);
            assertStarts(MainActivity.class, started(screen));
            assertEquals("2", AppCfg._instance.LoginType);
            assertEquals(String.valueOf(i + 1), AppCfg._instance.ThirdType);
            // The login stores the platform's uid as ThirdToken, and the account is found by it;
            // each platform gets its own, three in all.
            JSONObject account = server.find("users", "thirduid", AppCfg._instance.ThirdToken);
            assertEquals(String.valueOf(i + 1), account.optString("thirdtype"));
            assertEquals(account.optString("name"), AppCfg._instance.getCurrentUser().getName());
        }
        assertEquals(3, server.table("users").size());

        // A second login with a platform already used reuses its account, so the count stays 3.
        LoginActivity again = open(LoginActivity.class);
        tap(again, R.id.rl_weibo);
        assertStarts(MainActivity.class, started(again));
        assertEquals(3, server.table("users").size());

        String uid = AppCfg._instance.getCurrentUser().getUid();
        AppCfg._instance.setCurrentUser(null);
        AutoLoginActivity start = open(AutoLoginActivity.class);
        waitFor(() -> start.login); // the reply, not the saved user that the start loads at once
        idleFor(3);
        assertStarts(MainActivity.class, shadowOf(start).getNextStartedActivity());
        assertEquals(uid, AppCfg._instance.getCurrentUser().getUid());
    }

    @Test
    public void switchesTheFiveTabsRefreshesTheContactsAndSendsConflictsToLogin() {
        JSONObject friend = user("13800000104", "小明", "", "");
        loggedIn("13800000103", "secret1");
        imLogin();
        // The contact is added with its IM id only; the main screen fills in the nick from the
        // server.
        DemoHelper.getInstance().updateContactList(Collections.singletonList(new EaseUser(friend.optString("uid") + "tmisousou")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TabHost tabs = main.getTabHost();
        assertEquals(5, tabs.getTabWidget().getTabCount());
        int[] panels = {R.id.ll_panel1, R.id.ll_panel2, R.id.ll_panel3, R.id.ll_panel4, R.id.ll_panel5};
        int[] icons = {R.id.img_panel1, R.id.img_panel2, R.id.img_panel3, R.id.img_panel4, R.id.img_panel5};
        String[] tags = {"首页", "觅聊", "通讯录", "T觅", "我的"};
        // Tabs are tapped from last to first, so every tap changes the tab; after each tap only
        // that tab's icon has the selected colour.
        for (int i = 4; i >= 0; i--) {
            tap(main, panels[i]);
            assertEquals(tags[i], tabs.getCurrentTabTag());
            assertNotNull(tabs.getCurrentView());
            for (int j = 0; j < 5; j++) {
                assertEquals(i == j, colorOf((ImageView) main.findViewById(icons[j])) == 0xff1e88e5);
            }
        }
        waitFor(() -> "小明".equals(DemoHelper.getInstance().getContactList().get(friend.optString("uid") + "tmisousou").getNick()));
        // The initial letters come from the nick, so a rename changes them.
        assertEquals("XM", DemoHelper.getInstance().getContactList().get(friend.optString("uid") + "tmisousou").getInitialLetter());
        // the friend is renamed; a role change on the home tab reloads the contacts when the screen is back in front
        Backend.put(friend, "name", "阿明");
        // Home tab's btn_2 changes the role; the contacts reload only when the main screen
        // resumes.
        tabs.getCurrentView().findViewById(R.id.btn_2).performClick();
        controller.pause().resume();
        waitFor(() -> "AM".equals(DemoHelper.getInstance().getContactList().get(friend.optString("uid") + "tmisousou").getInitialLetter()));
        assertEquals("阿明", DemoHelper.getInstance().getContactList().get(friend.optString("uid") + "tmisousou").getNick());

        // the IM ends the session, DemoHelper sends the open main screen (singleTask) a new intent
        EMClient.getInstance().endSession(EMError.USER_LOGIN_ANOTHER_DEVICE);
        // The session end reaches the app as a new-task intent, which the controller delivers to
        // the open screen as a new intent.
        Intent ended = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, ended.getFlags());
        controller.newIntent(ended);
        AlertDialog conflict = (AlertDialog) ShadowDialog.getLatestDialog();
        // By the time the dialog shows, the IM is already logged out.
        assertFalse(DemoHelper.getInstance().isLoggedIn());
        conflict.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf((Activity) main).getNextStartedActivity();
        assertStarts(LoginActivity.class, login);
        // Confirming opens login with the task cleared and finishes the main screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(main.isFinishing());

        // The same path for a removed account, on a fresh main screen with a new IM login.
        ActivityController<MainActivity> removed = Robolectric.buildActivity(MainActivity.class).setup();
        imLogin();
        EMClient.getInstance().endSession(EMError.USER_REMOVED);
        removed.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertStarts(LoginActivity.class, shadowOf((Activity) removed.get()).getNextStartedActivity());
        assertTrue(removed.get().isFinishing());
    }

    @Test
    public void homeTabListsRecommendedAndNearbyUsersAndOpensPagesSearchAndChat() {
        // 0.01° of latitude north of the device at 31.2, 121.5; about 111.2 km per degree gives
        // the 1.11km shown.
        JSONObject near = user("13800000106", "近邻", "31.21", "121.5");
        user("13800000107", "远方", "39.9", "116.4");
        loggedIn("13800000105", "secret1");
        imLogin();
        // Coordinates are set in the statics here instead of coming from a fix.
        AppCfg.latitude = "31.2";
        AppCfg.longitude = "121.5";
        WelcomePanel home = open(WelcomePanel.class);
        ListView list = refreshable(home, R.id.lv_common);
        // Only the two other users are listed.
        waitFor(() -> count(list) == 2);
        assertEquals("近邻", textAt(list, 0, R.id.tv_name));
        assertEquals("1.11km", textAt(list, 0, R.id.tv_distances));
        assertEquals("远方", textAt(list, 1, R.id.tv_name));
        // The click position counts header views, hence the offset.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertStarts(PersonPageActivity.class, page);
        assertEquals(near.optString("uid"), page.getStringExtra("id"));
        rowAt(list, 0).findViewById(R.id.img_msg).performClick();
        Intent chat = started(home);
        assertStarts(ChatActivity.class, chat);
        assertEquals(near.optString("uid") + "tmisousou", chat.getStringExtra("userId"));

        // The other list also includes the logged-in user, found by the text its row shows.
        tap(home, R.id.ll_top2);
        waitFor(() -> count(list) == 3);
        assertTrue(rowOf(list, "13800000105") >= 0);
        tap(home, R.id.ll_top1);
        waitFor(() -> count(list) == 2);

        // btn_2 sets role "2" and marks that button with a background while clearing btn_1's.
        tap(home, R.id.btn_2);
        assertEquals("2", AppCfg.type);
        assertNotNull(home.findViewById(R.id.btn_2).getBackground());
        assertNull(home.findViewById(R.id.btn_1).getBackground());
        tap(home, R.id.btn_search);
        assertStarts(SearchActivity.class, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void homeTabPagesTheRecommendedUsersAndStartsTheOtherTabOnItsFirstPage() throws Exception {
        for (int i = 0; i < 16; i++) {
            // Sixteen users at latitudes 31.10 to 31.25 on the device's meridian, so 用户15 is the
            // farthest and the last.
            user("138000002" + (10 + i), "用户" + i, "31." + (10 + i), "121.5");
        }
        loggedIn("13800000200", "secret1");
        AppCfg.latitude = "31.0";
        AppCfg.longitude = "121.5";
        WelcomePanel home = open(WelcomePanel.class);
        ListView list = refreshable(home, R.id.lv_common);
        // A page holds 15; pulling up brings the 16th.
        waitFor(() -> count(list) == 15);
        NoticeScreensTest.pullUp((PullToRefreshListView) home.findViewById(R.id.lv_common));
        waitFor(() -> count(list) != 15);
        assertEquals(16, count(list));
        assertEquals("用户15", textAt(list, 15, R.id.tv_name));

        // The other list starts again from its first page of 15, with the logged-in user on top.
        tap(home, R.id.ll_top2);
        waitFor(() -> count(list) != 16);
        assertEquals(15, count(list));
        assertEquals("13800000200", textAt(list, 0, R.id.tv_name));

        tap(home, R.id.btn_3); // 三农: none nearby, nothing to pull up
        waitFor(() -> count(list) == 0);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ((PullToRefreshListView) home.findViewById(R.id.lv_common)).getMode());
    }

    @Test
    public void tmiAndMyTabsShowTheRowsOfEachRoleAndOpenTheirScreens() {
        loggedIn("13800000108", "secret1");
        // Built with a controller so it can be destroyed at the end.
        ActivityController<TmiPanel> tmiScreen = Robolectric.buildActivity(TmiPanel.class).setup();
        TmiPanel tmi = tmiScreen.get();
        int[] rows = {R.id.tv_friends, R.id.tv_zx, R.id.tv_fjdr, R.id.tv_sys, R.id.tv_dpgl, R.id.tv_ddgl};
        Class<?>[] screens = {FriendsActivity.class, TmiNewsActivity.class, NearUserActivity.class, SaoQcodeActivity.class,
                ShopManagerActivity.class, OrderMmanagementActivity.class};
        // Rows shown under role "1" and then under role "3"; every row opens its screen when
        // tapped.
        boolean[] personal = {true, true, true, true, false, false};
        boolean[] shop = {false, true, false, false, true, true};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(personal[i], tmi.findViewById(rows[i]).isShown());
            tap(tmi, rows[i]);
            assertStarts(screens[i], shadowOf(tmi).getNextStartedActivity());
        }
        MySelfPanel1 my = open(MySelfPanel1.class);
        // The Tmi panel's btn_3 sets role "3", and both open panels follow it.
        tap(tmi, R.id.btn_3);
        assertEquals("3", AppCfg.type);
        for (int i = 0; i < rows.length; i++) {
            assertEquals(shop[i], tmi.findViewById(rows[i]).isShown());
        }
        // Role "3" and role "2" give the same rows different labels.
        assertEquals("农家庄园管理", ((TextView) tmi.findViewById(R.id.tv_dpgl)).getText());
        assertTrue(my.findViewById(R.id.ll_qy_center).isShown());
        assertFalse(my.findViewById(R.id.ll_setting).isShown());
        assertEquals("三农中心", ((TextView) my.findViewById(R.id.tv_qy_center)).getText());
        tap(my, R.id.ll_qy_center);
        assertStarts(CompanyCenterActivity.class, shadowOf(my).getNextStartedActivity());
        tap(my, R.id.btn_2);
        assertEquals("企业中心", ((TextView) my.findViewById(R.id.tv_qy_center)).getText());
        assertEquals("店铺服务管理", ((TextView) tmi.findViewById(R.id.tv_dpgl)).getText());

        // Back on role "1", the My panel shows the personal rows and hides the company centre.
        tap(my, R.id.btn_1);
        int[] mine = {R.id.rl_user_center, R.id.ll_order, R.id.ll_mycar, R.id.ll_setting, R.id.btn_search};
        Class<?>[] opens = {ModifyUserInfo.class, UserOrderMmanagementActivity.class, ShopCarListActivity.class,
                SettingActivity.class, SearchActivity.class};
        for (int i = 0; i < mine.length; i++) {
            assertTrue(my.findViewById(mine[i]).isShown());
            tap(my, mine[i]);
            assertStarts(opens[i], shadowOf(my).getNextStartedActivity());
        }
        assertFalse(my.findViewById(R.id.ll_qy_center).isShown());

        MySelfPanel old = open(MySelfPanel.class);
        // Tapping the head on this panel opens the login screen.
        tap(old, R.id.rl_head);
        assertStarts(LoginActivity.class, shadowOf(old).getNextStartedActivity());

        // Panels listen for this broadcast action; destroying the Tmi panel removes exactly one
        // receiver.
        Intent role = new Intent("com.talrarex.tmi");
        int listening = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(role).size();
        tmiScreen.pause().stop().destroy(); // a closed panel stops listening
        assertEquals(listening - 1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(role).size());
    }

    @Test
    public void settingsShowTheVersionOpenTheirRowsAndLogOut() {
        loggedIn("13800000110", "secret1");
        imLogin();
        saveLogin("1", "13800000110", "secret1");
        SettingActivity settings = open(SettingActivity.class);
        // The version is read from the app's package info.
        assertEquals("1.0.0", ((TextView) settings.findViewById(R.id.tv_version)).getText());
        int[] rows = {R.id.rl_update_pwd, R.id.rl_notice, R.id.rl_dt, R.id.rl_about, R.id.rl_feedback};
        Class<?>[] screens = {UpdatePasswordActivity.class, AppNoticeListActivity.class, AppNoticeListActivity.class,
                WebBrowserActivity.class, FeedBackActivity.class};
        // Both notice rows open the same list, told apart by the type extra; the other rows pass
        // none.
        String[] types = {null, "2", "1", null, null};
        for (int i = 0; i < rows.length; i++) {
            tap(settings, rows[i]);
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertStarts(screens[i], intent);
            assertEquals(types[i], intent.getStringExtra("type"));
        }
        // A main screen left open, so logout can be seen finishing it too.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(settings, R.id.btn_logout);
        assertStarts(LoginActivity.class, started(settings));
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
        assertNull(AppCfg._instance.getCurrentUser());
        assertFalse(DemoHelper.getInstance().isLoggedIn());
        // Reloading the saved fields shows that logout wrote LoginType "0" and an empty password,
        // so the next start goes to login.
        AppCfg._instance.getParameters(RuntimeEnvironment.getApplication());
        assertEquals("0", AppCfg._instance.LoginType);
        assertEquals("", AppCfg._instance.password);
        assertNull(AppCfg._instance.getCurrentUser());
    }

    @Test
    public void aFixFromTheHostGoesToTheNextNearbySearch() {
        user("13800000112", "近邻", "31.21", "121.5");
        loggedIn("13800000111", "secret1");
        imLogin();
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity keeps the bound service in a static; the wait checks it is the instance
        // from setUp.
        waitFor(() -> MainActivity.locationService == location);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        // The fix reaches the service through the LocationManager, and the service writes it into
        // AppCfg as strings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31.2", AppCfg.latitude);
        assertEquals("121.5", AppCfg.longitude);

        WelcomePanel home = open(WelcomePanel.class);
        ListView list = refreshable(home, R.id.lv_common);
        // The first list has only the near user, and the other list adds the logged-in user.
        waitFor(() -> count(list) == 1);
        tap(home, R.id.ll_top2);
        waitFor(() -> count(list) == 2);
        assertEquals("1.11km", textAt(list, rowOf(list, "近邻"), R.id.tv_distances));

        locating.destroy(); // unbound by every screen, the service ends: its fixes end with it
        fix.setLatitude(39.9);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // After the service is destroyed, the new fix is not written and the old latitude stays.
        assertEquals("31.2", AppCfg.latitude);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scansAnotherUsersQrCodeToTheirPage() throws Exception {
        UserBean other = loggedIn("13800000114", "secret1");
        QRCodeActivity code = open(QRCodeActivity.class);
        Bitmap qr = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.img_qr_code)).getDrawable()).getBitmap();
        File picture = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        loggedIn("13800000113", "secret1");

        MediaScanner.register();
        SaoQcodeActivity scan = open(SaoQcodeActivity.class);
        // A blank white picture holds no code: a toast shows, and the screen stays open for
        // restart_preview to ask the camera again.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        takePicture(scan, blank);
        waitForToast("未识别到二维码");
        assertFalse(scan.isFinishing());
        tap(scan, R.id.restart_preview);
        // The real code opens that user's page and finishes the scan screen.
        takePicture(scan, qr);
        Intent page = shadowOf(scan).getNextStartedActivity();
        assertStarts(PersonPageActivity.class, page);
        assertEquals(other.getUid(), page.getStringExtra("id"));
        assertTrue(scan.isFinishing());
    }

    /** Answers the camera the screen asked for, as the phone's camera does: the picture written where it was asked. */
    private static void takePicture(Activity screen, Bitmap picture) throws Exception {
        // The scan screen asked for a result with ACTION_IMAGE_CAPTURE and an EXTRA_OUTPUT uri,
        // and the picture is written to that uri's path.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK with no data, since the picture is already at the output path; idling runs the
        // decode.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
