package com.mirirel.android.chatting.utils;

import android.os.Environment;

/** Where the chat keeps its files. */
public class FileHelper {

    /** The local file of a chat user's head picture. */
    public static String getUserAvatarPath(String userName) {
        // The file sits under external storage, so reading or writing it needs that storage
        // mounted and the app's storage permission.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/evdevan/avatar/"
                + userName + ".png";
    }
}
