/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi.
 * The fused provider needs the Play services app; this one reads Android's LocationManager (GPS
 * and network providers), so fixes given to the LocationManager (Robolectric's
 * ShadowLocationManager in a run) reach the listeners on the main thread.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest last-known fix of the providers, or null when none has one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        List<String> available = locationManager.getAllProviders();
        Location newest = null;
        for (String provider : PROVIDERS) {
            if (available.contains(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        }
        return newest;
    }

    /**
     * Fixes come no more often than the request's fastest interval, as the fused provider gives
     * them; a listener asked for again gets only the new request.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        LocationManager locationManager = locationManager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, forward);
        List<String> available = locationManager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (available.contains(provider)) {
                locationManager.requestLocationUpdates(provider, request.fastestInterval,
                        request.smallestDisplacement, forward, Looper.getMainLooper());
            }
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
