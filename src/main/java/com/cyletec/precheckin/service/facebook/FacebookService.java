/*
 * Fetches the signed-in user's Facebook profile with a Graph me request, copies its id, name,
 * email, avatar URL, provider and platform onto the current Parse user, and saves the user in the
 * background. After a successful save, UserAPI registers the user with the app's server. On
 * success a returning user is taken to the pre-check-in list as a new task, and failures show a
 * connection-error toast. All of this work happens in callbacks, so updateUserProfile returns
 * before anything is saved.
 */
package com.cyletec.precheckin.service.facebook;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyletec.precheckin.HangApp;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.activity.PreCheckInListActivity;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.repository.user.ParseUserKey;
import com.cyletec.precheckin.service.UserType;
import com.cyletec.precheckin.util.MessageUtil;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

public class FacebookService {
    private final String TAG = "FacebookService";
    /**
     * Stored under the platform key on every profile update.
     */
    private final String PLATFORM = "Android";

    /**
     * Needs a current Facebook access token and a logged-in Parse user, because the callback uses
     * ParseUser.getCurrentUser() without checking it.
     */
    public void updateUserProfile(final Context context) {

        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject jsonObject,
                            GraphResponse response) {

                        // If the response is successful
                        if (jsonObject != null) {
                            try {
                                final ParseUser currentUser = ParseUser.getCurrentUser();
                                // getString throws if the id field is missing, which skips the
                                // whole save; the other fields use optString and fall back to
                                // empty strings.
                                String facebookId = jsonObject.getString("id");
                                currentUser.setEmail(jsonObject.optString("email"));
                                currentUser.put(ParseUserKey.fullname.name(), jsonObject.optString("name"));
                                currentUser.put(ParseUserKey.socialId.name(), facebookId);
                                currentUser.put(ParseUserKey.imageURL.name(), getAvatarUrl(facebookId));
                                currentUser.put(ParseUserKey.userType.name(), UserType.FACEBOOK.name());
                                currentUser.put(ParseUserKey.platform.name(), PLATFORM);
                                // getBoolean returns false when the key is absent, so this writes
                                // an explicit false for such users and leaves a true status
                                // unchanged.
                                if (!currentUser.getBoolean(ParseUserKey.status.name())) {
                                    currentUser.put(ParseUserKey.status.name(), false);
                                }
                                // Server registration waits until the save succeeds, so the object
                                // id passed to UserAPI is already set.
                                currentUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            Log.d(TAG, "save user done");
                                            UserAPI userAPI = UserAPI.newInstance(RequestType.REGISTER, context, currentUser.getObjectId());
                                            if (userAPI.register(currentUser)) {
                                                // isNew() is true for a user just created by signup,
                                                // so only returning users are sent to the
                                                // pre-check-in list here.
                                                if (!currentUser.isNew()) showPreCheckins(context);
                                            } else {
                                                MessageUtil.showToastInfoMessage(context, context.getString(R.string.connect_server_error));
                                            }
                                        } else {
                                            e.printStackTrace();
                                            MessageUtil.showToastInfoMessage(context, context.getString(R.string.connect_server_error));
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                Log.d(TAG, "Error parsing returned user data. " + e);

                            } catch (RetrofitError e) {
                                e.printStackTrace();
                                MessageUtil.showToastInfoMessage(context, context.getString(R.string.connect_server_error));
                            }

                        } else if (response.getError() != null) {
                            switch (response.getError().getCategory()) {
                                case LOGIN_RECOVERABLE:
                                    Log.d(TAG, "Authentication error: "
                                            + response.getError());
                                    break;

                                case TRANSIENT:
                                    Log.d(TAG, "Transient error. Try again. "
                                            + response.getError());
                                    break;

                                case OTHER:
                                    Log.d(TAG, "Some other error: "
                                            + response.getError());
                                    break;
                            }
                        }
                    }
                }
        );
        request.executeAsync();
    }

    private void showPreCheckins(Context context) {
        Intent intent = new Intent(context, PreCheckInListActivity.class);
        // NEW_TASK allows starting the activity from a non-activity context, and CLEAR_TASK drops
        // the existing back stack so the list becomes the root of the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * For id 123 the result is the configured base URL followed by
     * /facebook/123/picture?type=large&return_ssl_resources=1.
     */
    private String getAvatarUrl(String facebookId) {
        return HangApp.getInstance().getString(R.string.social_base_url) + "/facebook/" + facebookId + "/picture?type=large&return_ssl_resources=1";

    }

}
