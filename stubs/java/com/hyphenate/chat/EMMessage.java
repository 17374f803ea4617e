/*
 * Only the sender and the unread flag change after construction; received() copies a sent message
 * as an unread RECEIVE one.
 */
package com.hyphenate.chat;

/** Stands in for the Hyphenate (Easemob) IM SDK's EMMessage: a text message between two accounts. */
public class EMMessage {

    public enum Direct { SEND, RECEIVE }

    String from;
    private final String to;
    private final EMMessageBody body;
    private final long msgTime;
    private final Direct direct;
    boolean unread;

    private EMMessage(String from, String to, EMMessageBody body, long msgTime, Direct direct) {
        this.from = from;
        this.to = to;
        this.body = body;
        this.msgTime = msgTime;
        this.direct = direct;
    }

    public static EMMessage createTxtSendMessage(String content, String username) {
        return new EMMessage(null, username, new EMTextMessageBody(content), System.currentTimeMillis(), Direct.SEND);
    }

    /** The receiver's copy of a sent message, unread. */
    EMMessage received() {
        EMMessage copy = new EMMessage(from, to, body, msgTime, Direct.RECEIVE);
        copy.unread = true;
        return copy;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public Direct direct() {
        return direct;
    }
}
