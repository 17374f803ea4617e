package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the Hyphenate (Easemob) IM SDK's EMClient, together with the IM server: accounts with passwords,
 * contacts and invitations between them, conversations of text messages, all kept in this process. What is sent to
 * an account reaches it at once when it is the one logged in, else at its next login. Callbacks and listeners run
 * on the calling thread.
 */
public class EMClient {

    /** An account as the server keeps it, with what waits for its next login. */
    static class Account {
        final String password;
        String nick;
        final Set<String> contacts = new LinkedHashSet<String>();
        final Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();
        final List<Runnable> inbox = new ArrayList<Runnable>();

        Account(String password) {
            this.password = password;
        }

        EMConversation conversation(String with) {
            EMConversation c = conversations.get(with);
            if (c == null) {
                c = new EMConversation(with);
                conversations.put(with, c);
            }
            return c;
        }
    }

    private static final EMClient instance = new EMClient();

    final Map<String, Account> accounts = new HashMap<String, Account>();
    String currentUser;
    EMOptions options = new EMOptions();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMContactManager contactManager = new EMContactManager(this);
    private final EMGroupManager groupManager = new EMGroupManager();

    public static EMClient getInstance() {
        return instance;
    }

    /** Starts the client as a process start does: the accounts live in this process, so it starts with none. */
    public synchronized void init(Context context, EMOptions options) {
        this.options = options;
        accounts.clear();
        currentUser = null;
        connectionListeners.clear();
        chatManager.listeners.clear();
        contactManager.listener = null;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public synchronized void createAccount(String username, String password) throws HyphenateException {
        if (username == null || !username.matches("[a-zA-Z0-9_.-]+") || password == null || password.isEmpty()) {
            throw new HyphenateException(EMError.USER_ILLEGAL_ARGUMENT, "Illegal user name or password");
        }
        if (accounts.containsKey(username)) {
            throw new HyphenateException(EMError.USER_ALREADY_EXIST, "User already exist");
        }
        accounts.put(username, new Account(password));
    }

    public void login(String username, String password, EMCallBack callback) {
        List<Runnable> inbox;
        synchronized (this) {
            Account account = accounts.get(username);
            if (account == null) {
                callback.onError(EMError.USER_NOT_FOUND, "User dosn't exist.");
                return;
            }
            if (!account.password.equals(password)) {
                callback.onError(EMError.USER_AUTHENTICATION_FAILED, "Username or password is wrong.");
                return;
            }
            if (currentUser != null) {
                callback.onError(EMError.USER_ALREADY_LOGIN, "User is already login");
                return;
            }
            currentUser = username;
            inbox = new ArrayList<Runnable>(account.inbox);
            account.inbox.clear();
        }
        for (EMConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
        callback.onSuccess();
        for (Runnable delivery : inbox) {
            delivery.run();
        }
    }

    public void logout(boolean unbindToken) {
        synchronized (this) {
            currentUser = null;
        }
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        logout(unbindToken);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * The server's part, played by the host: ends the logged-in account's session for the reason given
     * (EMError.USER_LOGIN_ANOTHER_DEVICE: it logged in on another phone; EMError.USER_REMOVED: it was removed) and
     * tells the client's connection listeners. The account's data stays. False when no one is logged in.
     */
    public boolean endSession(int error) {
        synchronized (this) {
            if (currentUser == null) {
                return false;
            }
            currentUser = null;
        }
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(error);
        }
        return true;
    }

    public synchronized boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public synchronized boolean updateCurrentUserNick(String nick) {
        if (currentUser == null || nick == null) {
            return false;
        }
        accounts.get(currentUser).nick = nick;
        return true;
    }

    synchronized Account current() throws HyphenateException {
        if (currentUser == null) {
            throw new HyphenateException(EMError.USER_NOT_LOGIN, "User is not logged in");
        }
        return accounts.get(currentUser);
    }

    synchronized Account account(String username) throws HyphenateException {
        Account account = accounts.get(username);
        if (account == null) {
            throw new HyphenateException(EMError.USER_NOT_FOUND, "User dosn't exist.");
        }
        return account;
    }

    /** Hands something sent to an account over: at once when it is logged in, else at its next login. */
    void deliver(String to, Runnable delivery) {
        synchronized (this) {
            if (!to.equals(currentUser)) {
                accounts.get(to).inbox.add(delivery);
                return;
            }
        }
        delivery.run();
    }
}
