/*
 * Gson model for one user in the followers response, mapping the snake_case JSON keys onto final
 * fields set by the constructor or by Gson.
 */
package com.cyletec.precheckin.service.twitter.retrofit;

import com.google.gson.annotations.SerializedName;

public class TwitterUser {

    /**
     * String form of the user id, matched against server social_id values in TwitterService.
     */
    @SerializedName("id_str")
    public final String idStr;

    @SerializedName("name")
    public final String name;

    @SerializedName("profile_image_url_https")
    public final String profileImageUrlHttps;

    @SerializedName("screen_name")
    public final String screenName;

    public TwitterUser(String idStr, String name, String profileImageUrlHttps, String screenName) {
        this.idStr = idStr;
        this.name = name;
        this.profileImageUrlHttps = profileImageUrlHttps;
        this.screenName = screenName;
    }
}
