/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: a camera move, worked out
 * from the current position and the map view's size when the GoogleMap stand-in makes it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * @param width  map view width in pixels, 0 when the view is not laid out
     * @param height map view height in pixels, 0 when the view is not laid out
     */
    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
