/*
 * Same venue shape as VenueRequest, but with coordinates held as strings.
 */
package com.cyletec.precheckin.requestObject;

public class VenueRequestMyplaces {

    public String name;
    public String lat;
    public String lng;
}
