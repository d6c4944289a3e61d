/*
 * Lets the user browse and search venues across three tabs (nearby, trending, my places), filter
 * them from a side drawer, and open a venue detail dialog, including one raised from a push
 * message. onCreate starts and binds the location service; only when it connects does
 * loadTabLayout build the pager and tabs, handle any launch extras and rebuild the options menu,
 * which stays empty until then. Search text and submits go to the fragment on the current tab,
 * while tab changes, filter choices and finish requests travel over the shared Otto bus, which
 * this activity joins in onCreate and leaves in onDestroy.
 */
package com.cyletec.precheckin.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.adapter.PreCheckInListViewPagerAdapter;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.fragment.FilterFragment;
import com.cyletec.precheckin.fragment.SearchFoursquareTrendingFragment;
import com.cyletec.precheckin.fragment.SearchNearByFragment;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.cyletec.precheckin.model.BusObject;
import com.cyletec.precheckin.model.CategoryKey;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.DatetimeUtil;
import com.cyletec.precheckin.util.NetworkUtil;
import com.cyletec.precheckin.util.StringUtil;
import com.cyletec.precheckin.view.VenueDetailDialog;
import com.cyletec.precheckin.widget.SlidingTabLayout;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DrawerListener so that closing the filter drawer can refresh the filter fragment's
 * UI.
 */
public class SearchVenuesActivity extends AppCompatActivity implements DrawerLayout.DrawerListener {

    private SlidingTabLayout tabs;
    private ViewPager pager;
    /**
     * Tab order matters: position 0 is nearby, 1 is trending and 2 is my places, and doMySearch,
     * filterList and the menu visibility checks all test these positions.
     */
    private CharSequence Titles [] = {"NEARBY","TRENDING","MY PLACES"};
    private int numberOfTabs=3;
    private PreCheckInListViewPagerAdapter preCheckInListViewPagerAdapter;
    private MenuItem menuItem;
    private Dialog venueDetailDialog;
    private EditText editText;
    private FilterFragment filterVenueFragment;
    private DrawerLayout drawerLayout;
    private MenuItem menuItemFilter;
    private Bus bus = BusEvent.bus;
    private NetworkUtil networkUtil;
    /**
     * Set from a push message's preCheckinId and reported on back press; it stays null when the
     * activity was not opened from such a message.
     */
    private String precheckinDeletedId = null ;
    /**
     * Stays null until onServiceConnected, so anything that needs it must run from there.
     */
    private TrackingUserLocationService locationTracking = null;
    private boolean mServiceBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_no_state_change);
        // Starting the service as well as binding it lets it keep running after unbind; the bind
        // callback then drives the rest of the setup.
        runServiceLocation();
        // Registered before the layout exists, so a bus event arriving early could reach handlers
        // whose menu items or drawer are still null.
        bus.register(this);

        setContentView(R.layout.activity_search_venues);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_search_venue);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ImageButton btnBack = (ImageButton) findViewById(R.id.ibtn_back);
        btnBack.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Analytics.logEvent(getApplicationContext(), getString(R.string.click_back_on_venue_screen));
                finish();
                overridePendingTransition(R.anim.anim_no_state_change, R.anim.anim_bottom_out);
            }
        });

        // The filter fragment is placed in the drawer panel before the drawer listener is set, so
        // onDrawerClosed can always call it.
        initFilterFragment();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(this);

        networkUtil = new NetworkUtil(this);
    }

    /**
     * Called from onServiceConnected, so the adapter is given a live location service rather than
     * null.
     */
    private void loadTabLayout() {

        // Assigning ViewPager View and setting the adapter
        preCheckInListViewPagerAdapter = new PreCheckInListViewPagerAdapter(getSupportFragmentManager(),Titles,numberOfTabs,"SearchVenues");
        preCheckInListViewPagerAdapter.setLocationTracking(locationTracking);
        pager = (ViewPager) findViewById(R.id.pager_search_venues);
        // A limit of 3 keeps the pages on either side of the current one alive, so all three tabs
        // stay built while switching.
        pager.setOffscreenPageLimit(3);
        Analytics.logScreen(this, "Venue", getString(R.string.view_nearby_by_on_venue_screen));
        preCheckInListViewPagerAdapter.notifyDataSetChanged();
        pager.setAdapter(preCheckInListViewPagerAdapter);

        // Assigning the Sliding Tab Layout View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs_search_venues);
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width

        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.colorAccent);
            }
        });
        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);
        // Launch extras are read here rather than in onCreate because the detail dialog they lead
        // to needs the activity fully set up.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null ){
            handleAction(bundle);
        }
        // The pager now exists, so this makes onCreateOptionsMenu run again and inflate the real
        // menu.
        invalidateOptionsMenu();

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume so date formats follow any settings change made while the
        // activity was in the background.
        DatetimeUtil.loadDateTimePattern(getBaseContext());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu works on the pager and tabs, which exist once the location service has
        // connected; loadTabLayout asks for the menu again then.
        if (pager == null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.menu_search_venues, menu);
        menuItem = menu.findItem(R.id.action_search_venue);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search field is looked up by the support library's own id so the close button can
        // clear it directly.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setQueryHint(getResources().getString(R.string.enter_venue_name));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        editText = (EditText) searchView.findViewById(R.id.search_src_text);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Offline submits are dropped quietly and the keyboard stays open; the method
                // still returns true so the SearchView does not launch its default search intent.
                if(networkUtil.isOnline()) {
                    Log.d(this.getClass().getName(), "onQueryTextSubmit called with newText: " + query);
                    doMySearch(query);
                    hideKeyboard(searchView);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(this.getClass().getName(), "onQueryTextChange called with newText: " + newText);
                // Runs on every keystroke and filters the current tab's list locally, with no
                // network check.
                filterList(newText);
                return true;
            }

        };
        searchView.setOnQueryTextListener(queryTextListener);

        MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(this.getClass().getName(), "onMenuItemActionExpand called.");
                Analytics.logEvent(getApplicationContext(), getString(R.string.click_search_on_venue_screen));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the filter on collapse restores the full list, but only when online;
                // offline the last filter stays applied.
                if(networkUtil.isOnline()) {
                    Log.d(this.getClass().getName(), "onMenuItemActionCollapse called.");
                    filterList("");
                }
                return true; // Return true to collapse action view
            }

        };
        MenuItemCompat.setOnActionExpandListener(menuItem, expandListener);

        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(networkUtil.isOnline()) {
                    Log.d(this.getClass().getName(), "Search close button called.");
                    // Looked up again from the activity view hierarchy before clearing, then the
                    // empty filter and keyboard hide mirror a collapse.
                    editText = (EditText) findViewById(R.id.search_src_text);
                    editText.setText("");
                    filterList("");
                    hideKeyboard(searchView);
                }
            }

        });

        menuItemFilter = menu.findItem(R.id.action_filter_venue);

        // Only the nearby (0) and trending (1) tabs offer filtering; on my places (2) the filter
        // item starts hidden.
        if(pager.getCurrentItem() != 0 && pager.getCurrentItem() != 1) {
            menuItemFilter.setVisible(false);
        }
        menuItemFilter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                toogleDrawer(Gravity.END);
                return true;
            }
        });
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int currentItem) {
                // An open search is collapsed first, which through the collapse listener resets
                // the old tab's filter when online.
                if (menuItem.isActionViewExpanded()) {
                    menuItem.collapseActionView();
                }
                // Posts true for tabs 0 and 1 and false for tab 2; displayVenueMenuItems in this
                // class reads that flag to show or hide search and filter.
                BusEvent.postWithParam(EventKey.displayVenueMenuItems.name(), currentItem != 2);
                // Posts the title of the newly selected tab, for example "TRENDING" for position
                // 1, as the parameter of the reloadPlaces event.
                BusEvent.postWithParam(EventKey.reloadPlaces.name(), Titles[currentItem].toString());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return true;
    }



    /**
     * Sends a submitted query to the current tab's fragment, cast by position; on tab 2 nothing
     * happens.
     */
    private void doMySearch(String query) {
        int position = pager.getCurrentItem();
        if(position == 0) {
            SearchNearByFragment searchNearByFragment = (SearchNearByFragment) preCheckInListViewPagerAdapter.getRegisteredFragment(position);
            searchNearByFragment.doMySearch(query);
        } else if(position == 1){
            SearchFoursquareTrendingFragment searchFoursquareTrendingFragment = (SearchFoursquareTrendingFragment)preCheckInListViewPagerAdapter.getRegisteredFragment(position);
            searchFoursquareTrendingFragment.doMySearch(query);
        }
    }

    private void initFilterFragment() {
        this.filterVenueFragment = FilterFragment.newInstance(FilterFragment.VENUE_FILTER);
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.filter_panel_venue, this.filterVenueFragment);
        fragmentTransaction.commit();
    }

    /**
     * Same position dispatch as doMySearch; on tab 2 typing filters nothing.
     */
    private void filterList(String newText) {
        int position = pager.getCurrentItem();
        if(position == 0) {
            SearchNearByFragment searchNearByFragment = (SearchNearByFragment) preCheckInListViewPagerAdapter.getRegisteredFragment(position);
            searchNearByFragment.filterList(newText);
        } else if (position ==1){
            SearchFoursquareTrendingFragment searchFoursquareTrendingFragment = (SearchFoursquareTrendingFragment)preCheckInListViewPagerAdapter.getRegisteredFragment(position);
            searchFoursquareTrendingFragment.filterList(newText);
        }
    }

    private void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * venueDetailDialog holds only the most recently shown dialog.
     */
    public void showDialogDetailPreCheckin(Venue venue) {
        // Overwrites the field without dismissing an older dialog, so onDestroy can only dismiss
        // the latest one.
        venueDetailDialog = new VenueDetailDialog(this, venue);
        venueDetailDialog.show();
        Analytics.logScreen(getApplication(), "Add Pre-checkin ", getString(R.string.view_add_precheckin_screen));
    }

    /**
     * Variant that also passes a my-places view key and a photo through to the dialog.
     */
    public void showDialogDetailPreCheckin(Venue venue, String myplacesView, Bitmap photo) {
        venueDetailDialog = new VenueDetailDialog(this, venue, myplacesView, photo);
        venueDetailDialog.show();
        Analytics.logScreen(getApplication(), "Add Pre-checkin ", getString(R.string.view_add_precheckin_screen));
    }

    /**
     * Used for push messages, passing the check-in time decoded from the message to the dialog.
     */
    public void showDialogDetailPreCheckinReceivePush(Venue venue, DateTime timeToCheckin) {
        venueDetailDialog = new VenueDetailDialog(this, venue, timeToCheckin);
        venueDetailDialog.show();
        Analytics.logScreen(getApplication(), "Add Pre-checkin", getString(R.string.view_add_precheckin_screen));
    }

    @Subscribe
    public void finishAddPreCheckInMine(BusObject busObject) {
        // Every subscriber gets every BusObject, so each one checks the event name and ignores the
        // rest.
        if(EventKey.finishAddPreCheckInMine.name().equals(busObject.getEventName())){
            finish();
            overridePendingTransition(R.anim.anim_no_state_change, R.anim.anim_bottom_out);
        }

    }

    @Subscribe
    public void finishAddPreCheckInMineIfReceivePush(BusObject busObject) {
        if(EventKey.finishAddPreCheckInIfPushReceive.name().equals(busObject.getEventName())){
            // Opens the list activity on its own tab via the tab_me flag before closing this
            // screen with the slide-out animation.
            Intent intent = new Intent(this, PreCheckInListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("tab_me", true);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.anim_no_state_change, R.anim.anim_bottom_out);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Handles a push that arrives while this activity already exists; a missing extras bundle
        // is ignored by handleAction.
        Bundle bundle = intent.getExtras();
        handleAction(bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports the pre-check-in taken from the push so the list can reload; nothing is posted
        // when the screen was opened normally.
        if(precheckinDeletedId != null) {
            BusEvent.postWithParam(EventKey.reloadListPreCheckInIfReceivePush.name(), precheckinDeletedId );
        }
        overridePendingTransition(R.anim.anim_no_state_change, R.anim.anim_bottom_out);
    }

    /**
     * Expects a message_id extra holding JSON with dateCheckin in seconds and preCheckinId; the
     * analytics event is logged for any non-null bundle, even without message_id. Malformed JSON
     * is only printed, so no dialog appears.
     */
    private void handleAction(Bundle bundle){
        if(bundle != null){
            try {
                String jsonPass = bundle.getString("message_id");
                Analytics.logEvent(getApplicationContext(), getString(R.string.click_push_for_canceled_precheckin));
                if(!StringUtil.isStringNullOrEmpty(jsonPass)) {
                    JSONObject jsonObject = new JSONObject(jsonPass);
                    // optLong gives 0 and optString gives an empty string when a key is missing,
                    // so no JSONException comes from absent fields.
                    long dateCheckin = jsonObject.optLong("dateCheckin");
                    precheckinDeletedId = jsonObject.optString("preCheckinId");
                    // Seconds become milliseconds first, then a DateTime; a null result later
                    // stops the dialog.
                    DateTime datetime = processTimePushNotification(convertMilisecondTime(dateCheckin));
                    getPrecheckinFromId(precheckinDeletedId, datetime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the pre-check-in off the main thread and shows its venue dialog back on the main
     * thread; any failure in the call gives null and no dialog.
     */
    private void getPrecheckinFromId(final String precheckinId, final DateTime datetime) {
        AsyncTask<Void, PreCheckIn, PreCheckIn> getPrecheckinTask = new AsyncTask<Void, PreCheckIn, PreCheckIn>(){
            @Override
            protected PreCheckIn doInBackground(Void... params) {
                PreCheckIn preCheckInObject = null;
                try {
                    PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
                    preCheckInObject = preCheckInAPI.getDetailOfPreCheckIn(precheckinId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return preCheckInObject;
            }

            @Override
            protected void onPostExecute(PreCheckIn preCheckIn) {
                super.onPostExecute(preCheckIn);

                // The dialog needs both the fetched venue and the decoded time; if either is
                // missing the push is dropped without a message.
                if(preCheckIn != null){
                    Venue venueDetail = preCheckIn.venue;
                    if(venueDetail != null && datetime != null){
                        showDialogDetailPreCheckinReceivePush(venueDetail, datetime);
                    }
                }

            }

        };
        getPrecheckinTask.execute();
    }

    /**
     * Returns null if formatting or parsing throws, which the caller treats as no usable time.
     */
    private DateTime processTimePushNotification(long serverTime){
        DatetimeUtil.loadDateTimePattern(this);
        DateTime timePreCheckIn = null;
        try {
            Date serverDate = new Date();
            serverDate.setTime(serverTime);
            // Formats and parses with the same pattern, both in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy'T'HH:mm:ss.SSSZ");
            String gmtDate = sdf.format(serverDate);
            // Replace a trailing "Z" zone designator with "+0000" so the Z pattern can parse it
            Date date = sdf.parse(gmtDate.replaceAll("Z$", "+0000"));
            timePreCheckIn = new DateTime(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timePreCheckIn;
    }

    /**
     * Converts seconds to milliseconds; 1000 is an int but the long operand makes the product
     * long, so 90 gives 90000 with no int overflow.
     */
    private long convertMilisecondTime(long second){
        return 1000 * second;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
        // Dismissing a still-open dialog here keeps it from outliving the activity's window.
        if (venueDetailDialog != null && venueDetailDialog.isShowing()) {
            venueDetailDialog.dismiss();
        }
        // onCreate bound the service, so the connection is unbound whether or not it is connected
        // now.
        unbindService(mServiceConnection);
        mServiceBound = false;
    }
    ///////////////////// OPEN SERVICE START LOCATION /////////////////////////////////
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TrackingUserLocationService.HangBinder myBinder = (TrackingUserLocationService.HangBinder) service;
            locationTracking = myBinder.getService();
            // Tabs load before the location check, so the lists appear even when no location is
            // known yet.
            loadTabLayout();
            if(locationTracking.getLastestLocation() == null) {
                // A null last location is taken as location being off and prompts the user to open
                // location settings.
                showSettingsAlert();
            }
            mServiceBound = true;
        }
    };

    /**
     * Pairs with the unbindService call in onDestroy; BIND_AUTO_CREATE creates the service if
     * starting it had not already done so.
     */
    private void runServiceLocation(){
        Intent intent = new Intent(this, TrackingUserLocationService.class);
        startService(intent);
        bindService(intent,mServiceConnection,Context.BIND_AUTO_CREATE);
    }

    /**
     * Settings opens the system location-source screen; Cancel only closes the alert, leaving the
     * lists without a location.
     */
    private void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getResources().getString(R.string.disable_location_title));

        alertDialog.setMessage(getResources().getString(R.string.disable_location_msg));

        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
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
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // The drawer listener also sees other drawers, so only the venue filter panel refreshes
        // its UI on close.
        if(drawerView.getId() == R.id.filter_panel_venue){
            filterVenueFragment.setFilterUI();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * Opens the drawer at the given side if closed, otherwise closes it; used by the filter item,
     * filterVenue and the back key.
     */
    public void toogleDrawer(int gravity) {
        if(!drawerLayout.isDrawerOpen(gravity)) {
            drawerLayout.openDrawer(gravity);
        } else {
            drawerLayout.closeDrawer(gravity);
        }
    }


    @Subscribe
    public void displayVenueMenuItems(BusObject busObject) {
        if(EventKey.displayVenueMenuItems.name().equals(busObject.getEventName())){
            // The parameter is the Boolean from onPageSelected; a non-Boolean parameter would fail
            // this cast.
            boolean display = (Boolean)busObject.getEventParam();
            menuItem.setVisible(display);
            menuItemFilter.setVisible(display);
            // Hiding the items also locks the filter drawer closed so it can't be swiped open on
            // my places; showing them unlocks it.
            int lockMode = !display ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED;
            drawerLayout.setDrawerLockMode(lockMode, findViewById(R.id.filter_panel_venue));
        }
    }

    /**
     * The "on" icon marks an active category filter and the other marks none.
     */
    private void changeFilterIconColor(boolean isFilter){
        if(isFilter){
            menuItemFilter.setIcon(R.drawable.btn_fllter_on);
        } else {
            menuItemFilter.setIcon(R.drawable.btn_flter_54);
        }
    }

    @Subscribe
    public void filterVenue(BusObject busObject) {
        if(EventKey.filterVenue.name().equals(busObject.getEventName())){
            toogleDrawer(Gravity.END);
            // The event carries the chosen category names; the drawer closes first since the
            // choice was made inside it.
            List<String> listCat = (List<String>) busObject.getEventParam();
            // A list that contains AllCategories means no real filter, so the icon is off; any
            // other list, even an empty one, turns it on.
            changeFilterIconColor(!listCat.contains(CategoryKey.AllCategories.name()));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean treated = false;
        // Back first closes an open filter drawer and is consumed; only otherwise does normal back
        // handling run.
        if(keyCode == KeyEvent.KEYCODE_BACK && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            toogleDrawer(Gravity.RIGHT);
            treated =true;
        } else {
            treated = super.onKeyDown(keyCode, event);
        }
        return treated;
    }
}
