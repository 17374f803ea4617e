/*
 * Robolectric tests, on an 800dp-tall screen, for a person's page, user search and nearby users, a
 * shop publishing goods, goods detail, the cart, and the buyer's orders. Each test seeds the test
 * server's tables through Backend and the inherited helpers, logs a user in, opens a screen and
 * waits for its replies. It then checks the views and the intents the screen starts. AppCfg's role
 * and location are static and shared between tests, so personalRole resets them after each test.
 * Row helpers use adapter positions directly, and in pull-to-refresh lists position 0 is the
 * header.
 */
package com.talrarex.tmi.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrarex.tmi.AppTest;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.hx.AddContactActivity;
import com.talrarex.tmi.act.hx.ChatActivity;
import com.talrarex.tmi.act.userorder.UserOrderDetialActivity;
import com.talrarex.tmi.act.userorder.UserOrderMmanagementActivity;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;
import com.talrarex.tmi.model.UserBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** A person's page, searching and nearby people, publishing goods, goods detail, the cart and the buyer's orders. */
@org.robolectric.annotation.Config(qualifiers = "h800dp")
public class PeopleGoodsTest extends AppTest {

    @After
    public void personalRole() {
        // Some tests switch to the enterprise role ("2") or set a location; this puts every later
        // test back in the personal role ("1") with no location.
        AppCfg.type = "1";
        AppCfg.latitude = "";
        AppCfg.longitude = "";
    }

    private static Intent started(Activity a, Class<?> screen) {
        // getNextStartedActivity takes the intent off the queue, so successive calls check the
        // started screens in the order they were started.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A row of a list (a pull-to-refresh list counts its header as row 0). */
    private static View row(AdapterView<?> list, int position) {
        // No convertView is passed, so the adapter builds a fresh row from its data whether or not
        // that row is laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tapRow(AdapterView<?> list, int position) {
        // Passes the built row, its position and its item id as a real tap would, so listeners
        // that read the view or the id get matching values.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    /** The rows of a pull-to-refresh list, without its header and footer. */
    private static int rows(ListView list) {
        // With header views, getAdapter returns the wrapping adapter, whose count includes them;
        // e.g. a count of 16 with one header and no footer leaves 15 data rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static JSONObject goods(JSONObject shop, String type, String name, String price) {
        // Each goods row gets a stock of 10, an empty photo, a fixed time and a description built
        // from its name; the price is passed as a string.
        return server.insert("goods", Backend.object("userid", shop.optString("uid"), "type", type, "goodsname", name,
                "price", price, "number", "10", "desc", name + "，新鲜", "photo", "", "time", "2016-01-01 12:00:00"));
    }

    private static JSONObject named(String phone, String name) {
        // Creates the account with password secret1 and sets its display name.
        return Backend.put(account(phone, "secret1"), "name", name);
    }

    @Test
    public void aPersonsPageShowsTheProfilePostsAndShopsAndOpensTheirScreens() {
        // One photo should show the first picture row and hide the second.
        JSONObject owner = Backend.put(Backend.put(named("13800000031", "老王"), "intro", "种好每一棵树"), "photos",
                new JSONArray().put(Backend.object("id", "1", "url", server.fileUrl("a.jpg"))));
        server.insert("news", Backend.object("userid", owner.optString("uid"), "desc", "今天摘果", "time", "2016-01-01 12:00:00",
                "view_count", 3, "photos", new JSONArray()));
        server.insert("shops", Backend.object("userid", owner.optString("uid"), "type", "2", "name", "老王果园",
                "userphoto", "", "shopdesc", "山上的果园", "keywords", "", "photos", new JSONArray()));
        // Goods of type 2 fill the enterprise grid and those of type 3 the 三农 grid, so the apple
        // goes to one grid and the eggs to the other.
        String apple = goods(owner, "2", "苹果", "12.5").optString("id");
        goods(owner, "3", "土鸡蛋", "2");
        loggedIn("13800000032", "secret1");

        // The intent is kept so it can be reused with the viewer's own id further on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonPageActivity.class).putExtra("id", owner.optString("uid"));
        PersonPageActivity page = open(PersonPageActivity.class, intent);
        waitFor(() -> text(page, R.id.tv_title).equals("老王"));
        assertEquals("种好每一棵树", text(page, R.id.tv_gxqm));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_pic1).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_pic2).getVisibility());
        ListView posts = page.findViewById(R.id.lv_person1);
        assertEquals(1, posts.getAdapter().getCount());
        assertEquals("今天摘果", text(row(posts, 0), R.id.tv_desc));
        assertEquals("老王果园 [企业]", text(page, R.id.tv_qy_name));
        assertEquals("山上的果园", text(page, R.id.tv_dpjs));
        assertEquals("老王 [三农]", text(page, R.id.tv_sn_name));
        AdapterView<?> shop = page.findViewById(R.id.gv_qy);
        assertEquals("苹果", text(row(shop, 0), R.id.tv_goodsname));
        assertEquals(1, ((AdapterView<?>) page.findViewById(R.id.gv_sn)).getAdapter().getCount());

        tap(page, R.id.tv_add);
        assertEquals(owner.optString("uid"), started(page, AddContactActivity.class).getStringExtra("userid"));
        tapRow(shop, 0);
        assertEquals(apple, started(page, GoodsDetialActivity.class).getStringExtra("id"));
        tap(page, R.id.tv_more1);
        assertEquals(owner.optString("uid"), started(page, UserNewsActivity.class).getStringExtra("userid"));
        // This "more" button opens the 三农 goods, passing type "3".
        tap(page, R.id.img_more111);
        Intent more = started(page, ShowShopGoodsActivity.class);
        assertEquals("3", more.getStringExtra("type"));
        ShowShopGoodsActivity goods = open(ShowShopGoodsActivity.class, more);
        waitFor(() -> ((AdapterView<?>) goods.findViewById(R.id.gv_shop)).getAdapter().getCount() == 1);
        assertEquals("土鸡蛋", text(row(goods.findViewById(R.id.gv_shop), 0), R.id.tv_goodsname));

        // one's own page offers no "add", nor the sections of roles one has no part in
        intent.putExtra("id", AppCfg._instance.getCurrentUser().getUid() + "");
        PersonPageActivity own = open(PersonPageActivity.class, intent);
        assertEquals(View.GONE, own.findViewById(R.id.tv_add).getVisibility());
        // The viewer's account has no name set, so the title shows the phone number.
        waitFor(() -> text(own, R.id.tv_title).equals("13800000032"));
        assertEquals(View.GONE, own.findViewById(R.id.ll_qy).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.ll_sn).getVisibility());
    }

    /** Chooses the search's type in its popup. */
    private static void chooseType(SearchUserActivity search, int type) {
        // Tapping the type label opens a popup whose content holds one view per type id; that view
        // is clicked directly.
        tap(search, R.id.tv_type);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(type).performClick();
    }

    @Test
    public void searchShowsHotKeywordsKeepsHistoryAndFindsUsersOfTheChosenType() throws Exception {
        // Two 苹果 goods against one 梨 should put 苹果 first in the hot keywords, and the farm is
        // placed just north of the position set later.
        JSONObject farm = Backend.put(Backend.put(named("13800000033", "果农"), "lat", "39.91"), "lng", "116.4");
        goods(farm, "2", "苹果", "12.5");
        goods(farm, "2", "苹果", "9");
        goods(farm, "2", "梨", "6");
        named("13800000034", "苹果爱好者");
        UserBean me = loggedIn("13800000035", "secret1");
        imLogin();
        // Removing the history file makes the search history start empty, so the file read below
        // holds only this search.
        new File(Config.PATH_SYSTEM_CACHE, "keyword_list.dat").delete();

        SearchActivity search = open(SearchActivity.class);
        AdapterView<?> hot = search.findViewById(R.id.gv_hot_search);
        waitFor(() -> hot.getAdapter().getCount() == 2);
        assertEquals("苹果", text(row(hot, 0), R.id.titleTV));
        type(search, R.id.et_key, "苹果");
        tap(search, R.id.tv_search);
        Intent found = started(search, SearchUserActivity.class);
        assertEquals("苹果", found.getStringExtra("keywords"));
        // The history is a serialized List of keywords in the cache directory, and after one
        // search it holds only 苹果.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(Config.PATH_SYSTEM_CACHE, "keyword_list.dat")))) {
            assertEquals(List.of("苹果"), in.readObject());
        }
        // Tapping a hot keyword searches it at once and puts it at the top of the history.
        row(hot, 1).performClick();
        assertEquals("梨", started(search, SearchUserActivity.class).getStringExtra("keywords"));
        assertEquals("梨", text(row(search.findViewById(R.id.lv_history), 0), R.id.titleTV));

        // 个人 by default: the name matches; then 企业: the shop's goods match, with the distance from here
        AppCfg.latitude = "39.9";
        AppCfg.longitude = "116.4";
        SearchUserActivity users = open(SearchUserActivity.class, found);
        ListView list = refreshable(users, R.id.lv_near_user);
        waitFor(() -> rows(list) == 1);
        assertEquals("苹果爱好者", text(row(list, 1), R.id.tv_name));
        chooseType(users, R.id.tv_type2);
        waitFor(() -> rows(list) == 1 && text(row(list, 1), R.id.tv_name).equals("果农"));
        assertEquals("企业", text(users, R.id.tv_type));
        // The farm is 0.01 degrees of latitude north of here at the same longitude, about 111 km
        // per degree, so 0.01 × 111 ≈ 1.11km.
        assertEquals("1.11km", text(row(list, 1), R.id.tv_distances));

        tapRow(list, 1);
        assertEquals(farm.optString("uid"), started(users, PersonPageActivity.class).getStringExtra("id"));
        row(list, 1).findViewById(R.id.img_msg).performClick();
        waitFor(() -> shadowOf(users).peekNextStartedActivity() != null);
        // The chat is opened with the user's uid followed by "tmisousou".
        assertEquals(farm.optString("uid") + "tmisousou", started(users, ChatActivity.class).getStringExtra("userId"));

        // oneself, found by name
        Backend.put(server.find("users", "uid", me.getUid() + ""), "name", "我自己");
        // After the rename, the keyword matches the logged-in user.
        SearchUserActivity self = open(SearchUserActivity.class, found.putExtra("keywords", "我自己"));
        ListView mine = refreshable(self, R.id.lv_near_user);
        waitFor(() -> rows(mine) == 1);
        row(mine, 1).findViewById(R.id.img_msg).performClick();
        // Chatting with oneself is refused with a toast, and no screen is started.
        waitForToast("不能跟自己聊天");
        assertNull(shadowOf(self).getNextStartedActivity());

        // another type after a full page, or after a second one, replaces the rows; none found, nothing to pull up
        for (int i = 0; i < 16; i++) {
            // Together with 苹果爱好者 this makes 17 matching names: a first page of 15 and a second
            // page of 2.
            named("139000001" + (10 + i), "苹果迷" + i);
        }
        SearchUserActivity paged = open(SearchUserActivity.class, found.putExtra("keywords", "苹果"));
        PullToRefreshListView pages = paged.findViewById(R.id.lv_near_user);
        waitFor(() -> rows(pages.getRefreshableView()) == 15);
        // Type 3 finds nobody, so the list empties and pull-up is switched off.
        chooseType(paged, R.id.tv_type3);
        waitFor(() -> rows(pages.getRefreshableView()) == 0);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pages.getMode());
        chooseType(paged, R.id.tv_type1);
        waitFor(() -> rows(pages.getRefreshableView()) == 15);
        NoticeScreensTest.pullUp(pages);
        waitFor(() -> rows(pages.getRefreshableView()) == 17);
        // After two pages, the switch to type 2 replaces all 17 rows with the single shop match.
        chooseType(paged, R.id.tv_type2);
        waitFor(() -> rows(pages.getRefreshableView()) == 1);
        assertEquals("果农", text(row(pages.getRefreshableView(), 1), R.id.tv_name));
    }

    @Test
    public void nearbyPeopleAreListedNearestFirst() {
        // 远邻 is 0.05 degrees north (about 5.55 km) and 近邻 0.001 degrees (about 0.11 km), while
        // 不知在哪 has no position and is left out of the list.
        Backend.put(Backend.put(named("13800000036", "远邻"), "lat", "39.95"), "lng", "116.4");
        Backend.put(Backend.put(named("13800000037", "近邻"), "lat", "39.901"), "lng", "116.4");
        named("13800000038", "不知在哪");
        loggedIn("13800000039", "secret1");
        AppCfg.latitude = "39.9";
        AppCfg.longitude = "116.4";
        NearUserActivity near = open(NearUserActivity.class);
        ListView list = refreshable(near, R.id.lv_near_user);
        waitFor(() -> rows(list) == 2);
        assertEquals("近邻", text(row(list, 1), R.id.tv_name));
        assertEquals("0.11km", text(row(list, 1), R.id.tv_distances));
        assertEquals("远邻", text(row(list, 2), R.id.tv_name));
        tapRow(list, 2);
        assertEquals(server.find("users", "name", "远邻").optString("uid"), started(near, PersonPageActivity.class).getStringExtra("id"));
    }

    @Test
    public void aShopPublishesGoodsAndSeesThemInItsShop() throws Exception {
        UserBean seller = loggedIn("13800000040", "secret1");
        // Role "2" makes the seller an enterprise, and its published goods carry type 2.
        AppCfg.type = "2";
        ShopManagerActivity shop = open(ShopManagerActivity.class);
        tap(shop, R.id.tv_publish);
        Intent publishing = started(shop, PublishGoodsActivity.class);
        PublishGoodsActivity publish = open(PublishGoodsActivity.class, publishing);
        type(publish, R.id.et_goodsName, "苹果");
        type(publish, R.id.et_price, "12.5");
        // The fields are checked one by one, and the first empty one stops publishing with a
        // toast, here the quantity and then the description.
        tap(publish, R.id.tv_publish);
        assertEquals("请输入产品数量", ShadowToast.getTextOfLatestToast());
        type(publish, R.id.et_numbers, "20");
        tap(publish, R.id.tv_publish);
        assertEquals("请输入产品描述", ShadowToast.getTextOfLatestToast());
        type(publish, R.id.et_desc, "红富士");
        // Writes a real 8×8 PNG so the image chosen in the picker can be read and uploaded.
        File picture = File.createTempFile("apple", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(publish, R.id.img_add);
        // The add button starts a picker for a result; returning the file's URI as the result's
        // data plays the user's choice.
        Intent pick = shadowOf(publish).getNextStartedActivityForResult().intent;
        shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        tap(publish, R.id.tv_publish);
        waitFor(publish::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        JSONObject goods = server.table("goods").get(0);
        assertEquals(seller.getUid() + "", goods.optString("userid"));
        assertEquals("2", goods.optString("type"));
        assertEquals("20", goods.optString("number"));
        // The server keeps the uploaded photo as a URL.
        assertTrue(goods.optString("photo").startsWith("http"));

        // Handing the publish result back to the shop screen makes it reload its grid.
        shadowOf(shop).receiveResult(publishing, Activity.RESULT_OK, null);
        AdapterView<?> grid = shop.findViewById(R.id.gv_shop);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("￥12.5", text(row(grid, 0), R.id.tv_price));
        tapRow(grid, 0);
        assertEquals(goods.optString("id"), started(shop, GoodsDetialActivity.class).getStringExtra("id"));

        // another user sees them in the shop's goods; the enterprise's goods are not its 三农 goods
        loggedIn("13800000041", "secret1");
        Intent other = new Intent(RuntimeEnvironment.getApplication(), ShowShopGoodsActivity.class)
                .putExtra("userid", seller.getUid() + "").putExtra("type", "2");
        ShowShopGoodsActivity show = open(ShowShopGoodsActivity.class, other);
        waitFor(() -> ((AdapterView<?>) show.findViewById(R.id.gv_shop)).getAdapter().getCount() == 1);
        assertEquals(View.GONE, show.findViewById(R.id.tv_publish).getVisibility());
        ShowShopGoodsActivity farm = open(ShowShopGoodsActivity.class, other.putExtra("type", "3"));
        // Waiting for a count of 0 would pass before any reply, so the pending replies are
        // delivered first and the count is checked afterwards.
        repliesIn();
        assertEquals(0, ((AdapterView<?>) farm.findViewById(R.id.gv_shop)).getAdapter().getCount());
    }

    @Test
    public void goodsDetailAddsToTheCartAndBuys() {
        JSONObject owner = named("13800000042", "老王");
        String apple = goods(owner, "2", "苹果", "12.5").optString("id");
        loggedIn("13800000043", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsDetialActivity.class).putExtra("id", apple);
        GoodsDetialActivity detail = open(GoodsDetialActivity.class, intent);
        waitFor(() -> text(detail, R.id.tv_name).equals("苹果"));
        assertEquals("￥12.5", text(detail, R.id.tv_price));
        assertEquals("老王", text(detail, R.id.tv_shopName));
        // The cart badge stays hidden while the cart is empty.
        assertEquals(View.GONE, detail.findViewById(R.id.tv_counts_car).getVisibility());
        tap(detail, R.id.rl_add_car);
        waitForToast("添加商品成功");
        waitFor(() -> detail.findViewById(R.id.tv_counts_car).getVisibility() == View.VISIBLE);
        assertEquals("1", text(detail, R.id.tv_counts_car));
        tap(detail, R.id.tv_add_car);
        waitFor(() -> text(detail, R.id.tv_counts_car).equals("2"));

        tap(detail, R.id.rl_buy);
        Intent buy = started(detail, ConfirmOrderActivity.class);
        // Buying at once takes one unit, at the price of 12.5, whatever the cart holds.
        assertEquals(12.5f, buy.getFloatExtra("money", 0), 0);
        assertEquals("[{\"id\":\"" + apple + "\",\"count\":\"1\"}]", buy.getStringExtra("goods"));
        tap(detail, R.id.tv_shopName);
        assertEquals(owner.optString("uid"), started(detail, PersonPageActivity.class).getStringExtra("id"));
        tap(detail, R.id.rl_cars);
        started(detail, ShopCarListActivity.class);
    }

    @Test
    public void theCartChangesCountsTotalsDeletesAndChecksOut() {
        JSONObject owner = named("13800000044", "老王");
        String apple = goods(owner, "2", "苹果", "12.5").optString("id");
        String pear = goods(owner, "2", "梨", "6").optString("id");
        UserBean me = loggedIn("13800000045", "secret1");
        // The cart holds 2 apples and 1 pear.
        server.insert("cart", Backend.object("userid", me.getUid() + "", "goodsid", apple, "count", 2));
        server.insert("cart", Backend.object("userid", me.getUid() + "", "goodsid", pear, "count", 1));
        ShopCarListActivity cart = open(ShopCarListActivity.class);
        ListView list = refreshable(cart, R.id.pullToRefreshView);
        // Besides the data, the wait needs the header and both rows laid out, because the checks
        // below read child views; the pear, inserted last, is laid out first.
        waitFor(() -> rows(list) == 2 && list.getChildCount() >= 3);
        assertEquals("梨", text(list.getChildAt(1), R.id.tv_goodsName));
        assertEquals("2", text(list.getChildAt(2), R.id.tv_number));

        list.getChildAt(2).findViewById(R.id.img_check).performClick();
        // Ticking the apples gives 2 × 12.5 = 25.0.
        assertEquals("总价：￥25.0元", text(cart, R.id.tv_all_price));
        list.getChildAt(2).findViewById(R.id.btn_add).performClick();
        // The total follows the + at once: 3 × 12.5 = 37.5, before the server's count is checked.
        assertEquals("总价：￥37.5元", text(cart, R.id.tv_all_price));
        waitFor(() -> server.find("cart", "goodsid", apple).optInt("count") == 3);
        waitFor(() -> text(list.getChildAt(2), R.id.tv_number).equals("3"));
        ((CheckBox) cart.findViewById(R.id.allCheckBox)).setChecked(true);
        // Ticking all adds the pear: 37.5 + 6 = 43.5.
        assertEquals("总价：￥43.5元", text(cart, R.id.tv_all_price));

        // In edit mode + is disabled, and tapping a row's tick deletes that item from the cart on
        // the server.
        tap(cart, R.id.tv_edit);
        assertEquals("完成", text(cart, R.id.tv_edit));
        waitFor(() -> !list.getChildAt(1).findViewById(R.id.btn_add).isEnabled());
        list.getChildAt(1).findViewById(R.id.img_check).performClick();
        waitFor(() -> rows(list) == 1);
        assertNull(server.find("cart", "goodsid", pear));
        // out of edit mode, + and - work again
        tap(cart, R.id.tv_edit);
        waitFor(() -> list.getChildAt(1).findViewById(R.id.btn_add).isEnabled());
        // With the pear gone, the apples are at child 1; - lowers their count from 3 to 2.
        list.getChildAt(1).findViewById(R.id.btn_sub).performClick();
        waitFor(() -> server.find("cart", "goodsid", apple).optInt("count") == 2);

        // Waits until the row's data holds the new count, so the tick below totals 2 apples.
        waitFor(() -> "2".equals(((Map) list.getItemAtPosition(1)).get("count")));
        // The apples were still ticked, so this tick clears them, the total is 0 and committing
        // starts nothing.
        list.getChildAt(1).findViewById(R.id.img_check).performClick();
        assertEquals("总价：￥0.0元", text(cart, R.id.tv_all_price));
        tap(cart, R.id.commitBtn);
        assertNull(shadowOf(cart).getNextStartedActivity());
        list.getChildAt(1).findViewById(R.id.img_check).performClick();
        tap(cart, R.id.commitBtn);
        Intent buy = started(cart, ConfirmOrderActivity.class);
        // Ticked again, 2 × 12.5 = 25 goes to the order.
        assertEquals(25f, buy.getFloatExtra("money", 0), 0);
        assertEquals("[{\"id\":\"" + apple + "\",\"count\":\"2\"}]", buy.getStringExtra("goods"));
    }

    @Test
    public void theCartShowsItsNextPageBelowTheFirst() throws Exception {
        JSONObject owner = named("13800000048", "老王");
        UserBean me = loggedIn("13800000049", "secret1");
        // 16 cart items make one full page of 15 and a second page of 1.
        for (int i = 0; i < 16; i++) {
            String id = goods(owner, "2", "果" + i, "1").optString("id");
            server.insert("cart", Backend.object("userid", me.getUid() + "", "goodsid", id, "count", 1));
        }
        PullToRefreshListView list = open(ShopCarListActivity.class).findViewById(R.id.pullToRefreshView);
        waitFor(() -> rows(list.getRefreshableView()) == 15);
        repliesIn(); // the first page again (onResume)
        NoticeScreensTest.pullUp(list);
        waitFor(() -> rows(list.getRefreshableView()) != 15);
        assertEquals(16, rows(list.getRefreshableView()));
        // The second page is added below the first, so the first-inserted item, 果0, ends the list
        // at position 16.
        assertEquals("果0", ((Map) list.getRefreshableView().getItemAtPosition(16)).get("goodsname"));
    }

    @Test
    public void theBuyersOrdersByStatusOpenTheirDetailAndGoods() {
        JSONObject owner = named("13800000046", "老王");
        String apple = goods(owner, "2", "苹果", "12.5").optString("id");
        Backend.put(account("13800000047", "secret1"), "address", "北京市海淀区");
        assertEquals("100", login("13800000047", "secret1"));
        // Four orders of 2 apples for 25, each awaited on the server before the next is placed.
        for (int i = 0; i < 4; i++) {
            Intent confirm = new Intent(RuntimeEnvironment.getApplication(), ConfirmOrderActivity.class)
                    .putExtra("money", 25f).putExtra("goods", "[{\"id\":\"" + apple + "\",\"count\":\"2\"}]");
            tap(open(ConfirmOrderActivity.class, confirm), R.id.tv_commit_order);
            int booked = i + 1;
            waitFor(() -> server.table("bookings").size() == booked);
        }
        List<JSONObject> bookings = server.table("bookings");
        String[] orderids = new String[4];
        for (int i = 0; i < 4; i++) {
            // Statuses 0 to 3, one per booking, so each status tab lists exactly one order.
            Backend.put(bookings.get(i), "status", String.valueOf(i));
            orderids[i] = bookings.get(i).optString("orderid");
        }
        UserOrderMmanagementActivity orders = open(UserOrderMmanagementActivity.class);
        waitFor(() -> shownOrders(orderList(orders, 0)).split(",").length == 4);
        // The first row of the all-orders page is the last booking, status 3.
        assertEquals("去评价", text(orderList(orders, 0).getChildAt(1), R.id.tv_oper));
        int[] tabs = {R.id.no_confirmed, R.id.confirmed, R.id.receiving, R.id.disable};
        String[] opers = {"去支付", "等待发货", "确认收货", "去评价"};
        for (int status : new int[] {2, 0, 1, 3}) { // 待收货 first: two tabs away, made as it shows
            tap(orders, tabs[status]);
            // Page 0 holds all orders, so a status's page is status + 1; tabs and opers are
            // indexed by status.
            int page = status + 1;
            waitFor(() -> shownOrders(orderList(orders, page)).equals(orderids[page - 1]));
            assertEquals(opers[status], text(orderList(orders, page).getChildAt(1), R.id.tv_oper));
            assertEquals("2.0 件", text(orderList(orders, page).getChildAt(1), R.id.numbertxt));
        }

        tap(orders, R.id.no_confirmed);
        // Position 1 is the first data row of the status-0 page.
        tapRow(orderList(orders, 1), 1);
        Intent detailIntent = shadowOf(orders).getNextStartedActivity();
        assertEquals(bookings.get(0).optString("id"), detailIntent.getStringExtra("id"));
        UserOrderDetialActivity detail = open(UserOrderDetialActivity.class, detailIntent);
        waitFor(() -> text(detail, R.id.orderidtxt).equals(orderids[0]));
        assertEquals("25.0", text(detail, R.id.totalpricetxt));
        assertEquals("北京市海淀区", text(detail, R.id.receiver_addresstxt));
        assertEquals("去支付", text(detail, R.id.tv_oper));
        ListView goods = detail.findViewById(R.id.listview);
        waitFor(() -> goods.getChildCount() == 1);
        assertEquals("苹果", text(goods.getChildAt(0), R.id.goodsnametxt));
        assertEquals("数量：x2", text(goods.getChildAt(0), R.id.weighttxt));
        // the list asks its rows' ids (when it saves its state, ...): the goods' ids
        assertEquals(Long.parseLong(apple), goods.getItemIdAtPosition(0));
        goods.getChildAt(0).performClick();
        assertEquals(apple, started(detail, GoodsDetialActivity.class).getStringExtra("id"));
    }

    @Test
    public void theBuyersOrdersPageReloadOnReturnAndEmptyAfterTheLastIsSent() throws Exception {
        // A single booking is placed and set to status 1, then copied 15 times, giving 16 orders
        // waiting to be sent.
        String apple = goods(named("13800000050", "老王"), "2", "苹果", "12.5").optString("id");
        JSONObject me = Backend.put(account("13800000051", "secret1"), "address", "北京市海淀区");
        assertEquals("100", login("13800000051", "secret1"));
        Intent confirm = new Intent(RuntimeEnvironment.getApplication(), ConfirmOrderActivity.class)
                .putExtra("money", 25f).putExtra("goods", "[{\"id\":\"" + apple + "\",\"count\":\"2\"}]");
        tap(open(ConfirmOrderActivity.class, confirm), R.id.tv_commit_order);
        waitFor(() -> server.table("bookings").size() == 1);
        JSONObject booking = Backend.put(server.table("bookings").get(0), "status", "1");
        for (int i = 1; i < 16; i++) {
            server.insert("bookings", new JSONObject(booking.toString()));
        }
        // Built through a controller so the screen can later be paused, stopped and destroyed.
        ActivityController<UserOrderMmanagementActivity> screen = Robolectric.buildActivity(UserOrderMmanagementActivity.class).setup();
        UserOrderMmanagementActivity orders = screen.get();
        tap(orders, R.id.confirmed); // two tabs away: made as it shows
        ListView toSend = orderList(orders, 2);
        // The tab's ListView sits two levels below its PullToRefreshListView.
        PullToRefreshListView pulled = (PullToRefreshListView) toSend.getParent().getParent();
        waitFor(() -> rows(toSend) == 15);
        NoticeScreensTest.pullUp(pulled);
        // A full first page of 15, then the pull-up adds the 16th.
        waitFor(() -> rows(toSend) == 16);
        // back on the tab, its first page again, not the second page twice
        tap(orders, R.id.receiving);
        tap(orders, R.id.confirmed);
        waitFor(() -> rows(toSend) != 16);
        assertEquals(15, rows(toSend));

        // all sent meanwhile: pulled down, the tab is empty and cannot be pulled up
        for (JSONObject sent : server.table("bookings")) {
            Backend.put(sent, "status", "2");
        }
        NoticeScreensTest.pullDown(pulled);
        // Every order now has status 2, so the to-send tab has nothing left after the pull-down.
        waitFor(() -> rows(toSend) == 0);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pulled.getMode());

        // the account logged in on another phone; the buyer leaves before the refused lists' replies
        Backend.put(me, "token", "another phone's");
        synchronized (server) { // the refusals come after the buyer has left
            orders.findViewById(R.id.receiving).performClick();
            // Holding the server's lock keeps the replies waiting until the screen has been
            // destroyed.
            screen.pause().stop().destroy();
        }
        repliesIn();
        // The replies for the destroyed screen must not show a "查询失败" toast.
        assertNotEquals("查询失败", ShadowToast.getTextOfLatestToast());
    }
}
