/*
 * Builds the map screen where the user keeps named custom places: when its view is created it asks
 * the venue API for places near the last tracked location, keeps them in venues and draws one pin
 * per place, with each pin's title holding its list index. The map centre, tracked by the camera
 * listener, is where a new place is saved when Done is tapped; after an editPlaceName bus event
 * Done renames the selected place instead. A chosen or captured photo is held in pathImage and
 * imageBitmap until a save succeeds, then uploaded, and the handler mhandle runs the follow-up
 * steps (show details, report errors, reset the form) on the looper that created it.
 * setLocationTracking must be called before the view is created, and the fragment stays registered
 * on the shared bus from onCreate to onDestroy.
 */
package com.cyletec.precheckin.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.activity.SearchVenuesActivity;
import com.cyletec.precheckin.api.venue.VenueAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.foursquare.FoursquareParam;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.cyletec.precheckin.model.BitmapObject;
import com.cyletec.precheckin.model.BusObject;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.model.VenueList;
import com.cyletec.precheckin.model.VenuePlaces;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.ImageUtil;
import com.cyletec.precheckin.util.NetworkUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Map screen for creating and storing custom venues. Loads the custom places
 * near the user's current location and shows them as markers on the map. The
 * user can name a new place at the map centre, attach a photo to it and view
 * the venue details.
 */

public class MyPlacesFragment extends Fragment implements
        OnMapReadyCallback, View.OnClickListener {

    /**
     * Photo source picker, built once by showDialogSelectImage and reused; its choose and take
     * buttons route to onClick, which dismisses it before starting the picker.
     */
    private Dialog dialog;

    /**
     * Source name passed to the venue detail dialog
     */
    public static String MYPLACES_NAME = "view.places";

    /**
     * Created in onCreate; every call made on it here runs inside an AsyncTask background method.
     */
    private VenueAPI venueAPI;
    /**
     * Set in onMapReady and null until then, which drawMarker checks together with isLoadMap.
     */
    private GoogleMap googleMap;
    /**
     * Places shown on the map. A marker's title is the index of its venue in this list, so entries
     * must not move: new places are appended and updates replace an entry in place with set.
     */
    private List<Venue> venues;

    /**
     * Store all Markers for clearing in map
     */
    private List<Marker> markers = new ArrayList<>();

    /**
     * Use full tracking GPS position current user
     */
    private TrackingUserLocationService locationTracking;

    /**
     * Layout name box when user do create my venue
     */
    private LinearLayout myPlaceNameBox;

    /**
     * Static pin image used for do create new venue
     */
    private ImageView imageViewPinUp;

    /**
     * One progress dialog shared by save, rename and upload; save and rename reuse it and change
     * its message, while callUploadImage replaces it with a new one.
     */
    private ProgressDialog ringProgressDialog;
    private ImageView imageViewBtnCamera;

    /**
     * Current context of Activity
     */
    private Activity activity;

    /**
     * Centre position of map
     */
    private LatLng center;

    private EditText enterMyPlaceNameContent;
    private TextView textViewDone;
    /**
     * Place that the detail dialog, rename and photo upload act on; set by a marker tap and by a
     * successful save, rename or upload.
     */
    private Venue venueSelected;
    /**
     * Centre marker layout; it is made visible on every camera move, and tapping it shows the name
     * box again.
     */
    private LinearLayout markerLayout;

    /**
     * Current location of user in map
     */
    private LatLng curentpoint;
    /**
     * Check is loaded google map
     */
    private boolean isLoadMap = false;
    /**
     * Store marker select
     */
    private Marker preMarker;

    /**
     * Zoom and target used for Analytic
     */
    private float currentZoom;
    private LatLng targetLocation;


    /**
     * True while a venue's detail dialog is open from a marker tap; it stops camera moves from
     * bringing back the centre pin and name box and from resetting pin icons. Cleared by the
     * closeVenueDetail and editPlaceName bus events.
     */
    private Boolean isShowDetailVenue = false;
    /**
     * Shared event bus; the Subscribe handlers receive BusObject events only between bus.register
     * in onCreate and bus.unregister in onDestroy.
     */
    private Bus bus = BusEvent.bus;

    private ImageView imageViewUpload;

    /**
     * Selects what Done does: false creates a new place at the map centre, true renames
     * venueSelected. Set by an editPlaceName event carrying a non-empty name, cleared on every
     * camera move and when the detail dialog closes.
     */
    private Boolean isNeedUpdated = false;

    private NetworkUtil networkUtil;

    /**
     * Request codes for startActivityForResult; they share values with the handler message codes
     * below, but the two sets are never compared with each other.
     */
    private int REQUEST_CAMERA = 1;
    private int SELECT_FILE = 2;

    /**
     * True while a photo is attached to the form; it decides whether the remove button in the
     * photo dialog is enabled and acts.
     */
    private Boolean isAvaiablePhoto = false;

    /**
     * Handler message codes for mhandle: LOAD_IMAGE shows the picked bitmap, UPLOAD_PHOTO follows
     * a successful save, SHOW_POPUP and ERROR_UPLOAD_IMAGE end an upload, RESET_FORM_UPLOAD clears
     * the form. The five values 1 to 5 must stay distinct.
     */
    private int LOAD_IMAGE = 2;

    /**
     * Rebuilt on every locateGPS call, so bounds never carry over from an earlier draw.
     */
    private LatLngBounds.Builder builder;

    private int UPLOAD_PHOTO = 3;

    private int SHOW_POPUP = 4;

    private int ERROR_UPLOAD_IMAGE = 1;

    private int RESET_FORM_UPLOAD = 5;

    /**
     * Bitmap of the attached photo. It must be non-null for callUploadImage to start an upload,
     * and it is passed to the detail dialog when an upload ends.
     */
    private Bitmap imageBitmap = null;

    /**
     * Runs the UI follow-ups on the looper of the thread that constructed the fragment, so the
     * Retrofit callback and background tasks post here instead of touching views themselves.
     */
    private Handler mhandle = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Only updates the preview when a bitmap exists; after a failed load imageBitmap is
            // already null and this message changes nothing.
            if (message.what == LOAD_IMAGE) {
                if (imageBitmap != null) {
                    imageViewUpload.setVisibility(View.VISIBLE);
                    imageViewUpload.setImageBitmap(imageBitmap);
                    enterMyPlaceNameContent.setBackgroundColor(getResources().getColor(R.color.tw__transparent));
                    enterMyPlaceNameContent.setTextColor(getResources().getColor(R.color.white));
                }
            } else if (message.what == UPLOAD_PHOTO) {
                // Sent after a save succeeds. A pending photo path starts the upload, which shows
                // the details when it ends; without one the details are shown at once with no
                // photo.
                if (pathImage != null) {
                    callUploadImage();
                } else {
                    myPlaceNameBox.setVisibility(View.VISIBLE);
                    showDetailDialog(venueSelected, null);
                }
            } else if (message.what == SHOW_POPUP || message.what == ERROR_UPLOAD_IMAGE) {
                // Both end states of an upload land here, so the progress dialog shown by
                // callUploadImage is closed first.
                if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                    ringProgressDialog.dismiss();
                }

                // Details are shown before the reset below because resetWithNoImageSelected sets
                // imageBitmap to null, and the dialog receives the uploaded bitmap from that
                // field.
                if (venueSelected != null) {
                    myPlaceNameBox.setVisibility(View.VISIBLE);
                    showDetailDialog(venueSelected, imageBitmap);
                }
                // The photo went with the saved place; the next place starts without one.
                resetWithNoImageSelected();

                // An error still shows the details and clears the photo above, then adds a toast
                // and keeps the name box visible.
                if (message.what == ERROR_UPLOAD_IMAGE) {
                    myPlaceNameBox.setVisibility(View.VISIBLE);
                    Toast.makeText(activity, "Uploading photo not successfully. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            } else if (message.what == RESET_FORM_UPLOAD) {
                handleResetInfoPost();
            }
            // Returning false lets the Handler's own handleMessage run as well; it is not
            // overridden here, so nothing more happens.
            return false;
        }
    });

    /**
     * File path of the attached photo, or null when there is none; a non-null path after a save is
     * what triggers the upload.
     */
    private String pathImage;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the Context for dialogs, toasts and the keyboard service, and cast to
        // SearchVenuesActivity in showDetailDialog, so the host must be that activity.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_places, container, false);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so bus events can arrive while no view
        // exists; the handlers that touch views check isAdded first.
        bus.register(this);
        venueAPI = new VenueAPI();
        // Getting reference to the SupportMapFragment
        // getChildFragmentManager() is used in order to get the fragment's child
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        // If supportMapFragment is null
        if (supportMapFragment == null) {
            // Initialize
            FragmentManager fragmentManager = getChildFragmentManager();
            // onCreate runs before onCreateView, so this child transaction targets the R.id.map
            // container that appears once the layout is inflated.
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            supportMapFragment = SupportMapFragment.newInstance();

            // put the SupportMapFragment to R.id.map
            fragmentTransaction.replace(R.id.map, supportMapFragment).commit();
        }


        // Getting GoogleMap object from the fragment
        if (supportMapFragment != null) {
            // The map arrives later through onMapReady; until then isLoadMap stays false and
            // drawMarker draws nothing.
            supportMapFragment.getMapAsync(this);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here rather than in onCreate, and showCustomeVenues below depends on it.
        networkUtil = new NetworkUtil(activity);
        imageViewPinUp = (ImageView) view.findViewById(R.id.image_pin_myplaces_up);
        markerLayout = (LinearLayout) view.findViewById(R.id.locationMarker);
        myPlaceNameBox = (LinearLayout) view.findViewById(R.id.my_place_name_box);


        enterMyPlaceNameContent = (EditText) view.findViewById(R.id.enter_my_place_name_content);

        // Losing focus hides the keyboard for this field.
        enterMyPlaceNameContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard(v);
                }
            }
        });

        enterMyPlaceNameContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String trimmedName = enterMyPlaceNameContent.getText().toString().trim();
                // getResources needs the fragment to be attached; text changes after detaching
                // leave the button as it is.
                if (MyPlacesFragment.this.isAdded()) {
                    // Done is enabled only when the trimmed name is non-empty, e.g. "  Cafe "
                    // enables it while "   " disables it. The click path trims again before
                    // saving.
                    if (!trimmedName.isEmpty()) {
                        textViewDone.setTextColor(getResources().getColor(R.color.background_blue));
                        textViewDone.setEnabled(true);
                    } else {
                        textViewDone.setTextColor(getResources().getColor(R.color.material_grey_600));
                        textViewDone.setEnabled(false);
                    }
                }
            }

        });


        // Swallow the Enter key so the name stays on a single line
        enterMyPlaceNameContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) ||
                        (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }
                }
                return false;
            }
        });


        imageViewBtnCamera = (ImageView) view.findViewById(R.id.btn_camera);
        imageViewBtnCamera.setOnClickListener(this);


        textViewDone = (TextView) view.findViewById(R.id.txt_done);
        textViewDone.setOnClickListener(this);

        imageViewUpload = (ImageView) view.findViewById(R.id.image_upload);

        // Done starts disabled because the name field starts empty, and only afterTextChanged
        // enables it.
        textViewDone.setEnabled(false);

        // Needs locationTracking, set through setLocationTracking before this runs, because it is
        // used here without a null check.
        showCustomeVenues();

    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Show custom venues based on current location on google map
     */
    public void showCustomeVenues() {
        FoursquareParam foursquareParam;
        // Nothing is fetched while offline or before a location is known; the method is public and
        // can be called again later.
        if (networkUtil.isOnline()) {
            Location myLocation = locationTracking.getLastestLocation();
            if (myLocation != null) {
                // The query is built from the last known fix and runs in the background; a
                // successful result replaces venues.
                foursquareParam = new FoursquareParam(0, myLocation.getLatitude(), myLocation.getLongitude());
                asyncTaskCallFourSquareAPI(foursquareParam);
            }
        }

    }

    /**
     * Redraws every venue as a pin, replacing any pins already drawn; isZoomBound also moves the
     * camera to fit them.
     */
    private void drawMarker(List<Venue> venues, Boolean isZoomBound) {
        // Markers are drawn only after onMapReady has set isLoadMap; venues that arrive earlier
        // are drawn by onMapReady.
        if (isLoadMap) {
            // Old pins are removed first so redraws after a save or upload do not stack duplicate
            // pins.
            if (markers.size() > 0) {
                clearMarkers();
            }

            if (googleMap != null) {
                if (venues != null && venues.size() > 0) {
                    for (Venue venue : venues) {
                        // Venues without coordinates get no pin but keep their place in the list,
                        // so the index titles of the other pins still match.
                        if (venue != null && venue.lat != null && venue.lng != null) {
                            // The title is the venue's list index, which onMarkerClick parses
                            // back; indexOf returns the first equal entry, so two equal venues
                            // share one index.
                            Marker marker = googleMap.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.pin_myplace)).anchor(0.5f, 0.5f)
                                    .position(
                                            new LatLng(venue.lat, venue.lng))
                                    .title(String.valueOf(venues.indexOf(venue))));
                            markers.add(marker);
                        }
                    }
                }
                // Only the initial load and onMapReady ask for this; after a save the camera stays
                // where the user placed it.
                if (isZoomBound)
                    locateGPS(googleMap);
            }

        }
    }

    /**
     * clear all makers in google map
     */
    private void clearMarkers() {
        // Each pin gets its default icon before removal, then the list is emptied so locateGPS and
        // the click handler see only the new pins.
        for (Marker marker : markers) {
            if (marker != null) {
                marker.setIcon(BitmapDescriptorFactory
                        .fromResource(R.drawable.pin_myplace));
                marker.remove();
            }
        }
        markers.clear();
    }

    /**
     * Resets every pin to the round icon after a camera move; anchors and preMarker stay as they
     * are.
     */
    private void defaultMarkers() {
        for (Marker marker : markers) {//just reset all Marker
            if (marker != null) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_myplace));
            }
        }
    }

    /**
     * Location all markers on map in center and zoom based current
     * location
     *
     * @param googleMap
     */
    public void locateGPS(GoogleMap googleMap) {

        CameraUpdate cu = null;

        builder = new LatLngBounds.Builder();

        if (markers.size() > 0) {

            // One pin: centre on it at zoom 15, since a bounds box around a single point has no
            // size.
            if (markers.size() == 1) {
                cu = CameraUpdateFactory.newLatLngZoom(markers
                        .get(0).getPosition(), 15);
            } else {
                for (Marker marker : markers) {
                    builder.include(marker.getPosition());
                }

                // Several pins: fit their bounds with padding equal to the height of the
                // selected-pin drawable, e.g. a 60 px tall drawable gives 60 px on every side.
                LatLngBounds bounds = builder.build();
                Drawable d = ContextCompat.getDrawable(activity, R.drawable.ico_blue_pin_up);
                cu = CameraUpdateFactory.newLatLngBounds(bounds, d.getIntrinsicHeight());
            }

        } else {
            // No pins: fall back to the user's last location at zoom 15; with no location either,
            // the camera does not move.
            Location location = locationTracking.getLastestLocation();
            if (location != null) {
                cu = CameraUpdateFactory.newLatLngZoom(new LatLng(
                        location.getLatitude(), location.getLongitude()), 15);
            }
        }

        // 500 ms animation with no completion callback.
        if (cu != null)
            googleMap.animateCamera(cu, 500, null);
    }

    private void asyncTaskCallFourSquareAPI(FoursquareParam param) {
        final FoursquareParam foursquareParam = param;
        // Loads the places off the main thread and applies the result in onPostExecute.
        new AsyncTask<FoursquareParam, VenueList, VenueList>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected VenueList doInBackground(FoursquareParam... params) {
                return callFoursquareAPI(foursquareParam);
            }

            @Override
            protected void onPostExecute(VenueList venueListResult) {
                super.onPostExecute(venueListResult);

                // Only a successful response carrying a list replaces venues; failures and nulls
                // leave the previous list and pins as they were.
                if (venueListResult != null &&
                        venueListResult.meta.success &&
                        venueListResult.venueObjectList != null) {
                    // A new list is filled so that later appends and replacements work on the
                    // fragment's own list object.
                    venues = new ArrayList<>();
                    venues.addAll(venueListResult.venueObjectList);
                    if (venues != null && venues.size() > 0) {
                        // If the map is not ready yet drawMarker does nothing, and onMapReady
                        // draws this list later.
                        drawMarker(venues, true);
                    }
                }
            }
        }.execute(foursquareParam);
    }

    private VenueList callFoursquareAPI(FoursquareParam foursquareParam) {
        return venueAPI.getCustomplaces(foursquareParam.getLat(), foursquareParam.getLng());
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The flag is set before drawing so the drawMarker call below is not skipped.
        isLoadMap = true;
        googleMap = map;

        // showMakerAvailable clears the map, so it has to run before the pins are drawn.
        showMakerAvailable();
        // Venues that arrived before the map was ready are drawn now.
        if (venues != null && venues.size() > 0) {
            drawMarker(venues, true);
        }
    }

    private void showMakerAvailable() {

        // With a known location the camera moves there at zoom 17 and the name box is shown;
        // otherwise the camera stays where the map put it.
        Location location = locationTracking.getLastestLocation();
        if (location != null) {

            curentpoint = new LatLng(location.getLatitude(), location.getLongitude());

            CameraPosition cameraPosition = new CameraPosition.Builder().target(curentpoint).zoom(17).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            myPlaceNameBox.setVisibility(View.VISIBLE);
        }

        googleMap.setMyLocationEnabled(true);
        // clear removes any pins already on the map; the markers list itself is not emptied here.
        googleMap.clear();
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // The camera target is the point a new place is saved at, so center is null until
                // the first camera change and saveVenueButtonClick refuses to save before then.
                center = googleMap.getCameraPosition().target;

                markerLayout.setVisibility(View.VISIBLE);
                // Any camera move puts Done back into create mode, even after an edit request
                // filled in the name.
                isNeedUpdated = false;
                // While details are open, the centre pin, name box and pin icons are left alone.
                if (!isShowDetailVenue) {
                    imageViewPinUp.setVisibility(View.VISIBLE);
                    myPlaceNameBox.setVisibility(View.VISIBLE);
                    defaultMarkers();//reset default all markers
                }

                // A pan is logged when the target differs from the last one seen; a zoom event
                // compares with currentZoom, which starts at 0, so the first change at zoom 17
                // logs a zoom in. Zooms of 0 or -1 are neither logged nor stored.
                float cameraZoom = cameraPosition.zoom;
                LatLng currentTarget = cameraPosition.target;

                // Analytics for Scroll single finger on the map to pan.
                if (!currentTarget.equals(targetLocation)) {
                    // isAdded guards getString, which needs the fragment to be attached.
                    if (MyPlacesFragment.this.isAdded())
                        Analytics.logEvent(activity, getString(R.string.pan_my_places_map));
                    targetLocation = currentTarget;
                }

                // Analytics for Two fingers pinch or spread or pan gestures to
                // zoom in out respectively.
                if ((cameraZoom != 0) && (cameraZoom != -1)) {
                    if (cameraZoom > currentZoom) { // Zoom In
                        if (MyPlacesFragment.this.isAdded())
                            Analytics.logEvent(activity, getString(R.string.zoom_in_my_places_map));
                    } else if (cameraZoom < currentZoom) { // Zoom Out
                        if (MyPlacesFragment.this.isAdded())
                            Analytics.logEvent(activity, getString(R.string.zoom_out_my_places_map));
                    }
                    currentZoom = cameraZoom;
                }
            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Details are marked open before processWhenClickMarker moves the camera, so the
                // resulting camera changes keep the centre pin hidden and the selected icon
                // intact.
                isShowDetailVenue = true;
                imageViewPinUp.setVisibility(View.GONE);
                processWhenClickMarker(marker);
                // Every pin must carry a numeric title, as drawMarker gives it, and the index must
                // still be valid in venues.
                int position = Integer.parseInt(marker.getTitle());
                Venue venueitem = venues.get(position);
                venueSelected = venueitem;
                showDetailDialog(venueitem, null);

                marker.hideInfoWindow();
                // Returning true consumes the click, so the map skips its default info window and
                // camera move.
                return true;
            }
        });


        markerLayout.setOnClickListener(this);

    }

    /**
     * Show detail venue
     */
    private void showDetailDialog(Venue venue, Bitmap photo) {
        ((SearchVenuesActivity) activity)
                .showDialogDetailPreCheckin(venue, MYPLACES_NAME, photo);
    }

    /**
     * Change state marker when select
     */
    private void processWhenClickMarker(Marker marker) {
        // Only a newly selected pin changes icons; tapping the remembered pin again just
        // recentres.
        if (!marker.equals(preMarker)) {

            marker.setIcon(BitmapDescriptorFactory
                    .fromResource(R.drawable.ico_blue_pin_up));
            // The selected icon is anchored at its bottom centre so its tip sits on the point,
            // while round pins are centred.
            marker.setAnchor(0.5f, 1.0f);

            // The previous pin returns to the round icon; with a single pin nothing is remembered,
            // so that pin takes this branch on every tap.
            if (preMarker != null && markers != null && markers.size() > 1) {
                preMarker.setIcon(BitmapDescriptorFactory
                        .fromResource(R.drawable.pin_myplace));
                preMarker.setAnchor(0.5f, 0.5f);
            }


            if (markers != null && markers.size() > 1)
                preMarker = marker;
            else
                preMarker = null;
        }

        // Zoom is cut to a whole number, so a view at 16.7 recentres at 16.
        int zoom = (int) googleMap.getCameraPosition().zoom;

        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom);

        googleMap.animateCamera(cu, 500, null);

    }

    private void callSaveMyPlacesOnService(FoursquareParam param, Context context) {
        final FoursquareParam foursquareParam = param;
        final Context cxt = context;

        new AsyncTask<FoursquareParam, VenuePlaces, VenuePlaces>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is created once and reused by later saves and renames, with its
                // message replaced.
                if (ringProgressDialog == null) {
                    ringProgressDialog = ProgressDialog.show(activity, "",
                            "", true);
                    ringProgressDialog.setCancelable(true);
                } else {
                    ringProgressDialog.setMessage("");
                }

                ringProgressDialog.show();
            }

            @Override
            protected VenuePlaces doInBackground(FoursquareParam... foursquareParam) {
                // Runs the store call on the background thread with the name and the map-centre
                // coordinates captured when Done was tapped.
                return makeMyplaces(foursquareParam[0].getLat(), foursquareParam[0].getLng(), foursquareParam[0].getName());
            }

            @Override
            protected void onPostExecute(VenuePlaces venuePlace) {
                super.onPostExecute(venuePlace);
                ringProgressDialog.dismiss();
                hideSoftKeyboard(getView());
                if (venuePlace != null) {
                    // With a photo pending, the name box is hidden while the upload runs; the
                    // handler shows it again when the details or an error appear.
                    if (pathImage != null)
                        myPlaceNameBox.setVisibility(View.GONE);
                    venueSelected = venuePlace.venue;
                    if (venues == null)
                        venues = new ArrayList<>();
                    // Appending keeps existing indexes valid, and callUploadImage finds the new
                    // venue's index through indexOf.
                    venues.add(venuePlace.venue);

                    // Posted rather than called, so the upload or detail step runs after this
                    // method has redrawn the pins below.
                    mhandle.sendEmptyMessage(UPLOAD_PHOTO);
                } else {
                    myPlaceNameBox.setVisibility(View.VISIBLE);
                    Toast.makeText(cxt, "Save your venue failed.Can you try again?", Toast.LENGTH_SHORT).show();
                }

                // Pins are redrawn without moving the camera, whether or not the save worked.
                if (venues != null && venues.size() > 0) {
                    drawMarker(venues, false);
                }

            }
        }.execute(foursquareParam);
    }

    /**
     * Forgets the attached photo and restores the plain name-field style; the view part is skipped
     * when detached, but the photo state is cleared either way.
     */
    private void resetWithNoImageSelected() {
        pathImage = null;
        imageBitmap = null;
        isAvaiablePhoto = false;
        if (isAdded()) {
            imageViewUpload.setVisibility(View.GONE);
            imageViewUpload.setImageBitmap(null);
            enterMyPlaceNameContent.setBackgroundResource(R.drawable.send_message_background);
            enterMyPlaceNameContent.setTextColor(getResources().getColor(R.color.pre_check_in_detail_text));
            enterMyPlaceNameContent.setPadding(10, 0, 0, 0);
        }
    }

    /**
     * Called on a background thread from callSaveMyPlacesOnService.
     */
    private VenuePlaces makeMyplaces(Double latitude, Double longitude, String nameplace) {

        return venueAPI.storeCustomPlaces(latitude, longitude, nameplace);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Gallery pick: the result arrives in onActivityResult with SELECT_FILE.
            case R.id.btn_choose_image:
                dialog.dismiss();
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                intent.setType("image/*");
                startActivityForResult(
                        Intent.createChooser(intent, "Select File"),
                        SELECT_FILE);
                break;
            // Camera capture without an output URI: the camera returns a small bitmap in the
            // "data" extra, read in onActivityResult.
            case R.id.btn_take_photo:
                dialog.dismiss();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                break;
            // Tapping the centre marker shows the name box again.
            case R.id.locationMarker:
                myPlaceNameBox.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_camera:
                showDialogSelectImage();
                break;
            case R.id.txt_done:
                if (!isNeedUpdated) {
                    Analytics.logEvent(activity, activity.getString(R.string.click_add_new_on_my_places_map));
                    saveVenueButtonClick();
                } else {
                    // Rename mode: the name is trimmed again here, and although the request also
                    // carries the current centre, only its name is sent.
                    String namePlaces = enterMyPlaceNameContent.getText().toString().trim();
                    if (namePlaces != null && !namePlaces.isEmpty()) {
                        if (networkUtil.isOnline()) {
                            FoursquareParam foursquareParam = new FoursquareParam(1, namePlaces,
                                    center.latitude, center.longitude);
                            // The position is looked up by objectId so the renamed venue replaces
                            // the same list entry.
                            int pos = findIndexOfVenue(venues, venueSelected.objectId);
                            callUpdateNameOnService(foursquareParam, venueSelected.objectId, pos, activity);
                        } else {
                            Toast.makeText(activity, getString(R.string.message_network_offline_warning), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "Please enter the place name", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

        }
    }

    /**
     * Renames venue id on a background thread, then replaces venues at pos, reshows the detail
     * dialog and clears the form.
     */
    private void callUpdateNameOnService(FoursquareParam foursquareParam, String venueId, int pos, Context context) {
        final FoursquareParam param = foursquareParam;
        final String id = venueId;
        final Context cxt = context;
        final int posAdd = pos;

        new AsyncTask<FoursquareParam, VenuePlaces, VenuePlaces>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (ringProgressDialog == null) {
                    ringProgressDialog = ProgressDialog.show(activity, "",
                            "Update name ...", true);
                    ringProgressDialog.setCancelable(true);
                } else {
                    ringProgressDialog.setMessage("Update name ...");
                }

                ringProgressDialog.show();
            }

            @Override
            protected VenuePlaces doInBackground(FoursquareParam... foursquareParams) {
                // Only the new name and the venue id are sent.
                return venueAPI.updateNameVenue(foursquareParams[0].getName(), id);
            }

            @Override
            protected void onPostExecute(VenuePlaces venuePlace) {
                super.onPostExecute(venuePlace);
                hideSoftKeyboard(getView());
                ringProgressDialog.dismiss();
                // Success clears the form, including any attached photo, before storing the
                // returned venue.
                if (venuePlace != null) {
                    handleResetInfoPost();
                    venueSelected = venuePlace.venue;
                    // Replaced in place, so marker titles still point at the right entries; the
                    // pins themselves are not redrawn.
                    venues.set(posAdd, venuePlace.venue);
                } else {
                    myPlaceNameBox.setVisibility(View.VISIBLE);
                    Toast.makeText(cxt, "Saved custom venue not successfully. Please try later.", Toast.LENGTH_SHORT).show();
                }

                // After success or failure, a selected venue's details are shown again and the
                // field is emptied.
                if (venueSelected != null) {
                    showDetailDialog(venueSelected, null);
                    enterMyPlaceNameContent.setText("");
                }
            }
        }.execute(param);
    }

    /**
     * Does nothing for an empty name, and only reaches the service when the map centre is known
     * and the device is online.
     */
    private void saveVenueButtonClick() {
        String namePlaces = enterMyPlaceNameContent.getText().toString().trim();
        if (namePlaces != null && !namePlaces.isEmpty()) {
            if (center != null) {
                if (networkUtil.isOnline()) {
                    FoursquareParam foursquareParam = new FoursquareParam(1, namePlaces,
                            center.latitude, center.longitude);
                    callSaveMyPlacesOnService(foursquareParam, activity);
                } else {
                    Toast.makeText(activity, getString(R.string.message_network_offline_warning), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "Can not create venue because Google  map can not get your location", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Must be called before onViewCreated, which loads places from the tracker's last location.
     */
    public void setLocationTracking(TrackingUserLocationService locationTracking) {
        this.locationTracking = locationTracking;
    }

    @Subscribe
    public void handleDialogPrecheckin(BusObject event) {
        // Closing the detail dialog returns camera moves to their normal effect and Done to create
        // mode.
        if (EventKey.closeVenueDetail.name().equals(event.getEventName())) {
            isShowDetailVenue = false;
            isNeedUpdated = false;
        }
    }


    @Subscribe
    public void handleUpdateName(BusObject event) {
        // Fills the form from the venue to rename; a camera move afterwards switches Done back to
        // create mode.
        if (EventKey.editPlaceName.name().equals(event.getEventName())) {
            Venue venue = (Venue) event.getEventParam();
            isShowDetailVenue = false;
            if (MyPlacesFragment.this.isAdded() && venue != null) {
                String name = venue.name;
                if (name != null && !name.isEmpty()) {
                    enterMyPlaceNameContent.setText(name);
                    // setText triggers afterTextChanged, which enables Done for this non-empty
                    // name.
                    isNeedUpdated = true;
                }
                // An existing photo is only displayed; pathImage stays null, so a later save does
                // not upload it again.
                if (venue.photoUrl != null) {
                    enterMyPlaceNameContent.setBackgroundColor(getResources().getColor(R.color.tw__transparent));
                    enterMyPlaceNameContent.setTextColor(getResources().getColor(R.color.white));
                    imageViewUpload.setVisibility(View.VISIBLE);
                    ImageUtil.picassoLoadImage(imageViewUpload, venue.photoUrl, R.drawable.no_image_available);
                }
            }
        }
    }

    /**
     * Linear search by objectId that returns -1 when the id is absent; the list must be non-null.
     */
    private int findIndexOfVenue(List<Venue> venues, String venueId) {
        int index = 0;
        for (Venue venue : venues) {
            if (venue.objectId.equals(venueId)) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * The dialog and its listeners are built on the first call only; later calls reuse them.
     */
    private void showDialogSelectImage() {
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.setContentView(R.layout.dialog_take_photo);
            dialog.setTitle("My place's photo");
            Button btnChooseImage = (Button) dialog
                    .findViewById(R.id.btn_choose_image);
            btnChooseImage.setOnClickListener(this);
            Button btntakephoto = (Button) dialog
                    .findViewById(R.id.btn_take_photo);
            btntakephoto.setOnClickListener(this);

            Button btnremovephoto = (Button) dialog
                    .findViewById(R.id.btn_remove_photo);
            // The enabled state is set again each time the dialog is shown. The click handler
            // checks isAvaiablePhoto again at click time.
            if (!isAvaiablePhoto) {
                btnremovephoto.setEnabled(false);
            } else
                btnremovephoto.setEnabled(true);
            btnremovephoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAvaiablePhoto) {
                        resetWithNoImageSelected();
                    }
                }
            });
            Button btncancel = (Button) dialog
                    .findViewById(R.id.btn_cancel);
            btncancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.findViewById(R.id.btn_remove_photo).setEnabled(isAvaiablePhoto);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers leave the current photo as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // The camera thumbnail is used directly and also saved to a file, so the upload
                // has a path.
                Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                imageBitmap = thumbnail;
                pathImage = ImageUtil.saveAndGetImageFromCamera(thumbnail);
                isAvaiablePhoto = true;

                // Posted to the handler so the preview updates after this callback returns.
                mhandle.sendEmptyMessage(LOAD_IMAGE);

            } else if (requestCode == SELECT_FILE) {
                // The media DATA column gives the file path of the picked image.
                Uri selectedImage = data.getData();
                String[] projection = {MediaStore.Images.Media.DATA};

                Cursor cursor = activity.getContentResolver().query(selectedImage,
                        projection, null, null, null);
                // A provider with no row or no file path gives no photo.
                String picturePath = null;
                if (cursor != null) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst() && column_index >= 0) {
                        picturePath = cursor.getString(column_index);
                    }
                    cursor.close();
                }
                if (picturePath == null) {
                    return;
                }

                // loadImage replaces this path with the one it returns, or clears both path and
                // flag if loading fails.
                pathImage = picturePath;
                isAvaiablePhoto = true;

                loadImage(pathImage);

            }
        }

    }

    /**
     * Decodes the picked file through ImageUtil on a background thread and publishes the bitmap in
     * onPostExecute; any exception is printed and counts as a failed load.
     */
    private void loadImage(final String picturePath) {
        new AsyncTask<Void, BitmapObject, BitmapObject>() {

            @Override
            protected BitmapObject doInBackground(Void... params) {
                BitmapObject bitmapObject = null;
                try {
                    bitmapObject = ImageUtil.getBitmapAndLoadImage(picturePath, activity);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return bitmapObject;
            }

            @Override
            protected void onPostExecute(BitmapObject result) {
                super.onPostExecute(result);

                // If loading fails, no photo is kept.
                if (result != null && result.bitmap != null) {
                    // The returned path replaces the picked one, so the upload uses whatever file
                    // ImageUtil produced.
                    imageBitmap = result.bitmap;
                    pathImage = result.path;
                } else {
                    resetWithNoImageSelected();
                }
                // Sent in both cases; after a failure the handler finds imageBitmap null and
                // leaves the preview hidden.
                mhandle.sendEmptyMessage(LOAD_IMAGE);
            }
        }.execute();

    }

    /**
     * Uploads the photo for venueId in two stages: a background task turns the bitmap and path
     * into a file and starts the Retrofit call, and the callback reports through mhandle with
     * SHOW_POPUP or ERROR_UPLOAD_IMAGE. pos is the venue's index in venues.
     */
    private void uploadImage(String venueId, String pathImage, Bitmap bitmap, int pos) {

        final String id = venueId;
        final String path = pathImage;
        final Bitmap bitmapTmp = bitmap;
        final int posUpload = pos;

        final Callback<VenuePlaces> callback = new Callback<VenuePlaces>() {
            @Override
            public void success(VenuePlaces venuePlace, Response response) {
                if (venuePlace != null) {
                    // A response whose meta reports failure counts as an upload error even though
                    // the request completed.
                    if (venuePlace.responseMeta.success == false) {
                        mhandle.sendEmptyMessage(ERROR_UPLOAD_IMAGE);
                    } else {
                        // The returned venue replaces the saved one at the same index, so its
                        // marker title stays valid.
                        venueSelected = venuePlace.venue;
                        venues.set(posUpload, venuePlace.venue);
                        mhandle.sendEmptyMessage(SHOW_POPUP);
                    }
                } else {
                    mhandle.sendEmptyMessage(ERROR_UPLOAD_IMAGE);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Network and server errors take the same error path as a failed response.
                retrofitError.printStackTrace();
                mhandle.sendEmptyMessage(ERROR_UPLOAD_IMAGE);
            }
        };

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // ImageUtil builds the upload file from the bitmap and the path.
                File f = ImageUtil.getFileBitmap(bitmapTmp, path);
                // If no file is produced, no upload starts and the upload counts as failed.
                if (f != null) {
                    // The extension is taken from the path, e.g. "/sdcard/a.jpg" gives "jpg".
                    String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                    venueAPI.uploadPhoto(f, extension, id, callback);
                } else {
                    mhandle.sendEmptyMessage(ERROR_UPLOAD_IMAGE);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Starts the upload only when online and a bitmap is attached; offline shows a toast, and no
     * bitmap does nothing.
     */
    private void callUploadImage() {
        if (networkUtil.isOnline()) {
            if (imageBitmap != null) {
                // A new dialog is shown each time and stored in the shared field, which the
                // handler dismisses when the upload ends.
                ringProgressDialog = ProgressDialog.show(activity, "", "Uploading image ...", true);
                ringProgressDialog.setCancelable(true);
                // The venue's index is found with indexOf; callSaveMyPlacesOnService has just
                // appended it.
                uploadImage(venueSelected.objectId, pathImage, imageBitmap, venues.indexOf(venueSelected));
            }
        } else {
            Toast.makeText(activity, getString(R.string.message_network_offline_warning), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe
    public void handleResetUploadForm(BusObject event) {
        // The reset goes through the handler, so it runs on its looper after the current message.
        if (EventKey.handleResetUploadForm.name().equals(event.getEventName())) {
            mhandle.sendEmptyMessage(RESET_FORM_UPLOAD);
        }
    }

    /**
     * Clears the name, greys out Done and drops any attached photo; skipped entirely when
     * detached.
     */
    public void handleResetInfoPost() {
        if (isAdded()) {
            textViewDone.setEnabled(false);
            textViewDone.setTextColor(getResources().getColor(R.color.material_grey_600));
            enterMyPlaceNameContent.setText("");
            resetWithNoImageSelected();

        }
    }

}
