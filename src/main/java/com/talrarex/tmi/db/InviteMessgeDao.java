/*
 * Forwards each invitation call to the shared DemoDBManager, so it works on the database of
 * whichever IM user that manager has open. The context passed to the constructor is not used.
 */
package com.talrarex.tmi.db;

import android.content.Context;

import com.talrarex.tmi.domain.InviteMessage;

import java.util.List;

/** The invitations the current IM user has received, and how many are unread, in DemoDBManager's database. */
public class InviteMessgeDao {

    public InviteMessgeDao(Context context) {
    }

    public void saveMessage(InviteMessage message) {
        DemoDBManager.getInstance().saveMessage(message);
    }

    public void updateMessageStatus(int id, InviteMessage.InviteMesageStatus status) {
        DemoDBManager.getInstance().updateMessageStatus(id, status);
    }

    public List<InviteMessage> getMessagesList() {
        return DemoDBManager.getInstance().getMessagesList();
    }

    public void deleteMessage(String from) {
        DemoDBManager.getInstance().deleteMessage(from);
    }

    /**
     * Reads the prefs row, which gives 0 until a count has been saved.
     */
    public int getUnreadMessagesCount() {
        return DemoDBManager.getInstance().getUnreadNotifyCount();
    }

    public void saveUnreadMessageCount(int count) {
        DemoDBManager.getInstance().setUnreadNotifyCount(count);
    }
}
