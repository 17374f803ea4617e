package com.talrarex.tmi.domain;

/** A user the app has looked up to chat with, kept beside the contacts so a chat can show who it is with. */
public class RobotUser extends EaseUser {

    public RobotUser(String username) {
        super(username);
    }
}
