/*
 * Runs the sign-in screen. On creation it starts and binds the location tracking service. When
 * online, it asks the server in a background task whether the account is linked, then either jumps
 * straight to the pre-check-in list or reveals the Facebook and Twitter login buttons. A
 * successful login through Parse stores the user's id on the app object and sends new users to the
 * hello screen. It then pushes profile and friend data to Parse cloud functions, checks whether
 * this device's installation must be tied to the user, and uploads the last known location. One
 * shared progress dialog covers the network steps.
 */
package com.cyletec.precheckin.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.cyletec.precheckin.HangApp;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.device.DeviceUtils;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.fragment.WebviewFragment;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.cyletec.precheckin.repository.user.ParseUserKey;
import com.cyletec.precheckin.service.UserType;
import com.cyletec.precheckin.service.facebook.FacebookService;
import com.cyletec.precheckin.service.twitter.TwitterService;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.LocationUtil;
import com.cyletec.precheckin.util.LogH;
import com.cyletec.precheckin.util.MessageUtil;
import com.cyletec.precheckin.util.NetworkUtil;
import com.cyletec.precheckin.view.ProgressFragment;
import com.cyletec.precheckin.view.TwitterLoginButtonCustom;
import com.facebook.AccessToken;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.squareup.otto.Bus;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class HangActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "Hang.HangActivity";
    /**
     * Shared event bus; registered in onCreate and unregistered in onDestroy, and the two calls
     * must stay paired.
     */
    private Bus bus = BusEvent.bus;
    /**
     * Reply from the installation-check cloud function that triggers saving the installation; any
     * other reply, or an error, only logs.
     */
    private static final String NEW_USER_REPLY = "new_user";
    private NetworkUtil networkUtil;
    private View btnSiginFacebook;
    private TwitterLoginButtonCustom twitterLoginButton;
    /**
     * Stays null until onServiceConnected hands over the bound service, so every reader has to
     * check it first.
     */
    private TrackingUserLocationService locationTracking = null;
    private HangApp hangapp;
    private ProgressFragment progressFragment;
    private View layoutLoginButtons;
    private static final String CLOUD_FUNC_CHECK_USER_LOGIN = "checkUserExistedInstallation";
    private static final String CLOUD_FUNC_UPDATE_FACEBOOK_FRIENDS = "updateFacebookFriends";
    private static final String CLOUD_FUNC_UPDATE_TWITTER_FRIENDS = "updateTwitterFriends";

    /**
     * Set true once the service connects, and false on disconnect or in onDestroy.
     */
    private boolean mServiceBound = false;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the bound service returning its own HangBinder from onBind.
            TrackingUserLocationService.HangBinder myBinder = (TrackingUserLocationService.HangBinder) service;
            locationTracking = myBinder.getService();
            // Location is sent here only when a user is already signed in; otherwise the login
            // callbacks send it once a user exists.
            if (ParseUser.getCurrentUser() != null) {
                saveLocationToServer();
            }
            mServiceBound = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hangapp = HangApp.getInstance();
        // Binding connects asynchronously, so locationTracking may still be null when a quick
        // login finishes; saveLocationToServer allows for that.
        runServiceLocation();
        bus.register(this);
        networkUtil = new NetworkUtil(this);
        initialComponents();
        Analytics.logEvent(this, getString(R.string.view_sign_in_screen));
        // Offline, the link check is skipped and the login buttons are shown at once instead of
        // waiting for a server answer.
        if (networkUtil.isOnline()) {
            // The progress dialog stays up until LinkedCheckForOnBoarding.onPostExecute hides it.
            displayProgressBar(true);
            LinkedCheckForOnBoarding linkedCheckForOnBoarding = new LinkedCheckForOnBoarding();
            linkedCheckForOnBoarding.execute();
        } else {
            MessageUtil.showToastMessage(this, getString(R.string.message_no_internet_connection), 3000);
            displayProgressBar(false);
            layoutLoginButtons.setVisibility(View.VISIBLE);
        }
        // Buttons are wired after the check is started; the task's result is posted back to the
        // main thread, so it arrives only after onCreate returns.
        btnSiginFacebook = findViewById(R.id.btn_signin_facebook);
        btnSiginFacebook.setOnClickListener(this);
        twitterLoginButton = (TwitterLoginButtonCustom) findViewById(R.id.btn_signin_twitter);
        // The Twitter callback is attached only if the device is online at this moment.
        twitterLoginListener();
    }

    private void initialComponents() {
        // Final so both click spans below can pass the same view to viewConditions.
        final TextView textConditions = (TextView) findViewById(R.id.text_conditions);
        SpannableString ss = new SpannableString(getResources().getString(R.string.signin_terms_conditions_2));
        ClickableSpan clickableSpanTerm = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                Analytics.logEvent(getApplication(), getString(R.string.click_term_of_service_on_sign_in_screen));
                viewConditions(textConditions, "termsOfService");
            }

        };
        // Spans use fixed character offsets into the string resource: characters 0 to 15 become
        // the terms link and 21 to 34 the privacy link, each white and bold. If the resource text
        // changes length or language, these ranges must be changed with it, and an end past the
        // string's length makes setSpan throw.
        ss.setSpan(clickableSpanTerm, 0, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                Analytics.logEvent(getApplication(), getString(R.string.click_privacy_policy_on_sign_in_screen));
                viewConditions(textConditions,"privacyPolicy");
            }

        };
        ss.setSpan(clickableSpanPrivacy, 21, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), 21, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 21, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textConditions.setText(ss);
        // Without LinkMovementMethod, taps on the ClickableSpans are not delivered to their
        // onClick.
        textConditions.setMovementMethod(LinkMovementMethod.getInstance());
        layoutLoginButtons = findViewById(R.id.layout_login_buttons);
        // INVISIBLE keeps the layout's space; the buttons are revealed only by the offline path in
        // onCreate or by the link-check result.
        layoutLoginButtons.setVisibility(View.INVISIBLE);
    }

    private void viewConditions(TextView textConditions,String conditionType) {
        // Clears the highlight the tapped span would otherwise leave behind the dialog.
        textConditions.setHighlightColor(Color.TRANSPARENT);
        Bundle bundle = new Bundle();
        // The "type" argument carries which condition text the tapped span asked for,
        // "termsOfService" or "privacyPolicy".
        bundle.putString("type", conditionType);
        FragmentManager fragmentManager = getSupportFragmentManager();
        WebviewFragment webviewFragment = new WebviewFragment();
        webviewFragment.setArguments(bundle);
        webviewFragment.show(fragmentManager, "dialog");
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkForCrashes();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_signin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result is forwarded to both login flows, because either the Facebook login started
        // through Parse or the Twitter button may have launched the returning activity.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        twitterLoginButton.onActivityResult(requestCode, resultCode, data);
    }

    private void siginFacebook(View v) {
        Analytics.logEvent(this, getString(R.string.click_sign_in_with_fb));
        if (networkUtil.isOnline()) {
            displayProgressBar(true);
            // The access token granted for these permissions is the one onBoardingWithFacebook
            // later sends to the friends cloud function.
            List<String> permissions = Arrays.asList("public_profile", "email", "user_friends");
            ParseFacebookUtils.logInWithReadPermissionsInBackground(HangActivity.this, permissions, new LogInCallback() {
                @Override
                public void done(ParseUser parseUser, ParseException e) {
                    LogH.d(TAG, "signin Facebook done");
                    // A null user covers both a cancelled login and an error; the exception is not
                    // inspected, so both show the same cancel dialog.
                    if (parseUser == null) {
                        Analytics.logEvent(HangActivity.this, getString(R.string.failed_login_with_fb));
                        showNotificationCancelSignin(UserType.FACEBOOK);
                        displayProgressBar(false);
                    } else {
                        hangapp.setHangId(parseUser.getObjectId());
                        // New users get the hello screen, which clears this task, while the
                        // profile, installation and location steps below still run from this
                        // callback.
                        if (parseUser.isNew()) {
                            showHello();
                            Analytics.logEvent(HangActivity.this, getString(R.string.onboarding_with_facebook));
                        } else {
                            Analytics.logEvent(HangActivity.this, getString(R.string.successful_login_with_fb));
                        }
                        onBoardingWithFacebook();
                        checkingAndSavingParseInstallation(parseUser);
                        saveLocationToServer();
                    }
                }
            });
        } else {
            MessageUtil.showToastMessage(this, getString(R.string.message_no_internet_connection), 3000);
        }
    }

    private void saveLocationToServer() {
        // The location service may not be bound yet
        Location currentlocation = locationTracking != null ? locationTracking.getLastestLocation() : null;
        if (currentlocation != null) {
            LocationUtil.saveLocationToServer(currentlocation, this);
        } else {
            LogH.d(TAG, "LOCATION IS NULL");
        }
    }

    private void twitterLoginListener() {
        if (networkUtil.isOnline()) {
            twitterLoginButton.setCallback(new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    displayProgressBar(true);
                    LogH.d(TAG, "Login OK");
                    // Passes the Twitter user id, screen name, token and secret so Parse can log
                    // in, or create, the matching Parse user.
                    ParseTwitterUtils.logIn(String.valueOf(result.data.getUserId()), result.data.getUserName(), result.data.getAuthToken().token, result.data.getAuthToken().secret, new LogInCallback() {
                        @Override
                        public void done(final ParseUser parseUser, ParseException e) {
                            if (parseUser == null) {
                                displayProgressBar(false);
                                showNotificationCancelSignin(UserType.TWITTER);
                                return;
                            }
                            hangapp.setHangId(parseUser.getObjectId());
                            // For new users the email is requested asynchronously.
                            // onBoardingWithTwitter runs in both the success and the failure
                            // callback, so the profile update happens whether or not the email
                            // arrives, and showHello does not wait for it.
                            if (parseUser.isNew()) {
                                Analytics.logEvent(HangActivity.this, getString(R.string.onboarding_with_twitter));
                                TwitterAuthClient authClient = new TwitterAuthClient();
                                authClient.requestEmail(Twitter.getSessionManager().getActiveSession(), new Callback<String>() {
                                    @Override
                                    public void success(Result<String> result) {
                                        parseUser.setEmail(result.data);
                                        onBoardingWithTwitter();
                                    }

                                    @Override
                                    public void failure(TwitterException exception) {
                                        onBoardingWithTwitter();
                                        LogH.d(TAG, "Cannot reach Email: " + exception.getMessage());
                                    }
                                });
                                showHello();
                            } else {
                                Analytics.logEvent(HangActivity.this, getString(R.string.successful_login_with_tw));
                                onBoardingWithTwitter();
                            }
                            checkingAndSavingParseInstallation(parseUser);
                            saveLocationToServer();
                        }
                    });
                }

                @Override
                public void failure(TwitterException e) {
                    LogH.d(TAG, "login errors" + e.getMessage());
                    displayProgressBar(false);
                    showNotificationCancelSignin(UserType.TWITTER);
                    Analytics.logEvent(HangActivity.this, getString(R.string.failed_login_with_twitter));
                }
            });
        } else {
            MessageUtil.showToastMessage(this, getString(R.string.message_no_internet_connection), 3000);
        }
    }

    public void checkingAndSavingParseInstallation(final ParseUser user) {
        // The device UUID and the user id go to the server, which decides whether this
        // installation still needs linking.
        final String currentDeviceId = DeviceUtils.getUUID(this);
        Map<String, Object> params = new HashMap<>();
        params.put("id", user.getObjectId());
        params.put("deviceId", currentDeviceId);
        LogH.d(TAG, "deviceId:" + currentDeviceId);
        ParseCloud.callFunctionInBackground(CLOUD_FUNC_CHECK_USER_LOGIN, params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // e is tested first so object is dereferenced only on a successful call; on
                // "new_user" the installation is saved and a first-session event is logged.
                if (e == null && object.toString().equals(NEW_USER_REPLY)) {
                    try {
                        ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
                        LogH.d(TAG, "InstaltionID:" + currentInstallation.getInstallationId());
                        LogH.d(TAG, "ObjectId:" + currentInstallation.getObjectId());
                        saveInstallationParse(currentInstallation, currentDeviceId, user);
                        Analytics.logEvent(getApplicationContext(), getString(R.string.first_session));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    LogH.d(TAG, "User is exist in the database");
                }
            }
        });
    }

    /**
     * Declares Exception so callers must handle it; checkingAndSavingParseInstallation catches and
     * prints it.
     */
    public void saveInstallationParse(ParseInstallation parseInstall, String currentDeviceId, ParseUser user) throws Exception {
        // Null or empty device id, or a null user, saves nothing. saveEventually saves off the
        // main thread and keeps the save until it goes through.
        if (currentDeviceId != null && !currentDeviceId.isEmpty() && user != null) {
            parseInstall.put("deviceId", currentDeviceId);
            parseInstall.put("user", user);
            parseInstall.saveEventually();
        } else {
            LogH.d(TAG, "User and device id still doesn't set");
        }
    }

    private void showNotificationCancelSignin(UserType userType) {
        // Any user type other than FACEBOOK falls to the Twitter message.
        String msg = "";
        if (userType == UserType.FACEBOOK) {
            msg = getResources().getString(R.string.sigin_cancel_facebook_notification);
        } else {
            msg = getResources().getString(R.string.sigin_cancel_twitter_notification);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sigin_cancel_title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void showHello() {
        Intent profileIntent = new Intent(this, HelloActivity.class);
        // NEW_TASK with CLEAR_TASK removes this activity from the back stack, so Back from the
        // hello screen does not return to sign-in.
        profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(profileIntent);
    }

    private void onBoardingWithFacebook() {
        FacebookService facebookService = new FacebookService();
        facebookService.updateUserProfile(this);

        Map<String, Object> params = new HashMap<>();
        // Reads the current Parse user and Facebook token directly; these are set only because it
        // is called after a successful login.
        params.put("user_id", ParseUser.getCurrentUser().getObjectId());
        params.put("access_token", AccessToken.getCurrentAccessToken().getToken());
        ParseCloud.callFunctionInBackground(CLOUD_FUNC_UPDATE_FACEBOOK_FRIENDS, params);
    }

    private void onBoardingWithTwitter() {
        TwitterService twitterService = new TwitterService();
        twitterService.updateUserProfile(this);

        // The Parse Twitter object supplies the screen name, user token and secret, and the
        // consumer key and secret. They are sent to the friends cloud function without a callback,
        // so its outcome is not observed here.
        com.parse.twitter.Twitter currentTwitter = ParseTwitterUtils.getTwitter();
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", ParseUser.getCurrentUser().getObjectId());
        params.put("user_name",currentTwitter.getScreenName());
        params.put("oauth_token", currentTwitter.getAuthToken());
        params.put("token_secret", currentTwitter.getAuthTokenSecret());
        params.put("oauth_consumer_key", currentTwitter.getConsumerKey());
        params.put("consumer_secret", currentTwitter.getConsumerSecret());
        ParseCloud.callFunctionInBackground(CLOUD_FUNC_UPDATE_TWITTER_FRIENDS, params);
    }

    private void displayProgressBar(boolean status) {
        // One ProgressFragment is created lazily and reused for every show and hide.
        if (progressFragment == null){
            progressFragment = new ProgressFragment();
        }
        if (status) {
            progressFragment.show(getSupportFragmentManager(), "dialog");
        } else {
            // Hiding checks isAdded so a dismiss with nothing showing does nothing.
            if (progressFragment.isAdded()) {
                progressFragment.dismiss();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Only the Facebook button uses this listener; the Twitter button reports through its own
        // callback.
        switch (v.getId()) {
            case R.id.btn_signin_facebook: {
                siginFacebook(v);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
        // onCreate bound the service, so the connection is unbound whether or not it is connected
        // now.
        unbindService(mServiceConnection);
        mServiceBound = false;
    }

    private void runServiceLocation() {
        Intent intent = new Intent(this, TrackingUserLocationService.class);
        // Starting the service as well as binding keeps it running after onDestroy unbinds;
        // BIND_AUTO_CREATE creates it if it is not yet running.
        startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Three outcomes: the server's isLinked value, false on HTTP 403, and null on any other
     * failure; onPostExecute branches on all three.
     */
    private class LinkedCheckForOnBoarding extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                UserAPI userAPI = UserAPI.newInstance(RequestType.LINKED, getApplicationContext(), null);
                Map<String, Object> dataResult = userAPI.linked();
                // Expects a response shaped like {"data": {"isLinked": true}}; a missing key or
                // wrong type throws and is caught below as a null result.
                return (Boolean) ((Map<String, Object>) dataResult.get("data")).get("isLinked");
            } catch (RetrofitError e) {
                // Without a response, such as on a network failure, there is no status code to
                // read, so the result is null.
                if (e == null || e.getResponse() == null) {
                    e.printStackTrace();
                    return null;
                }
                int statusCode = e.getResponse().getStatus();
                // A 403 is treated as "not linked", so the buttons are shown without the
                // server-error toast.
                if (HttpURLConnection.HTTP_FORBIDDEN == statusCode) {
                    return false;
                }
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            displayProgressBar(false);
            // Null means the server could not be asked, so the buttons are shown along with an
            // error toast.
            if (result == null) {
                layoutLoginButtons.setVisibility(View.VISIBLE);
                MessageUtil.showToastInfoMessage(getApplicationContext(), getString(R.string.connect_server_error));
            } else {
                // Skips sign-in only when the server says linked, a Parse user is cached, and that
                // user's userType equals FACEBOOK or TWITTER. For example, isLinked true with no
                // cached user still shows the buttons.
                if (result && ParseUser.getCurrentUser() != null &&
                        (UserType.FACEBOOK.name().equals(ParseUser.getCurrentUser().get(ParseUserKey.userType.name())) ||
                                UserType.TWITTER.name().equals(ParseUser.getCurrentUser().get(ParseUserKey.userType.name())))) {
                    showPreCheckins();
                } else {
                    layoutLoginButtons.setVisibility(View.VISIBLE);
                }
            }
        }

        private void showPreCheckins() {
            Intent mainIntent = new Intent(getBaseContext(), PreCheckInListActivity.class);
            // Clearing the task keeps Back on the list from returning to the sign-in screen.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        }

    }
}
