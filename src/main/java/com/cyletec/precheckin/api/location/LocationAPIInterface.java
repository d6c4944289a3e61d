/*
 * Retrofit service for location updates: Gson turns the Venue into the POST body, and the Callback
 * parameter makes the call asynchronous.
 */
package com.cyletec.precheckin.api.location;

import com.cyletec.precheckin.api.HangAPIPath;
import com.cyletec.precheckin.model.LocationResponse;
import com.cyletec.precheckin.model.Venue;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface LocationAPIInterface {

    @POST(HangAPIPath.UPDATE_LOCATION_PATH)
    void updateLocation(@Body Venue venue, Callback<LocationResponse> cb);

}
