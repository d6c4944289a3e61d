/*
 * Stand-in for com.parse.ParseFacebookUtils (ParseFacebookUtils-Android), whose sign-in needs
 * Facebook's app or web dialog. It signs in the roster account of the social stand-in named by the
 * system property standin.facebook.account (default "alice"; an empty value is a cancelled sign-in),
 * makes its token the current com.facebook.AccessToken, then logs into Parse for real with that
 * account's facebook authData.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyletec.precheckin.R;
import com.facebook.AccessToken;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import bolts.Continuation;
import bolts.Task;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

public final class ParseFacebookUtils {
    private static final String TAG = "ParseFacebookUtils";
    private static final String AUTH_TYPE = "facebook";
    private static final String KEY_ID = "id";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRATION_DATE = "expiration_date";

    private static Context context;

    /**
     * What GET <social_base_url>/facebook/login?account=... answers.
     */
    static class Account {
        String id;
        String name;
        String token;
        // Epoch seconds or milliseconds, or an ISO 8601 UTC time with milliseconds; Gson reads a
        // number as text too.
        String expires;
    }

    interface LoginService {
        @GET("/login")
        Account login(@Query("account") String account);
    }

    private ParseFacebookUtils() {
    }

    /**
     * Call after Parse.initialize. The authentication callback gives back the current AccessToken
     * whenever Parse restores a user's facebook authData (a signed-in user loaded at start).
     */
    public static void initialize(Context context) {
        ParseFacebookUtils.context = context.getApplicationContext();
        try {
            ParseUser.registerAuthenticationCallback(AUTH_TYPE, new AuthenticationCallback() {
                @Override
                public boolean onRestore(Map<String, String> authData) {
                    if (authData == null) {
                        AccessToken.setCurrentAccessToken(null);
                        return true;
                    }
                    try {
                        AccessToken.setCurrentAccessToken(new AccessToken(authData.get(KEY_ACCESS_TOKEN),
                                authData.get(KEY_ID), parseDate(authData.get(KEY_EXPIRATION_DATE))));
                        return true;
                    } catch (java.text.ParseException e) {
                        return false;
                    }
                }
            });
        } catch (IllegalStateException e) {
            // Registered by an earlier application start in this process (Parse keeps it static).
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * The roster account grants every permission asked for. The callback runs on the main thread:
     * (user, null) when signed in, (null, null) when cancelled, (null, error) on failure.
     */
    public static Task<ParseUser> logInWithReadPermissionsInBackground(Activity activity,
            Collection<String> permissions, final LogInCallback callback) {
        final String account = System.getProperty("standin.facebook.account", "alice");
        Task<ParseUser> task;
        if (account.isEmpty()) {
            Log.d(TAG, "Facebook sign-in cancelled");
            task = Task.forResult(null);
        } else {
            final String endpoint = context.getString(R.string.social_base_url) + "/facebook";
            task = Task.callInBackground(new Callable<Account>() {
                @Override
                public Account call() throws Exception {
                    return new RestAdapter.Builder().setEndpoint(endpoint).build()
                            .create(LoginService.class).login(account);
                }
            }).onSuccessTask(new Continuation<Account, Task<ParseUser>>() {
                @Override
                public Task<ParseUser> then(Task<Account> task) throws Exception {
                    Account signedIn = task.getResult();
                    Date expires = parseDate(signedIn.expires);
                    Log.d(TAG, "signed in Facebook account " + signedIn.id + " (" + signedIn.name + ")");
                    AccessToken.setCurrentAccessToken(new AccessToken(signedIn.token, signedIn.id, expires));
                    Map<String, String> authData = new HashMap<>();
                    authData.put(KEY_ID, signedIn.id);
                    authData.put(KEY_ACCESS_TOKEN, signedIn.token);
                    authData.put(KEY_EXPIRATION_DATE, isoFormat().format(expires));
                    return ParseUser.logInWithInBackground(AUTH_TYPE, authData);
                }
            });
        }
        return task.continueWithTask(new Continuation<ParseUser, Task<ParseUser>>() {
            @Override
            public Task<ParseUser> then(Task<ParseUser> task) throws Exception {
                if (callback != null) {
                    Exception error = task.getError();
                    ParseException parseError = error == null || error instanceof ParseException
                            ? (ParseException) error : new ParseException(error);
                    callback.done(task.getResult(), parseError);
                }
                return task;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The stand-in opens no Facebook activity, so there is never a result of its own to take.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date parseDate(String value) throws java.text.ParseException {
        if (value.matches("\\d+")) {
            long number = Long.parseLong(value);
            // Below 10^11 it is seconds (that many milliseconds would be early 1973).
            return new Date(number < 100000000000L ? number * 1000 : number);
        }
        return isoFormat().parse(value);
    }
}
