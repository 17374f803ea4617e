/*
 * Keeps the chat data of the current IM user in an SQLite database whose file name is DemoHelper's
 * current user name plus "_demo.db". Every public method locks the single instance and reaches the
 * database through db(), which opens the helper the first time after start or after closeDB.
 * Switching users therefore needs closeDB first, or calls keep using the previous user's file.
 * Contacts and looked-up users are saved by replace and keyed by username, invitations get an
 * autoincrement id, and the unread invitation count is one row of the prefs table.
 */
package com.talrarex.tmi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.domain.EaseUser;
import com.talrarex.tmi.domain.InviteMessage;
import com.talrarex.tmi.domain.RobotUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat part's SQLite database, one for each IM user (named after DemoHelper's current user name): contacts,
 * looked-up users, invitations and the count of unread invitations. closeDB() lets the next use open the database
 * of the user set next.
 */
public class DemoDBManager {

    /**
     * Table names, shared by the schema in onCreate and by the queries below.
     */
    static final String CONTACTS = "contacts";
    static final String ROBOTS = "robots";
    static final String INVITES = "invite_msgs";
    static final String PREFS = "prefs";

    private static final DemoDBManager dbMgr = new DemoDBManager();
    private DbOpenHelper dbHelper;

    private static class DbOpenHelper extends SQLiteOpenHelper {

        DbOpenHelper(Context context, String name) {
            // Version 1; onCreate builds all four tables only when the file is new.
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + CONTACTS + " (username TEXT PRIMARY KEY, nick TEXT, avatar TEXT, initial TEXT)");
            db.execSQL("CREATE TABLE " + ROBOTS + " (username TEXT PRIMARY KEY, nick TEXT, avatar TEXT)");
            db.execSQL("CREATE TABLE " + INVITES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, reason TEXT,"
                    + " time INTEGER, status INTEGER)");
            db.execSQL("CREATE TABLE " + PREFS + " (name TEXT PRIMARY KEY, value INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static DemoDBManager getInstance() {
        return dbMgr;
    }

    /**
     * Returns the same open database on later calls while the helper lives, so calling db() for
     * each statement does not reopen the file. The lock is reentrant, so the synchronized methods
     * can call it.
     */
    private synchronized SQLiteDatabase db() {
        if (dbHelper == null) {
            DemoHelper helper = DemoHelper.getInstance();
            dbHelper = new DbOpenHelper(helper.getContext(), helper.getCurrentUserName() + "_demo.db");
        }
        return dbHelper.getWritableDatabase();
    }

    /**
     * Closes the helper and drops it, so the next db() opens the file for whatever user name
     * DemoHelper reports at that time.
     */
    public synchronized void closeDB() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    public synchronized void saveContactList(List<EaseUser> users) {
        for (EaseUser user : users) {
            saveContact(user);
        }
    }

    public synchronized void saveContact(EaseUser user) {
        ContentValues values = new ContentValues();
        values.put("username", user.getUsername());
        values.put("nick", user.getNick());
        values.put("avatar", user.getAvatar());
        values.put("initial", user.getInitialLetter());
        // replace removes any row with the same username first, so saving a contact twice updates
        // it instead of adding a duplicate.
        db().replace(CONTACTS, null, values);
    }

    public synchronized Map<String, EaseUser> getContactList() {
        Map<String, EaseUser> users = new HashMap<String, EaseUser>();
        Cursor c = db().rawQuery("SELECT username, nick, avatar, initial FROM " + CONTACTS, null);
        // The map is keyed by username, which is the table's primary key, so no entry overwrites
        // another.
        while (c.moveToNext()) {
            EaseUser user = new EaseUser(c.getString(0));
            user.setNick(c.getString(1));
            user.setAvatar(c.getString(2));
            user.setInitialLetter(c.getString(3));
            users.put(user.getUsername(), user);
        }
        c.close();
        return users;
    }

    public synchronized void deleteContactList() {
        db().delete(CONTACTS, null, null);
    }

    public synchronized void saveRobot(RobotUser robot) {
        ContentValues values = new ContentValues();
        values.put("username", robot.getUsername());
        values.put("nick", robot.getNick());
        values.put("avatar", robot.getAvatar());
        db().replace(ROBOTS, null, values);
    }

    public synchronized Map<String, RobotUser> getRobotList() {
        Map<String, RobotUser> robots = new HashMap<String, RobotUser>();
        Cursor c = db().rawQuery("SELECT username, nick, avatar FROM " + ROBOTS, null);
        while (c.moveToNext()) {
            RobotUser robot = new RobotUser(c.getString(0));
            robot.setNick(c.getString(1));
            robot.setAvatar(c.getString(2));
            robots.put(robot.getUsername(), robot);
        }
        c.close();
        return robots;
    }

    public synchronized void saveMessage(InviteMessage message) {
        ContentValues values = new ContentValues();
        values.put("username", message.getFrom());
        values.put("reason", message.getReason());
        values.put("time", message.getTime());
        // The status is stored as the enum ordinal and getMessagesList turns it back with
        // values(). Reordering or removing InviteMesageStatus constants would change what stored
        // rows read as.
        values.put("status", message.getStatus().ordinal());
        // insert returns the new row id, or -1 if the insert fails. The message takes that value
        // as its id for later updateMessageStatus calls.
        message.setId((int) db().insert(INVITES, null, values));
    }

    public synchronized void updateMessageStatus(int id, InviteMessage.InviteMesageStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());
        db().update(INVITES, values, "id = ?", new String[] {String.valueOf(id)});
    }

    public synchronized List<InviteMessage> getMessagesList() {
        List<InviteMessage> messages = new ArrayList<InviteMessage>();
        // Newest first, by the stored time.
        Cursor c = db().rawQuery("SELECT id, username, reason, time, status FROM " + INVITES + " ORDER BY time DESC", null);
        while (c.moveToNext()) {
            InviteMessage message = new InviteMessage();
            message.setId(c.getInt(0));
            message.setFrom(c.getString(1));
            message.setReason(c.getString(2));
            message.setTime(c.getLong(3));
            message.setStatus(InviteMessage.InviteMesageStatus.values()[c.getInt(4)]);
            messages.add(message);
        }
        c.close();
        return messages;
    }

    public synchronized void deleteMessage(String from) {
        // Removes every invitation from that sender, not just one row.
        db().delete(INVITES, "username = ?", new String[] {from});
    }

    public synchronized int getUnreadNotifyCount() {
        Cursor c = db().rawQuery("SELECT value FROM " + PREFS + " WHERE name = ?", new String[] {"unread_invites"});
        // Until setUnreadNotifyCount has run, the row is absent and the count is 0.
        int count = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    public synchronized void setUnreadNotifyCount(int count) {
        ContentValues values = new ContentValues();
        values.put("name", "unread_invites");
        values.put("value", count);
        // replace, keyed on the name column, keeps a single unread_invites row and overwrites the
        // old count.
        db().replace(PREFS, null, values);
    }
}
