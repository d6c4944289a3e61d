/*
 * Lists trending Foursquare venues near the user's last known location and narrows them by search
 * text or category. Each onResume checks the network and location, then fetches venues on a
 * background task; the result is de-duplicated, sorted by distance and shown through one adapter
 * that is created on the first load and reloaded afterwards. Search text arrives through
 * doMySearch, while category filters and resets arrive as Otto bus events received between
 * onViewCreated and onDestroyView. setLocationTracking must be called before the fragment resumes,
 * because the fetch reads the last location from it without a null check.
 */
package com.cyletec.precheckin.fragment;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.adapter.RVSearchTrendingVenueListAdapter;
import com.cyletec.precheckin.api.venue.VenueAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.foursquare.FoursquareParam;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.cyletec.precheckin.model.BusObject;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.model.VenueList;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.ListUtil;
import com.cyletec.precheckin.util.MessageUtil;
import com.cyletec.precheckin.util.NetworkUtil;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Initializing view on search result tab
 */
public class SearchFoursquareTrendingFragment extends Fragment
{
    private RecyclerView rvSearchResult;
    private TextView tvEmptyNotification;
    private LinearLayoutManager llm;
    private VenueAPI venueAPI;
    private NetworkUtil networkUtil;
    private TrackingUserLocationService locationTracking;
    private Location myLocation;
    private Activity activity;
    private List<Venue> venues;
    private RVSearchTrendingVenueListAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Shared event bus; registered in onViewCreated and unregistered in onDestroyView, so
     * filterVenue only receives events while the view exists.
     */
    private Bus bus = BusEvent.bus;
    private List<Venue> filterVenues = new ArrayList<>();
    /**
     * Holds the category list from the last filterVenue event.
     */
    private List<String> selectedCategories = new ArrayList<>();

    public void setLocationTracking(TrackingUserLocationService locationTracking) {
        this.locationTracking = locationTracking;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the Context for NetworkUtil, the layout manager, the adapter and analytics
        // calls.
        this.activity = activity;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_foursquare_trending, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bus.unregister(this);
    }

    @Override public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Register bus event listener
        bus.register(this);
        rvSearchResult = (RecyclerView)view.findViewById(R.id.rv_search_foursquare_trending);
        progressBar = (ProgressBar)view.findViewById(R.id.pb_search_foursquare_trending);
        tvEmptyNotification = (TextView)view.findViewById(R.id.tv_notification_trending);
        networkUtil = new NetworkUtil(activity);

        rvSearchResult.setHasFixedSize(true);
        llm = new LinearLayoutManager(activity);
        rvSearchResult.setLayoutManager(llm);
        // Logs an analytics event on every scroll state change, so one fling can log several.
        rvSearchResult.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Analytics.logEvent(activity, getString(R.string.scroll_trending_on_venue_sreen));
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Tints the spinner with the app's primary colour; it stays hidden until a fetch starts.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(com.cyletec.precheckin.R
                .color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.INVISIBLE);

        venueAPI = new VenueAPI();
    }

    @Override public void onResume() {
        super.onResume();
        // Refetches each time the fragment resumes.
        showFoursquareTrendingVenues();
    }

    public void showFoursquareTrendingVenues() {
        // Offline, only the connection message is shown and nothing is fetched. Online but with no
        // known location, the spinner is hidden again and a location message replaces the list.
        if (networkUtil.isOnline()) {
            progressBar.setVisibility(View.VISIBLE);
            myLocation = locationTracking.getLastestLocation();
            if (myLocation != null) {
                FoursquareParam foursquareParam = new FoursquareParam(0, myLocation.getLatitude(), myLocation
                        .getLongitude());
                asyncTaskCallFourSquareAPI(foursquareParam, activity);
            }else {
                progressBar.setVisibility(View.INVISIBLE);
                MessageUtil.showTextViewMessage(tvEmptyNotification,
                        getResources().getString(R.string.location_verify));
            }
        } else {
            MessageUtil.showTextViewMessage(tvEmptyNotification, getResources().getString(R.string.connection_fail));
        }
    }

    /**
     * Applies the text filter, then shows the list or the empty message based on the adapter's
     * filtered count; nothing changes on screen before the first load creates the adapter.
     */
    public void doMySearch(String query) {
        filterList(query);
        if(adapter != null) {
            if (adapter.getItemCount() == 0) {
                if (isAdded())
                    showMessage();
            } else {
                rvSearchResult.setVisibility(View.VISIBLE);
                tvEmptyNotification.setVisibility(View.GONE);
            }
        }
    }

    public void filterList(String newText) {
        if(adapter != null)
            adapter.filter(newText);
    }

    private void asyncTaskCallFourSquareAPI(final FoursquareParam foursquareParam, final Activity activity) {
        AsyncTask<FoursquareParam, VenueList, VenueList> task = new AsyncTask<FoursquareParam, VenueList,
                VenueList>() {

            @Override protected void onPreExecute() {
                super.onPreExecute();

                tvEmptyNotification.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override protected VenueList doInBackground(FoursquareParam... params) {
                // Uses the foursquareParam captured from the enclosing method; the varargs passed
                // to execute are not read.
                return callFoursquareAPI(foursquareParam);
            }

            @Override protected void onPostExecute(VenueList result) {
                super.onPostExecute(result);

                progressBar.setVisibility(View.GONE);
                // A result counts only if it exists, its meta reports success and it carries a
                // venue list; anything else shows the empty message.
                if (result != null && result.meta.success && result.venueObjectList != null) {
                    venues = result.venueObjectList;
                    loadData(activity);
                } else {
                    showMessage();
                }
            }
        };
        task.execute(foursquareParam);
    }

    private VenueList callFoursquareAPI(FoursquareParam foursquareParam) {
        return venueAPI.getTrendingFoursquareList(foursquareParam.getLat(), foursquareParam.getLng());
    }

    /**
     * Duplicates are removed before sorting by distance. The first load creates and attaches the
     * adapter; later loads pass the new list to reloadView on the same adapter instance.
     */
    private void loadData(Activity activity) {
        if(venues != null && venues.size() != 0) {
            rvSearchResult.setVisibility(View.VISIBLE);
            tvEmptyNotification.setVisibility(View.GONE);
            venues = ListUtil.removeDuplicateVenue(venues);
            ListUtil.sortVenueByDistance(venues);
            //If adapter is null initial adapter
            if (adapter == null) {
                adapter = new RVSearchTrendingVenueListAdapter(venues, activity);
                rvSearchResult.setAdapter(adapter);
            } else {
                adapter.reloadView(venues);
            }
            // The empty message follows the adapter's own count after loading, not the size of
            // venues.
            if (adapter != null && adapter.getItemCount() == 0)
                showMessage();
        } else {
            showMessage();
        }
    }

    private void showMessage() {
        // getResources needs the fragment to be attached, so the message is skipped once it is
        // detached.
        if (isAdded()) {
            rvSearchResult.setVisibility(View.GONE);
            tvEmptyNotification.setVisibility(View.VISIBLE);

            MessageUtil.showTextViewMessage(tvEmptyNotification, getResources().getString(R.string
                    .message_empty_trending_result));
        }
    }

    @Subscribe
    public void filterVenue(BusObject busObject) {
        // A filterVenue event replaces the selected categories with its list and refilters. A
        // reloadPlaces event whose parameter is TRENDING clears the text filter instead. Both are
        // ignored until the adapter exists, and both end by showing the list or the empty message.
        if (EventKey.filterVenue.name().equals(busObject.getEventName())) {
            if (adapter != null) {

                List<String> categories = (List<String>) busObject.getEventParam();
                selectedCategories.clear();
                selectedCategories.addAll(categories);
                filterVenues.clear();
                adapter.categoriesFilter(selectedCategories);
                if (adapter.getItemCount() == 0) {
                    if (isAdded())
                        showMessage();
                } else {
                    rvSearchResult.setVisibility(View.VISIBLE);
                    tvEmptyNotification.setVisibility(View.GONE);
                }
            }

        } else if (EventKey.reloadPlaces.name().equals(busObject.getEventName())) {
            if (busObject.getEventParam().toString().equals("TRENDING")) {
                filterList("");
                if (adapter != null) {
                    if (adapter.getItemCount() == 0) {
                        if (isAdded())
                            showMessage();
                    } else {
                        rvSearchResult.setVisibility(View.VISIBLE);
                        tvEmptyNotification.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

}
