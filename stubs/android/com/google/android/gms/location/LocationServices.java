/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the fused
 * location API, here read from Android's LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
