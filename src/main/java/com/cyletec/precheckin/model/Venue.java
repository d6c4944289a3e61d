/*
 * Holds venue details: position, address parts, category, photo, distance and a count of records.
 * toJsonObject writes a subset of these fields to a JSONObject under its own key names. compareTo
 * orders venues by distance, so sorting a list puts the nearest venue first.
 */
package com.cyletec.precheckin.model;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Venue implements Comparable {
    public String objectId;

    public String name;

    public String venueType;

    /** latitude, is a floating point number between -90 and 90 (inclusive). */
    public Double lat;

    /** longitude, is a floating point number between −180 and 180. */
    public Double lng;

    /**
     * Defaults to zero so compareTo can unbox it on instances whose distance was never set.
     */
    public Double distance = 0d;

    /** Coordinates of the venue. */
    public double[] location;

    /** address for venue */
    public String address;

    public Boolean enabled;

    public String postalCode;

    public String city;

    public String state;

    /** country for venue */
    public String country;

    /** photo url for Place */
    public String photoUrl;

    public String foursquareId;

    /** Category of the venue */
    public Category category;

    public String formattedAddress;

    public String cc;

    public String parseId;

    public int numberOfPreCheckIns = 0;

    /** bitmap of photo of place */
    public Bitmap bitmapPhotoPlaces;

    public UserMeta owner;

    @Override
    public String toString() {
        // Builds the JSON twice, and returns an empty string when the build fails.
        return (toJsonObject() != null) ? toJsonObject().toString() : "";
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("foursquareId", this.foursquareId);
            jsonObject.put("name", this.name);
            jsonObject.put("lat", this.lat);
            jsonObject.put("lng", this.lng);
            jsonObject.put("distance", this.distance);
            // Some keys differ from the field names: photoUrl goes out as "imgUrl" and postalCode
            // as "postCode". org.json's put drops a key whose value is null, so unset fields are
            // left out.
            jsonObject.put("imgUrl", this.photoUrl);
            jsonObject.put("address", this.address);
            jsonObject.put("postCode", this.postalCode);
            jsonObject.put("city", this.city);
            jsonObject.put("state", this.state);
            jsonObject.put("country", this.country);
            jsonObject.put("numberOfPreCheckIns", this.numberOfPreCheckIns);
            jsonObject.put("objectId", this.objectId);
            // The nested category object is written only when a category is set.
            if (this.category != null) {
                jsonObject.put("category", new JSONObject().put("categoryId", this.category.categoryId)
                        .put("name", this.category.name).put("prefix", this.category.prefix)
                        .put("suffix", this.category.suffix));
            }
        } catch (JSONException e) {
            Log.e(getClass().getName(), "Error when parse Venue to Json.", e);
            // After a JSONException the caller gets null, never a partly filled object.
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public int compareTo(Object o) {
        // A raw Comparable, so comparing with anything other than a Venue throws
        // ClassCastException.
        final Venue other = (Venue) o;
        final double otherDistance = other.distance;
        // For this distance 120.5 and other 80 it returns 1, so a sort places the other venue
        // first.
        if (this.distance > otherDistance) {
            return 1;
        } else if (this.distance < otherDistance) {
            return -1;
        } else {
            return 0;
        }
    }
}
