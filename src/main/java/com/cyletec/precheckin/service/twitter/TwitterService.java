/*
 * Connects the signed-in Twitter session to the app's Parse user and server. updateUserProfile
 * copies account details onto the current Parse user, registers it through UserAPI and may open
 * the pre-check-in list. getTwitterFriendList compares the session's followers with the server's
 * list of app users and hands back those not yet using the app. sendDirectMessage posts one direct
 * message per recipient id. Every Twitter call is asynchronous and reports through an SDK
 * Callback, and the two methods using custom endpoints build a TwitterApiClientCustom over the
 * active session.
 */
package com.cyletec.precheckin.service.twitter;

import android.content.Context;
import android.content.Intent;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.activity.PreCheckInListActivity;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.model.Friend;
import com.cyletec.precheckin.repository.user.ParseUserKey;
import com.cyletec.precheckin.service.UserType;
import com.cyletec.precheckin.service.twitter.retrofit.TwitterApiClientCustom;
import com.cyletec.precheckin.service.twitter.retrofit.TwitterUser;
import com.cyletec.precheckin.service.twitter.retrofit.TwitterUserList;
import com.cyletec.precheckin.util.LogH;
import com.cyletec.precheckin.util.MessageUtil;
import com.cyletec.precheckin.util.StringUtil;
import com.parse.ParseUser;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.User;

import java.util.ArrayList;
import java.util.List;

public class TwitterService {

    private final String TAG = "Hang.TwitterService";
    /**
     * Stored on the Parse user under the platform key on every profile update.
     */
    private final String PLATFORM = "Android";

    /**
     * Reads the signed-in Twitter account, copies its details onto the current Parse user,
     * registers that user with the server, and on success opens the pre-check-in list as a fresh
     * task for a returning user (a new one is on the Hello screen). Failure to read the account
     * is only logged.
     */
    public void updateUserProfile(final Context context) {
        TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient();
        // The account is fetched with both optional flags set to false, and the callbacks below
        // run when the request completes.
        twitterApiClient.getAccountService().verifyCredentials(Boolean.FALSE, Boolean.FALSE, new Callback<User>() {
            @Override
            public void success(Result<User> userResult) {
                User twitterUser = userResult.data;
                // A current Parse user must exist, since each put below dereferences it.
                final ParseUser user = ParseUser.getCurrentUser();

                user.put(ParseUserKey.fullname.name(), userResult.data.name);
                user.put(ParseUserKey.socialId.name(), userResult.data.idStr);
                user.put(ParseUserKey.userType.name(), UserType.TWITTER.name());
                user.put(ParseUserKey.platform.name(), PLATFORM);

                // getBoolean yields false for a missing key, so this writes an explicit false when
                // status is absent and leaves a stored true untouched.
                if (!user.getBoolean(ParseUserKey.status.name())) {
                    user.put(ParseUserKey.status.name(), false);
                }

                // The image URL is written only when present, so an earlier stored URL survives an
                // account that has none.
                if (!StringUtil.isStringNullOrEmpty(twitterUser.profileImageUrlHttps)) {
                    user.put(ParseUserKey.imageURL.name(), twitterUser.profileImageUrlHttps);
                }
                // The save is not awaited: the log line and registration below run while it may
                // still be in progress.
                user.saveInBackground();
                LogH.d(TAG, "Save parse profile successful");
                final UserAPI userAPI = UserAPI.newInstance(RequestType.REGISTER, context, user.getObjectId());
                // register reports the server's answer synchronously; false shows the
                // connection-error toast instead of navigating.
                boolean isRegister = userAPI.register(user);
                if (isRegister) {
                    if (!user.isNew()) showPreCheckins(context);
                } else {
                    MessageUtil.showToastInfoMessage(context, context.getString(R.string.connect_server_error));
                }
            }

            @Override
            public void failure(TwitterException e) {
                LogH.d(TAG, "Get the twitter information error : " + e.getMessage());
            }
        });
    }

    private void showPreCheckins(Context context) {
        // CLEAR_TASK takes effect only together with NEW_TASK; the pair replaces the whole back
        // stack with the list screen, and NEW_TASK also lets a non-Activity context start it.
        Intent intent = new Intent(context, PreCheckInListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }

    /**
     * Delivers through the callback the followers of the active session who are not app users,
     * comparing each follower's id_str with every social_id the server returns from friends(). A
     * failed Twitter request delivers null, while a success with no remaining followers delivers
     * an empty list.
     */
    public void getTwitterFriendList(final TwitterServiceCallback twitterServiceCallback, final Context context) {
        TwitterApiClientCustom twitterApiClientCustom = new TwitterApiClientCustom(TwitterCore.getInstance().getSessionManager().getActiveSession());
        twitterApiClientCustom.getFriendService().followersList(new Callback<TwitterUserList>() {
            @Override
            public void success(Result<TwitterUserList> result) {
                UserAPI userAPI = UserAPI.newInstance(RequestType.DEFAULT, context, null);
                // A null or empty server list means no follower is filtered out.
                List<com.cyletec.precheckin.model.User> userInstalledList = userAPI.friends();
                boolean isAppUser = false;
                List<Friend> listFriend = new ArrayList<>();
                // Example: followers with ids 10, 20 and 30 checked against server social_ids 20
                // and 40 yield Friend entries for 10 and 30 only.
                for(int i = 0; i < result.data.twitterUserList.size(); i++) {
                    TwitterUser user = result.data.twitterUserList.get(i);
                    // Reset for each follower so a match does not carry into the next one.
                    isAppUser = false;
                    //Check if user is installed - result from server
                    if (userInstalledList != null && userInstalledList.size() > 0) {
                        for (int j = 0; j < userInstalledList.size(); j++) {
                            com.cyletec.precheckin.model.User userInstalled = userInstalledList.get(j);
                            if (null != userInstalled) {
                                // idStr must be non-null; null server entries are skipped above.
                                if (user.idStr.equals(userInstalled.social_id)) {
                                    isAppUser = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!isAppUser) {
                        Friend currentFriend = new Friend();
                        currentFriend.setId(user.idStr);
                        currentFriend.setName(user.name);
                        currentFriend.setScreen_name(user.screenName);
                        currentFriend.setProfile_image_url(user.profileImageUrlHttps);
                        currentFriend.setSocialType(UserType.TWITTER.name());

                        listFriend.add(currentFriend);
                    }
                }
                twitterServiceCallback.onCallback(listFriend);
            }

            @Override
            public void failure(TwitterException e) {
                twitterServiceCallback.onCallback(null);
            }
        });
    }

    /**
     * Sends the same text to each user id in turn, one request per id; outcomes are only logged
     * and nothing is reported back to the caller. An empty list sends nothing, and the list must
     * not be null.
     */
    public void sendDirectMessage(String message, List<String> listFriend) {
        TwitterApiClientCustom twitterApiClientCustom = new TwitterApiClientCustom(TwitterCore.getInstance().getSessionManager().getActiveSession());
        for (int i = 0; i < listFriend.size(); i ++) {
            twitterApiClientCustom.getFriendService().sendDirectMessage(listFriend.get(i), message, new Callback<Object>() {
                @Override
                public void success(Result<Object> result) {
                    LogH.d(TAG, "Send direct message was succeed");
                }

                @Override
                public void failure(TwitterException e) {
                    LogH.d(TAG, "Send direct message was failed: " + e.getMessage());
                }
            });
        }
    }
}
