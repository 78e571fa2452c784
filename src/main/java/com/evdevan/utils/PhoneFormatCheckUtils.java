package com.evdevan.utils;

import java.util.regex.Pattern;

/** Checks mainland China mobile numbers: 11 digits, starting 13x to 19x. */
public class PhoneFormatCheckUtils {

    /**
     * The whole string must match, so "+86", spaces or a twelfth digit fail.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isPhoneLegal(String str) {
        return str != null && MOBILE.matcher(str).matches();
    }
}
