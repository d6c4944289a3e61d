/*
 * Stand-in for the Facebook Android SDK's com.facebook.GraphRequest. newMeRequest(...).executeAsync()
 * asks the social stand-in for the token's profile (GET <social_base_url>/facebook/me) off the main
 * thread and hands the JSON, or a GraphResponse carrying the error, to the callback on the main
 * thread.
 */
package com.facebook;

import android.util.Log;

import com.cyletec.precheckin.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    interface MeService {
        @GET("/me")
        void me(@Query("access_token") String accessToken, Callback<Response> callback);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Retrofit runs the call on its own thread and the callback below on the main thread.
     */
    public void executeAsync() {
        String endpoint = FacebookSdk.getApplicationContext().getString(R.string.social_base_url) + "/facebook";
        MeService service = new RestAdapter.Builder().setEndpoint(endpoint).build().create(MeService.class);
        // A missing token leaves the query parameter out; the stand-in answers that with an
        // OAuthException, as Facebook does.
        service.me(accessToken != null ? accessToken.getToken() : null, new Callback<Response>() {
            @Override
            public void success(Response response, Response unused) {
                try {
                    JSONObject object = new JSONObject(readBody(response));
                    callback.onCompleted(object, new GraphResponse(null));
                } catch (IOException | JSONException e) {
                    FacebookRequestError error = new FacebookRequestError(response.getStatus(), -1, null, e.toString());
                    callback.onCompleted(null, new GraphResponse(error));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                FacebookRequestError error = toRequestError(retrofitError);
                Log.d(TAG, "me request failed: " + error);
                callback.onCompleted(null, new GraphResponse(error));
            }
        });
    }

    /**
     * Reads {"error":{"message","type","code"}} from an error answer; a call that reached no server
     * gets status -1.
     */
    private static FacebookRequestError toRequestError(RetrofitError retrofitError) {
        Response response = retrofitError.getResponse();
        if (retrofitError.getKind() == RetrofitError.Kind.NETWORK || response == null) {
            return new FacebookRequestError(FacebookRequestError.NO_RESPONSE, -1, null, retrofitError.getMessage());
        }
        try {
            JSONObject error = new JSONObject(readBody(response)).getJSONObject("error");
            return new FacebookRequestError(response.getStatus(), error.optInt("code", -1),
                    error.optString("type", null), error.optString("message", null));
        } catch (IOException | JSONException e) {
            return new FacebookRequestError(response.getStatus(), -1, null, retrofitError.getMessage());
        }
    }

    private static String readBody(Response response) throws IOException {
        if (response.getBody() == null) {
            throw new IOException("empty answer");
        }
        InputStream in = response.getBody().in();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
