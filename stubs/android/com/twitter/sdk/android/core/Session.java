/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.Session (not served): a signed-in
 * account's id and token.
 */
package com.twitter.sdk.android.core;

public class Session {
    private final TwitterAuthToken authToken;
    private final long id;

    public Session(TwitterAuthToken authToken, long id) {
        this.authToken = authToken;
        this.id = id;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getId() {
        return id;
    }
}
