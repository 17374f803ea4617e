/*
 * Holds the app-wide IM state in one shared instance. init starts the client once, and its
 * connection, message and contact listeners then feed the contact cache, the local database and
 * broadcasts to open screens. The contact and robot maps are loaded lazily from UserDao only while
 * a login exists. reset() drops them, the own profile and the database connection, both at startup
 * and after a successful logout. The current IM name is kept in memory and in the default shared
 * preferences, and most members lock on the instance because listener callbacks and screens reach
 * the same caches.
 */
package com.talrarex.tmi;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.exceptions.HyphenateException;
import com.talrarex.tmi.act.MainActivity;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.db.DemoDBManager;
import com.talrarex.tmi.db.InviteMessgeDao;
import com.talrarex.tmi.db.UserDao;
import com.talrarex.tmi.domain.EaseUser;
import com.talrarex.tmi.domain.InviteMessage;
import com.talrarex.tmi.domain.RobotUser;
import com.talrarex.tmi.model.UserBean;
import com.talrarex.tmi.util.EaseCommonUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The app's side of the IM: starts the client with its listeners (invitations saved, contacts kept, the chat and
 * contact tabs told by broadcast, a session ended elsewhere shown on the main screen), and keeps the current IM
 * user, the contacts and the looked-up users.
 */
public class DemoHelper {

    /**
     * Created when the class loads, but appContext stays null until init runs, so init must come
     * before any call that reads the context or the preferences.
     */
    private static final DemoHelper instance = new DemoHelper();

    private Context appContext;
    private String username;
    /**
     * Null until first read while logged in; it is then filled from the database and kept up to
     * date by the contact listener and syncContacts.
     */
    private Map<String, EaseUser> contactList;
    private Map<String, RobotUser> robotList;
    /**
     * Set only by UserProfileManager and cleared by reset; getUserInfo answers for this name
     * before it looks at the contacts.
     */
    private EaseUser me;
    /**
     * Guards registerGroupAndContactListener, so a second call adds no second listener.
     */
    private boolean contactListenerRegistered;
    private final UserProfileManager userProManager = new UserProfileManager();

    /** The logged-in user's own profile, taken from the app's current user. */
    public class UserProfileManager {

        /**
         * Runs at once on the calling thread. When the app has no current user, me keeps whatever
         * it held before. The IM name comes from getCurrentUserName, not from the app user.
         */
        public void asyncGetCurrentUserInfo() {
            UserBean user = AppCfg._instance.getCurrentUser();
            if (user != null) {
                EaseUser info = new EaseUser(getCurrentUserName());
                info.setNick(user.getName());
                info.setAvatar(user.getUserPhoto());
                me = info;
            }
        }
    }

    public static DemoHelper getInstance() {
        return instance;
    }

    /** Called once by the application: starts the IM client and registers the app's listeners. */
    public synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        // Clearing the name forces getCurrentUserName to read the saved name again from
        // preferences.
        username = null;
        // Starts from empty caches and a closed database, so nothing from an earlier session is
        // reused.
        reset();
        EMOptions options = new EMOptions();
        // Friend requests are not accepted by the client on its own, so each one reaches
        // onContactInvited and waits for the user.
        options.setAcceptInvitationAlways(false);
        EMClient.getInstance().init(appContext, options);
        contactListenerRegistered = false;
        registerGroupAndContactListener();
        EMClient.getInstance().addConnectionListener(new EMConnectionListener() {
            @Override
            public void onConnected() {
                // Each connection or reconnection merges the server's contact list into the cache
                // and the database.
                syncContacts();
            }

            /** Logged in on another phone, or removed: the main screen shows it and goes back to the login. */
            @Override
            public void onDisconnected(int error) {
                // Disconnects with any other error code are not handled here. The extra key tells
                // the main screen which of the two cases happened, and both carry true.
                if (error == EMError.USER_LOGIN_ANOTHER_DEVICE || error == EMError.USER_REMOVED) {
                    appContext.startActivity(new Intent(appContext, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(error == EMError.USER_REMOVED ? Constant.ACCOUNT_REMOVED : Constant.ACCOUNT_CONFLICT, true));
                }
            }
        });
        EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                // Sent for every incoming batch, whoever the sender is, so a conversation list can
                // reload; an open chat listens for its own messages.
                appContext.sendBroadcast(new Intent("com.talrarex.tmi.conversation.notice"));
            }
        });
    }

    public Context getContext() {
        return appContext;
    }

    /** The app makes no groups: only the contact listener. */
    public synchronized void registerGroupAndContactListener() {
        if (contactListenerRegistered) {
            return;
        }
        contactListenerRegistered = true;
        EMClient.getInstance().contactManager().setContactListener(new EMContactListener() {
            @Override
            public void onContactAdded(String name) {
                // The new contact gets its initial letter set before it is cached and saved, and
                // the contact tab is then told by broadcast.
                EaseUser user = new EaseUser(name);
                EaseCommonUtils.setUserInitialLetter(user);
                getContactList().put(name, user);
                new UserDao(appContext).saveContact(user);
                appContext.sendBroadcast(new Intent(Constant.ACTION_CONTACT_CHANAGED));
            }

            @Override
            public void onContactInvited(String name, String reason) {
                InviteMessgeDao dao = new InviteMessgeDao(appContext);
                // Deleting the sender's earlier invitation first keeps one row per sender, while
                // the unread count still grows with each invitation. For example, two invitations
                // from the same user leave one row and a count of 2.
                dao.deleteMessage(name);
                InviteMessage msg = new InviteMessage();
                msg.setFrom(name);
                msg.setTime(System.currentTimeMillis());
                msg.setReason(reason);
                msg.setStatus(InviteMessage.InviteMesageStatus.BEINVITEED);
                dao.saveMessage(msg);
                dao.saveUnreadMessageCount(dao.getUnreadMessagesCount() + 1);
                appContext.sendBroadcast(new Intent(Constant.ACTION_CONTACT_CHANAGED));
            }
        });
    }

    /** Adds the contacts the IM server has and the local database lacks (it is emptied before each login). */
    private void syncContacts() {
        try {
            Map<String, EaseUser> contacts = getContactList();
            // Names already in the cache are skipped, so their local data is kept. A server error
            // leaves the cache as it was and is only printed.
            for (String name : EMClient.getInstance().contactManager().getAllContactsFromServer()) {
                if (!contacts.containsKey(name)) {
                    EaseUser user = new EaseUser(name);
                    EaseCommonUtils.setUserInitialLetter(user);
                    contacts.put(name, user);
                    new UserDao(appContext).saveContact(user);
                }
            }
        } catch (HyphenateException e) {
            e.printStackTrace();
        }
    }

    public boolean isLoggedIn() {
        return EMClient.getInstance().isLoggedInBefore();
    }

    public void logout(boolean unbindDeviceToken, final EMCallBack callback) {
        EMClient.getInstance().logout(unbindDeviceToken, new EMCallBack() {
            @Override
            public void onSuccess() {
                // Caches are cleared only on success; on error the session state is kept and the
                // code and message are passed on to the caller.
                reset();
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    private synchronized void reset() {
        // Dropping the caches makes the next getContactList or getRobotList reload from the
        // database once a login exists.
        contactList = null;
        robotList = null;
        me = null;
        DemoDBManager.getInstance().closeDB();
    }

    public synchronized void setCurrentUserName(String username) {
        this.username = username;
        // apply writes in the background, but the field already holds the name, so a read right
        // after sees it.
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("current_username", username).apply();
    }

    public synchronized String getCurrentUserName() {
        // Filled lazily from preferences, so the name survives a restart even though init clears
        // the field.
        if (username == null) {
            username = PreferenceManager.getDefaultSharedPreferences(appContext).getString("current_username", null);
        }
        return username;
    }

    public UserProfileManager getUserProfileManager() {
        return userProManager;
    }

    /** The contacts of the logged-in user (none when logged out), keyed by IM name. */
    public synchronized Map<String, EaseUser> getContactList() {
        // While logged out the cache stays null and each call returns a new empty Hashtable, so
        // puts into that map are not kept.
        if (isLoggedIn() && contactList == null) {
            contactList = new UserDao(appContext).getContactList();
        }
        return contactList == null ? new Hashtable<String, EaseUser>() : contactList;
    }

    public synchronized void updateContactList(List<EaseUser> contacts) {
        for (EaseUser user : contacts) {
            getContactList().put(user.getUsername(), user);
        }
        // The in-memory map is updated entry by entry, then the whole list is written to the
        // database.
        new UserDao(appContext).saveContactList(contacts);
    }

    private synchronized Map<String, RobotUser> getRobotList() {
        if (isLoggedIn() && robotList == null) {
            robotList = new UserDao(appContext).getRobotList();
        }
        return robotList == null ? new Hashtable<String, RobotUser>() : robotList;
    }

    public synchronized void saveRobot(RobotUser robot) {
        // When logged out the put goes into a throwaway map, so the robot reaches only the
        // database.
        getRobotList().put(robot.getUsername(), robot);
        new UserDao(appContext).saveRobot(robot);
    }

    /** The user with this IM name: oneself, a contact or a looked-up user; null when unknown. */
    public synchronized EaseUser getUserInfo(String name) {
        // The lookup order is own profile, then contacts, then robots; a name found in both maps
        // resolves to the contact.
        if (me != null && name.equals(me.getUsername())) {
            return me;
        }
        EaseUser user = getContactList().get(name);
        return user != null ? user : getRobotList().get(name);
    }
}
