/*
 * Shows the venue of one pre-check-in as a pin on a Google Map. Three independent asynchronous
 * sources must all arrive before anything is drawn: the map fragment's ready callback, the
 * background fetch of the pre-check-in detail, and the binding to the location tracking service.
 * Each of the three callbacks sets its own state and calls drawMarker, which returns early until
 * every piece is present. It then adds the pin and moves the camera. Camera movements on the map
 * are reported to Analytics as pan and zoom events.
 */
package com.cyletec.precheckin.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.ImageUtil;
import com.cyletec.precheckin.util.PreCheckInUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseUser;

public class PreCheckInMapActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    private GoogleMap googleMap;
    private ImageButton btnMap, btnBack;
    private Toolbar toolbar;
    private Marker marker;
    /**
     * Stays null until the service connects; locateGPS dereferences it, which only happens after
     * isLocationConnected is set.
     */
    private TrackingUserLocationService locationTracking = null;
    private PreCheckIn mPreCheckIn;
    private String preCheckInId;
    /**
     * Starts null, so the first camera event never equals it and is always logged as a pan.
     */
    private LatLng targetLocation;
    /**
     * Starts at 0, so the first camera event with a positive zoom is logged as a zoom in, for
     * example 0 to 15.
     */
    private float currentZoom;

    /**
     * mServiceBound is written but not read here; isLoadMap and isLocationConnected are the flags
     * drawMarker checks together with mPreCheckIn.
     */
    private boolean mServiceBound = false;
    private boolean isLoadMap = false;
    private boolean isLocationConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding is asynchronous, so onServiceConnected runs later on the main thread, not during
        // onCreate.
        runServiceLocation();
        setContentView(R.layout.activity_pre_check_in_map);
        initComponent();
        setSupportActionBar(toolbar);
        btnMap.setVisibility(View.INVISIBLE);
        btnBack.setImageResource(R.drawable.btn_back_54);
        btnBack.setOnClickListener(this);
        ImageUtil.picassoLoadImage((ImageView) findViewById(R.id.icon_app), R.mipmap.hang);
        // Expects the launching Intent to carry extras with an "id" string; getExtras returns null
        // when no extras were added.
        Bundle params = getIntent().getExtras();
        preCheckInId = params.getString("id");
        loadPreCheckInData();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is delivered later, so the map may be ready before or after the data and the
        // service.
        mapFragment.getMapAsync(this);
    }

    /**
     * init component on layout
     */
    private void initComponent() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        btnMap = (ImageButton) findViewById(R.id.icon_filter);
        btnBack = (ImageButton) findViewById(R.id.icon_back);
    }

    /**
     * Sets up the map listeners once the map is ready and draws the marker.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        isLoadMap = true;
        googleMap = map;
        // Showing the my-location layer requires location permission to be granted at this point.
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Centres on the tapped marker at zoom 15 over 500 ms; returning true suppresses
                // the map's default marker-click handling.
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15);
                googleMap.animateCamera(cu, 500, null);
                marker.hideInfoWindow();
                return true;
            }
        });

        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                float cameraZoom = cameraPosition.zoom;

                LatLng currentTarget = cameraPosition.target;
                // Compares coordinates, so only a camera event that moves the target is logged as a
                // pan.
                if (!currentTarget.equals(targetLocation)) {
                    Analytics.logEvent(PreCheckInMapActivity.this, getString(R.string.pan_pc_map));
                    targetLocation = currentTarget;
                }

                // Events reporting zoom 0 or -1 are skipped entirely and do not update
                // currentZoom. Example: at 15, an event at 16 logs zoom in, and an event at 15
                // logs nothing but is still stored.
                if (cameraZoom != 0 && cameraZoom != -1) {
                    if (cameraZoom > currentZoom) {
                        Analytics.logEvent(PreCheckInMapActivity.this, getString(R.string.zoom_in_on_pc_map));
                    } else if (cameraZoom < currentZoom) {
                        Analytics.logEvent(PreCheckInMapActivity.this, getString(R.string.zoom_out_on_pc_map));
                    }
                    currentZoom = cameraZoom;
                }
            }
        });
        drawMarker();
    }

    /**
     * Load the pre-check-in detail
     */
    private void loadPreCheckInData() {
        new AsyncTask<Void, Void, PreCheckIn>() {

            @Override
            protected PreCheckIn doInBackground(Void... params) {
                PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
                // Runs on a background thread; the result is handed to onPostExecute on the main
                // thread.
                return preCheckInAPI.getDetailOfPreCheckIn(preCheckInId);
            }

            @Override
            protected void onPostExecute(PreCheckIn preCheckIn) {
                super.onPostExecute(preCheckIn);
                // A null result leaves mPreCheckIn null, so drawMarker never gets past its gate
                // and no pin appears.
                if (preCheckIn != null) {
                    mPreCheckIn = preCheckIn;
                    drawMarker();
                }
            }
        }.execute();
    }

    /**
     * Move the camera to the marker, or to the last known location if there is no marker
     *
     * @param googleMap map to move
     */
    public void locateGPS(GoogleMap googleMap) {
        // Stays null when there is neither a marker nor a last known location, and in that case
        // the camera is not moved.
        CameraUpdate cameraUpdate = null;
        if (marker != null) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15);
        } else {
            // Only reached after the service has connected, because drawMarker is the only caller
            // and it checks isLocationConnected.
            Location location = locationTracking.getLastestLocation();
            if (location != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
            }
        }
        if (cameraUpdate != null) {
            googleMap.animateCamera(cameraUpdate, 500, null);
        }
    }

    /**
     * Draw marker on Google Map
     */
    private void drawMarker() {
        // Whichever of the three callbacks completes last passes this check. For example, the map
        // is ready first, then the data arrives, and the service connecting then triggers the
        // draw.
        if (isLoadMap && mPreCheckIn != null && isLocationConnected) {
            final Venue venue = mPreCheckIn.venue;
            // All callers already run on the main thread, where runOnUiThread executes the
            // runnable immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (venue != null && venue.lat != null && venue.lng != null) {
                        // A purple pin is shown when the current user neither owns nor follows the
                        // pre-check-in; owners and followers get a blue pin.
                        if (!PreCheckInUtil.isOwner(mPreCheckIn) && !PreCheckInUtil.isFollowed(mPreCheckIn, ParseUser.getCurrentUser())) {
                            marker = googleMap.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_purple_pin))
                                    .anchor(0.5f, 0.5f)
                                    .position(new LatLng(venue.lat, venue.lng)));
                        } else {
                            marker = googleMap.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_blue_pin))
                                    .anchor(0.5f, 0.5f)
                                    .position(new LatLng(venue.lat, venue.lng)));
                        }
                    }
                    // Runs even when the venue lacks coordinates, so the camera then falls back to
                    // the last known device location.
                    locateGPS(googleMap);
                }
            });
        }
    }

    /**
     * handler click event on component
     *
     * @param v clicked view
     */
    @Override
    public void onClick(View v) {
        // Only the back button is handled; btnMap was hidden in onCreate and has no listener.
        switch (v.getId()) {
            case R.id.icon_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate bound the service, so the connection is unbound whether or not it is connected
        // now.
        unbindService(mServiceConnection);
        mServiceBound = false;
    }

    /**
     * Connect to service user location
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Relies on the service's onBind returning its HangBinder.
            TrackingUserLocationService.HangBinder myBinder = (TrackingUserLocationService.HangBinder) service;
            locationTracking = myBinder.getService();
            // A missing last location only prompts the user; the flags are still set and
            // drawMarker still runs.
            if (locationTracking.getLastestLocation() == null) {
                showSettingsAlert();
            }
            mServiceBound = true;
            isLocationConnected = true;
            drawMarker();
        }
    };

    /**
     * Run service to update location
     */
    private void runServiceLocation() {
        Intent intent = new Intent(PreCheckInMapActivity.this, TrackingUserLocationService.class);
        startService(intent);
        // Starting as well as binding keeps the service running after this activity unbinds in
        // onDestroy.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Dialog asking to enable location
     */
    private void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PreCheckInMapActivity.this);
        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.disable_location_title));
        // Setting Dialog Message
        alertDialog.setMessage(getResources().getString(R.string.disable_location_msg));
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings; no result is awaited, so a location enabled
                // there is only seen on a later lookup.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Invoked only for configuration changes that the activity is declared to handle itself;
        // the activity then stays alive with its map, marker and service binding intact.
        super.onConfigurationChanged(newConfig);
    }

}
