/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served). with() keeps the application
 * context that the kits (the Twitter Kit stand-ins) read their settings from.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    static Context context;

    private Fabric() {
    }

    public static synchronized void with(Context context, Kit... kits) {
        Fabric.context = context.getApplicationContext();
    }
}
