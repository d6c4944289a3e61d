/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.Callback (not served). It is also a
 * Retrofit 1 callback, so Retrofit services (the app's FriendsService, AccountService) take it:
 * Retrofit calls it on the main thread.
 */
package com.twitter.sdk.android.core;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class Callback<T> implements retrofit.Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);

    @Override
    public final void success(T t, Response response) {
        success(new Result<>(t, response));
    }

    @Override
    public final void failure(RetrofitError error) {
        failure(new TwitterException(error.getMessage(), error));
    }
}
