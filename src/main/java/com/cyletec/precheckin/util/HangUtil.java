/*
 * Keeps one-time flags in a private SharedPreferences file so that introductions are shown once.
 * isFirstTimeStart compares against a single stored int, and isShowIntroduce stores each key as
 * its own value. Both return true when the stored state differs and then record the new state.
 */
package com.cyletec.precheckin.util;

import android.content.Context;
import android.content.SharedPreferences;

public class HangUtil {
    private static final String HANG_PREFERENCE = "HANG_PREFERENCE";
    private static final String HANG_KEY_INSTALLED_TIME = "HangKeyInstalledTime";

    public static final int HANG_INTRODUCE_IN_LIST_MAP = 1;
    public static final int HANG_INTRODUCE_IN_LIST_PRECHECKIN = 2;

    public static final String HANG_KEY_SHOW_FRIENDS_PCH = "HangKeyShowFriendsPCH";
    public static final String HANG_KEY_OWN_PCH = "HangKeyOwnPCH";

    /**
     * Only the last typeShow is remembered: calls with 1, 1, 2, 1 return true, false, true, true.
     */
    public static boolean isFirstTimeStart(Context context, int typeShow) {
        boolean result = false;
        SharedPreferences sharedPref = context.getSharedPreferences(HANG_PREFERENCE, Context.MODE_PRIVATE);
        if (!sharedPref.contains(HANG_KEY_INSTALLED_TIME) || sharedPref.getInt(HANG_KEY_INSTALLED_TIME, -1) != typeShow) {
            result = true;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(HANG_KEY_INSTALLED_TIME, typeShow);
            editor.commit();
        }

        return result;
    }


    public static boolean isShowIntroduce(Context context, String keyHangToCheck) {
        boolean result = false;
        SharedPreferences sharedPref = context.getSharedPreferences(HANG_PREFERENCE, Context.MODE_PRIVATE);
        if (!sharedPref.contains(keyHangToCheck) || !sharedPref.getString(keyHangToCheck, "").equals(keyHangToCheck)) {
            result = true;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(keyHangToCheck, keyHangToCheck);
            // commit writes synchronously, so a second call made right after already returns
            // false.
            editor.commit();
        }

        return result;
    }
}
