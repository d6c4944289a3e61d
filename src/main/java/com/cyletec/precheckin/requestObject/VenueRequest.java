/*
 * Venue request body with a name and numeric latitude and longitude.
 */
package com.cyletec.precheckin.requestObject;

public class VenueRequest {

    public String name;
    public Double lat;
    public Double lng;
}
