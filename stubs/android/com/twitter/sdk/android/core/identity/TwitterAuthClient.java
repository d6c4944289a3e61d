/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.identity.TwitterAuthClient (not
 * served): requestEmail asks the social stand-in for the session's account with its email.
 */
package com.twitter.sdk.android.core.identity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

public class TwitterAuthClient {

    /**
     * The callback runs on the main thread; an account without an email is a failure.
     */
    public void requestEmail(TwitterSession session, final Callback<String> callback) {
        new TwitterApiClient(session).getAccountService().verifyCredentials(null, null, Boolean.TRUE, new Callback<User>() {
            @Override
            public void success(Result<User> result) {
                if (result.data.email == null || result.data.email.isEmpty()) {
                    callback.failure(new TwitterException("The account has no email address"));
                } else {
                    callback.success(new Result<>(result.data.email, result.response));
                }
            }

            @Override
            public void failure(TwitterException exception) {
                callback.failure(exception);
            }
        });
    }
}
