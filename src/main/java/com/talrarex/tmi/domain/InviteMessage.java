package com.talrarex.tmi.domain;

/** An invitation to be contacts, as received: who sent it, when, the reason, and whether it has been accepted. */
public class InviteMessage {

    public enum InviteMesageStatus { BEINVITEED, AGREED }

    private int id;
    private String from;
    private long time;
    private String reason;
    private InviteMesageStatus status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public InviteMesageStatus getStatus() {
        return status;
    }

    public void setStatus(InviteMesageStatus status) {
        this.status = status;
    }

    /** The app makes no groups: every invitation is to be a contact. */
    public String getGroupId() {
        return null;
    }
}
