package com.evdevan.utils;

import android.content.Context;

import java.io.File;

/** Deletes cached files. */
public class DataCleanManager {

    /** Deletes everything in the app's cache folder (the folder itself stays). */
    public static void cleanInternalCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    /** Deletes everything in the folder at filePath (the folder itself stays). */
    public static void cleanCustomCache(String filePath) {
        // A path that names a file or does not exist changes nothing, because listFiles() returns
        // null.
        deleteContents(new File(filePath));
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // A subfolder is emptied first because File.delete() fails on a non-empty folder.
            // Failed deletes are ignored.
            if (f.isDirectory()) {
                deleteContents(f);
            }
            f.delete();
        }
    }
}
