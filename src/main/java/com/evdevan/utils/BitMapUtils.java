package com.evdevan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes picture files at a reduced size. */
public class BitMapUtils {

    /**
     * Decodes the file at path, sampled down by a power of two while the picture stays at least
     * reqWidth x reqHeight. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // E.g. 4000x3000 with a request of 1000x700 gives 2, then 4 (1000x750), and stops before 8
        // (500 < 1000). If the file cannot be read, outWidth is -1, so the sample stays 1 and the
        // second decode returns null.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
