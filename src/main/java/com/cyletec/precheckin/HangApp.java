/*
 * Application subclass that sets up the Parse backend, Facebook and Twitter login, push and
 * Segment analytics once per process, and then watches every activity lifecycle event. Start and
 * stop callbacks raise two counters whose equality marks a background transition. That transition
 * is logged as an analytics event and recorded in a flag, so the next resume logs a return to the
 * foreground. Three static flags record whether activities with three specific simple class names
 * are alive, and other code reads them through static getters. onCreate also adds one to a launch
 * counter kept in private shared preferences.
 */
package com.cyletec.precheckin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.util.LogH;
import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParsePush;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.segment.analytics.Analytics;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

public class HangApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private static String TAG = "HangApp";
    /**
     * Set to the running application in onCreate, so getInstance returns that object from then on.
     */
    private static HangApp instance;
    private static Context context;
    public  static  final String PREFERENCES_COUNT_INSTALLATION = "count_installation";
    /**
     * Both counters start at zero in onCreate and are never reset afterwards. onActivityStarted
     * raises countResume, and onActivityStopped raises countStop.
     */
    private int countStop;
    private int countResume;
    /**
     * Null until the first background transition, then true after a background log and false after
     * the matching foreground log.
     */
    private Boolean isBackground;
    private SharedPreferences sharedPreferences;

    //Used to activate pushNotification depend of ActivityRunning
    public static Boolean isHangActivityRunning = false;
    public static Boolean isPrecheckinListActivityRunning = false;
    public static Boolean isSearchVenueActivityRunning = false;

    // Used to know the current hang we are on
    static private String hangId = null;

    /**
     * Compared case-insensitively with Activity.getClass().getSimpleName(), so only these exact
     * simple names, in any letter case, set the running flags.
     */
    private String precheckinListActivityName = null;
    private String searchVenueActivityName = null;
    private String hangActivityName = null;


    public static HangApp getInstance(){
        if(instance == null){
            instance = new HangApp();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        countStop = 0;
        countResume = 0;
        isBackground = null;
        precheckinListActivityName = "PreCheckInListActivity";
        hangActivityName = "HangActivity";
        searchVenueActivityName = "SearchVenuesActivity";

        instance = this;
        // Registering this object makes Android call the lifecycle methods below for every
        // activity in the process.
        registerActivityLifecycleCallbacks(this);

        // Parse is initialized first because ParseFacebookUtils, ParseTwitterUtils and ParsePush
        // are used further down.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getAppValue(R.string.parse_app_id))
                .clientKey(getAppValue(R.string.parse_client_key))
                .server(getAppValue(R.string.parse_server_url))
                .build());

        // The Facebook SDK is initialized before ParseFacebookUtils.initialize, which relies on
        // it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        ParseFacebookUtils.initialize(this);
        ParseTwitterUtils.initialize(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));

        TwitterAuthConfig authConfig = new TwitterAuthConfig(
                getString(R.string.twitter_consumer_key),
                getString(R.string.twitter_consumer_secret));

        // The Twitter kits use the same consumer key and secret that were given to
        // ParseTwitterUtils above.
        Fabric.with(this, new Twitter(authConfig), new TweetComposer());

        // Subscription runs in the background, and its success or failure is only logged and never
        // stops startup.
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
                } else {
                    Log.e("com.parse.push", "failed to subscribe for push", e);
                }
            }
        });

        // context must be set before initSegmentAnalytics, which builds the Segment client from
        // it.
        context = getApplicationContext();

        new BusEvent();
        initSegmentAnalytics();

        // Reads the stored count, which is 0 when absent, adds one and writes it back, so a first
        // launch stores 1.
        sharedPreferences =  getSharedPreferences(PREFERENCES_COUNT_INSTALLATION, Context.MODE_PRIVATE);
        int count = sharedPreferences.getInt("count",0);
        count++;
        saveCountInstallation(count);
    }

    /**
     * Registers the client as the library-wide singleton, so later code reaches it without holding
     * a reference.
     */
    private void initSegmentAnalytics() {
        // Create an analytics client with the given context and Segment write key.
        Analytics segmentAnalytics = new Analytics.Builder(context, getString(R.string.SEGMENT_WRITE_KEY)).build();
        // Set the initialized instance as a globally accessible instance.
        Analytics.setSingletonInstance(segmentAnalytics);
    }

    private String getAppValue(int id) {
        return getResources().getString(id);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogH.d(TAG, "onActivityCreated " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogH.d(TAG, "onActivityStarted " + activity.getClass().getSimpleName());
        // Starting a tracked activity marks it running. onActivityResumed sets the same flag
        // again, and only onActivityDestroyed clears it.
        if (activity.getClass().getSimpleName().equalsIgnoreCase(precheckinListActivityName)) {
            isPrecheckinListActivityRunning = true;
        } else if (activity.getClass().getSimpleName().equalsIgnoreCase(hangActivityName)) {
            isHangActivityRunning = true;
        } else if (activity.getClass().getSimpleName().equalsIgnoreCase(searchVenueActivityName)) {
            isSearchVenueActivityRunning = true;
        }
        // Each start is paired with a later stop; when the two counts are equal no activity is
        // visible and the app counts as backgrounded.
        countResume++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogH.d(TAG, "onActivityResumed " + activity.getClass().getName());
        if (activity.getClass().getSimpleName().equalsIgnoreCase(precheckinListActivityName)) {
            isPrecheckinListActivityRunning = true;
        } else if (activity.getClass().getSimpleName().equalsIgnoreCase(hangActivityName)) {
            isHangActivityRunning = true;
        } else if (activity.getClass().getSimpleName().equalsIgnoreCase(searchVenueActivityName)) {
            isSearchVenueActivityRunning = true;
        }
        // With no logged-in Parse user the start counter is forced to 2. Example: one start plus
        // this resume gives countResume 2, so the first stop (countStop 1) logs nothing and the
        // second stop logs the background event.
        if (ParseUser.getCurrentUser() == null) {
            LogH.d(TAG, "user is null");

            countResume = 2;
        }

        // The first resume after launch sees null here and logs no foreground event.
        if ((isBackground != null) && (isBackground)) {
            com.cyletec.precheckin.util.Analytics.logEvent(getApplicationContext(), getString(R.string.app_to_foreground));
            isBackground = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogH.d(TAG, "onActivityPaused " + activity.getClass().getName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogH.d(TAG, "onActivityStopped " + activity.getClass().getName());
        countStop++;
        // Example: two starts and then two stops give counts of 2 and 2, so the second stop logs
        // the event. Later cycles compare cumulative totals.
        if (countResume == countStop) {
            com.cyletec.precheckin.util.Analytics.logEvent(getApplicationContext(), getString(R.string.app_to_background));
            isBackground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LogH.d(TAG, "onActivitySaveInstanceState " + activity.getClass().getName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogH.d(TAG, "onActivityDestroyed " + activity.getClass().getSimpleName());
        if (activity.getClass().getSimpleName().equalsIgnoreCase(precheckinListActivityName)) {
            isPrecheckinListActivityRunning = false;
        } else if (activity.getClass().getSimpleName().equalsIgnoreCase(hangActivityName)) {
            isHangActivityRunning = false;
        } else if (activity.getClass().getSimpleName().equalsIgnoreCase(searchVenueActivityName)) {
            isSearchVenueActivityRunning = false;
        }

        // The close event is logged after any destroy that leaves all three flags false, including
        // the destroy of an untracked activity.
        if (!isSearchVenueActivityRunning && !isHangActivityRunning && !isPrecheckinListActivityRunning) {
            com.cyletec.precheckin.util.Analytics.logEvent(getApplicationContext(), getString(R.string.app_close));
        }
    }

    public static Boolean getIsHangActivityRunning() {
        return isHangActivityRunning;
    }

    public static Boolean getIsPrecheckinListActivityRunning() {
        return isPrecheckinListActivityRunning;
    }

    public static Boolean getIsSearchVenueActivityRunning() {
        return isSearchVenueActivityRunning;
    }

    /**
     * The hang id is static and shared across the process, and it stays null until setHangId
     * writes it.
     */
    public static String getHangId() {
        return HangApp.hangId;
    }

    public void setHangId(String hangId) {
        HangApp.hangId = hangId;
    }

    /**
     * commit writes synchronously on the calling thread, here the main thread during onCreate, and
     * its result is ignored.
     */
    private void saveCountInstallation(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("count",count);
        LogH.d("","count "+count);
        editor.commit();
    }
}
