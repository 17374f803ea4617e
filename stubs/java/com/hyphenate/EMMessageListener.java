package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

/** Stands in for the Hyphenate (Easemob) IM SDK's EMMessageListener: messages that reach the logged-in account. */
public interface EMMessageListener {

    void onMessageReceived(List<EMMessage> messages);
}
