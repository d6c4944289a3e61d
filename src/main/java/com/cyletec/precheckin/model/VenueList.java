/*
 * Gson maps the response "meta" object and the "data" array of venues.
 */
package com.cyletec.precheckin.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VenueList {
	@SerializedName("meta")
	public Meta meta;
	@SerializedName("data")
	public List<Venue> venueObjectList;
}
