package com.briretix.ehteraz.Logging;

import android.util.Log;

public class OrbisLogging {

    /** Logging stays off unless this is set. TAG is the class tag. */
    private static boolean needLogging;

    /**
     * Messages are dropped unless needLogging is true; it defaults to false.
     */
    public static void Logd(String TAG, String text) {
        if (needLogging) {
            Log.d(TAG, text);
        }
    }

    public static void Loge(String TAG, String text) {
        if (needLogging) {
            Log.e(TAG, text);
        }
    }

}
