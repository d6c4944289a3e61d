/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.identity.TwitterLoginButton (not
 * served), whose sign-in needs Twitter's app or web page. A tap signs in the roster account of the
 * social stand-in named by the system property standin.twitter.account (default "alice"; an empty
 * value is a cancelled sign-in), makes it the active session and tells the callback on the main
 * thread.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.cyletec.precheckin.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class TwitterLoginButton extends Button {
    private static final String TAG = "TwitterLoginButton";

    /**
     * What GET <social_base_url>/twitter/login?account=... answers.
     */
    static class Account {
        long id;
        String screen_name;
        String name;
        String token;
        String secret;
    }

    interface LoginService {
        @GET("/login")
        void login(@Query("account") String account, retrofit.Callback<Account> callback);
    }

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getText().length() == 0) {
            setText("Log in with Twitter");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        // This stub stores a null callback without complaint, and the null only fails later, when
        // a tap reaches logIn. Twitter Kit's setCallback rejects null at once with an
        // IllegalArgumentException.
        this.callback = callback;
    }

    public Callback<TwitterSession> getCallback() {
        return callback;
    }

    /**
     * The stand-in opens no Twitter activity, so there is never a result of its own to take.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void logIn() {
        if (callback == null) {
            throw new IllegalStateException("Callback must not be null, did you call setCallback?");
        }
        final Callback<TwitterSession> callback = this.callback;
        String account = System.getProperty("standin.twitter.account", "alice");
        if (account.isEmpty()) {
            Log.d(TAG, "Twitter sign-in cancelled");
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
            return;
        }
        String endpoint = getContext().getString(R.string.social_base_url) + "/twitter";
        LoginService service = new RestAdapter.Builder().setEndpoint(endpoint).build().create(LoginService.class);
        service.login(account, new retrofit.Callback<Account>() {
            @Override
            public void success(Account signedIn, Response response) {
                Log.d(TAG, "signed in Twitter account " + signedIn.id + " (@" + signedIn.screen_name + ")");
                TwitterSession session = new TwitterSession(new TwitterAuthToken(signedIn.token, signedIn.secret),
                        signedIn.id, signedIn.screen_name);
                TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                callback.success(new Result<>(session, response));
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(new TwitterException("Twitter sign-in failed: " + error.getMessage(), error));
            }
        });
    }
}
