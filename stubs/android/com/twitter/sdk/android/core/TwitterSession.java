/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterSession (not served): the
 * signed-in Twitter account (id, screen name, OAuth token and secret).
 */
package com.twitter.sdk.android.core;

public class TwitterSession extends Session {
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        super(authToken, userId);
        this.userName = userName;
    }

    public long getUserId() {
        return getId();
    }

    public String getUserName() {
        return userName;
    }
}
