/*
 * A service that follows the device location through the fused provider and saves each new fix to
 * the server while a Parse user is logged in. onCreate builds the API client and request only if
 * Play Services are available. onStartCommand connects the client, and onConnected seeds the
 * cached fix and starts updates. onLocationChanged refreshes the cache and uploads the fix, and
 * onDestroy stops updates and disconnects. Bound clients reach the instance through HangBinder and
 * read the cached fix with getLastestLocation.
 */
package com.cyletec.precheckin.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.cyletec.precheckin.flavor.Configurable;
import com.cyletec.precheckin.util.LocationUtil;
import com.cyletec.precheckin.util.LogH;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.parse.ParseUser;

public class TrackingUserLocationService extends Service implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

	private final String TAG = "HangService.TrackingUserLocationService";
	private IBinder mBinder = new HangBinder();

	/**
	 * Google API client.
	 */
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Last known location of the user.
	 */
	private Location mLastLocation;

	/**
	 * Parameters for location updates.
	 */
	private LocationRequest mLocationRequest;

	/**
	 * Hands out the service object itself, so it only works for clients in the same process.
	 */
	public class HangBinder extends Binder {

		public TrackingUserLocationService getService() {
			// Return this instance of the service so clients can call public methods
			return TrackingUserLocationService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		LogH.d(TAG, "onCreate");
		// If the check fails, the client and request stay null, and every later method skips the
		// client.
		if (checkPlayServices()) {
			buildGoogleApiClient();
			createLocationRequest();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogH.d(TAG, "onStartCommand");
		super.onStartCommand(intent, flags, startId);
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
		// START_STICKY asks the system to restart the service after it is killed; the intent is
		// unused, so a null redelivery is harmless here.
		return START_STICKY;
	}

	private boolean checkPlayServices() {
		// Only SUCCESS counts; any other status, such as services needing an update, means no
		// tracking.
		return ConnectionResult.SUCCESS == GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	}

	/**
	 * Builds a GoogleApiClient. Uses the addApi() method to request the
	 * LocationServices API.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
										  .addConnectionCallbacks(this)
										  .addOnConnectionFailedListener(this)
										  .addApi(LocationServices.API)
										  .build();
	}

	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(Configurable.UPDATE_INTERVAL);
		mLocationRequest.setFastestInterval(Configurable.FASTEST_INTERVAL);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Updates come at about UPDATE_INTERVAL, never faster than FASTEST_INTERVAL, and only
		// after moving at least DISPLACEMENT meters.
		mLocationRequest.setSmallestDisplacement(Configurable.DISPLACEMENT);
	}

	@Override
	public void onDestroy() {
		LogH.d(TAG, "onDestroy");
		super.onDestroy();
		// The client is null when Play Services are unavailable
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			stopLocationUpdates();
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Returns the cached fix, falling back to the fused provider's last fix once the client is
	 * connected. It can still return null when no fix is known.
	 */
	public Location getLastestLocation() {
		if (mLastLocation == null) {
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			}
		}
		return mLastLocation;
	}

	/**
	 * Failures are ignored; the client stays disconnected until the next onStartCommand calls
	 * connect again.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onLocationChanged(Location location) {
		LogH.d(TAG, "onLocationChanged: " + location);
		mLastLocation = location;
		// The fix is always cached, but it is uploaded only while a Parse user is logged in.
		if (ParseUser.getCurrentUser() != null) {
			updateLocation();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnecting leads back to onConnected, which requests updates again.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// May be null when the provider has no fix yet; getLastestLocation retries the lookup
		// later.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
				mGoogleApiClient);
		startLocationUpdates();
	}

	protected void startLocationUpdates() {
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest, this);
	}

	protected void stopLocationUpdates() {
		LocationServices.FusedLocationApi.removeLocationUpdates(
				mGoogleApiClient, this);
	}

	private void updateLocation() {
		// Uploads the cached fix that onLocationChanged has just set.
		LocationUtil.saveLocationToServer(mLastLocation, getApplicationContext());
	}
}
