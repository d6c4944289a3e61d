/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterException (not served): why a
 * Twitter call or sign-in failed.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
