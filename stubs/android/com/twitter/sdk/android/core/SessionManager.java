/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.SessionManager (not served): the active
 * Twitter session, kept in SharedPreferences as Twitter Kit keeps it, so a signed-in app that is
 * reopened still has it.
 */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private static final String PREFERENCES = "standin_twitter_session";

    private final SharedPreferences preferences;
    private TwitterSession activeSession;

    SessionManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public synchronized TwitterSession getActiveSession() {
        if (activeSession == null && preferences.contains("token")) {
            activeSession = new TwitterSession(
                    new TwitterAuthToken(preferences.getString("token", null), preferences.getString("secret", null)),
                    preferences.getLong("userId", 0), preferences.getString("userName", null));
        }
        return activeSession;
    }

    public synchronized void setActiveSession(TwitterSession session) {
        activeSession = session;
        preferences.edit()
                .putString("token", session.getAuthToken().token)
                .putString("secret", session.getAuthToken().secret)
                .putLong("userId", session.getUserId())
                .putString("userName", session.getUserName())
                .apply();
    }
}
