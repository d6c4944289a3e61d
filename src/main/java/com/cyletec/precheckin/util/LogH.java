package com.cyletec.precheckin.util;

import android.util.Log;

import com.cyletec.precheckin.BuildConfig;

/**
 * Debug log that writes only in debug builds.
 */
public class LogH {
    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
