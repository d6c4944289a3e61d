/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.User (not served): a Twitter
 * account as the social stand-in's REST answers give it (read by Gson).
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id_str")
    public String idStr;

    @SerializedName("name")
    public String name;

    @SerializedName("profile_image_url_https")
    public String profileImageUrlHttps;

    /**
     * Only when asked for with include_email.
     */
    @SerializedName("email")
    public String email;
}
