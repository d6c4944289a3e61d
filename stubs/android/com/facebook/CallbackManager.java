/*
 * Stand-in for the Facebook Android SDK's com.facebook.CallbackManager. The app only passes one to
 * ShareDialog.registerCallback (util.ShareUtils); the ShareDialog stand-in opens no activity, so no
 * result has to be routed through it.
 */
package com.facebook;

public interface CallbackManager {
}
