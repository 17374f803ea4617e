/*
 * Drives the shop order screens against the in-process server: a buyer confirms an order, picks a
 * pay way in a dialog, books it and reaches the booking-success screen, where paying goes through
 * only when PayTask.paid is set. The shop, logged in under role "2", then checks that each status
 * tab of order management shows its own bookings, newest first, and that an unpaid one can be
 * opened for confirmation again. It also checks that each tab pages, shows its first page again
 * after a switch, and empties. AppCfg.type is static and the tests switch it, so the @After method
 * puts it back to "1".
 */
package com.talrarex.tmi.act;

import static com.talrarex.tmi.act.NoticeScreensTest.pullDown;
import static com.talrarex.tmi.act.NoticeScreensTest.pullUp;
import static com.talrarex.tmi.act.NoticeScreensTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrarex.tmi.AppTest;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.order.OrderMmanagementActivity;
import com.talrarex.tmi.app.AppCfg;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;

/** Confirm an order and book it, pay it, and the shop's bookings by status, page by page (a screen tall enough for four). */
@Config(qualifiers = "h800dp")
public class ShopOrderScreensTest extends AppTest {

    /**
     * Runs after every test, because a role of "2" left in the static would change how the next
     * test's screens start.
     */
    @After
    public void personalRole() {
        AppCfg.type = "1";
    }

    /** A shop's goods on the server and a buyer with an address, logged in. */
    private String goodsOfShop(String seller, String buyer) {
        // The seller's account; its uid ties the goods row to this shop.
        JSONObject shop = account(seller, "secret1");
        // The goods row is inserted directly at 12.5, so a count of 2 matches the 25 that the
        // tests pass as the money.
        JSONObject goods = server.insert("goods", Backend.object("userid", shop.optString("uid"), "type", "2",
                "goodsname", "苹果", "price", "12.5", "photo", ""));
        // The address is written before login, so the confirm screen can show it and booking is
        // allowed.
        Backend.put(account(buyer, "secret1"), "address", "北京市海淀区");
        // "100" is the code the login helper returns on success.
        assertEquals("100", login(buyer, "secret1"));
        return goods.optString("id");
    }

    /**
     * Money travels as a float extra and goods as a JSON array of id and count; the screen formats
     * 25f as "25.0".
     */
    private static Intent confirm(float money, String goods) {
        return new Intent(RuntimeEnvironment.getApplication(), ConfirmOrderActivity.class)
                .putExtra("money", money).putExtra("goods", goods);
    }

    @Test
    public void confirmsAnOrderChoosesThePayWayAndBooks() {
        String goods = "[{\"id\":\"" + goodsOfShop("13800000021", "13800000022") + "\",\"count\":\"2\"}]";
        ConfirmOrderActivity screen = open(ConfirmOrderActivity.class, confirm(25f, goods));
        assertEquals("应付金额：￥25.0元", text(screen, R.id.tv_pay_money));
        assertEquals("北京市海淀区", text(screen, R.id.tv_addr));

        // The pay-way row starts DialogSelect, with type 100 telling it which choices to list.
        tap(screen, R.id.rl_payway);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(100, pick.getIntExtra("type", 0));
        DialogSelect dialog = open(DialogSelect.class, pick);
        ListView ways = dialog.findViewById(R.id.lv_sel_item);
        // Item 1 is the cash-on-delivery way; the dialog finishes with a result, which Robolectric
        // does not hand back by itself, hence receiveResult.
        ways.performItemClick(null, 1, 0);
        assertTrue(dialog.isFinishing());
        shadowOf(screen).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("货到付款", text(screen, R.id.tv_payway));

        // The booking goes through the server first, so the screen finishes only after the reply;
        // the table is read after that.
        tap(screen, R.id.tv_commit_order);
        waitFor(() -> screen.isFinishing());
        JSONObject booking = server.table("bookings").get(0);
        assertEquals("25.0", booking.optString("totalprice"));
        // Cash on delivery is stored as paymentway "1"; a booking made without choosing a way is
        // stored as "2".
        assertEquals("1", booking.optString("paymentway"));
        assertEquals("1", booking.optString("status"));
        // The success screen gets the orderid, the money as a string and the server's pay_str.
        Intent paying = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookSuccessActivity.class.getName(), paying.getComponent().getClassName());
        assertEquals(booking.optString("orderid"), paying.getStringExtra("orderid"));
        assertEquals("25.0", paying.getStringExtra("money"));
        assertEquals(booking.optString("pay_str"), paying.getStringExtra("pay_str"));
        assertEquals("货到付款", text(open(BookSuccessActivity.class, paying), R.id.tv_order_payway));

        // A buyer without an address is refused with a toast, and no row is added.
        loggedIn("13800000023", "secret1");
        ConfirmOrderActivity noAddress = open(ConfirmOrderActivity.class, confirm(25f, goods));
        tap(noAddress, R.id.tv_commit_order);
        waitForToast("请去个人中心设置个人收货地址");
        assertEquals(1, server.table("bookings").size());
    }

    @Test
    public void payingIsRefusedUnlessThePayerPays() {
        loggedIn("13800000024", "secret1");
        // pay_way "2" is shown as the online way; pay_str has the form the server hands over.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookSuccessActivity.class)
                .putExtra("orderid", "2016010112000042").putExtra("money", "25.0").putExtra("pay_way", "2")
                .putExtra("pay_str", "out_trade_no=\"2016010112000042\"&total_fee=\"25.0\"");
        BookSuccessActivity screen = open(BookSuccessActivity.class, intent);
        assertEquals("支付宝支付", text(screen, R.id.tv_order_payway));
        assertEquals("13800000024", text(screen, R.id.tv_order_phone));
        // With PayTask.paid false, paying fails and the screen stays open.
        tap(screen, R.id.btn_pay);
        waitForToast("支付失败");
        assertFalse(screen.isFinishing());
        // The flag is static, so the finally clears it and later payments are not all seen as
        // paid.
        PayTask.paid = true;
        try {
            tap(screen, R.id.btn_pay);
            waitForToast("支付成功");
            assertTrue(screen.isFinishing());
        } finally {
            PayTask.paid = false;
        }
    }

    @Test
    public void listsTheShopsBookingsByStatusAndConfirmsAnUnpaidOne() {
        String goods = "[{\"id\":\"" + goodsOfShop("13800000025", "13800000026") + "\",\"count\":\"2\"}]";
        // Each commit is awaited before the next screen opens, so the four rows come in one at a
        // time.
        for (int i = 0; i < 4; i++) {
            tap(open(ConfirmOrderActivity.class, confirm(25f, goods)), R.id.tv_commit_order);
            int booked = i + 1;
            waitFor(() -> server.table("bookings").size() == booked);
        }
        List<JSONObject> bookings = server.table("bookings");
        // No pay way was picked, so the default "2" is stored.
        assertEquals("2", bookings.get(0).optString("paymentway"));
        String[] orderids = new String[4];
        for (int i = 0; i < 4; i++) {
            // Booking i gets status i, one booking for each of statuses 0 to 3.
            Backend.put(bookings.get(i), "status", String.valueOf(i));
            orderids[i] = bookings.get(i).optString("orderid");
        }
        assertEquals("100", login("13800000025", "secret1"));
        AppCfg.type = "2";
        OrderMmanagementActivity screen = open(OrderMmanagementActivity.class);
        // Newest first means the last booking made is on top.
        String newestFirst = orderids[3] + "," + orderids[2] + "," + orderids[1] + "," + orderids[0];
        waitFor(() -> shownOrders(orderList(screen, 0)).equals(newestFirst)); // not the rows an earlier screen left
        int[] tabs = {R.id.no_confirmed, R.id.confirmed, R.id.receiving, R.id.disable};
        // Status tab k is pager page k+1 and shows only the booking set to status k.
        for (int status = 0; status < 4; status++) {
            tap(screen, tabs[status]);
            int page = status + 1;
            waitFor(() -> shownOrders(orderList(screen, page)).equals(orderids[page - 1]));
        }

        // Every booking was made from the same goods string, so the reopened confirm screen gets
        // that string and shows 25.0 whichever row is used.
        int[] payTabs = {R.id.all_order, R.id.no_confirmed};
        for (int page = 0; page < 2; page++) {
            tap(screen, payTabs[page]);
            orderList(screen, page).getChildAt(1).findViewById(R.id.tv_oper).performClick();
            Intent again = shadowOf(screen).getNextStartedActivity();
            assertEquals(ConfirmOrderActivity.class.getName(), again.getComponent().getClassName());
            assertEquals(bookings.get(page == 0 ? 3 : 0).optString("goods"), again.getStringExtra("goods"));
            assertEquals("应付金额：￥25.0元", text(open(ConfirmOrderActivity.class, again), R.id.tv_pay_money));
        }

        // Under the personal role "1", the order screen's load is refused with a toast.
        AppCfg.type = "1";
        open(OrderMmanagementActivity.class);
        waitForToast("企业或三农不存在");
        repliesIn();
        // Cleared so that the final null check sees only toasts from the screen built below.
        ShadowToast.reset();
        synchronized (server) { // the refusals come after the seller has left: nothing to tell
            Robolectric.buildActivity(OrderMmanagementActivity.class).setup().pause().stop().destroy();
        }
        repliesIn();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The index is the pager page: 0 for all orders, then the four statuses in tab order.
     */
    private static final int[] TABS = {R.id.all_order, R.id.no_confirmed, R.id.confirmed, R.id.receiving, R.id.disable};

    private static PullToRefreshListView tab(OrderMmanagementActivity screen, int page) {
        // The grandparent of the list that orderList returns is the pull-to-refresh wrapper, which
        // holds the mode and the row count.
        return (PullToRefreshListView) orderList(screen, page).getParent().getParent();
    }

    /** This screen's full first page, not the rows that the (shared) list kept from an earlier screen. */
    private static boolean fullPage(PullToRefreshListView list) {
        // 15 rows is a full first page; Mode.BOTH means another page can be pulled up.
        return rows(list) == 15 && list.getMode() == PullToRefreshBase.Mode.BOTH;
    }

    /**
     * A tab shown from the first (a far one before the pager has attached it: it loads once), its next page pulled
     * up, another tab and it shown again: its first page, each row once.
     */
    private static PullToRefreshListView pagedAndShownAgain(int page) throws Exception {
        OrderMmanagementActivity screen = open(OrderMmanagementActivity.class);
        tap(screen, TABS[page]);
        PullToRefreshListView list = tab(screen, page);
        waitFor(() -> fullPage(list));
        pullUp(list);
        // With 16 bookings per status, the all tab's second page brings it from 15 to 30, while a
        // status tab has only one more: 15 + 1 = 16.
        int more = page == 0 ? 30 : 16;
        waitFor(() -> rows(list) == more);
        // A neighbouring tab and back reloads the first page, so the rows fall back to 15, each
        // once.
        tap(screen, TABS[page == 0 ? 1 : page - 1]);
        tap(screen, TABS[page]);
        waitFor(() -> rows(list) == 15);
        return list;
    }

    @Test
    public void pagesEachTabShowsItAgainFromItsStartAndEmptiesIt() throws Exception {
        String goods = "[{\"id\":\"" + goodsOfShop("13800000027", "13800000028") + "\",\"count\":\"1\"}]";
        tap(open(ConfirmOrderActivity.class, confirm(12.5f, goods)), R.id.tv_commit_order);
        waitFor(() -> server.table("bookings").size() == 1);
        String booking = server.table("bookings").get(0).toString();
        for (int i = 1; i < 64; i++) { // 16 bookings of each status
            server.insert("bookings", Backend.put(new JSONObject(booking), "status", String.valueOf(i % 4)));
        }
        assertEquals("100", login("13800000027", "secret1"));
        AppCfg.type = "2";
        // Page 4's list is kept for the pull-down at the end; page 1 is checked after the clear.
        for (int page : new int[] {0, 2, 3}) {
            pagedAndShownAgain(page);
        }
        PullToRefreshListView finished = pagedAndShownAgain(4);

        OrderMmanagementActivity screen = open(OrderMmanagementActivity.class);
        tap(screen, R.id.confirmed);
        // Showing page 2 also has the pager attach page 1 beside it, so both load a full page
        // before the rows are cleared.
        waitFor(() -> fullPage(tab(screen, 1)) && fullPage(tab(screen, 2)));
        // Only the server side is emptied; the lists keep their rows until they reload.
        server.table("bookings").clear();
        for (int page : new int[] {1, 2}) { // shown again, or 已完成 pulled down: none left, nothing to pull up
            tap(screen, TABS[page]);
            waitFor(() -> rows(tab(screen, page)) == 0);
            assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, tab(screen, page).getMode());
        }
        // A list from an earlier screen still reloads on pull-down and ends with no rows and no
        // pull-up.
        pullDown(finished);
        waitFor(() -> rows(finished) == 0);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, finished.getMode());
    }
}
