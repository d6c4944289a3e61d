/*
 * Stand-in for the Facebook Android SDK's com.facebook.FacebookSdk (the real SDK's sign-in and
 * Graph calls need Facebook's app and facebook.com). Only what the app calls: sdkInitialize. It
 * keeps the application context, from which the other stand-ins read social_base_url.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
