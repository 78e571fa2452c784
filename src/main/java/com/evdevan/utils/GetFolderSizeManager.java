package com.evdevan.utils;

import java.io.File;

/** Sizes of cache folders, and their display as text. */
public class GetFolderSizeManager {

    /** The total bytes of the files under dir (0 when it is missing or null). */
    public static long getFolderSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        // A file passed directly counts as its own length.
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        // Null for an unreadable folder, which then counts as 0.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    /** Bytes as text: whole KB below 1 MB (e.g. "0KB", "12KB"), otherwise MB or GB with two decimals. */
    public static String getFormatSize(long size) {
        double kb = size / 1024.0;
        if (kb < 1024) {
            // Rounded, e.g. 1536 bytes is 1.5 KB, shown as "2KB".
            return Math.round(kb) + "KB";
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            // Uses the default locale, so the decimal separator can be a comma. E.g. 1572864 bytes
            // gives "1.50MB".
            return String.format("%.2fMB", mb);
        }
        return String.format("%.2fGB", mb / 1024);
    }
}
