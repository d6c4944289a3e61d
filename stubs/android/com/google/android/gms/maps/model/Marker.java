/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker on the GoogleMap
 * stand-in, which keeps it until it is removed or the map is cleared.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;

    /**
     * Made by GoogleMap.addMarker.
     */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void remove() {
        map.removeMarker(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    /**
     * For tests: the marker's image as the map would draw it.
     */
    public Bitmap getIconBitmap(Resources resources) {
        return icon.bitmap != null ? icon.bitmap : BitmapFactory.decodeResource(resources, icon.resourceId);
    }
}
