/*
 * Gson wrapper for the followers response; its users array becomes twitterUserList, which
 * TwitterService iterates.
 */
package com.cyletec.precheckin.service.twitter.retrofit;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TwitterUserList {

    @SerializedName("users")
    public List<TwitterUser> twitterUserList;

    public TwitterUserList(List<TwitterUser> twitterUserList) {
        this.twitterUserList = twitterUserList;
    }
}
