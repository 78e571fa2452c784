package com.mirirel.android.chatting.utils;

import android.content.Context;

/** Finds resource ids by name in the app's package (0 when there is none). */
public class IdHelper {

    /**
     * A misspelt name gives 0, not an exception, so callers must check for 0 before using the id.
     */
    public static int getViewID(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getString(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
