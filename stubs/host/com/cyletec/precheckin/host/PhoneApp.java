/*
 * Stand-in for the phone's installer: grants the permissions the app's manifest asks for before the
 * app starts (Robolectric grants none), then starts the app's own HangApp. Named in
 * robolectric.properties.
 */
package com.cyletec.precheckin.host;

import android.content.pm.PackageManager;

import com.cyletec.precheckin.HangApp;

import static org.robolectric.Shadows.shadowOf;

public class PhoneApp extends HangApp {

    @Override
    public void onCreate() {
        try {
            shadowOf(this).grantPermissions(getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
