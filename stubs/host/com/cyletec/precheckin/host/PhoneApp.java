/*
 * Stand-in for the phone's installer and process start: grants the permissions the app's manifest
 * asks for (Robolectric grants none) and, as a new process would, starts Parse, ParseTwitterUtils and Segment afresh
 * (Robolectric keeps static state from an earlier test's app), then starts the app's own HangApp. Named in
 * robolectric.properties.
 */
package com.cyletec.precheckin.host;

import android.content.pm.PackageManager;

import com.cyletec.precheckin.HangApp;
import com.parse.Parse;
import com.parse.ParseTwitterUtils;

import com.segment.analytics.Analytics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class PhoneApp extends HangApp {

    @Override
    public void onCreate() {
        try {
            shadowOf(this).grantPermissions(getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
            Field singleton = Analytics.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field instances = Analytics.class.getDeclaredField("INSTANCES");
            instances.setAccessible(true);
            ((List<?>) instances.get(null)).clear();
            Field twitterInitialized = ParseTwitterUtils.class.getDeclaredField("isInitialized");
            twitterInitialized.setAccessible(true);
            twitterInitialized.set(null, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
