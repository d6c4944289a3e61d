/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthConfig (not served): the
 * app's consumer key and secret. The social stand-in knows a caller by its token alone, so nothing
 * reads them back.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
