/*
 * Exercises the post flow end to end against the test server: publishing with gallery pictures,
 * the TmiNewsActivity and FriendsActivity feeds, one user's posts in UserNewsActivity, a post's
 * detail in FriendDetialActivity, and its comments. publish fills PublishNewActActivity and
 * answers its gallery requests by hand. row lays out the window so a ListView has child views to
 * read. openPost taps a feed row and opens the detail screen that tap started. The tests share the
 * server tables and the account set by loggedIn or login, so each post belongs to whoever was
 * logged in when it was published.
 */
package com.talrarex.tmi.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.talrarex.tmi.AppTest;
import com.talrarex.tmi.R;
import com.talrarex.tmi.model.UserBean;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;


/** Publish a post with a picture, the feeds, one user's posts, a post with its pictures, comments. */
public class PostScreensTest extends AppTest {

    /** Writes the text, picks the pictures from the gallery and publishes; the screen returns RESULT_OK. */
    private static void publish(Intent intent, String text, File... pictures) {
        // The publisher is opened with the given intent, so it can be the request a feed started
        // or a plain one from publishScreen.
        PublishNewActActivity screen = open(PublishNewActActivity.class, intent);
        type(screen, R.id.et_content, text);
        for (File file : pictures) {
            // The grid is looked up again for each picture because every picked picture adds a
            // cell before the add cell.
            AdapterView<?> grid = screen.findViewById(R.id.gv_pics);
            // The add cell is always last. With no picture the count is 1, so position 0 is
            // clicked; after one picture the count is 2, so position 1 is clicked.
            int add = grid.getAdapter().getCount() - 1;
            // A freshly built view of the add cell is passed as the clicked view, and the position
            // doubles as the id.
            grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
            ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            // Returning the file's Uri as RESULT_OK stands in for the user choosing that file in
            // the gallery.
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        tap(screen, R.id.tv_publish);
        // Publishing goes through the server, and the screen finishes only after the reply, so the
        // test polls for that.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    private static Intent publishScreen() {
        // A plain intent is enough when no feed has to receive the publisher's result.
        return new Intent(RuntimeEnvironment.getApplication(), PublishNewActActivity.class);
    }

    /** The list's shown row. */
    private static View row(Activity screen, int list, int position) {
        // A ListView creates its row views only during layout, so the decor view is measured and
        // laid out first.
        ListView lv = screen.findViewById(list);
        View root = screen.getWindow().getDecorView();
        // The 4000-pixel height lets every row these tests read fit on screen; a row outside the
        // laid-out area would come back null.
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 4000);
        // Child views are indexed from the first visible row, so the adapter position is shifted
        // by it.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static int rows(Activity screen, int list) {
        return ((ListView) screen.findViewById(list)).getAdapter().getCount();
    }

    @Test
    public void publishesAPostWithAPictureThatShowsFirstInBothFeeds() throws Exception {
        loggedIn("13800000051", "secret1");
        TmiNewsActivity news = open(TmiNewsActivity.class);
        tap(news, R.id.tv_publish);
        // The request the news feed started is kept so that the same intent serves an empty
        // attempt, the real publish and the later result hand-backs.
        Intent request = shadowOf(news).getNextStartedActivityForResult().intent;
        PublishNewActActivity empty = open(PublishNewActActivity.class, request);
        // Publishing with no text is refused with a toast, and this screen is simply abandoned.
        tap(empty, R.id.tv_publish);
        assertEquals("请输入动态内容", ShadowToast.getTextOfLatestToast());
        publish(request, "第一条");
        // Handing RESULT_OK back to the news feed makes it reload, which shows the new post as its
        // single row.
        shadowOf(news).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> rows(news, R.id.lv_friends) == 1);

        FriendsActivity friends = open(FriendsActivity.class);
        tap(friends, R.id.tv_publish);
        ShadowActivity.IntentForResult started = shadowOf(friends).getNextStartedActivityForResult();
        assertEquals(PublishNewActActivity.class.getName(), started.intent.getComponent().getClassName());
        // FriendsActivity starts the publisher for result with request code 1.
        assertEquals(1, started.requestCode);
        File pic = picture("sea.png", 0x3366cc);
        publish(started.intent, "海边的照片", pic);
        shadowOf(friends).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> rows(friends, R.id.lv_friends) == 2);
        // The news feed is handed RESULT_CANCELED and still reloads to two rows, so any returned
        // result triggers its reload, not only OK.
        shadowOf(news).receiveResult(request, Activity.RESULT_CANCELED, null);
        waitFor(() -> rows(news, R.id.lv_friends) == 2);

        // Both feeds must show the newest post first and lay out its pictures the same way.
        for (Activity feed : new Activity[] {friends, news}) {
            View first = row(feed, R.id.lv_friends, 0);
            assertEquals("海边的照片", text(first, R.id.tv_desc));
            assertEquals("13800000051", text(first, R.id.tv_name));
            assertEquals(View.VISIBLE, first.findViewById(R.id.ll_pic1).getVisibility());
            assertEquals(View.VISIBLE, first.findViewById(R.id.img_pic1).getVisibility());
            // With one picture the second slot is INVISIBLE, so it keeps its space, while a post
            // without pictures hides its whole picture row as GONE.
            assertEquals(View.INVISIBLE, first.findViewById(R.id.img_pic2).getVisibility());
            ImageView shown = first.findViewById(R.id.img_pic1);
            // The picture loads asynchronously into the ImageView.
            waitFor(() -> shown.getDrawable() != null);
            assertEquals("第一条", text(row(feed, R.id.lv_friends, 1), R.id.tv_desc));
            assertEquals(View.GONE, row(feed, R.id.lv_friends, 1).findViewById(R.id.ll_pic1).getVisibility());
        }
        Map post = (Map) ((ListView) news.findViewById(R.id.lv_friends)).getAdapter().getItem(0);
        // The adapter item is a Map whose photos value is JSON text, and the first photo's url
        // comes from it.
        String url = new JSONArray("" + post.get("photos")).getJSONObject(0).getString("url");
        try (InputStream in = new URL(url).openStream()) {
            // The bytes downloaded from the post's url must equal the uploaded file, so the
            // picture reaches the server unchanged.
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(pic.toPath()), in.readAllBytes()));
        }
    }

    @Test
    public void showsOnlyTheGivenUsersPosts() {
        // The first account is kept to query its uid after a second account has logged in and
        // posted.
        UserBean first = loggedIn("13800000052", "secret1");
        publish(publishScreen(), "我的动态");
        loggedIn("13800000053", "secret1");
        publish(publishScreen(), "别人的动态");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserNewsActivity.class);
        UserNewsActivity screen = open(UserNewsActivity.class, intent.putExtra("userid", first.getUid()));
        // Only the post of the uid passed as userid is listed, and the other account's post is
        // not.
        waitFor(() -> rows(screen, R.id.lv_friends) == 1);
        assertEquals("我的动态", text(row(screen, R.id.lv_friends, 0), R.id.tv_desc));
        assertEquals("个人动态", text(screen.getWindow().getDecorView(), R.id.tv_title));
        // This screen hides the publish button that the feeds show.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_publish).getVisibility());
    }

    @Test
    public void theFeedsShowWhatTheyReadOfAReplyWhoseRowLacksAField() {
        UserBean me = loggedIn("13800000057", "secret1");
        publish(publishScreen(), "旧的");
        publish(publishScreen(), "新的");
        TmiNewsActivity news = open(TmiNewsActivity.class);
        FriendsActivity friends = open(FriendsActivity.class);
        // This feed is built through a controller so the test can pause and resume it later to
        // make it reload.
        ActivityController<UserNewsActivity> mine = Robolectric.buildActivity(UserNewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserNewsActivity.class).putExtra("userid", me.getUid())).setup();
        Activity[] feeds = {news, friends, mine.get()};
        for (Activity feed : feeds) {
            // Each of the three feeds must first show both posts, with the older one in row 1.
            waitFor(() -> rows(feed, R.id.lv_friends) == 2);
            assertEquals("旧的", text(row(feed, R.id.lv_friends, 1), R.id.tv_desc));
        }
        // the second load that two of the feeds start with has come too, so no reply of before is left to arrive late
        repliesIn();
        // the older post's reply row now lacks its pictures; each feed reloads, as after publishing or coming back
        server.table("news").get(0).remove("photos");
        // Tapping publish and returning RESULT_CANCELED makes these two feeds reload without
        // posting anything.
        for (Activity feed : new Activity[] {news, friends}) {
            tap(feed, R.id.tv_publish);
            shadowOf(feed).receiveResult(shadowOf(feed).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        }
        // Pausing and resuming is what makes the user's own feed reload.
        mine.pause().resume();
        for (Activity feed : feeds) {
            // After the reload every feed shows only the newer post; the older post, whose row now
            // lacks photos, is no longer listed.
            waitFor(() -> rows(feed, R.id.lv_friends) == 1);
            assertEquals(1, ((ListView) feed.findViewById(R.id.lv_friends)).getCount()); // the list was told
            assertEquals("新的", text(row(feed, R.id.lv_friends, 0), R.id.tv_desc));
        }
    }

    /** Opens the post of the list's row as a tap does. */
    private static FriendDetialActivity openPost(int position) {
        TmiNewsActivity news = open(TmiNewsActivity.class);
        // A freshly opened news feed loads asynchronously, so the test waits until the requested
        // row exists before tapping it.
        waitFor(() -> rows(news, R.id.lv_friends) > position);
        ListView lv = news.findViewById(R.id.lv_friends);
        // The click passes the laid-out row view and the adapter's own id, as a real tap would.
        lv.performItemClick(row(news, R.id.lv_friends, position), position, lv.getItemIdAtPosition(position));
        Intent intent = shadowOf(news).getNextStartedActivity();
        assertEquals(FriendDetialActivity.class.getName(), intent.getComponent().getClassName());
        return open(FriendDetialActivity.class, intent);
    }

    @Test
    public void opensAPostWithItsPicturesAndShowsOneBig() throws Exception {
        loggedIn("13800000054", "secret1");
        publish(publishScreen(), "两张照片", picture("a.png", 0xcc3333), picture("b.png", 0x33cc33));
        FriendDetialActivity post = openPost(0);
        assertEquals("两张照片", text(post.getWindow().getDecorView(), R.id.tv_desc));
        assertEquals("13800000054", text(post.getWindow().getDecorView(), R.id.tv_name));
        // A post read right after publishing shows the time label 刚刚.
        assertEquals("刚刚", text(post.getWindow().getDecorView(), R.id.tv_time));
        assertEquals(2, rows(post, R.id.lv_pic));
        String second = "" + ((Map) ((ListView) post.findViewById(R.id.lv_pic)).getAdapter().getItem(1)).get("url");
        // The stored url keeps the picked file's name as its ending, which tells the two pictures
        // apart.
        assertTrue(second.endsWith("_b.png"));

        View big = post.findViewById(R.id.layout_bigimg);
        // The big-picture overlay starts hidden.
        assertEquals(View.GONE, big.getVisibility());
        row(post, R.id.lv_pic, 1).findViewById(R.id.img_pics).performClick();
        assertEquals(View.VISIBLE, big.getVisibility());
        ImageView img = post.findViewById(R.id.img_big);
        waitFor(() -> img.getDrawable() != null);
        // The big image's tag holds the url of the picture it shows, so the test can tell which
        // picture is enlarged.
        assertEquals(second, img.getTag());
        tap(post, R.id.img_back_big);
        assertEquals(View.GONE, big.getVisibility());
        // a row the list reuses for the other picture shows that one big
        ListView pics = post.findViewById(R.id.lv_pic);
        // Row 1's view is handed back as the convertView for position 0. Its click must then
        // enlarge position 0's picture, not the one the view was first built for.
        pics.getAdapter().getView(0, row(post, R.id.lv_pic, 1), pics).findViewById(R.id.img_pics).performClick();
        assertEquals("" + ((Map) pics.getAdapter().getItem(0)).get("url"), img.getTag());

        // reading the post counted a view
        waitFor(() -> server.table("news").get(0).optInt("view_count") == 1);
        TmiNewsActivity news = open(TmiNewsActivity.class);
        waitFor(() -> rows(news, R.id.lv_friends) == 1);
        // The feed row shows that count in tv_see_num.
        assertEquals("1", text(row(news, R.id.lv_friends, 0), R.id.tv_see_num));
    }

    @Test
    public void commentsOnAPostAndDeletesOnlyOwnComments() {
        loggedIn("13800000055", "secret1");
        // The post belongs to the first account, and the comments below come from a second one.
        publish(publishScreen(), "求评论");
        loggedIn("13800000056", "secret1");
        FriendDetialActivity post = openPost(0);
        tap(post, R.id.tv_publish_commond);
        // Sending an empty comment is refused with a toast.
        assertEquals("请输入评论内容!", ShadowToast.getTextOfLatestToast());
        type(post, R.id.et_common, "不错");
        tap(post, R.id.tv_publish_commond);
        waitFor(() -> rows(post, R.id.lv_person_comments) == 1);
        // The input is cleared once the comment has been sent.
        assertEquals("", text(post.getWindow().getDecorView(), R.id.et_common));
        View comment = row(post, R.id.lv_person_comments, 0);
        assertEquals("不错", text(comment, R.id.tv_desc));
        assertEquals("13800000056", text(comment, R.id.tv_name));
        TmiNewsActivity news = open(TmiNewsActivity.class);
        waitFor(() -> rows(news, R.id.lv_friends) == 1);
        // The feed row shows the post's comment count in tv_common_num.
        assertEquals("1", text(row(news, R.id.lv_friends, 0), R.id.tv_common_num));

        // the author of the post may not delete another's comment, only own ones, after the confirmation
        assertEquals("100", login("13800000055", "secret1"));
        FriendDetialActivity own = openPost(0);
        waitFor(() -> rows(own, R.id.lv_person_comments) == 1);
        ListView comments = own.findViewById(R.id.lv_person_comments);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        comments.performItemClick(row(own, R.id.lv_person_comments, 0), 0, comments.getItemIdAtPosition(0));
        // Clicking another user's comment opens no dialog, so the latest dialog is still the one
        // from before the click.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        type(own, R.id.et_common, "谢谢");
        tap(own, R.id.tv_publish_commond);
        waitFor(() -> rows(own, R.id.lv_person_comments) == 2);
        // The newest comment is listed first, so the author's own comment is in row 0.
        assertEquals("谢谢", text(row(own, R.id.lv_person_comments, 0), R.id.tv_desc));
        comments.performItemClick(row(own, R.id.lv_person_comments, 0), 0, comments.getItemIdAtPosition(0));
        // Only a click on one's own comment opens the confirmation dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要删除该评论？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(own, R.id.lv_person_comments) == 1);
        // The positive button deletes only the clicked comment, and the other user's comment
        // remains.
        assertEquals("不错", text(row(own, R.id.lv_person_comments, 0), R.id.tv_desc));
    }
}
