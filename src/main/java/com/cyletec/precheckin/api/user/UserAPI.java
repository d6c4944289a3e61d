package com.cyletec.precheckin.api.user;

import android.content.Context;

import com.cyletec.precheckin.HangApp;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.HangAPIClient;
import com.cyletec.precheckin.api.requestInterceptor.DefaultRequestInterceptor;
import com.cyletec.precheckin.model.User;
import com.cyletec.precheckin.repository.user.ParseUserKey;
import com.cyletec.precheckin.util.UserUtil;
import com.google.gson.JsonElement;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RequestInterceptor;
import retrofit.RetrofitError;

/**
 * Blocking wrapper around UserAPIInterface. Every call carries the signed-in user's session token,
 * so the server knows who asks. Except for linked, errors are printed, not thrown, and the methods
 * return false or null.
 */
public class UserAPI {
    private UserAPIInterface userService;
    private ExecutorService executor;
    private String parseUserId;

    private UserAPI(String parseUserId) {
        final int THREAD_POOL_SIZE = 2;
        executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

        RequestInterceptor requestInterceptor = new DefaultRequestInterceptor();
        HangAPIClient hangAPIClient = new HangAPIClient(HangApp.getInstance().getString(R.string.api_endpoint),
                requestInterceptor, executor);

        userService = hangAPIClient.createService(UserAPIInterface.class);
        this.parseUserId = parseUserId;
    }

    /**
     * The request type and the context (which may be null) change nothing in the calls; parseUserId
     * is the user that register sends.
     */
    public static UserAPI newInstance(RequestType requestType, Context context, String parseUserId) {
        return new UserAPI(parseUserId);
    }

    /**
     * Returns the whole reply, {"meta":{...},"data":{"isLinked":bool}}. A RetrofitError, such as the
     * 403 for a missing or unknown session, reaches the caller.
     */
    public Map<String, Object> linked() {
        return userService.linked();
    }

    /**
     * Sends the profile fields of the Parse user. Callers also run this on the main thread, so the
     * request runs on this API's executor while the caller waits. True only when meta.success is
     * true.
     */
    public boolean register(final ParseUser parseUser) {
        final Map<String, Object> bodyRequestMap = new HashMap<>();
        bodyRequestMap.put("parseUserId", parseUserId != null ? parseUserId : parseUser.getObjectId());
        bodyRequestMap.put("name", parseUser.getString(ParseUserKey.fullname.name()));
        bodyRequestMap.put("socialId", parseUser.getString(ParseUserKey.socialId.name()));
        bodyRequestMap.put("socialType", parseUser.getString(ParseUserKey.userType.name()));
        bodyRequestMap.put("avatar", parseUser.getString(ParseUserKey.imageURL.name()));
        bodyRequestMap.put("email", parseUser.getEmail());
        Boolean result = waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject response = new JSONObject(userService.register(bodyRequestMap).toString());
                return response.getJSONObject("meta").getBoolean("success");
            }
        });
        return result != null && result;
    }

    /**
     * False also covers network and parse errors.
     */
    public boolean isFollowedHangApp() {
        try {
            JSONObject response = new JSONObject(userService.isFollowedHangApp().toString());
            return response.getJSONObject("meta").getBoolean("success")
                    && response.getJSONObject("data").getBoolean("isFollowed");
        } catch (RetrofitError retrofitError) {
            retrofitError.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Records that the user follows the app. True only when meta.success is true.
     */
    public boolean followHangApp() {
        try {
            JSONObject response = new JSONObject(userService.followHangApp().toString());
            return response.getJSONObject("meta").getBoolean("success");
        } catch (RetrofitError retrofitError) {
            retrofitError.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The user's friends who use the app, or null on any failure. Like register, it runs on this
     * API's executor while the caller waits.
     */
    public List<User> friends() {
        return waitFor(new Callable<List<User>>() {
            @Override
            public List<User> call() throws Exception {
                JsonElement result = userService.friends();
                JSONObject response = new JSONObject(result.toString());
                if (response.getJSONObject("meta").getBoolean("success")) {
                    return UserUtil.parseJsonToUserMeta(response.getJSONArray("data")).data;
                }
                return null;
            }
        });
    }

    /**
     * Runs the call on the executor and waits for it. Any failure is printed and gives null.
     */
    private <T> T waitFor(Callable<T> call) {
        try {
            return executor.submit(call).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
