/*
 * Sends the device's coordinates to the server. The constructor builds a dedicated Retrofit
 * service over a two-thread pool, using the endpoint from the app's string resources.
 * updateLocation wraps the coordinates in a Venue and posts it through that service, so the
 * callback fires later on one of the pool's threads.
 */
package com.cyletec.precheckin.api.location;

import com.cyletec.precheckin.HangApp;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.HangAPIClient;
import com.cyletec.precheckin.api.requestInterceptor.DefaultRequestInterceptor;
import com.cyletec.precheckin.model.LocationResponse;
import com.cyletec.precheckin.model.Venue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RequestInterceptor;

public class LocationAPI {

    private LocationAPIInterface locationAPIInterface;

    public LocationAPI() {

        final int THREAD_POOL_SIZE = 2;
        ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

        RequestInterceptor requestInterceptor = new DefaultRequestInterceptor();
        HangAPIClient hangAPIClient = new HangAPIClient(HangApp.getInstance().getString(R.string.api_endpoint), requestInterceptor, executor);
        locationAPIInterface = hangAPIClient.createService(LocationAPIInterface.class);

    }

    public void updateLocation( Double lat, Double lng, Callback<LocationResponse> cb) {
        // Only lat and lng are set; Gson leaves null fields out of the body by default.
        Venue venue = new Venue();
        venue.lat = lat;
        venue.lng = lng;
        locationAPIInterface.updateLocation(venue, cb);
    }
}
