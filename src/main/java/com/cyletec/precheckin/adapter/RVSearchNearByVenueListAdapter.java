/*
 * Shows nearby venues on the venue search screen, one row per venue with its name, distance,
 * address and a category icon. The adapter keeps a full venue set and a visible subset. filter,
 * categoriesFilter and reloadView each store their input and then rebuild the subset, first by
 * search text and then by category. Each row holder keeps its bound venue and the activity. A tap
 * on the text block or icon opens the venue detail dialog, and a tap on the Foursquare icon opens
 * a web view when the venue has a Foursquare id.
 */
package com.cyletec.precheckin.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.activity.SearchVenuesActivity;
import com.cyletec.precheckin.fragment.WebviewFragment;
import com.cyletec.precheckin.model.Category;
import com.cyletec.precheckin.model.CategoryKey;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Recycler view. Venue Search screen
 */
public class RVSearchNearByVenueListAdapter extends RecyclerView.Adapter<RVSearchNearByVenueListAdapter.ViewHolder> {
    /**
     * itemsData holds the rows currently shown; allVenues holds the full unfiltered set that every
     * filter pass starts from.
     */
    private List<Venue> itemsData = new ArrayList<>();
    private List<Venue> allVenues = new ArrayList<>();
    /**
     * Last search text passed to filter; empty means no text filtering. It is kept so that a later
     * category change reapplies it.
     */
    private String charText = "";
    /**
     * Category names as given by CategoryKey.name(); an empty list or one containing AllCategories
     * turns category filtering off.
     */
    private List<String> selectedCategories = new ArrayList<>();
    private Activity activity;

    /**
     * The given list becomes the visible list itself, not a copy, so each filter pass clears and
     * refills the caller's list; allVenues gets its own copy of the starting venues.
     */
    public RVSearchNearByVenueListAdapter(List<Venue> itemsData, Activity activity) {
        this.itemsData = itemsData;
        this.activity = activity;
        allVenues.addAll(itemsData);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cv_nearby_venues_list, null);
        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        // Each holder gets the adapter's activity, which its click handler needs to open the
        // detail dialog or the Foursquare view.
        viewHolder.setContext(activity);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.txtViewTitle.setText(itemsData.get(position).name);
        setDistanceTextView(viewHolder.txtViewDistance, itemsData.get(position).distance);
        setAddress(viewHolder.txtViewAddress, position);
        setCategoryIcon(viewHolder.icCategory, position);
        // The holder keeps the venue bound at this position, so a click acts on the row's current
        // venue even after the view is recycled.
        viewHolder.bindVenue(itemsData.get(position));
    }

    private void setDistanceTextView(TextView textView, Double distance){
        textView.setText(LocationUtil.getDistanceString(distance));
    }

    private void setAddress(TextView textView, int pos) {
        textView.setText(itemsData.get(pos).formattedAddress);
    }

    private void setCategoryIcon(ImageView imageView, int pos) {
        // The gray pin is the fallback when the venue has no category, no category id, or an id
        // that maps to CategoryKey.Empty.
        Integer drawableId = R.drawable.pin_category_gray;
        Category category = itemsData.get(pos).category;
        if (category != null && category.categoryId != null){
            CategoryKey categoryKey = CategoryKey.fromCode(category.categoryId);
            if (categoryKey != CategoryKey.Empty) {
                drawableId = categoryKey.getDrawableId();
            }
        }
        imageView.setImageResource(drawableId);
    }

    @Override
    public int getItemCount() {
        return itemsData.size();
    }

    /**
     * Stores the text and reruns both filters, so the current category selection stays in force.
     */
    public void filter(String charText) {
        this.charText = charText;
        mergerFilter();
    }

    /**
     * The list is held by reference, so changes the caller makes to it later take effect on the
     * next filter pass.
     */
    public void categoriesFilter(List<String> selectedCategories) {
        this.selectedCategories = selectedCategories;
        mergerFilter();
    }

    /**
     * Rebuilds the visible rows from the full set: text filter first, then category filter, then
     * one full refresh. Both filters always start from allVenues, so loosening either one brings
     * venues back.
     */
    private void mergerFilter() {
        List<Venue> venueList = new ArrayList<>();
        // Clearing first is required because the rebuild appends into this same list; without it
        // rows would be duplicated.
        itemsData.clear();

        if (charText.length() == 0) {
            venueList.addAll(allVenues);
        } else {
            for (Venue venue : allVenues) {
                // Case-insensitive substring match on the trimmed name and text; for example, the
                // text " Cafe " becomes "cafe" and matches a venue named "Central Cafe". Every
                // venue needs a non-null name here.
                if (venue.name.toLowerCase().trim().contains(charText.toLowerCase().trim())) {
                    venueList.add(venue);
                }
            }
        }

        if (selectedCategories.isEmpty() || selectedCategories.contains(CategoryKey.AllCategories.name())) {
            itemsData.addAll(venueList);
        } else {
            for (Venue venue : venueList) {
                // Once a specific category is selected, venues without a category are dropped;
                // otherwise the id is mapped to its CategoryKey and compared by enum name.
                if (venue != null && venue.category != null && selectedCategories.contains(CategoryKey.fromCode(venue.category.categoryId).name())) {
                    itemsData.add(venue);
                }
            }
        }

        // Uses one full refresh rather than per-item notifications, since the rows can change in
        // any way.
        notifyDataSetChanged();
    }

    /**
     * Replaces the full set and reapplies the stored text and categories, so new results arrive
     * already filtered.
     */
    public void reloadView(List<Venue> venues) {
        allVenues.clear();
        allVenues.addAll(venues);
        mergerFilter();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtViewTitle;
        public TextView txtViewDistance;
        public TextView txtViewAddress;
        private ImageView icCategory;
        private ImageView foursquareIcon;
        private LinearLayout linearLayoutTextView;
        private Activity activity;

        /**
         * Venue of the row as last bound; null until onBindViewHolder runs.
         */
        private Venue venueitem;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            txtViewTitle = (TextView) itemLayoutView.findViewById(R.id.txtnamevenue);
            txtViewDistance = (TextView) itemLayoutView.findViewById(R.id.txtdistance);
            txtViewAddress = (TextView) itemLayoutView.findViewById(R.id.txtaddress);
            icCategory = (ImageView) itemLayoutView.findViewById(R.id.icon);
            foursquareIcon = (ImageView) itemLayoutView.findViewById(R.id.foursquare_ico);
            foursquareIcon.setOnClickListener(this);

            icCategory.setOnClickListener(this);

            linearLayoutTextView = (LinearLayout) itemLayoutView.findViewById(R.id.lgtextview);
            linearLayoutTextView.setOnClickListener(this);
        }

        public void bindVenue(Venue venue) {
            venueitem = venue;
        }

        public void setContext(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The Foursquare view opens only for a venue with a non-empty Foursquare id; taps
            // before a venue is bound do nothing.
            if (v == foursquareIcon) {
                if (venueitem != null && venueitem.foursquareId != null && !venueitem.foursquareId.isEmpty()) {
                    linkFoursquare();
                }
            } else if (v == linearLayoutTextView || v == icCategory) {
                if (venueitem != null) {
                    Analytics.logEvent(v.getContext(), v.getContext().getString(R.string.click_nearby_venue_on_venue_screen));

                    // The cast requires the adapter to be built with a SearchVenuesActivity; any
                    // other activity throws ClassCastException here.
                    SearchVenuesActivity searchVenueActivity = (SearchVenuesActivity) activity;
                    searchVenueActivity.showDialogDetailPreCheckin(venueitem);
                }
            }
        }

        /**
         * Opens a WebviewFragment dialog with type "foursquare" and the venue's Foursquare id;
         * nothing is shown when no activity was set.
         */
        private void linkFoursquare() {
            Bundle args = new Bundle();
            args.putString("type", "foursquare");
            args.putString("venueId", venueitem.foursquareId);

            WebviewFragment webviewFragment = new WebviewFragment();
            webviewFragment.setArguments(args);
            if (activity != null) {
                FragmentActivity fragmentActivity = (FragmentActivity) activity;
                webviewFragment.show(fragmentActivity.getSupportFragmentManager(), "dialog");
            }
        }
    }
}
