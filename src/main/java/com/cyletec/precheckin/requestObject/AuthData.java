/*
 * Mutable bag of sign-in fields filled through setters; nothing here checks which social type's
 * fields are set, so any mix of them, or none, may be present.
 */
package com.cyletec.precheckin.requestObject;

/**
 * A user's social sign-in data: the Facebook access token and its expiry, or the Twitter tokens,
 * consumer key and secret and screen name.
 */
public class AuthData {
    private String accessToken;
    /**
     * Boxed Long, so an unset expiry stays null instead of defaulting to 0; this class does not
     * fix the unit of the value.
     */
    private Long expiredAt;
    private String socialId;
    private String socialType;
    /**
     * authToken, authTokenSecret, consumerKey and consumerSecret are the only fields with getters
     * here; accessToken, expiredAt, socialId, socialType and screenName can only be set through
     * this class.
     */
    private String authToken;
    private String authTokenSecret;
    private String consumerKey;
    private String consumerSecret;
    private String screenName;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiredAt(Long expiredAt) {
        this.expiredAt = expiredAt;
    }

    public void setSocialId(String socialId) {
        this.socialId = socialId;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthTokenSecret() {
        return authTokenSecret;
    }

    public void setAuthTokenSecret(String authTokenSecret) {
        this.authTokenSecret = authTokenSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
