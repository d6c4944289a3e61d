/*
 * Runs the main screen: a two-tab pager (list and map), a left menu drawer, a right filter drawer,
 * and a web view for the terms and privacy pages. onCreate starts and binds the location service.
 * Once it connects, loadData builds the pager around that service, mServiceBound is set, and a
 * handler message replays the push bundle kept from the launch intent. handleActionPush acts on
 * push bundles only when the service is bound, and turns each push action into a bus event. Each
 * Otto subscriber takes a BusObject, so every BusObject posted on the bus reaches all six of them,
 * and each one filters by event name to switch views, update the filter icon, toggle drawers or
 * run the follow request.
 */
package com.cyletec.precheckin.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.adapter.PreCheckInListViewPagerAdapter;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.cyletec.precheckin.model.BusObject;
import com.cyletec.precheckin.model.CategoryKey;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.DatetimeUtil;
import com.cyletec.precheckin.util.ImageUtil;
import com.cyletec.precheckin.util.LogH;
import com.cyletec.precheckin.view.LikeAppPageDialog;
import com.cyletec.precheckin.widget.NonSwipeableViewPager;
import com.cyletec.precheckin.widget.SlidingTabLayout;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PreCheckInListActivity extends AppCompatActivity implements DrawerLayout.DrawerListener {
    /**
     * Shared bus instance. It is registered in onCreate and unregistered in onDestroy, so the
     * subscribers receive events only between those two calls.
     */
    private Bus bus = BusEvent.bus;

    public static final String action_create = "create";
    public static final String action_update = "updated";
    public static final String action_deleted = "deleted";
    /**
     * Holds the preCheckinId from the last push handled with isForeGroundActivity false; pushes
     * handled while the app is in use leave it unchanged.
     */
    public String preCheckInObjectPush = null;

    /**
     * Message code that onServiceConnected sends to handle, so the stored push bundle is processed
     * after the pager exists.
     */
    private final int DONE_LOAD_LOCATION_SERVICE = 0x01;

    /**
     * Matches the two entries of Titles (list, map) and is passed to the pager adapter.
     */
    private static final int NUMBER_OF_TABS = 2;
    private static final String TAG = "Hang.PreCheckInListActivity";
    private TrackingUserLocationService locationTracking = null;

    /**
     * Guards handleActionPush. It turns true only after loadData has assigned pager, so push
     * handling never reaches a pager that has not been set up.
     */
    private boolean mServiceBound = false;

    // Titles of the individual Tabs
    private CharSequence Titles[];
    private NonSwipeableViewPager pager;
    private SlidingTabLayout tabs;
    private ProgressBar progressBar;

    // Toolbar
    private ImageButton btnFilter;
    private TextView lableTitle;
    private ImageView iconApp;

    private DrawerLayout drawerLayout;

    // Push data received with the intent
    private Bundle bundlePushReceive;
    /**
     * False for bundles from the launch intent or onNewIntent, true for bundles from the in-app
     * bus event; it decides whether handling also records the id and jumps to tab 0.
     */
    private Boolean isForeGroundActivity;

    // Policy or terms view
    private WebView webView;
    private View webViewWrapper;

    /**
     * startService keeps the service running on its own, and bindService with BIND_AUTO_CREATE
     * gives this activity a handle to it; the result arrives later, in mServiceConnection.
     */
    private void runServiceLocation() {
        Intent serviceIntent = new Intent(this, TrackingUserLocationService.class);
        startService(serviceIntent);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be the service's HangBinder; its getService gives the instance that
            // the adapter and the location check use.
            TrackingUserLocationService.HangBinder myBinder = (TrackingUserLocationService.HangBinder) service;
            locationTracking = myBinder.getService();
            // loadData runs before mServiceBound is set, so pager and tabs exist by the time any
            // push is handled.
            loadData();
            // A missing last location means the service has nothing to show yet, so the user is
            // offered the system location settings.
            if (null == locationTracking.getLastestLocation()) {
                showSettingsAlert();
            }
            // The flag is set before the message is sent, so handleActionPush passes its bound
            // check when the handler runs it on the next loop pass.
            mServiceBound = true;
            handle.sendEmptyMessage(DONE_LOAD_LOCATION_SERVICE);
        }
    };

    /**
     * "Settings" opens the system location-source settings screen; "Cancel" only dismisses the
     * dialog, and the screen keeps working without a location.
     */
    private void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PreCheckInListActivity.this);
        alertDialog.setTitle(getResources().getString(R.string.disable_location_title));
        alertDialog.setMessage(getResources().getString(R.string.disable_location_msg));
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                PreCheckInListActivity.this.startActivity(intent);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogH.d(TAG, "Hang Pre activity opening ");
        checkForUpdates();
        // Registration happens before the views are inflated; subscribers that touch views assume
        // onCreate has finished.
        bus.register(this);
        setContentView(R.layout.activity_pre_check_in_list);

        // Titles for the Tabs
        Titles = new CharSequence[]{getResources().getString(R.string.list_tab), getResources().getString(R.string.map_tab)};

        // Toolbar
        Toolbar toolbar = ((Toolbar) findViewById(R.id.tool_bar));
        setSupportActionBar(toolbar);
        ImageButton iconBack = (ImageButton) findViewById(R.id.icon_back);
        // INVISIBLE rather than GONE keeps the icon's space in the toolbar layout.
        iconBack.setVisibility(View.INVISIBLE);
        iconApp = (ImageView) findViewById(R.id.icon_app);
        ImageUtil.picassoLoadImage(iconApp, R.mipmap.hang);
        lableTitle = (TextView) findViewById(R.id.screenTitle);
        ImageButton btnMenu = (ImageButton) findViewById(R.id.icon_menu);
        ImageUtil.picassoLoadImage(btnMenu, R.drawable.btn_menu_54);
        btnFilter = (ImageButton) findViewById(R.id.icon_filter);
        ImageUtil.picassoLoadImage(btnFilter, R.drawable.btn_flter_54);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toogleDrawer(Gravity.LEFT);
                Analytics.logEvent(getApplicationContext(), getString(R.string.view_on_option_screen));
            }
        });
        // The filter button only opens or closes the right drawer; the filter result comes back
        // through the filterListAndMap event.
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toogleDrawer(Gravity.RIGHT);
            }
        });

        // The pager is not built here; it waits for the service connection, because the adapter
        // needs the location service.
        runServiceLocation();

        /**
         * Get bundle when by Push
         */
        // A bundle given at launch is kept until the service binds, because handleActionPush needs
        // mServiceBound.
        bundlePushReceive = getIntent().getExtras();
        // A launch bundle is treated as a push that opened the app, so when it is processed the id
        // is recorded and tab 0 is shown.
        isForeGroundActivity = false;
        /**
         * Drawer
         */
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Of the listener callbacks, only onDrawerClosed does any work.
        drawerLayout.setDrawerListener(this);

        /**
         * Left menu: each entry closes the drawer and posts or starts what its screen expects
         */
        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toogleDrawer(Gravity.LEFT);
                switch (v.getId()) {
                    // "Current" and "History" only post events; setUIWhenUserReloadList in this
                    // activity and any other subscribers react to them.
                    case R.id.menu_current:
                        BusEvent.postWithParam(EventKey.reloadCurrentPreCheckIn.name(), null);
                        break;
                    case R.id.menu_history:
                        BusEvent.postWithParam(EventKey.reloadOldPreCheckIn.name(), null);
                        break;
                    case R.id.menu_invite_friends:
                        startActivity(new Intent(PreCheckInListActivity.this, InviteFriendsActivity.class));
                        break;
                    case R.id.menu_terms_of_service:
                        // The parameter 1 selects the terms page, and any other value (2 here)
                        // selects the privacy policy in setUIWhenUserReloadList.
                        BusEvent.postWithParam(EventKey.showTermsOrPolicy.name(), 1);
                        break;
                    case R.id.menu_privacy_policy:
                        BusEvent.postWithParam(EventKey.showTermsOrPolicy.name(), 2);
                        break;
                }
            }
        };
        findViewById(R.id.menu_current).setOnClickListener(menuListener);
        findViewById(R.id.menu_history).setOnClickListener(menuListener);
        findViewById(R.id.menu_invite_friends).setOnClickListener(menuListener);
        findViewById(R.id.menu_terms_of_service).setOnClickListener(menuListener);
        findViewById(R.id.menu_privacy_policy).setOnClickListener(menuListener);

        /**
         * View Term of service and Policy
         */
        webView = (WebView) findViewById(R.id.web_view);
        webViewWrapper = findViewById(R.id.web_view_wrapper);
        // The chrome client drives the progress bar. A plain WebViewClient makes links load inside
        // this web view instead of an external browser.
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with overview mode and a wide viewport, the smallest initial scale lets a page
        // open zoomed out to fit the screen width.
        webView.setInitialScale(1);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // MULTIPLY tints the indeterminate spinner with the primary colour.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogH.d(TAG, "Called onResume");
        // Crash reporting is registered on every resume, while the update check runs once in
        // onCreate.
        checkForCrashes();
        DatetimeUtil.loadDateTimePattern(getBaseContext());
    }

    @Override
    public void onNewIntent(Intent intent) {
        LogH.d(TAG, "Called onNewIntent");
        // The new bundle replaces the stored one. If the service is not bound yet, this call does
        // nothing, but the handler message later processes the stored, newer bundle.
        bundlePushReceive = intent.getExtras();
        isForeGroundActivity = false;
        handleActionPush(bundlePushReceive, isForeGroundActivity);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Only closing the filter panel posts closeFilterDrawer; closing the left menu posts
        // nothing.
        if (drawerView.getId() == R.id.filter_panel) {
            BusEvent.postWithParam(EventKey.closeFilterDrawer.name(), null);
        }
    }

    /**
     * Built during construction on the main thread, so messages run on the UI thread. It reads the
     * fields at run time, so the latest stored bundle and flag are used.
     */
    private Handler handle = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == DONE_LOAD_LOCATION_SERVICE) {
                handleActionPush(bundlePushReceive, isForeGroundActivity);
            }
            // Every message is reported as handled, including unknown codes.
            return true;
        }
    });



    /**
     * Opens the drawer on the given side if it is closed, otherwise closes it. The toolbar
     * buttons, menu entries, back key and the bus all use it.
     */
    public void toogleDrawer(int gravity) {
        if (!drawerLayout.isDrawerOpen(gravity)) {
            drawerLayout.openDrawer(gravity);
        } else {
            drawerLayout.closeDrawer(gravity);
        }
    }

    /**
     * Called from onServiceConnected. Each new connection builds a new adapter that carries the
     * current location service.
     */
    public void loadData() {
        // Creating The PreCheckInListViewPagerAdapter and Passing Fragment Manager, Titles fot the Tabs and Number Of Tabs.
        PreCheckInListViewPagerAdapter adapter = new
                PreCheckInListViewPagerAdapter(getSupportFragmentManager(), Titles, NUMBER_OF_TABS, "PreCheckInList");
        adapter.setLocationTracking(locationTracking);
        // ViewPager
        pager = (NonSwipeableViewPager) findViewById(R.id.pager);
        // With only two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // rebuild the list or the map.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);

        // Assiging the Sliding Tab Layout View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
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
        // Showing the map tab asks for its pin colour guide, which the map fragment shows only once.
        tabs.setOnPageChangeListener(new android.support.v4.view.ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    BusEvent.postWithParam(EventKey.showMapPinsColorIntroduce.name(), null);
                }
            }
        });
        Analytics.logEvent(this, getString(R.string.view_friends_precheckin_list));
    }

    @Subscribe
    public void setUIWhenUserReloadList(BusObject busObject) {
        if (busObject.getEventName().equals(EventKey.reloadCurrentPreCheckIn.name())) {
            iconApp.setVisibility(View.VISIBLE);
            lableTitle.setVisibility(View.GONE);
            ImageUtil.picassoLoadImage(iconApp, R.mipmap.hang);
            pager.setCurrentItem(0);
            pager.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.VISIBLE);
            btnFilter.setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, findViewById(R.id.filter_panel));
            webView.setVisibility(View.GONE);
            webViewWrapper.setVisibility(View.GONE);
        } else if (busObject.getEventName().equals(EventKey.reloadOldPreCheckIn.name())) {
            iconApp.setVisibility(View.GONE);
            lableTitle.setText(getString(R.string.history));
            lableTitle.setVisibility(View.VISIBLE);
            pager.setCurrentItem(0);
            pager.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.GONE);
            btnFilter.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.filter_panel));
            webView.setVisibility(View.GONE);
            webViewWrapper.setVisibility(View.GONE);
        } else if (busObject.getEventName().equals(EventKey.showTermsOrPolicy.name())) {
            iconApp.setVisibility(View.GONE);
            lableTitle.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            btnFilter.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.filter_panel));
            webView.setVisibility(View.VISIBLE);
            webViewWrapper.setVisibility(View.VISIBLE);
            // The parameter must be an Integer: 1 loads the terms URL, and any other value loads
            // the privacy policy URL.
            int type = (int)busObject.getEventParam();
            if(1 == type){
                lableTitle.setText(getString(R.string.terms_of_service));
                webView.loadUrl(getString(R.string.terms_of_service_url));
            } else {
                lableTitle.setText(getString(R.string.privacy_policy));
                webView.loadUrl(getString(R.string.privacy_policy_url));
            }
        }
    }

    @Subscribe
    public void updateListIfUserUsingApp(final BusObject busObject) {
        if (busObject.getEventName().equals(EventKey.updateListPreCheckInsIfUsingApp.name())) {
            Bundle bundleIntent = (Bundle) busObject.getEventParam();
            handleActionPush(bundleIntent, true);
            bundlePushReceive = bundleIntent;
            isForeGroundActivity = true;
        }
    }

    @Subscribe
    public void reloadFriendsList(final BusObject busObject) {
        if (busObject.getEventName().equals(EventKey.reloadListPreCheckInIfReceivePush.name())) {
            String precheckinId = (String) busObject.getEventParam();
            // A push that asks for a reload with a non-null id is turned into deletePreCheckIn for
            // that id; a null id is ignored.
            if (null != precheckinId) {
                BusEvent.postWithParam(EventKey.deletePreCheckIn.name(), precheckinId);
            }
        }
    }

    @Subscribe
    public void setFilterPreCheckIns(final BusObject busObject) {
        if (busObject.getEventName().equals(EventKey.filterListAndMap.name())) {
            // Element 0 is the tracking choice and the rest are categories, so the list must have
            // at least one element. For ["All", "AllCategories"], the plain icon is shown; for
            // ["All", "Food"], the highlighted icon is shown.
            List<String> selectedItems = (List<String>) busObject.getEventParam();
            String trackingSelected = selectedItems.get(0);
            List<String> checkedCategory = new ArrayList<>();
            checkedCategory.addAll(selectedItems);
            checkedCategory.remove(0);
            if (trackingSelected.equals(CategoryKey.All.name())
                    && checkedCategory.contains(CategoryKey.AllCategories.name())) {
                ImageUtil.picassoLoadImage(btnFilter, R.drawable.btn_flter_54);
            } else {
                ImageUtil.picassoLoadImage(btnFilter, R.drawable.btn_fllter_on);
            }
            // The filter drawer is open when it sends its selection, so this toggle closes it.
            toogleDrawer(Gravity.RIGHT);
        }
    }

    @Subscribe
    public void toogleDrawer(BusObject busObject) {
        if (EventKey.toggleListDrawer.name().equals(busObject.getEventName())) {
            // The parameter must be an Integer gravity such as Gravity.LEFT or Gravity.RIGHT.
            toogleDrawer((int)busObject.getEventParam());
        }
    }

    @Subscribe
    public void showLikeDialog(final BusObject busObejct) {
        if (busObejct.getEventName().equals(EventKey.reloadListPreCheckInsWhenAdd.name())) {
            // The network calls run on a background thread, and onPostExecute runs on the UI
            // thread. The dialog appears only when the user was not following yet and the follow
            // call returned true; an existing follow returns false.
            new AsyncTask<Void, Void, Boolean>() {

                protected Boolean doInBackground(Void... params) {
                    // like HangTheApp
                    UserAPI userAPI = UserAPI.newInstance(RequestType.DEFAULT, null, null);
                    if (!userAPI.isFollowedHangApp()) {
                        return userAPI.followHangApp();
                    } else {
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    super.onPostExecute(isSuccess);
                    if (isSuccess) {
                        LikeAppPageDialog likeAppPageDialog = new LikeAppPageDialog();
                        likeAppPageDialog.show(getFragmentManager(), "Dialog");
                    }
                }
            }.execute();
        }
    }

    /**
     * Acts only on a non-null bundle while the service is bound. "tab_me" only selects tab 0.
     * Otherwise "message_id" must hold JSON with "action". Example:
     * {"action":"JOIN","preCheckinId":"42"} arriving from a notification records "42", shows tab 0
     * and posts joinPreCheckIn with "42". Malformed JSON, or a missing "action" (getString
     * throws), ends in the catch.
     */
    private void handleActionPush(Bundle bundleIntent, Boolean isForeGroundActivity) {
        try {
            if (null != bundleIntent && mServiceBound) {
                if (bundleIntent.getBoolean("tab_me")) {
                    pager.setCurrentItem(0);
                } else {
                    String msg = bundleIntent.getString("message_id");
                    if (null != msg) {
                        JSONObject jsondata = new JSONObject(msg);
                        String action = jsondata.getString("action");
                        if (null != action && !action.isEmpty()) {
                            if (!isForeGroundActivity) {
                                preCheckInObjectPush = jsondata.optString("preCheckinId");
                                pager.setCurrentItem(0);
                            }
                            filterFollowActionPush(action, jsondata);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Actions match case-insensitively to one of four events, each carrying the preCheckinId; any
     * other action posts nothing.
     */
    private void filterFollowActionPush(String action, JSONObject jsondata) {
        if (null != action && !action.isEmpty()) {
            // get precheckinId when user tab to item
            String precheckinId = jsondata.optString("preCheckinId");
            if (action.equalsIgnoreCase("JOIN")) {
                // refresh and show toast: friend Joined post
                BusEvent.postWithParam(EventKey.joinPreCheckIn.name(), precheckinId);
            } else if (action.equalsIgnoreCase("EDIT_DATETIME")) {
                // re-load and show toast: friends updated time
                BusEvent.postWithParam(EventKey.updateTime.name(), precheckinId);
            } else if (action.equalsIgnoreCase("PRECHECKIN")) {
                // re-load list: friends post new precheckin
                BusEvent.postWithParam(EventKey.createPreCheckIn.name(), precheckinId);
            } else if (action.equalsIgnoreCase("DELETE")) {
                // re-load list: friends delete precheckin
                BusEvent.postWithParam(EventKey.deletePreCheckIn.name(), precheckinId);
            }
        }

    }

    protected void checkForCrashes() {
        // Uses the same app id resource as checkForUpdates; the library reports stored crashes
        // when registered.
        CrashManager.register(this, getString(R.string.hockeyapp_app_id));
    }

    protected void checkForUpdates() {
        UpdateManager.register(this, getString(R.string.hockeyapp_app_id));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering first stops bus events from reaching views that are being torn down.
        bus.unregister(this);
        // onCreate bound the service, so the connection is unbound whether or not it is connected
        // now.
        unbindService(mServiceConnection);
        // Cleared so a late handler message cannot pass the check in handleActionPush.
        mServiceBound = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                toogleDrawer(Gravity.LEFT);
                return true;
            } else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                toogleDrawer(Gravity.RIGHT);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar shows while a page loads and hides when progress reaches 100.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            }

            super.onProgressChanged(view, newProgress);

            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
