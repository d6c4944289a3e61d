package com.cyletec.precheckin.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on first use and kept in preferences, so it stays the same for this install.
 */
public class DeviceUtils {
    private static final String PREFERENCES_DEVICE = "device";
    private static final String KEY_UUID = "uuid";

    public static String getUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_DEVICE, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
