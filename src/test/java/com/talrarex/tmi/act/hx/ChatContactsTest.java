/*
 * UI tests for chat, friend requests and contact storage, driven through the helpers of AppTest
 * (loggedIn, imLogin, open, type, tap, text). Each test logs in two accounts, acts as one of them,
 * switches to the other with switchTo and checks what its screens show. The static helpers read
 * each screen's R.id.list, and row builds a fresh row view from the adapter on every call. That is
 * why, after a broadcast or a click, the tests call row again instead of reusing an earlier view.
 */
package com.talrarex.tmi.act.hx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.talrarex.tmi.AppTest;
import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.NewFriendsMsgActivity;
import com.talrarex.tmi.db.InviteMessgeDao;
import com.talrarex.tmi.domain.EaseUser;
import com.talrarex.tmi.model.UserBean;
import com.talrarex.tmi.util.PingYinUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Two accounts chat, a friend request is accepted, contacts are kept in SQLite. */
public class ChatContactsTest extends AppTest {

    /**
     * Adds a fixed suffix to the uid; rows and the userId extra show accounts in this form, as the
     * assertions below compare against it.
     */
    private static String im(UserBean user) {
        return user.getUid() + "tmisousou";
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.list);
    }

    private static View row(Activity screen, int position) {
        // Passing null as the convertView makes the adapter build a new view, so each call
        // reflects the adapter's data at that moment.
        return list(screen).getAdapter().getView(position, null, list(screen));
    }

    /** Taps a list row and returns the screen it starts. */
    private static Intent tapRow(Activity screen, int position) {
        // The position is also passed as the row id, and the started intent is read from the
        // shadow's queue, which hands back each started activity once.
        list(screen).performItemClick(row(screen, position), position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void switchTo(String phone, String password) {
        // Fails the test unless login returns "100"; the IM login follows only after that.
        assertEquals("100", login(phone, password));
        imLogin();
    }

    @Test
    public void twoAccountsChat() {
        UserBean b = loggedIn("13800000042", "secret2");
        imLogin();
        UserBean a = loggedIn("13800000041", "secret1");
        imLogin();
        ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("userId", im(b)));
        type(chat, R.id.et_sendmessage, "你好，B");
        tap(chat, R.id.btn_send);
        // Sending empties the input field, and the message becomes the first row of the chat list.
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.et_sendmessage));
        assertEquals("你好，B", text(row(chat, 0), R.id.tv_chatcontent));

        switchTo("13800000042", "secret2");
        ConversationListActivity conversations = open(ConversationListActivity.class);
        assertEquals(1, list(conversations).getCount());
        View row = row(conversations, 0);
        assertEquals(im(a), text(row, R.id.name));
        assertEquals("你好，B", text(row, R.id.message));
        // The sender's single unread message shows as the count "1" on B's conversation row.
        assertEquals("1", text(row, R.id.unread_msg_number));
        Intent started = tapRow(conversations, 0);
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(im(a), started.getStringExtra("userId"));

        ChatActivity read = open(ChatActivity.class, started);
        assertEquals(1, list(read).getCount());
        assertEquals("你好，B", text(row(read, 0), R.id.tv_chatcontent));
        // After the chat has been opened, the notice broadcast plus an idle main looper must leave
        // a freshly built row with its unread badge hidden.
        conversations.sendBroadcast(new Intent("com.talrarex.tmi.conversation.notice"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, row(conversations, 0).findViewById(R.id.unread_msg_number).getVisibility());
    }

    @Test
    public void friendRequestIsAcceptedAndCleared() {
        UserBean b = loggedIn("13800000052", "secret2");
        imLogin();
        UserBean a = loggedIn("13800000051", "secret1");
        imLogin();
        AddContactActivity add = open(AddContactActivity.class, new Intent().putExtra("userid", b.getUid()));
        type(add, R.id.edit_note, "我是A");
        tap(add, R.id.btn_add);
        assertEquals("发送请求成功，等待对方验证", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());

        switchTo("13800000052", "secret2");
        ContactListAct contacts = open(ContactListAct.class);
        assertEquals("1", text(contacts.getWindow().getDecorView(), R.id.unread_msg_number));
        // The badge counts one pending request while the contact list is still empty, because the
        // request is not yet accepted.
        assertEquals(0, list(contacts).getCount());
        tap(contacts, R.id.rl_new_friends_notice);
        Intent started = shadowOf(contacts).getNextStartedActivity();
        assertEquals(NewFriendsMsgActivity.class.getName(), started.getComponent().getClassName());

        NewFriendsMsgActivity requests = open(NewFriendsMsgActivity.class, started);
        View row = row(requests, 0);
        assertEquals(im(a), text(row, R.id.name));
        assertEquals("我是A", text(row, R.id.message));
        assertEquals("同意", text(row, R.id.agree));
        // The click's work is queued, so the main looper is idled before checking the request row
        // and the contacts screen that is already open.
        row.findViewById(R.id.agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已同意", text(row(requests, 0), R.id.agree));
        assertFalse(row(requests, 0).findViewById(R.id.agree).isEnabled());
        // The contacts screen was not reopened, yet its badge hides and A appears, so accepting
        // updates the open screen.
        assertEquals(View.INVISIBLE, contacts.findViewById(R.id.unread_msg_number).getVisibility());
        assertEquals(1, list(contacts).getCount());
        assertEquals(im(a), text(row(contacts, 0), R.id.name));

        // Clearing empties both the shown list and the stored invite messages read back through
        // InviteMessgeDao.
        tap(requests, R.id.tv_clear);
        assertEquals(0, list(requests).getCount());
        assertTrue(new InviteMessgeDao(requests).getMessagesList().isEmpty());

        // The acceptance also holds for the requester: A's contact list shows B.
        switchTo("13800000051", "secret1");
        ContactListAct mine = open(ContactListAct.class);
        assertEquals(1, list(mine).getCount());
        assertEquals(im(b), text(row(mine, 0), R.id.name));
    }

    @Test
    public void contactsAreKeptInSqlitePerUser() {
        loggedIn("13800000061", "secret1");
        imLogin();
        EaseUser zhang = new EaseUser("71tmisousou");
        zhang.setNick("张三");
        // Each contact gets its initial letter from PingYinUtil, and the screen orders Anna before
        // 张三, as asserted at rows 0 and 1.
        zhang.setInitialLetter(PingYinUtil.getFirstSpell("张三"));
        EaseUser anna = new EaseUser("72tmisousou");
        anna.setNick("Anna");
        anna.setInitialLetter(PingYinUtil.getFirstSpell("Anna"));
        DemoHelper.getInstance().updateContactList(Arrays.asList(zhang, anna));

        imLogin(); // logs out, which drops the kept list, and in again: the list comes from the database
        assertEquals("张三", DemoHelper.getInstance().getContactList().get("71tmisousou").getNick());
        ContactListAct screen = open(ContactListAct.class);
        assertEquals(2, list(screen).getCount());
        assertEquals("Anna", text(row(screen, 0), R.id.name));
        assertEquals("张三", text(row(screen, 1), R.id.name));
        // Tapping a contact row starts a screen with that contact's IM id as the userId extra.
        assertEquals("72tmisousou", tapRow(screen, 0).getStringExtra("userId"));

        // A second account on the same device sees none of the first account's contacts, so the
        // stored list is kept per user.
        loggedIn("13800000062", "secret2");
        imLogin();
        assertTrue(DemoHelper.getInstance().getContactList().isEmpty());
    }
}
