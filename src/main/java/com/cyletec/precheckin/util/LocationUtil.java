/*
 * Location helpers: a great-circle distance in meters between two coordinates, a short text form
 * of a distance, and a background upload of a Location. saveLocationToServer moves the upload onto
 * an AsyncTask, and uploadLocationService passes the latitude and longitude to LocationAPI with a
 * callback that only logs the outcome.
 */
package com.cyletec.precheckin.util;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.cyletec.precheckin.api.location.LocationAPI;
import com.cyletec.precheckin.model.LocationResponse;

import java.net.HttpURLConnection;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocationUtil {
    private static String TAG = "LocationUtils";

    /**
     * Uses the spherical law of cosines, since t1 + t2 equals cos(lat1)cos(lat2)cos(lng1 - lng2);
     * for example (0, 0) to (0, 1) gives a central angle of 1 degree, 0.0174533 rad, times
     * 6,366,000 m, about 111,108 m.
     */
    public static double calculateDistanceInMeter(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6366000;

        // This is 180 divided by pi, so dividing degrees by it gives radians.
        double degreesPerRadian = 57.29577951308232;

        double radLat1 = lat1 / degreesPerRadian;
        double radLng1 = lng1 / degreesPerRadian;

        double radLat2 = lat2 / degreesPerRadian;
        double radLng2 = lng2 / degreesPerRadian;

        double t1 = Math.cos(radLat1) * Math.cos(radLng1) * Math.cos(radLat2) * Math.cos(radLng2);
        double t2 = Math.cos(radLat1) * Math.sin(radLng1) * Math.cos(radLat2) * Math.sin(radLng2);
        double t3 = Math.sin(radLat1) * Math.sin(radLat2);
        // For identical or very close points, rounding can push the sum just above 1; it is held
        // at 1 so acos gives 0 rather than NaN.
        double centralAngle = Math.acos(Math.min(1, t1 + t2 + t3));

        return earthRadius * centralAngle;//distance in meter
    }

    public static String getDistanceString(double distance) {
        String valuedistance;
        // Only distances above 1000 switch to km, rounded to whole units: 1000 gives "1000m", 1500
        // gives "2km" and 999.6 gives "1000m".
        if (distance > 1000) {
            valuedistance = Math.round(distance / 1000) + "km";
        } else {
            valuedistance = Math.round(distance) + "m";
        }
        return valuedistance;
    }

    public static void saveLocationToServer(final Location location, final Context context) {
        // A null location is ignored; otherwise the upload runs in doInBackground so the network
        // call stays off the calling thread.
        if (location != null) {
            AsyncTask<Location, Void, Void> async = new AsyncTask<Location, Void, Void>() {

                @Override
                protected Void doInBackground(Location... params) {
                    uploadLocationService(params[0], context);

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                }
            };
            async.execute(location);
        }
    }

    private static void uploadLocationService(Location currentlocation, Context context) {
        Callback<LocationResponse> callback = new Callback<LocationResponse>() {
            @Override
            public void success(LocationResponse locationResponse, Response response) {

                // Only an HTTP 200 whose meta reports success is logged; a null body or null meta
                // throws inside the try and is only printed.
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    try {
                        if (locationResponse.meta.success) {
                            LogH.d(TAG, "Save location success");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }

            @Override
            public void failure(RetrofitError error) {
                LogH.d("", "service failed" + error.getMessage());
            }
        };
        LocationAPI locationAPI = new LocationAPI();
        locationAPI.updateLocation(currentlocation.getLatitude(), currentlocation.getLongitude(), callback);
    }
}
