package com.hyphenate.chat;

/** Stands in for the Hyphenate (Easemob) IM SDK's EMGroupManager. The app makes no groups, so there are none to load. */
public class EMGroupManager {

    public void loadAllGroups() {
    }
}
