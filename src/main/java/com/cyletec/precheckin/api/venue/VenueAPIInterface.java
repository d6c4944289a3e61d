package com.cyletec.precheckin.api.venue;

import com.cyletec.precheckin.api.HangAPIPath;
import com.cyletec.precheckin.model.VenueList;
import com.cyletec.precheckin.model.VenuePlaces;
import com.cyletec.precheckin.requestObject.VenueRequest;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Retrofit service for venues. The methods returning a value block the calling thread and throw
 * RetrofitError on network failures and non-2xx responses; uploadPhoto is asynchronous.
 */
public interface VenueAPIInterface {

    /**
     * Replies {"meta":{...},"data":{"photoUrl"}}; "photoUrl" is absent when the venue has no photo.
     */
    @GET(HangAPIPath.VENUE_GET_PHOTO_URL)
    JsonElement getVenuePhotoUrl(@Path(value = "foursquareId") String foursquareId);

    /**
     * A null name is left out of the query, which lists every venue near the point.
     */
    @GET(HangAPIPath.VENUE_GET_NEARBY)
    VenueList getNearbyVenues(@Query("lat") double lat, @Query("lng") double lng, @Query("name") String name);

    @GET(HangAPIPath.VENUE_TRENDING)
    VenueList getTrendingVenues(@Query("lat") double lat, @Query("lng") double lng);

    @GET(HangAPIPath.VENUE_CUSTOM_MY_PLACES)
    VenueList getCustomPlaces(@Query("lat") double lat, @Query("lng") double lng);

    @POST(HangAPIPath.SAVE_VENUE_CUSTOM_MY_PLACES)
    VenuePlaces storeCustomPlaces(@Body VenueRequest venueRequest);

    @PUT(HangAPIPath.UPDATE_NAME_VENUE)
    VenuePlaces updateNameVenue(@Path(value = "venueId") String venueId, @Body VenueRequest venueRequest);

    @Multipart
    @POST(HangAPIPath.UPLOAD_PHOTO)
    void uploadPhoto(@Path(value = "venueId") String venueId, @Part("photo") TypedFile photo,
                     Callback<VenuePlaces> cb);
}
