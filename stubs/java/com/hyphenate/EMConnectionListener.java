package com.hyphenate;

/**
 * Stands in for the Hyphenate (Easemob) IM SDK's EMConnectionListener: told when a login has connected, and when the
 * server has ended the session, with the EMError code of the reason.
 */
public interface EMConnectionListener {

    void onConnected();

    void onDisconnected(int error);
}
