package com.talrarex.tmi.util;

/** Keys of the chat screens; Constant extends it. */
public class EaseConstant {
    /** The extra naming the IM user a chat is with. */
    public static final String EXTRA_USER_ID = "userId";
}
