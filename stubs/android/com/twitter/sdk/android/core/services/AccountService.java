/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.services.AccountService (not served): a
 * Retrofit 1 service on the social stand-in's Twitter REST base.
 */
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.User;

import retrofit.http.GET;
import retrofit.http.Query;

public interface AccountService {

    @GET("/1.1/account/verify_credentials.json")
    void verifyCredentials(@Query("include_entities") Boolean includeEntities,
                           @Query("skip_status") Boolean skipStatus,
                           Callback<User> cb);

    /**
     * Used by the TwitterAuthClient stand-in to ask for the account's email.
     */
    @GET("/1.1/account/verify_credentials.json")
    void verifyCredentials(@Query("include_entities") Boolean includeEntities,
                           @Query("skip_status") Boolean skipStatus,
                           @Query("include_email") Boolean includeEmail,
                           Callback<User> cb);
}
