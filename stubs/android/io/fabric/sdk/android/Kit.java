/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit (not served): the base of the Twitter Kit
 * stand-ins handed to Fabric.with.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    public Context getContext() {
        if (Fabric.context == null) {
            throw new IllegalStateException("Must call Fabric.with() first");
        }
        return Fabric.context;
    }
}
