/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.Twitter (not served): the kit handed to
 * Fabric.with; it starts the TwitterCore stand-in with the app's consumer key and secret.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    public Twitter(TwitterAuthConfig authConfig) {
        TwitterCore.start();
    }

    public static SessionManager getSessionManager() {
        return TwitterCore.getInstance().getSessionManager();
    }
}
