/*
 * Shows pre-check-ins and trending venues as pins on a Google map, with a sliding detail panel for
 * the tapped pin. Pre-check-ins arrive on the Otto bus, trending venues come from a background
 * load, and the map arrives through onMapReady. Drawing waits until all three flags isLoadMap,
 * isLoadData and isLocationConnected are true, so these can arrive in any order. Each marker
 * title, "list:i" or "trending:i", names the source list and index, and click handlers split it to
 * find the model. preMarker is the raised pin, and pos is the index that the panel's actions read.
 */
package com.cyletec.precheckin.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.api.venue.VenueAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.ClickHandlerForPreCheckInActivity;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.cyletec.precheckin.model.BusObject;
import com.cyletec.precheckin.model.Category;
import com.cyletec.precheckin.model.CategoryKey;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.AnimationUtil;
import com.cyletec.precheckin.util.DatetimeUtil;
import com.cyletec.precheckin.util.HangUtil;
import com.cyletec.precheckin.util.ImageUtil;
import com.cyletec.precheckin.util.ListUtil;
import com.cyletec.precheckin.util.LocationUtil;
import com.cyletec.precheckin.util.MessageUtil;
import com.cyletec.precheckin.util.PreCheckInUtil;
import com.cyletec.precheckin.util.StringUtil;
import com.cyletec.precheckin.view.DeletePCHConfirmFragment;
import com.cyletec.precheckin.view.LikeAppPageDialog;
import com.cyletec.precheckin.view.MapPinColorIntroduceDialog;
import com.cyletec.precheckin.view.VenueDetailDialog;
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
import com.parse.ParseUser;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class PreCheckInMapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {
	private GoogleMap googleMap;
	private ViewGroup layoutDetailMarker;
	private LinearLayout layoutDetailContent, layoutDetailTrendingContent;
	private ImageView ownerAvatar;
	private TextView venueName, ownerName, numberOfJoined, numberOfComments, timePreCheckIn, preCheckInAction;
	private FragmentActivity mActivity;
	private Animation animSlideUp;
	private Animation animSlideDown;
	/**
	 * Every marker on the map, pre-check-in pins first and trending pins after. Each redraw
	 * removes them from the map and clears this list before drawing again.
	 */
	private List<Marker> mMarkers = new ArrayList<>();
	private List<PreCheckIn> mPreCheckIns = new ArrayList<>();
	private List<Venue> mTrendVenues = new ArrayList<>();
	private float currentZoom;
	private Button buttonCreateNewPreCheckIn;
	/**
	 * Index string of the item in the panel, taken from the marker title. Both lists share it, so
	 * it refers to whichever list the panel showed last.
	 */
	private String pos;
	/**
	 * Localized action labels. The action view's current text is compared against these to pick
	 * the cancel, unjoin or join handler.
	 */
	private String ACTION_CANCEL, ACTION_JOIN, ACTION_UN_JOIN;
	/**
	 * When set, the next drawPreCheckInMarker draws this item's pin raised and makes it preMarker.
	 * It is then reset to null, so it affects one redraw only.
	 */
	private PreCheckIn currentPreCheckIn = null;
	/**
	 * The pre-check-in whose panel is open. A map tap clears it, and refresh events compare
	 * against it.
	 */
	private PreCheckIn focusPreCheckIn = null;
	private int durationToastShow = 3000;
	private Bus bus = BusEvent.bus;
	private boolean isLoadMap;
	private boolean isLoadData;
	private boolean isLocationConnected;
	private TrackingUserLocationService locationTracking = null;
	/**
	 * One-shot flag that makes the next drawAllMarkerWithoutAnimateCamera leave the panel open
	 * instead of sliding it down.
	 */
	private boolean isKeepLayoutDetail = false;
	/**
	 * Last camera target seen, used to tell a pan from a zoom-only change.
	 */
	private LatLng targetLocation;
	/**
	 * The raised (selected) pin. It is only kept while more than one marker is on the map.
	 */
	private Marker preMarker;

	/**
	 * Needed before onViewCreated for the trending load to start there. locateGPS and
	 * setVenueContentMarker also read the tracker's last location.
	 */
	public void setLocationTracking(TrackingUserLocationService locationTracking) {
		this.locationTracking = locationTracking;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a FragmentActivity. Most views are looked up through it.
		mActivity = (FragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bus subscriptions below start here and end in onDestroy.
		bus.register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pre_check_in_map, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initComponent must run first because the animations are built around layoutDetailMarker.
		initComponent();
		initAnimation();

		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		// The map loads asynchronously, and onMapReady runs later.
		mapFragment.getMapAsync(this);

		// Only loadTrending sets isLocationConnected. If no location is known here, drawAllMarker
		// draws nothing.
		if (locationTracking != null && locationTracking.getLastestLocation() != null) {
			LocationUtil.saveLocationToServer(locationTracking.getLastestLocation(), mActivity);
			loadTrending();
		}
	}

	private void initAnimation() {
		animSlideUp = AnimationUtil.setAnimationSlideUpListener(mActivity, layoutDetailMarker);
		animSlideDown = AnimationUtil.setAnimationSlideDownListener(mActivity, layoutDetailMarker);
	}

	private void initComponent() {
		// Panel views are found in the activity's hierarchy, not this fragment's view. Only the
		// avatar is looked up inside layoutDetailMarker.
		layoutDetailMarker = (ViewGroup) mActivity.findViewById(R.id.layout_detail_marker);
		layoutDetailContent = (LinearLayout) mActivity.findViewById(R.id.layout_detail_content);
		layoutDetailContent.setOnClickListener(this);
		layoutDetailTrendingContent = (LinearLayout) mActivity.findViewById(R.id.layout_detail_trending_content);
		preCheckInAction = (TextView) mActivity.findViewById(R.id.tv_pre_check_in_action);
		preCheckInAction.setOnClickListener(this);

		ownerAvatar = (ImageView) layoutDetailMarker.findViewById(R.id.iv_owner_avatar);

		venueName = (TextView) mActivity.findViewById(R.id.tv_venue_name);
		ownerName = (TextView) mActivity.findViewById(R.id.tv_owner_name);
		numberOfJoined = (TextView) mActivity.findViewById(R.id.tv_number_of_joined);
		numberOfComments = (TextView) mActivity.findViewById(R.id.number_of_comment_on_map);
		timePreCheckIn = (TextView) mActivity.findViewById(R.id.tv_time_pre_check_in);

		TextView addPreCheckIn = (TextView) mActivity.findViewById(R.id.tv_add_pre_check_in_on_map);
		addPreCheckIn.setOnClickListener(this);

		ACTION_CANCEL = mActivity.getResources().getString(R.string.button_cancel);
		ACTION_JOIN = mActivity.getResources().getString(R.string.button_join);
		ACTION_UN_JOIN = mActivity.getResources().getString(R.string.button_un_join);

		// Readiness flags are reset each time the view is created, and each one becomes true as
		// its source arrives.
		isLoadMap = false;
		isLoadData = false;
		isLocationConnected = false;

		buttonCreateNewPreCheckIn = (Button) getActivity().findViewById(R.id.btnAddPreCheckInOnMap);
		buttonCreateNewPreCheckIn.setOnClickListener(new ClickHandlerForPreCheckInActivity(null));
	}

	@Subscribe
	public void loadPreCheckIns(BusObject busObject) {
		// Every BusObject subscriber receives every BusObject post, so each handler filters by
		// event name.
		if (busObject.getEventName().equals(EventKey.listPreCheckIns.name())) {
			// The list is replaced, and marker titles index into it. Markers therefore have to be
			// redrawn, which drawAllMarker does once all flags are set.
			mPreCheckIns = (List<PreCheckIn>) busObject.getEventParam();
			isLoadData = true;
			drawAllMarker();
		}
	}

	@Subscribe
	public void refreshPreCheckInsMap(BusObject busObject) {
		if (busObject.getEventName().equals(EventKey.refreshPreCheckInsMap.name())) {
			PreCheckIn preCheckIn = (PreCheckIn) busObject.getEventParam();

			if (preCheckIn != null) {
				// Locates the updated item in the current list. A negative result means it is not
				// on the map.
				int position = PreCheckInUtil.getPositionOfPreCheckInsFromPreCheckIn(mPreCheckIns, preCheckIn);
				if (position >= 0) {
					if (focusPreCheckIn != null) {
						// The panel stays open whenever one is focused and the item is found, even
						// if the focused item differs.
						isKeepLayoutDetail = true;
						if (focusPreCheckIn.id.equals(preCheckIn.id)) {
							// Only when the open panel shows this same item is its pin redrawn
							// raised and its panel text refreshed.
							currentPreCheckIn = preCheckIn;
							setContentMarkerDetailPreCheckIn(position + "");
						}
					}
				}
			}
			// Redraws pins but keeps the camera where the user left it.
			drawAllMarkerWithoutAnimateCamera();

		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		isLoadMap = true;
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				// A non-null view from getInfoWindow replaces the whole default window, so
				// getInfoContents is not used.
				return mActivity.getLayoutInflater().inflate(R.layout.custom_info_window, null);
			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});

		googleMap.setMyLocationEnabled(true);

		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// A map tap lowers the raised pin. The marker with preMarker's title gets its flat
				// icon back with a centred anchor. For example, "list:3" looks up index 3 in
				// mPreCheckIns.
				if (preMarker != null && (mMarkers != null && mMarkers.size() > 1)) {
					for (Marker marker : mMarkers) {
						if (marker.getTitle().equals(preMarker.getTitle())) {
							String[] markerTitle = marker.getTitle().split(":");
							if (markerTitle[0].equals("list")) {
								PreCheckIn preCheckIn = findPreCheckInByIndex(markerTitle[1]);

								// Category icon drawn over the pin. It stays null, giving a plain
								// pin, when the venue has no coordinates, no category, or an Empty
								// category key.
								Integer resId = null;
								if (preCheckIn.venue != null
									&& preCheckIn.venue.lat != null
									&& preCheckIn.venue.lng != null) {
									Category category = preCheckIn.venue.category;
									if (category != null && category.categoryId != null) {
										CategoryKey categoryKey = CategoryKey.fromCode(category.categoryId);
										if (categoryKey != CategoryKey.Empty) {
											resId = categoryKey.getWhiteDrawableId();
										}
									}
								}

								// Purple means someone else's pre-check-in that the current user
								// does not follow. Blue means the user's own or a followed one.
								if (!PreCheckInUtil.isOwner(preCheckIn) && !PreCheckInUtil.isFollowed(preCheckIn, ParseUser.getCurrentUser())) {
									marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmapImageFrom2ImageResources(R.drawable.ico_purple_pin, resId, "down")));
								} else {
									marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmapImageFrom2ImageResources(R.drawable.ico_blue_pin, resId, "down")));
								}
							} else {
								marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ico_trending_pin));
							}
							marker.setAnchor(0.5f, 0.5f);
						}
					}

					preMarker = null;
				}

				// Any map tap also clears the focus and hides the panel.
				focusPreCheckIn = null;

				slidingDownView(layoutDetailMarker);
			}

		});

		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Raises the tapped pin and centres the camera before the panel is filled.
				processWhenClickMarker(marker);

				String[] markerTitle = marker.getTitle().split(":");

				if (markerTitle[0].equals("list")) {
					layoutDetailContent.setVisibility(View.VISIBLE);
					layoutDetailTrendingContent.setVisibility(View.GONE);

					// Fills the panel from the list entry. focusPreCheckIn records it so refresh
					// events can keep the panel current.
					PreCheckIn preCheckIn = setContentMarkerDetailPreCheckIn(markerTitle[1]);
					focusPreCheckIn = preCheckIn;
					slidingUpView(layoutDetailMarker, preCheckIn);

					if (PreCheckInUtil.isOwner(preCheckIn)) {
						Analytics.logEvent(mActivity, getString(R.string.click_my_pc_pin_on_pc_map));
					} else {
						Analytics.logEvent(mActivity, getString(R.string.click_friends_pc_pin_on_pc_map));
					}

				} else {
					layoutDetailContent.setVisibility(View.GONE);
					layoutDetailTrendingContent.setVisibility(View.VISIBLE);

					Venue venue = setVenueContentMarker(markerTitle[1]);
					slidingUpView(layoutDetailMarker, venue);

					Analytics.logEvent(mActivity, getString(R.string.click_pin_pin_on_trending_map));
				}

				marker.showInfoWindow();

				// Returning true stops the map's default click handling, which would move the
				// camera and open the info window. The code above does both itself.
				return true;
			}

		});

		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// currentZoom starts at 0. A first zoom of 15 logs zoom-in and stores 15, and a
				// later 14 logs zoom-out.
				float cameraZoom = cameraPosition.zoom;

				LatLng currentTarget = cameraPosition.target;
				if (!currentTarget.equals(targetLocation)) {

					// Logging is skipped while detached, since getString needs an attached
					// fragment.
					if (isAdded()) {
						Analytics.logEvent(mActivity, getString(R.string.pan_pc_map));
					}

					targetLocation = currentTarget;
				}

				// These zoom values end the handler before the comparison, leaving currentZoom
				// unchanged.
				if (cameraZoom == 0 || cameraZoom == -1) {
					return;
				}

				if ((cameraZoom > currentZoom)) {
					if (isAdded()) {
						Analytics.logEvent(mActivity, getString(R.string.zoom_in_on_pc_map));
					}
				} else if (cameraZoom < currentZoom) {
					if (isAdded()) {
						Analytics.logEvent(mActivity, getString(R.string.zoom_out_on_pc_map));
					}
				}

				currentZoom = cameraZoom;
			}
		});

		// Covers the case where data and location arrived before the map.
		drawAllMarker();

	}

	/**
	 * Does the icon swap only when a different pin is tapped. Re-tapping the raised pin just
	 * re-centres the camera.
	 */
	private void processWhenClickMarker(Marker marker) {
		if (!marker.equals(preMarker)) {
			String[] markerTitle = marker.getTitle().split(":");

			if (markerTitle[0].equals("list")) {
				PreCheckIn preCheckIn = findPreCheckInByIndex(markerTitle[1]);

				Integer resId = null;
				if (preCheckIn.venue != null
					&& preCheckIn.venue.lat != null
					&& preCheckIn.venue.lng != null) {
					Category category = preCheckIn.venue.category;
					if (category != null && category.categoryId != null) {
						CategoryKey categoryKey = CategoryKey.fromCode(category.categoryId);
						if (categoryKey != CategoryKey.Empty) {
							resId = categoryKey.getWhiteDrawableId();
						}
					}
				}

				if (!PreCheckInUtil.isOwner(preCheckIn) && !PreCheckInUtil.isFollowed(preCheckIn, ParseUser.getCurrentUser())) {
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmapImageFrom2ImageResources(R.drawable.ico_purple_pin_up, resId, "up")));

				} else {
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmapImageFrom2ImageResources(R.drawable.ico_blue_pin_up, resId, "up")));
				}
			} else {
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ico_trending_pin_up));
			}

			// The raised icon is anchored near its bottom, at 0.9 of its height, instead of its
			// centre. This keeps the lifted pin's point on the location.
			marker.setAnchor(0.5f, 0.9f);

			// The previously raised pin is lowered using the same purple/blue rule as the map-tap
			// handler.
			if (preMarker != null && (mMarkers != null && mMarkers.size() > 1)) {
				String[] preMarkerTitle = preMarker.getTitle().split(":");
				if (preMarkerTitle[0].equals("list")) {
					PreCheckIn preCheckIn = findPreCheckInByIndex(preMarkerTitle[1]);

					Integer resId = null;
					if (preCheckIn.venue != null
						&& preCheckIn.venue.lat != null
						&& preCheckIn.venue.lng != null) {
						Category category = preCheckIn.venue.category;
						if (category != null && category.categoryId != null) {
							CategoryKey categoryKey = CategoryKey.fromCode(category.categoryId);
							if (categoryKey != CategoryKey.Empty) {
								resId = categoryKey.getWhiteDrawableId();
							}
						}
					}

					if (!PreCheckInUtil.isOwner(preCheckIn) && !PreCheckInUtil.isFollowed(preCheckIn, ParseUser.getCurrentUser())) {
						preMarker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmapImageFrom2ImageResources(R.drawable.ico_purple_pin, resId, "down")));
					} else {
						preMarker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmapImageFrom2ImageResources(R.drawable.ico_blue_pin, resId, "down")));
					}
				} else {
					preMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ico_trending_pin));
				}

				preMarker.setAnchor(0.5f, 0.5f);
			}

			// With a single marker nothing is remembered as raised, so a later map tap or marker
			// tap never tries to lower it.
			if (mMarkers != null && mMarkers.size() > 1) {
				preMarker = marker;
			} else {
				preMarker = null;
			}
		}

		// The zoom is truncated to an integer, so a zoom of 14.7 animates to 14 while centring on
		// the marker.
		int zoom = (int) googleMap.getCameraPosition().zoom;
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom);
		googleMap.animateCamera(cu, 500, null);
	}

	/**
	 * Fits the camera to the markers. One marker gives zoom 15 on it, and several give their
	 * bounds. With none, it uses the user's last location at zoom 15. The camera stays put if that
	 * location is null.
	 */
	public void locateGPS(GoogleMap googleMap) {
		CameraUpdate cameraUpdate = null;

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (mMarkers.size() > 0) {
			if (mMarkers.size() == 1) {
				cameraUpdate = CameraUpdateFactory.newLatLngZoom(mMarkers.get(0).getPosition(), 15.0f);
			} else {
				for (Marker marker : mMarkers) {
					builder.include(marker.getPosition());
				}

				LatLngBounds bounds = builder.build();
				Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ico_blue_pin);
				// Padding equals the blue pin's intrinsic height in pixels, so pins at the edge of
				// the bounds stay fully on screen.
				cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, drawable.getIntrinsicHeight());
			}
		} else {
			Location location = locationTracking.getLastestLocation();

			if (location != null) {
				cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15.0f);
			}
		}

		if (cameraUpdate != null) {
			googleMap.animateCamera(cameraUpdate, 500, null);
		}
	}

	/**
	 * Full redraw: hides the panel, removes old markers, draws pre-check-in pins and then trending
	 * pins, and fits the camera.
	 */
	private void drawAllMarker() {
		if (isLoadMap && isLoadData && isLocationConnected) {
			slidingDownView(layoutDetailMarker);
			clearMarkers();
			// clearMarkers only removes markers from the map. The list itself is emptied here.
			mMarkers.clear();

			drawPreCheckInMarker(mPreCheckIns, "list");
			drawTrendingMarker(mTrendVenues, "trending");

			// The camera fit is posted to the UI thread because map calls must run there.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					locateGPS(googleMap);
				}
			});
		}
	}

	/**
	 * Same redraw as drawAllMarker without the camera move. It consumes the isKeepLayoutDetail
	 * flag set before join, unjoin or refresh.
	 */
	private void drawAllMarkerWithoutAnimateCamera() {
		if (isLoadMap && isLoadData && isLocationConnected) {
			if (isKeepLayoutDetail) {
				isKeepLayoutDetail = false;
			} else {
				slidingDownView(layoutDetailMarker);
			}

			clearMarkers();
			mMarkers.clear();

			drawPreCheckInMarker(mPreCheckIns, "list");
			drawTrendingMarker(mTrendVenues, "trending");
		}
	}

	private void drawPreCheckInMarker(List<PreCheckIn> preCheckIns, String type) {
		// Pre-check-ins whose venue lacks coordinates get no marker.
		if (preCheckIns != null) {
			Venue currentVenue = null;
			for (PreCheckIn preCheckIn : preCheckIns) {
				Venue venue = preCheckIn.venue;
				if (venue != null && venue.lat != null && venue.lng != null) {
					Integer resId = null;

					Category category = venue.category;
					if (category != null && category.categoryId != null) {
						CategoryKey categoryKey = CategoryKey.fromCode(category.categoryId);
						if (categoryKey != CategoryKey.Empty) {
							resId = categoryKey.getWhiteDrawableId();
						}
					}

					// The current pre-check-in is held back and drawn raised after the loop, so it
					// is the last entry in mMarkers.
					if (currentPreCheckIn != null && currentPreCheckIn.id.equals(preCheckIn.id)) {
						currentVenue = venue;
					} else {
						if (!PreCheckInUtil.isOwner(preCheckIn) && !PreCheckInUtil.isFollowed(preCheckIn, ParseUser.getCurrentUser())) {
							// The title index comes from indexOf, so it is the position of the
							// first element equal to this one.
							Marker marker = googleMap.addMarker(new MarkerOptions().
									icon(BitmapDescriptorFactory.fromBitmap(getBitmapImageFrom2ImageResources(R.drawable.ico_purple_pin, resId, "down"))).
									anchor(0.5f, 0.5f).
									position(new LatLng(venue.lat, venue.lng)).title(type + ":" + String.valueOf(preCheckIns.indexOf(preCheckIn))));
							mMarkers.add(marker);

						} else {
							Marker marker = googleMap.addMarker(new MarkerOptions().
									icon(BitmapDescriptorFactory.fromBitmap(getBitmapImageFrom2ImageResources(R.drawable.ico_blue_pin, resId, "down"))).
									anchor(0.5f, 0.5f).
									position(new LatLng(venue.lat, venue.lng)).title(type + ":" + String.valueOf(preCheckIns.indexOf(preCheckIn))));
							mMarkers.add(marker);
						}
					}
				}
			}

			if (currentVenue != null) {
				Integer resId = null;

				Category category = currentVenue.category;
				if (category != null && category.categoryId != null) {
					CategoryKey categoryKey = CategoryKey.fromCode(category.categoryId);
					if (categoryKey != CategoryKey.Empty) {
						resId = categoryKey.getWhiteDrawableId();
					}
				}

				if (!PreCheckInUtil.isOwner(currentPreCheckIn) && !PreCheckInUtil.isFollowed(currentPreCheckIn, ParseUser.getCurrentUser())) {
					preMarker = googleMap.addMarker(new MarkerOptions()
							.icon(BitmapDescriptorFactory.fromBitmap(getBitmapImageFrom2ImageResources(R.drawable.ico_purple_pin_up, resId, "up")))
							.anchor(0.5f, 0.9f)
							.position(new LatLng(currentVenue.lat, currentVenue.lng))
							.title(type + ":" + String.valueOf(preCheckIns.indexOf(currentPreCheckIn))));

				} else {
					preMarker = googleMap.addMarker(new MarkerOptions()
							.icon(BitmapDescriptorFactory.fromBitmap(getBitmapImageFrom2ImageResources(R.drawable.ico_blue_pin_up, resId, "up")))
							.anchor(0.5f, 0.9f)
							.position(new LatLng(currentVenue.lat, currentVenue.lng))
							.title(type + ":" + String.valueOf(preCheckIns.indexOf(currentPreCheckIn))));
				}

				// Cleared so only the redraw right after a refresh raises this pin.
				currentPreCheckIn = null;
				mMarkers.add(preMarker);
			}
		}
	}

	/**
	 * Builds a pin bitmap with the same size and config as the pin image, with the category icon
	 * drawn over it, or returns the plain pin when iconResId is null.
	 */
	private Bitmap getBitmapImageFrom2ImageResources(Integer pinResId, Integer iconResId, String type) {
		Bitmap markerBitmap;
		if (iconResId == null) {
			markerBitmap = BitmapFactory.decodeResource(mActivity.getResources(), pinResId);
		} else {
			Bitmap pinBitmap = BitmapFactory.decodeResource(mActivity.getResources(), pinResId);
			Bitmap iconBitmap = BitmapFactory.decodeResource(mActivity.getResources(), iconResId);
			markerBitmap = Bitmap.createBitmap(pinBitmap.getWidth(), pinBitmap.getHeight(), pinBitmap.getConfig());
			Canvas canvas = new Canvas(markerBitmap);
			canvas.drawBitmap(pinBitmap, new Matrix(), null);
			// With a 60x80 pin and a 30x30 icon, "down" draws at (15,25), the vertical centre. Any
			// other type draws at (15,12), a quarter of the gap, integer-divided from 12.5. This
			// suits the raised pin's upper head.
			if (type.equalsIgnoreCase("down")) {
				canvas.drawBitmap(iconBitmap, ((pinBitmap.getWidth() - iconBitmap.getWidth()) / 2), ((pinBitmap.getHeight() - iconBitmap.getHeight()) / 2), null);
			} else {
				canvas.drawBitmap(iconBitmap, ((pinBitmap.getWidth() - iconBitmap.getWidth()) / 2), ((pinBitmap.getHeight() - iconBitmap.getHeight()) / 4), null);
			}
		}
		return markerBitmap;
	}

	/**
	 * Every trending venue gets the same trending icon. Its title index points into mTrendVenues.
	 */
	private void drawTrendingMarker(List<Venue> venues, String type) {
		if (venues != null) {
			for (Venue venue : venues) {
				Marker marker = googleMap.addMarker(new MarkerOptions().
						icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_trending_pin)).
						anchor(0.5f, 0.5f).
						position(new LatLng(venue.lat, venue.lng)).title(type + ":" + String.valueOf(venues.indexOf(venue))));
				mMarkers.add(marker);
			}
		}
	}

	private void clearMarkers() {
		for (Marker marker : mMarkers) {
			if (marker != null) {
				marker.remove();
			}
		}

		// The raised pin has just been removed, so the reference is dropped.
		preMarker = null;
	}

	/**
	 * Looks up the venue by the index string from the marker title. pos and the trending panel
	 * change only when the lookup finds a venue.
	 */
	private Venue setVenueContentMarker(String position) {
		Venue venue = (Venue) ListUtil.findObjectByIndex(mTrendVenues, position);

		if (venue != null) {
			pos = position;
			TextView venueName = (TextView) mActivity.findViewById(R.id.tv_trending_venue_name_on_map);
			TextView venueAddress = (TextView) mActivity.findViewById(R.id.tv_trending_venue_address_on_map);
			TextView venueDistance = (TextView) mActivity.findViewById(R.id.tv_trending_venue_distance_on_map);

			venueName.setText(venue.name);
			venueAddress.setText(venue.formattedAddress);

			// Distance is measured from the tracker's last location, and a fixed message is shown
			// when none is known.
			Location location = locationTracking.getLastestLocation();

			if (location != null) {
				double distance = LocationUtil.calculateDistanceInMeter(location.getLatitude(), location.getLongitude(), venue.lat, venue.lng);
				venueDistance.setText(LocationUtil.getDistanceString(distance));
			} else {
				venueDistance.setText("Can not calculate distance.");
			}
		}

		return venue;
	}

	/**
	 * Fills the pre-check-in panel from the list entry at the given index. Nothing changes, and
	 * null is returned, if no entry is found.
	 */
	private PreCheckIn setContentMarkerDetailPreCheckIn(String position) {
		PreCheckIn preCheckIn = findPreCheckInByIndex(position);

		if (preCheckIn != null) {
			pos = position;
			venueName.setText(preCheckIn.venue.name);
			ImageUtil.picassoLoadCircleImage(ownerAvatar, preCheckIn.owner.avatar, R.drawable.avatar_default);
			ownerName.setText("by " + preCheckIn.owner.name);

			timePreCheckIn.setText(DatetimeUtil.formatToYesterdayTodayTomorrow(preCheckIn.checkInAt));

			numberOfJoined.setText(getNumberOfJoiner(preCheckIn) + " joined");

			// The optional title counts as one extra comment. Two comments plus a title show 3, a
			// title alone shows 1, and neither shows 0.
			int commentListSize = 0;

			if (preCheckIn.comments != null) {
				commentListSize = preCheckIn.comments.size();
				if (!StringUtil.isStringNullOrEmpty(preCheckIn.optionalTitle)) {
					commentListSize = commentListSize + 1;
				}
			} else {
				if (!StringUtil.isStringNullOrEmpty(preCheckIn.optionalTitle)) {
					commentListSize = 1;
				}
			}

			numberOfComments.setText(commentListSize + "");

			// The label chosen here decides which handler processWhenPreCheckInActionClicked runs.
			if (PreCheckInUtil.isOwner(preCheckIn)) {
				setTextForPreCheckInActionButton(ACTION_CANCEL);
			} else if (PreCheckInUtil.isFollowed(preCheckIn, ParseUser.getCurrentUser())) {
				setTextForPreCheckInActionButton(ACTION_UN_JOIN);
			} else {
				setTextForPreCheckInActionButton(ACTION_JOIN);
			}
		}

		return preCheckIn;
	}

	/**
	 * Cancel and unjoin share the unjoin colour, and join has its own. Any other label leaves the
	 * view unchanged.
	 */
	private void setTextForPreCheckInActionButton(String actionName) {
		if (actionName.equals(ACTION_UN_JOIN)) {
			preCheckInAction.setText(mActivity.getResources().getString(R.string.button_un_join));
			preCheckInAction.setTextColor(mActivity.getResources().getColor(R.color.button_unjoin));
		} else if (actionName.equals(ACTION_CANCEL)) {
			preCheckInAction.setText(mActivity.getResources().getString(R.string.button_cancel));
			preCheckInAction.setTextColor(mActivity.getResources().getColor(R.color.button_unjoin));
		} else if (actionName.equals(ACTION_JOIN)) {
			preCheckInAction.setText(mActivity.getResources().getString(R.string.button_join));
			preCheckInAction.setTextColor(mActivity.getResources().getColor(R.color.button_join));
		}
	}

	/**
	 * Gives 0 as "Nobody", 1 as "1 person" and 5 as "5 people". The caller appends " joined".
	 */
	private String getNumberOfJoiner(PreCheckIn preCheckIn) {
		String numberText = "";

		int numberOfJoiner = preCheckIn.joins.count;
		if (numberOfJoiner == 0) {
			numberText = numberText + "Nobody";
		} else if (numberOfJoiner == 1) {
			numberText = numberText + "1 person";
		} else {
			numberText = numberText + numberOfJoiner + " people";
		}

		return numberText;
	}

	private PreCheckIn findPreCheckInByIndex(String position) {
		return (PreCheckIn) ListUtil.findObjectByIndex(mPreCheckIns, position);
	}

	private void slidingUpView(View view, Object object) {
		// The panel slides up only from INVISIBLE and only when a model was found. The create
		// button is hidden while the panel shows.
		if (object != null && view.getVisibility() == View.INVISIBLE) {
			view.startAnimation(animSlideUp);
			buttonCreateNewPreCheckIn.setVisibility(View.INVISIBLE);
		}
	}

	private void slidingDownView(View view) {
		// Slides down only from VISIBLE and brings the create button back.
		if (view.getVisibility() == View.VISIBLE) {
			view.startAnimation(animSlideDown);
			buttonCreateNewPreCheckIn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_detail_content:
				showDetailPreCheckInFragment();
				break;

			case R.id.tv_pre_check_in_action:
				processWhenPreCheckInActionClicked();
				break;

			case R.id.tv_add_pre_check_in_on_map:
				addPreCheckInOnMap();
				break;

			default:
				break;
		}
	}

	private void showDetailPreCheckInFragment() {
		Log.d(getClass().getName(), "showDetailPreCheckInFragment called.");
		Analytics.logScreen(getActivity(), "Map", getString(R.string.view_precheckin_detail));
		// pos indexes mPreCheckIns here, so it must come from a "list" marker.
		PreCheckIn preCheckInParam = (PreCheckIn) ListUtil.findObjectByIndex(mPreCheckIns, pos);
		if (preCheckInParam != null) {
			PreCheckInDetailFragment preCheckInDetailFragment = new PreCheckInDetailFragment();
			preCheckInDetailFragment.setmPreCheckIn(preCheckInParam);
			preCheckInDetailFragment.setIsOnMap(true);
			preCheckInDetailFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		}
	}

	private void addPreCheckInOnMap() {
		// pos indexes mTrendVenues here, matching the trending panel's add button.
		Venue venue = (Venue) ListUtil.findObjectByIndex(mTrendVenues, pos);

		if (venue != null) {
			VenueDetailDialog venueDetailDialog = new VenueDetailDialog(mActivity, venue);
			venueDetailDialog.setIsOnMap(true);
			venueDetailDialog.show();

			Analytics.logEvent(mActivity, getString(R.string.click_precheckin_in_on_trending_map));
		}
	}

	private void processWhenPreCheckInActionClicked() {
		// Dispatches on the label that setContentMarkerDetailPreCheckIn last set.
		if (preCheckInAction.getText().equals(ACTION_CANCEL)) {
			cancelMyPreCheckIn();
		} else if (preCheckInAction.getText().equals(ACTION_UN_JOIN)) {
			unjoinPreCheckIn();
		} else if (preCheckInAction.getText().equals(ACTION_JOIN)) {
			joinPreCheckIn();
		}
	}

	/**
	 * Joins in the background. If that succeeds and the user does not yet follow the app page, it
	 * also follows it, and a successful follow shows the like-page dialog.
	 */
	private void joinPreCheckIn() {
		Analytics.logEvent(getActivity(), getString(R.string.click_join_on_friends_pc_map));
		final PreCheckIn oldPreCheckIn = mPreCheckIns.get(Integer.parseInt(pos));
		// Set before the request, so the redraw triggered by the refresh keeps the panel open.
		isKeepLayoutDetail = true;
		if (oldPreCheckIn != null) {
			// The button is disabled during the request and re-enabled in onPostExecute on success
			// or failure. This stops repeated taps.
			preCheckInAction.setEnabled(false);
			new AsyncTask<Void, Void, PreCheckIn>() {
				boolean isFollowSuccess = false;
				@Override
				protected PreCheckIn doInBackground(Void... params) {
					PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
					PreCheckIn newPreCheckIn = preCheckInAPI.joinPreCheckIn(oldPreCheckIn.id);

					if (newPreCheckIn != null) {
						UserAPI userAPI = UserAPI.newInstance(RequestType.DEFAULT, null, null);
						if (!userAPI.isFollowedHangApp()) {
							isFollowSuccess = userAPI.followHangApp();
						}
					}

					return newPreCheckIn;
				}

				@Override
				protected void onPostExecute(PreCheckIn preCheckIn) {
					super.onPostExecute(preCheckIn);

					if (preCheckIn != null) {
						if (isFollowSuccess) {
							LikeAppPageDialog likeAppPageDialog = new LikeAppPageDialog();
							likeAppPageDialog.show(mActivity.getFragmentManager(), "Dialog");
						}

						// Broadcasts the updated pre-check-in so list subscribers can refresh. A
						// failed join shows a toast instead.
						BusEvent.postWithParam(EventKey.refreshPreCheckInsList.name(), preCheckIn);
					} else {
						MessageUtil.showToastMessage(getActivity(), mActivity.getResources().getString(R.string.join_fail), durationToastShow);
					}
					preCheckInAction.setEnabled(true);
				}
			}.execute();
		} else {
			MessageUtil.showToastMessage(getActivity(), mActivity.getResources().getString(R.string.join_fail), durationToastShow);
		}
	}

	/**
	 * Same flow as joinPreCheckIn, without the follow step.
	 */
	private void unjoinPreCheckIn() {
		Analytics.logEvent(mActivity, getString(R.string.click_delete_pc_on_map));
		final PreCheckIn oldPreCheckIn = mPreCheckIns.get(Integer.parseInt(pos));
		isKeepLayoutDetail = true;
		if (oldPreCheckIn != null) {
			preCheckInAction.setEnabled(false);
			new AsyncTask<Void, Void, PreCheckIn>() {
				@Override
				protected PreCheckIn doInBackground(Void... params) {
					PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
					return preCheckInAPI.unJoinPreCheckIn(oldPreCheckIn.id);
				}

				@Override
				protected void onPostExecute(PreCheckIn preCheckIn) {
					super.onPostExecute(preCheckIn);

					if (preCheckIn != null) {
						BusEvent.postWithParam(EventKey.refreshPreCheckInsList.name(), preCheckIn);
					} else {
						MessageUtil.showToastMessage(mActivity, mActivity.getResources().getString(R.string.unjoin_fail), durationToastShow);
					}
					preCheckInAction.setEnabled(true);
				}
			}.execute();
		} else {
			MessageUtil.showToastMessage(mActivity, mActivity.getResources().getString(R.string.unjoin_fail), durationToastShow);
		}
	}

	/**
	 * Only opens a confirmation dialog. Any deletion happens in that dialog.
	 */
	private void cancelMyPreCheckIn() {
		Analytics.logEvent(mActivity, getString(R.string.click_cancel_on_my_pc_map));
		PreCheckIn preCheckIn = mPreCheckIns.get(Integer.parseInt(pos));

		if (preCheckIn != null) {
			DeletePCHConfirmFragment confirmFragment = DeletePCHConfirmFragment.newInstance(preCheckIn, null);
			confirmFragment.show(getActivity().getFragmentManager(), "");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate, so this fragment stops receiving bus events
		// after destruction.
		bus.unregister(this);
	}

	/**
	 * Fetches trending venues near the tracker's last location off the UI thread. It then marks
	 * location as ready and attempts a full redraw.
	 */
	private void loadTrending() {
		new AsyncTask<Void, Void, List<Venue>>() {

			@Override
			protected List<Venue> doInBackground(Void... params) {
				Location location = locationTracking.getLastestLocation();

				VenueAPI venueAPI = new VenueAPI();
				return venueAPI.getTrendingFoursquare(location.getLatitude(), location.getLongitude());
			}

			@Override
			protected void onPostExecute(List<Venue> venues) {
				super.onPostExecute(venues);

				if (venues != null) {
					mTrendVenues.clear();
					mTrendVenues.addAll(venues);
				}
				// Set even when venues is null, so pre-check-in pins are still drawn without
				// trending ones. The venues replace those of an earlier load.
				isLocationConnected = true;
				drawAllMarker();
			}
		}.execute();
	}

	@Subscribe
	public void showMapPinsColorIntroduce(BusObject busObject) {
		// Shows the pin-colour dialog only while attached, and only on the first start recorded
		// under this key.
		if (isAdded() && EventKey.showMapPinsColorIntroduce.name().equals(busObject.getEventName())) {
			if (HangUtil.isFirstTimeStart(getActivity(), HangUtil.HANG_INTRODUCE_IN_LIST_MAP)) {
				MapPinColorIntroduceDialog mapPinColorIntroduceDialog = new MapPinColorIntroduceDialog();
				mapPinColorIntroduceDialog.show(getActivity().getFragmentManager(), "dialog");
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Subscribe
	public void showShareDialogEvent(BusObject busObject) {
		// The share dialog is only shown while the fragment is attached.
		if (busObject.getEventName().equals(EventKey.showShareDialogPrecheckinOnMap.name())) {
			PreCheckIn preCheckIn = (PreCheckIn) busObject.getEventParam();
			if (isAdded()) {
				showShareDialog(preCheckIn);
			}
		}
	}

	private void showShareDialog(PreCheckIn preCheckIn) {
		if (preCheckIn != null) {
			SharePreCheckinDiaLog sharePreCheckinDiaLog = SharePreCheckinDiaLog.getInstance(preCheckIn);
			FragmentManager fragmentManager = getFragmentManager();
			// getFragmentManager returns null when the fragment is not associated with an
			// activity.
			if (fragmentManager != null) {
				sharePreCheckinDiaLog.show(getFragmentManager(), "");
			}
		}
	}
}
