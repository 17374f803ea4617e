package com.talrarex.tmi.util;

import java.util.regex.Pattern;

public class CheckTextFromat {

    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /** A mainland mobile number: eleven digits starting 13 to 19. */
    public static boolean checkPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
