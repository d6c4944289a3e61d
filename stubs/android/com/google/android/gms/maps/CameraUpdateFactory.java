/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory: makes camera moves.
 * Fitting bounds uses the Web Mercator projection of Google's maps (the world is 256 dp wide at
 * zoom 0 and doubles with each zoom level).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final double MIN_ZOOM = 2;
    private static final double MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
    }

    /**
     * Centres the bounds and takes the closest zoom that shows them inside the view less the
     * padding on each side. A view not laid out yet keeps the current zoom.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                double tilesWide = (width - 2.0 * padding) / density / 256;
                double tilesHigh = (height - 2.0 * padding) / density / 256;
                double zoom = current.zoom;
                if (tilesWide > 0 && tilesHigh > 0) {
                    double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
                    double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
                    zoom = MAX_ZOOM;
                    if (lngFraction > 0) {
                        zoom = Math.min(zoom, log2(tilesWide / lngFraction));
                    }
                    if (latFraction > 0) {
                        zoom = Math.min(zoom, log2(tilesHigh / latFraction));
                    }
                    zoom = Math.max(MIN_ZOOM, zoom);
                }
                return new CameraPosition.Builder().target(bounds.getCenter()).zoom((float) zoom).build();
            }
        };
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
