package com.hyphenate.chat;

/** Stands in for the Hyphenate (Easemob) IM SDK's EMMessageBody: the content of a message. */
public abstract class EMMessageBody {
}
