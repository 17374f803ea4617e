package com.hyphenate.chat;

import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the Hyphenate (Easemob) IM SDK's EMContactManager: invitations and contacts between accounts. */
public class EMContactManager {

    private final EMClient client;
    EMContactListener listener;

    EMContactManager(EMClient client) {
        this.client = client;
    }

    public void setContactListener(EMContactListener listener) {
        this.listener = listener;
    }

    /** Invites an account to be a contact; the reason goes with the invitation. */
    public void addContact(final String username, final String reason) throws HyphenateException {
        final String from;
        synchronized (client) {
            client.current();
            client.account(username);
            from = client.currentUser;
        }
        client.deliver(username, new Runnable() {
            @Override
            public void run() {
                if (client.options.acceptInvitationAlways) {
                    try {
                        acceptInvitation(from);
                    } catch (HyphenateException e) {
                        // the inviter's account is gone: nothing to accept
                    }
                } else if (listener != null) {
                    listener.onContactInvited(from, reason);
                }
            }
        });
    }

    /** Makes the logged-in account and the inviter contacts of each other; both are told. */
    public void acceptInvitation(String username) throws HyphenateException {
        final String me;
        synchronized (client) {
            EMClient.Account mine = client.current();
            client.account(username).contacts.add(client.currentUser);
            mine.contacts.add(username);
            me = client.currentUser;
        }
        client.deliver(username, new Runnable() {
            @Override
            public void run() {
                added(me);
            }
        });
        added(username);
    }

    private void added(String username) {
        if (listener != null) {
            listener.onContactAdded(username);
        }
    }

    public List<String> getAllContactsFromServer() throws HyphenateException {
        synchronized (client) {
            return new ArrayList<String>(client.current().contacts);
        }
    }
}
