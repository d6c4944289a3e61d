/*
 * Maps venue JSON onto Venue objects, singly or for a whole array, and delegates the nested
 * category object to CategoryUtil.
 */
package com.cyletec.precheckin.util;

import com.cyletec.precheckin.model.Venue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueUtil {

    public static Venue parseJsonToVenue(JSONObject jsonObject){
        Venue venue = new Venue();
        // Null input returns a Venue with no fields set; otherwise absent keys give org.json
        // defaults: false, empty strings, and NaN for lat and lng.
        if(jsonObject != null){
            venue.enabled = jsonObject.optBoolean("enabled");
            venue.category = CategoryUtil.parseJsonToCategory(jsonObject.optJSONObject("category"));
            // optDouble yields NaN when distance is missing or not numeric; that is replaced by
            // 0.0 so distance is always a real number, unlike lat and lng.
            Double distance = jsonObject.optDouble("distance");
            if (distance.isNaN()){
                distance = 0.0;
            }
            venue.distance = distance;
            venue.address = jsonObject.optString("address");
            venue.objectId = jsonObject.optString("objectId");
            venue.name = jsonObject.optString("name");
            venue.foursquareId = jsonObject.optString("foursquareId");
            venue.state = jsonObject.optString("state");
            venue.lng = jsonObject.optDouble("lng");
            venue.lat = jsonObject.optDouble("lat");
            venue.venueType = jsonObject.optString("venueType");
            venue.formattedAddress = jsonObject.optString("formattedAddress");
            venue.photoUrl = jsonObject.optString("photoUrl");
            venue.cc = jsonObject.optString("cc");
            venue.country = jsonObject.optString("country");
            venue.city = jsonObject.optString("city");
        }
        return venue;
    }

    public static List<Venue> parseJsonToListVenue(JSONArray jsonArray){
        List<Venue> venueList = new ArrayList<Venue>();
        if (jsonArray != null){
            int len = jsonArray.length();
            for(int i = 0; i<len;i++){
                // getJSONObject throws for an entry that is not an object; that entry is logged
                // and skipped, so the list can be shorter than the array while the other entries
                // still parse.
                try {
                    venueList.add(parseJsonToVenue(jsonArray.getJSONObject(i)));
                }catch (JSONException jsonex){
                    jsonex.printStackTrace();
                }
            }
        }
        return venueList;
    }

}
