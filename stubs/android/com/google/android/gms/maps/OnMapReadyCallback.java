/*
 * Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (Google Maps needs Play
 * services and their renderer): told when the GoogleMap stand-in is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
