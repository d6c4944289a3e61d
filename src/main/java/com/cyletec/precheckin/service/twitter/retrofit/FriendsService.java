/*
 * Retrofit endpoints, used through TwitterApiClientCustom, for sending a direct message and
 * listing followers; results arrive through Twitter SDK callbacks.
 */
package com.cyletec.precheckin.service.twitter.retrofit;

import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface FriendsService {
    /**
     * The recipient id and text travel as query parameters.
     */
    @POST("/1.1/direct_messages/new.json")
    void sendDirectMessage(
            @Query("user_id")String id,
            @Query("text") String text,
            Callback<Object> result);

    @GET("/1.1/followers/list.json")
    void followersList(Callback<TwitterUserList> callback);

}
