/*
 * Shows venues around the user's last known location in a RecyclerView, and can rerun the lookup
 * as a name search around the same point. showNearByVenue and doMySearch both check connectivity
 * and location, then pass a FoursquareParam to asyncTaskCallFourSquareAPI. Its background step
 * chooses between a cache-or-API location lookup and a name search; its UI step stores the result
 * in venues and calls loadData, which sorts the list and fills or refreshes the adapter. Non-empty
 * location results are written to a private SharedPreferences cache keyed by coordinates.
 * setLocationTracking must be called before the view is created, because onViewCreated starts the
 * first load.
 */
package com.cyletec.precheckin.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.adapter.RVSearchNearByVenueListAdapter;
import com.cyletec.precheckin.api.venue.VenueAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.foursquare.FoursquareParam;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.cyletec.precheckin.model.BusObject;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.model.VenueList;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.FoursquareUtil;
import com.cyletec.precheckin.util.ListUtil;
import com.cyletec.precheckin.util.MessageUtil;
import com.cyletec.precheckin.util.NetworkUtil;
import com.cyletec.precheckin.util.VenuesCacheUtil;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SearchNearByFragment extends Fragment {

	private String TAG = "Sam.SearchNearByFragment";

	private RecyclerView rvSearchResult;
	private LinearLayoutManager llm;
	private Location myLocation;
	private TextView tvNotificationNearby;
	private ProgressBar progressBar;
	private List<Venue> venues;
	private RVSearchNearByVenueListAdapter adapter;
	private Activity activity;
	private int progressId;
	/**
	 * Request types carried inside FoursquareParam: callVenueService uses them to choose the
	 * lookup, and onPostExecute uses them to decide whether to cache.
	 */
	private static int PROGRESS_LOAD_VENUES_BY_LOCATION = 1;
	private static int PROGRESS_LOAD_VENUES_BY_NAME = 2;
	/**
	 * showNearByVenue and doMySearch dereference this without a null check, so it must be injected
	 * before onViewCreated.
	 */
	private TrackingUserLocationService locationTracking;
	private NetworkUtil networkUtil;

	private VenueAPI venueAPI;
	private Bus bus = BusEvent.bus;
	/**
	 * filterVenues is only cleared here, on each category filter event; selectedCategories keeps a
	 * copy of the last category list handed to the adapter.
	 */
	private List<Venue> filterVenues = new ArrayList<Venue>();
	private List<String> selectedCategories = new ArrayList<String>();
	public void setLocationTracking(TrackingUserLocationService locationTracking) {
		this.locationTracking = locationTracking;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search_nearby,container,false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the register call in onViewCreated, so Otto stops delivering events once the
		// views this class touches are gone.
		bus.unregister(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bus.register(this);
		rvSearchResult = (RecyclerView) view.findViewById(R.id.rv_search_nearby_result);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_search_nearby_venue);
		tvNotificationNearby = (TextView) view.findViewById(R.id.tv_notification_nearby);
		tvNotificationNearby.setVisibility(View.INVISIBLE);
		// networkUtil and venueAPI are first created here, so calling showNearByVenue or
		// doMySearch before onViewCreated would hit null fields.
		networkUtil = new NetworkUtil(activity);
		venueAPI = new VenueAPI();
		rvSearchResult.setHasFixedSize(true);
		llm = new LinearLayoutManager(activity);
		rvSearchResult.setLayoutManager(llm);
		rvSearchResult.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Fires on every scroll state change, so a single fling that goes dragging,
				// settling and idle can log the event more than once.
				Analytics.logEvent(activity,getString(R.string.scroll_nearby_on_venue_screen));
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
		// The first nearby load starts as soon as the views are bound.
		showNearByVenue();
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	//load venue nearby to list results
	public void showNearByVenue() {
		// When offline, only the message is shown: no request is made and the progress bar is left
		// as it was.
		if(!networkUtil.isOnline()) {
			MessageUtil.showTextViewMessage(tvNotificationNearby, getResources().getString(R.string.connection_fail));
			return;
		}

		progressBar.setVisibility(View.VISIBLE);
		// A null location (no fix yet) hides the spinner again and asks the user to verify
		// location instead of querying.
		myLocation = locationTracking.getLastestLocation();
        if(myLocation!=null){
			FoursquareParam foursquareParam = new FoursquareParam(PROGRESS_LOAD_VENUES_BY_LOCATION, myLocation.getLatitude(), myLocation.getLongitude());
			asyncTaskCallFourSquareAPI(foursquareParam, activity);
		}else {
			progressBar.setVisibility(View.INVISIBLE);
			MessageUtil.showTextViewMessage(tvNotificationNearby, getResources().getString(R.string.location_verify));
		}
	}

    //load venue do search to list results
	public void doMySearch(String text) {

        if (!networkUtil.isOnline()) {
            MessageUtil.showTextViewMessage(tvNotificationNearby, getResources().getString(R.string.connection_fail));
			return;
        }

		Log.d(getClass().getName(),"doMySearch called with search text: " + text);
		// Unlike showNearByVenue, no spinner is shown here before the call, but onPreExecute shows
		// it once the task starts.
		myLocation = locationTracking.getLastestLocation();
		if(myLocation!=null) {
			FoursquareParam foursquareParam = new FoursquareParam(PROGRESS_LOAD_VENUES_BY_NAME, text, myLocation.getLatitude(), myLocation.getLongitude());
			asyncTaskCallFourSquareAPI(foursquareParam, activity);
		} else
			MessageUtil.showTextViewMessage(tvNotificationNearby, getResources().getString(R.string.location_verify));
	}

	/**
	 * Text filtering is left to the adapter; before the first result arrives there is no adapter
	 * and the call does nothing.
	 */
	public void filterList(String newText) {
		if (adapter != null)
			adapter.filter(newText);
	}

	//call api to get venue according by latitude and longitude
	private void asyncTaskCallFourSquareAPI(final FoursquareParam foursquareParam, final Context context) {

		// onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker.
		// doInBackground reads the captured foursquareParam rather than its params argument, but
		// both hold the same object.
		new AsyncTask<FoursquareParam, VenueList, VenueList>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				tvNotificationNearby.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected VenueList doInBackground(FoursquareParam... params) {
				return callVenueService(foursquareParam, context);
			}

			@Override
			protected void onPostExecute(VenueList result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				// A result counts only if it is non-null, its meta reports success and its list is
				// non-null. An empty list still goes to loadData, which shows the empty message.
				if (result != null && result.meta.success && result.venueObjectList != null) {
				    // Only location results with at least one venue are cached, so empty results
				    // and name searches never overwrite the cache. The key is the request's
				    // coordinates.
				    if (foursquareParam.getType() == PROGRESS_LOAD_VENUES_BY_LOCATION && result.venueObjectList.size() > 0) {
				        saveCache(foursquareParam.getLat(), foursquareParam.getLng(), result, context);
                    }

					venues = result.venueObjectList;
					loadData();
				}else{
					showMessage();
				}
			}
		}.execute(foursquareParam);

	}

	private void loadData(){

		if(venues ==null || venues.size() == 0){
			showMessage();
		}else{
			rvSearchResult.setVisibility(View.VISIBLE);
			tvNotificationNearby.setVisibility(View.GONE);
			// Sorted in place by distance before the adapter sees it.
			ListUtil.sortVenueByDistance(venues);
			// The adapter is created once; later results go through reloadView on the same
			// instance.
			if (adapter == null) {
				adapter = new RVSearchNearByVenueListAdapter(venues, activity);
				rvSearchResult.setAdapter(adapter);
			} else {
				adapter.reloadView(venues);
			}

			// The adapter's own count decides the empty message, so a non-empty venues list can
			// still end up showing it.
			if(adapter.getItemCount() == 0){
				showMessage();
			}
        }
	}

	/**
	 * Runs on the worker thread. An unknown type returns null, which onPostExecute treats as a
	 * failed lookup.
	 */
	private VenueList callVenueService(FoursquareParam foursquareParam, Context context){
	    this.progressId = foursquareParam.getType();
        if(progressId == PROGRESS_LOAD_VENUES_BY_LOCATION){
            return getListVenueNearBy(foursquareParam, context);

        }else if(progressId == PROGRESS_LOAD_VENUES_BY_NAME) {
            return venueAPI.searchNearbyFoursquareByName(foursquareParam.getLat(), foursquareParam.getLng(), foursquareParam.getName());
        }
        return null;
    }

	//load venues by location from cache, or from the API when not cached
	private VenueList getListVenueNearBy(FoursquareParam foursquareParam, Context context) {
		String venuesStr;
        VenueList venueList = null;
        // The file name must match the one in saveCache.
        SharedPreferences settings = context.getSharedPreferences("FOURSQUARE_NEARBY_VENUES", Context.MODE_PRIVATE);
		// A null return means a cache miss for these coordinates, which falls through to the
		// network call; a hit is parsed from JSON instead.
		venuesStr = VenuesCacheUtil.loadVenuesFromCache(settings, foursquareParam.getLat(), foursquareParam.getLng());
		if (venuesStr == null) {
            venueList = venueAPI.getFoursquareNearbyVenue(foursquareParam.getLat(), foursquareParam.getLng());
        } else if(venuesStr!= null){
            venueList = FoursquareUtil.parseJsonToListVenueByGson(venuesStr);
        }

		return venueList;
    }

    /**
     * Serializes the list and stores it with its coordinates. The preferences file name must stay
     * identical to the one read in getListVenueNearBy.
     */
    private void saveCache(Double lat, Double lon, VenueList venueList, Context context) {
        SharedPreferences settings = context.getSharedPreferences("FOURSQUARE_NEARBY_VENUES", Context.MODE_PRIVATE);
        String venuesStr = FoursquareUtil.convertVenueToString(venueList);
        VenuesCacheUtil.saveVenuesToCache(settings, venuesStr, lat, lon);
    }

	//show message when list venue results was empty
    private void showMessage() {
        // getResources throws once the fragment is no longer attached.
        if (!isAdded()) {
            return;
        }
        // The list is hidden so the empty-result text takes its place.
        rvSearchResult.setVisibility(View.GONE);
        tvNotificationNearby.setVisibility(View.VISIBLE);

        MessageUtil.showTextViewMessage(tvNotificationNearby, getResources().getString(R.string.message_empty_nearby_result));
    }

	@Subscribe
	public void filterSelectVenueList(BusObject busObject){
		// A filterVenue event carries a List<String> of categories. It is copied into
		// selectedCategories and applied to the adapter, and it is ignored until the first result
		// has created the adapter.
		if(EventKey.filterVenue.name().equals(busObject.getEventName())){
			if( adapter != null) {
				List<String>searchFilter = (List<String>) busObject.getEventParam();
				selectedCategories.clear();
				selectedCategories.addAll(searchFilter);
				filterVenues.clear();
				adapter.categoriesFilter(selectedCategories);
				// If no venue survives the category filter, the empty message is shown; otherwise
				// the list is made visible again in case an earlier filter hid it.
				if(adapter != null && adapter.getItemCount() == 0) {
					if(isAdded()) {
						showMessage();
					}
				}else {
					rvSearchResult.setVisibility(View.VISIBLE);
					tvNotificationNearby.setVisibility(View.GONE);
				}
			}
		}else if(EventKey.reloadPlaces.name().equals(busObject.getEventName())){
            // A reloadPlaces event whose parameter reads "NEARBY" clears the text filter by
            // filtering with an empty string.
            if(busObject.getEventParam().toString().equals("NEARBY")){
                filterList("");
            }
        }
	}
}
