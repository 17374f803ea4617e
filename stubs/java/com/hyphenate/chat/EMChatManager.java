/*
 * Keeps each account's conversations in EMClient's memory, under the client's lock; where the real
 * Hyphenate SDK sends messages through its server, sendMessage here puts a received copy straight
 * into the receiver's conversation through client.deliver, at once or at its next login.
 */
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for the Hyphenate (Easemob) IM SDK's EMChatManager: the logged-in account's conversations. */
public class EMChatManager {

    private final EMClient client;
    final List<EMMessageListener> listeners = new CopyOnWriteArrayList<EMMessageListener>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    /** The conversations are kept in memory: there is nothing to load. */
    public void loadAllConversations() {
    }

    public EMConversation getConversation(String username) {
        synchronized (client) {
            try {
                return client.current().conversations.get(username);
            } catch (HyphenateException e) {
                return null;
            }
        }
    }

    public Map<String, EMConversation> getAllConversations() {
        synchronized (client) {
            try {
                return new LinkedHashMap<String, EMConversation>(client.current().conversations);
            } catch (HyphenateException e) {
                return new LinkedHashMap<String, EMConversation>();
            }
        }
    }

    /** Keeps the message in the sender's conversation and hands the receiver its copy; not sent when logged out. */
    public void sendMessage(EMMessage message) {
        final String from;
        final EMClient.Account to;
        synchronized (client) {
            try {
                client.current().conversation(message.getTo()).add(message);
            } catch (HyphenateException e) {
                return;
            }
            from = client.currentUser;
            message.from = from;
            to = client.accounts.get(message.getTo());
        }
        if (to == null) {
            return;
        }
        final EMMessage received = message.received();
        client.deliver(message.getTo(), new Runnable() {
            @Override
            public void run() {
                synchronized (client) {
                    to.conversation(from).add(received);
                }
                for (EMMessageListener listener : listeners) {
                    listener.onMessageReceived(Collections.singletonList(received));
                }
            }
        });
    }

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }
}
