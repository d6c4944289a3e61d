/*
 * Converts a VenueList to and from JSON with a default Gson instance, so a venue list can be kept
 * as a string and read back into the same model.
 */
package com.cyletec.precheckin.util;

import com.cyletec.precheckin.model.VenueList;
import com.google.gson.GsonBuilder;

public class FoursquareUtil {

    public static VenueList parseJsonToListVenueByGson(String response) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        return gsonBuilder.create().fromJson(response, VenueList.class);
    }

    public static String convertVenueToString(VenueList venueList) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        return gsonBuilder.create().toJson(venueList);
    }
}
