package com.cyletec.precheckin.service.twitter.retrofit;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterApiClient;

/**
 * Subclass used to reach getService, so these custom endpoints are signed with the given session.
 */
public class TwitterApiClientCustom extends TwitterApiClient {
    /**
     * Initializes a TwitterApiClient with the given Twitter session.
     *
     * @param session representing a Twitter session
     */
    public TwitterApiClientCustom(Session session) {
        super(session);
    }

    /**
     * Provide FriendsService with defined endpoints
     */
    public FriendsService getFriendService() {
        return getService(FriendsService.class);
    }
}
