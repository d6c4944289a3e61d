/*
 * Declares the server's pre-check-in endpoints for Retrofit. Each method returns a JsonElement and
 * takes no Callback, so Retrofit runs it synchronously on the calling thread. GsonConverter turns
 * the response into a generic JSON tree, and network or HTTP failures are thrown as RetrofitError;
 * PreCheckInAPI handles both. Path placeholders are filled from the @Path arguments named after
 * them.
 */
package com.cyletec.precheckin.api.preCheckIn;

import com.cyletec.precheckin.api.HangAPIPath;
import com.cyletec.precheckin.model.Comment;
import com.cyletec.precheckin.requestObject.PreCheckInRequest;
import com.google.gson.JsonElement;

import java.util.Map;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface PreCheckInAPIInterface {

    @GET(HangAPIPath.LIST_PRE_CHECK_IN_PATH)
    JsonElement listPreCheckIn();

    /**
     * A raw Map body is written by Gson as a JSON object with the map's keys.
     */
    @POST(HangAPIPath.PRE_CHECK_IN_PATH)
    JsonElement preCheckIn(@Body Map bodyRequestMap);

    @GET(HangAPIPath.LIST_OLD_PRE_CHECK_IN_PATH)
    JsonElement listOldPreCheckIn();

    @POST(HangAPIPath.INCREASE_VIEW_PRE_CHECK_IN_PATH)
    JsonElement increaseView(@Path(value = "preCheckInId") String preCheckInId);

    @POST(HangAPIPath.JOIN_PRE_CHECK_IN_PATH)
    JsonElement joinPreCheckIn(@Path(value = "preCheckInId") String preCheckInId);

    @POST(HangAPIPath.UN_JOIN_PRE_CHECK_IN_PATH)
    JsonElement unJoinPreCheckIn(@Path(value = "preCheckInId") String preCheckInId);

    /**
     * Shares its path string with getDetailOfPreCheckIn; only the HTTP method differs.
     */
    @DELETE(HangAPIPath.DELETE_PRE_CHECK_IN_PATH)
    JsonElement deletePreCheckIn(@Path(value = "preCheckInId") String preCheckInId);

    /**
     * The body is the PreCheckInRequest serialized by Gson; PreCheckInAPI sets only its checkInAt,
     * in seconds.
     */
    @PUT(HangAPIPath.UPDATE_DATE_TIME_PRE_CHECK_IN)
    JsonElement updateTimeCheckIn(@Path(value = "preCheckInId") String preCheckInId,
                                  @Body PreCheckInRequest preCheckInRequest);

    @PUT(HangAPIPath.UPDATE_PRIVACY_IN_PATH)
    JsonElement updatePrivacy(@Path(value = "preCheckInId") String preCheckInId,
                              @Body Map bodyRequestMap);

    @GET(HangAPIPath.DETAIL_OF_PRE_CHECK_IN_PATH)
    JsonElement getDetailOfPreCheckIn(@Path(value = "preCheckInId") String preCheckInId);

    @POST(HangAPIPath.ADD_COMMENT_PATH)
    JsonElement addComment(@Path(value = "preCheckInId") String preCheckInId, @Body Comment comment);

    @GET(HangAPIPath.GET_LIST_COMMENT_PATH)
    JsonElement getComments(@Path(value = "preCheckInId") String preCheckInId);

    @DELETE(HangAPIPath.DELETE_COMMENT_PATH)
    JsonElement deleteComment(@Path(value = "preCheckInId") String preCheckInId, @Path(value = "commentId") String commentId);

}
