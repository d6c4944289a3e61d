/*
 * Caches one venue response string in SharedPreferences, together with when, where and for which
 * Parse user it was saved. saveVenuesToCache writes all five values in one commit.
 * loadVenuesFromCache returns the string only when the saved owner matches the current user, the
 * entry is no older than five minutes, and the current position is within 100 metres of the saved
 * one.
 */
package com.cyletec.precheckin.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class VenuesCacheUtil {

    private static String TAG = "VenuesCacheUtil";

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static long LIMIT_TIME = 5 * 60 * 1000;

    /**
     * If user has cache (means the cached owner is the current ParseUser)
     * - If limit time is over (> 5 mins), load new data
     * - Else If geo is over -> load new data
     *      - Else -> return cache
     * Return null if no cached data found
     */
    public static String loadVenuesFromCache(SharedPreferences settings, double currentLat, double currentLng) {
        String data = null;
        // The checks short-circuit in order, so age and distance are checked only for the owning
        // user; any failed check yields null.
        if (userHasCache(settings)
                && !isTimeExpired(settings)
                && !isGeoExpired(settings, currentLat, currentLng)) {

            data = settings.getString("data", null);
        }
        Log.d(TAG, "loadVenuesFromCACHE with lat: " + currentLat + ", lng: " + currentLng + ", data: " + data);
        return data;
    }

    public static boolean saveVenuesToCache(SharedPreferences settings, String data, double currentLat, double currentLng) {
        try {
            // Null or empty data, or no logged-in user, writes nothing and returns false; an
            // exception while writing is logged and also gives false.
            if (data != null && !"".equals(data) && ParseUser.getCurrentUser() != null) {
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("data", data);

                DateTime currentDatetime = new DateTime(DateTimeZone.UTC);
                editor.putLong("datetime_created", currentDatetime.getMillis());
                // Coordinates are narrowed to float for storage, so the later distance check
                // compares against slightly rounded values.
                editor.putFloat("lat", (float) currentLat);
                editor.putFloat("lng", (float) currentLng);
                editor.putString("ownerId", ParseUser.getCurrentUser().getObjectId());

                editor.commit();
                Log.d(TAG, "Cache data SUCCESSFULLY.");
                return true;
            }
        } catch (Exception ex){
            Log.e(TAG, "Can not save venues to cache", ex);
        }
        return false;
    }

    private static boolean userHasCache(SharedPreferences settings) {
        return ParseUser.getCurrentUser() != null
                && settings.getString("ownerId", "")
                .equals(ParseUser.getCurrentUser().getObjectId());
    }

    private static boolean isTimeExpired(SharedPreferences settings) {
        // With no saved time, the default 0 makes the age huge, so it counts as expired; saved at
        // 1000000 and checked at 1400000 gives 400000 > 300000, also expired.
        long cachedDatetime = settings.getLong("datetime_created", 0);
        long currentTimestamp = new DateTime(DateTimeZone.UTC).getMillis();
        long durationTime = currentTimestamp - cachedDatetime;
        Log.d(TAG, "Cached duration time: " + durationTime);
        return durationTime > LIMIT_TIME;
    }

    private static boolean isGeoExpired(SharedPreferences settings, double currentLat, double currentLng) {
        double cachedLat = settings.getFloat("lat", 0);
        double cachedLng = settings.getFloat("lng", 0);

        double distance = LocationUtil.calculateDistanceInMeter(currentLat, currentLng, cachedLat, cachedLng);
        Log.d(TAG, "Current Location: " + currentLat + ", " + currentLng + " **** "
                + "Cached Location: " + cachedLat + "," + cachedLng + " => "
                + "Distance between current location and cache location: " + distance);
        // A distance of exactly 100 metres still counts as fresh.
        return distance > 100;
    }
}
