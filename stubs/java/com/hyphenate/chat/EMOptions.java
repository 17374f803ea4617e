package com.hyphenate.chat;

/** Stands in for the Hyphenate (Easemob) IM SDK's EMOptions: whether invitations are accepted without asking. */
public class EMOptions {

    boolean acceptInvitationAlways = true;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }
}
