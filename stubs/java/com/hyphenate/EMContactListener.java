package com.hyphenate;

/** Stands in for the Hyphenate (Easemob) IM SDK's EMContactListener: invitations and new contacts. */
public interface EMContactListener {

    void onContactAdded(String username);

    void onContactInvited(String username, String reason);
}
