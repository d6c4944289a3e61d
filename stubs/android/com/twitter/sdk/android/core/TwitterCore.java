/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterCore (not served): holds the
 * session manager and hands out API clients for the active session.
 */
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {
    private static TwitterCore instance;

    private SessionManager sessionManager;

    /**
     * Called by the Twitter kit stand-in when the app builds it.
     */
    public static synchronized void start() {
        instance = new TwitterCore();
    }

    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must start Twitter Kit with Fabric.with() first");
        }
        return instance;
    }

    public synchronized SessionManager getSessionManager() {
        if (sessionManager == null) {
            sessionManager = new SessionManager(getContext());
        }
        return sessionManager;
    }

    public TwitterApiClient getApiClient() {
        return new TwitterApiClient(getSessionManager().getActiveSession());
    }
}
