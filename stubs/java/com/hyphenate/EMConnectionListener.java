package com.hyphenate;

/** Stands in for the Hyphenate (Easemob) IM SDK's EMConnectionListener: told when a login has connected. */
public interface EMConnectionListener {

    void onConnected();
}
