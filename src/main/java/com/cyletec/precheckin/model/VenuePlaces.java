/*
 * Gson maps the response "meta" and a single "data" venue.
 */
package com.cyletec.precheckin.model;

import com.google.gson.annotations.SerializedName;

public class VenuePlaces {
	@SerializedName("meta")
	public ResponseMeta responseMeta;
	@SerializedName("data")
	public Venue venue;
}
