/*
 * Robolectric tests that open notice, news, message, activity-detail, file-picking and search
 * screens, wait for their lists to fill from the test server, then act on rows and check what the
 * screens show, start or return. The static helpers intent, shows, rows, pullUp and pullDown are
 * package-visible, and other tests in this package reuse them. pullUp and pullDown read the list's
 * refresh listener by reflection, so a test can drive paging without simulating a touch gesture.
 * rows counts only the wrapped adapter's items, while item clicks still use positions that count
 * the header as 0.
 */
package com.talrarex.tmi.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrarex.tmi.AppTest;
import com.talrarex.tmi.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import backend.Backend;

/** App notices and news, the user's messages, an activity's details, the file list, SearchPanel. */
public class NoticeScreensTest extends AppTest {

    /**
     * Builds an explicit intent against the Robolectric application, to which callers add the
     * screen's extras.
     */
    static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** A row of the screen (its list laid out) shows the text. */
    static boolean shows(View v, String text) {
        // contentEquals compares characters, so styled or non-String text from getText still
        // matches equal text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        // Searches the view tree depth-first and stops at the first match, so a text shown twice
        // still yields plain true.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int rows(PullToRefreshListView list) {
        // The pull-to-refresh header makes the ListView wrap the screen's adapter in a
        // HeaderViewListAdapter; unwrapping it counts data rows only, e.g. 15 items plus the
        // header gives 15.
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
    }

    /** The listener that a release after pulling the list calls. */
    @SuppressWarnings("unchecked")
    private static PullToRefreshBase.OnRefreshListener2<ListView> pulled(PullToRefreshListView list) throws Exception {
        // The field is private and declared on PullToRefreshBase itself, so it is looked up on
        // that class rather than on the list's own class.
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        return (PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(list);
    }

    /** The list's pull-up, as a release after pulling the last row up calls it; only when the screen allows it. */
    static void pullUp(PullToRefreshListView list) throws Exception {
        // Checking for BOTH first makes a test fail when the screen has switched off pull-up, e.g.
        // after its last page, instead of fetching a page a user could not ask for.
        assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());
        pulled(list).onPullUpToRefresh(list);
    }

    /** The list's pull-down, as a release after pulling the first row down calls it. */
    static void pullDown(PullToRefreshListView list) throws Exception {
        pulled(list).onPullDownToRefresh(list);
    }

    @Test
    public void listsAppNewsPageByPageAndOpensOne() throws Exception {
        AppNoticeListActivity news = open(AppNoticeListActivity.class, intent(AppNoticeListActivity.class).putExtra("type", "1"));
        PullToRefreshListView list = news.findViewById(R.id.lv_app_notice);
        // A full first page is 15 rows; the pull-up adds the remaining 2, after which the mode
        // drops to PULL_FROM_START because there is nothing more to load.
        waitFor(() -> rows(list) == 15);
        assertEquals("APP动态", text(news, R.id.tv_title));
        assertTrue(shows(list, "夏季版本更新"));
        pullUp(list);
        waitFor(() -> rows(list) == 17);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
        // With the header at 0, position 17 is the 17th data row, the last one of the second page.
        list.getRefreshableView().performItemClick(null, 17, 0); // the header is row 0
        Intent page = shadowOf(news).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("T觅上线啦", page.getStringExtra("param_title"));
        assertTrue(page.getStringExtra("param_url").endsWith("/pages/notice/1"));
        // Changing the scheme shows that the browser loads exactly the URL it is handed, not one
        // it rebuilds.
        String secure = page.getStringExtra("param_url").replace("http://", "https://"); // a notice's page on https
        WebBrowserActivity browser = open(WebBrowserActivity.class, page.putExtra("param_url", secure));
        assertEquals(secure, shadowOf((WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());

        // Type "2" gives the notices list with its own title; its 3 rows make less than a page, so
        // pull-up stays off.
        AppNoticeListActivity notices = open(AppNoticeListActivity.class, intent(AppNoticeListActivity.class).putExtra("type", "2"));
        PullToRefreshListView list2 = notices.findViewById(R.id.lv_app_notice);
        waitFor(() -> rows(list2) == 3);
        assertEquals("APP公告", text(notices, R.id.tv_title));
        assertTrue(shows(list2, "系统维护通知"));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list2.getMode());
    }

    @Test
    public void paysToViewAMessageOnlyWithEnoughBalance() {
        loggedIn("13800000301", "secret1");
        UserMessageActivity screen = open(UserMessageActivity.class);
        PullToRefreshListView list = screen.findViewById(R.id.lv_msg);
        waitFor(() -> rows(list) == 3);
        // Data rows are positions 1 to 3.
        list.getRefreshableView().performItemClick(null, 3, 0); // a free message: nothing to ask
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        list.getRefreshableView().performItemClick(null, 2, 0); // 20 to view its contact
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("付费查看", shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server refuses the charge, and the screen shows the server's message as a toast.
        waitForToast("用户余额不足");

        // no screen tops the balance up: the server's account gets 30
        Backend.put(server.find("users", "username", "13800000301"), "balance", 30);
        list.getRefreshableView().performItemClick(null, 2, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("操作成功");
        waitFor(() -> shows(list, "有资金方关注了你的项目：广州某地产项目融资 联系方式：王先生 13900000101"));
        // The balance of 30 less the price of 20 leaves 10, showing the server charged exactly
        // once.
        assertEquals(10, server.find("users", "username", "13800000301").optInt("balance"));
    }

    @Test
    public void showsAnActivitysDetails() {
        ActDetialActivity screen = open(ActDetialActivity.class, intent(ActDetialActivity.class).putExtra("id", "202"));
        // The register button turns visible only once the details are filled in, so the wait marks
        // the load.
        waitFor(() -> screen.findViewById(R.id.btn_reg).getVisibility() == View.VISIBLE);
        assertEquals("创业项目路演", text(screen, R.id.tv_act_name));
        assertEquals("进行中", text(screen, R.id.tv_act_status));
        assertEquals("2016-05-20 14:00", text(screen, R.id.tv_act_time));
        // The end time is prefixed with 至.
        assertEquals("至2016-05-20 18:00", text(screen, R.id.tv_act_time2));
        assertEquals("0元/人", text(screen, R.id.tv_act_money));
        assertEquals("80人", text(screen, R.id.tv_act_persion_number));
    }

    @Test
    public void returnsTheTickedFiles() throws Exception {
        UpLoadFileActivity screen = open(UpLoadFileActivity.class);
        ListView list = screen.findViewById(R.id.lv_files);
        waitFor(() -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        // Each tap toggles a row's tick, so after 0, 1, 0 only row 1 stays ticked, hence the
        // single file with id 302.
        list.performItemClick(null, 0, 0); // ticked off again
        tap(screen, R.id.btn_upload);
        assertTrue(screen.isFinishing());
        // The result code is 1, not Activity.RESULT_OK (-1).
        assertEquals(1, shadowOf(screen).getResultCode());
        // The "values" extra carries the ticked files as a JSON array string.
        JSONArray files = new JSONArray(shadowOf(screen).getResultIntent().getStringExtra("values"));
        assertEquals(1, files.length());
        assertEquals("302", files.getJSONObject(0).getString("id"));
        assertEquals("项目融资介绍.ppt", files.getJSONObject(0).getString("filename"));
    }

    @Test
    public void opensSearchPanel() {
        SearchPanel screen = open(SearchPanel.class);
        assertFalse(screen.isFinishing());
        // The panel's layout is shown and the activity does not finish on opening.
        assertTrue(screen.findViewById(R.id.ll).isShown());
    }
}
