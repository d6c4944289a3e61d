package com.cyletec.precheckin.foursquare;

/**
 * Parameters of a venue request: a type code chosen by the caller, the point to search around and,
 * for a search by name, the name.
 */
public class FoursquareParam {
    private int type;
    private String name;
    private double lat;
    private double lng;

    public FoursquareParam(int type, double lat, double lng) {
        this.type = type;
        this.lat = lat;
        this.lng = lng;
    }

    public FoursquareParam(int type, String name, double lat, double lng) {
        this(type, lat, lng);
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
