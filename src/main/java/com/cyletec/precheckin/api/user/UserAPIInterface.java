package com.cyletec.precheckin.api.user;

import com.cyletec.precheckin.api.HangAPIPath;
import com.google.gson.JsonElement;

import java.util.Map;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * Synchronous Retrofit service. Each method blocks the calling thread and throws RetrofitError on
 * network failures and non-2xx responses.
 */
public interface UserAPIInterface {

    /**
     * Gson reads the reply into nested maps: {"meta":{...},"data":{"isLinked":bool}}.
     */
    @GET(HangAPIPath.USER_IS_LINKED_PATH)
    Map<String, Object> linked();

    @POST(HangAPIPath.USER_REGISTER_PATH)
    JsonElement register(@Body Map<String, Object> bodyRequestMap);

    @GET(HangAPIPath.USER_IS_FOLLOWED_PATH)
    JsonElement isFollowedHangApp();

    @POST(HangAPIPath.USER_IS_FOLLOWED_PATH)
    JsonElement followHangApp();

    @GET(HangAPIPath.USER_FRIENDS)
    JsonElement friends();
}
