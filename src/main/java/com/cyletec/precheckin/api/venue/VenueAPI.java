package com.cyletec.precheckin.api.venue;

import com.cyletec.precheckin.HangApp;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.HangAPIClient;
import com.cyletec.precheckin.api.requestInterceptor.DefaultRequestInterceptor;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.model.VenueList;
import com.cyletec.precheckin.model.VenuePlaces;
import com.cyletec.precheckin.requestObject.VenueRequest;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

/**
 * Blocking wrapper around VenueAPIInterface: venues near a point (all, by name, trending), a
 * venue's photo and the user's own places. None of the blocking methods may run on the Android
 * main thread. Except for getVenuePhotoUrl, errors are printed and give null.
 */
public class VenueAPI {
    private VenueAPIInterface venueService;

    public VenueAPI() {
        final int THREAD_POOL_SIZE = 2;
        ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

        RequestInterceptor requestInterceptor = new DefaultRequestInterceptor();
        HangAPIClient hangAPIClient = new HangAPIClient(HangApp.getInstance().getString(R.string.api_endpoint),
                requestInterceptor, executor);

        venueService = hangAPIClient.createService(VenueAPIInterface.class);
    }

    /**
     * Returns the photo URL, or "" when the venue has none or is unknown. A RetrofitError reaches
     * the caller.
     */
    public String getVenuePhotoUrl(String foursquareId) {
        try {
            JSONObject response = new JSONObject(venueService.getVenuePhotoUrl(foursquareId).toString());
            if (response.getJSONObject("meta").getBoolean("success")) {
                return response.getJSONObject("data").optString("photoUrl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Venues near the point, each with its distance in metres, nearest first.
     */
    public VenueList getFoursquareNearbyVenue(double lat, double lng) {
        return searchNearbyFoursquareByName(lat, lng, null);
    }

    /**
     * Venues near the point whose name holds the given text, in any case.
     */
    public VenueList searchNearbyFoursquareByName(double lat, double lng, String name) {
        try {
            return venueService.getNearbyVenues(lat, lng, name);
        } catch (RetrofitError retrofitError) {
            retrofitError.printStackTrace();
        }
        return null;
    }

    /**
     * Venues near the point that have pre-check-ins, most first, with numberOfPreCheckIns set.
     */
    public VenueList getTrendingFoursquareList(double lat, double lng) {
        try {
            return venueService.getTrendingVenues(lat, lng);
        } catch (RetrofitError retrofitError) {
            retrofitError.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getTrendingFoursquareList, giving only the venues; null also when meta.success is
     * not true.
     */
    public List<Venue> getTrendingFoursquare(double lat, double lng) {
        VenueList venueList = getTrendingFoursquareList(lat, lng);
        if (venueList != null && venueList.meta != null && Boolean.TRUE.equals(venueList.meta.success)) {
            return venueList.venueObjectList;
        }
        return null;
    }

    /**
     * The user's own places, nearest to the point first.
     */
    public VenueList getCustomplaces(double lat, double lng) {
        try {
            return venueService.getCustomPlaces(lat, lng);
        } catch (RetrofitError retrofitError) {
            retrofitError.printStackTrace();
        }
        return null;
    }

    /**
     * Saves a new place of the user. Returns null on failure or when meta.success is not true.
     */
    public VenuePlaces storeCustomPlaces(Double lat, Double lng, String name) {
        VenueRequest venueRequest = new VenueRequest();
        venueRequest.name = name;
        venueRequest.lat = lat;
        venueRequest.lng = lng;
        try {
            return successOrNull(venueService.storeCustomPlaces(venueRequest));
        } catch (RetrofitError retrofitError) {
            retrofitError.printStackTrace();
        }
        return null;
    }

    /**
     * Renames one of the user's places. Returns null on failure or when meta.success is not true.
     */
    public VenuePlaces updateNameVenue(String name, String venueId) {
        VenueRequest venueRequest = new VenueRequest();
        venueRequest.name = name;
        try {
            return successOrNull(venueService.updateNameVenue(venueId, venueRequest));
        } catch (RetrofitError retrofitError) {
            retrofitError.printStackTrace();
        }
        return null;
    }

    /**
     * Uploads the photo of one of the user's places as multipart part "photo" of type
     * "image/" + ext. The callback runs on a pool thread with the place as it is then.
     */
    public void uploadPhoto(File file, String ext, String venueId, Callback<VenuePlaces> callback) {
        venueService.uploadPhoto(venueId, new TypedFile("image/" + ext, file), callback);
    }

    private VenuePlaces successOrNull(VenuePlaces venuePlaces) {
        if (venuePlaces != null && venuePlaces.responseMeta != null
                && Boolean.TRUE.equals(venuePlaces.responseMeta.success)) {
            return venuePlaces;
        }
        return null;
    }
}
