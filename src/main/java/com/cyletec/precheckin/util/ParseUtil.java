/*
 * Helpers that read a ParseUser's display name and convert Parse's social auth JSON into an
 * AuthData request object.
 */
package com.cyletec.precheckin.util;

import com.cyletec.precheckin.requestObject.AuthData;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtil {

    public static String getFullname(ParseUser parseUser) {
        String fullname = parseUser.getString("fullname");
        // Falls back to the username when no fullname is stored, then trims whichever value was
        // taken.
        if(fullname == null) fullname = parseUser.getUsername();
        return fullname.trim();
    }

    /**
     * Facebook data wins when both keys are present; with neither, an empty AuthData comes back.
     * optString yields an empty string for a missing field. A JSONException, raised when the
     * provider value is not an object, is printed and the AuthData is returned as filled so far.
     */
    public static AuthData toAuthData(JSONObject parseAuthData) {
        AuthData authData = new AuthData();
        try {
            if(parseAuthData.has("facebook")) {
                JSONObject parseObject = parseAuthData.getJSONObject("facebook");
                authData.setAccessToken(parseObject.optString("access_token"));
                String expirationDate = parseObject.optString("expiration_date");
                authData.setExpiredAt(DatetimeUtil.convertStringToUnixTime(expirationDate));
                authData.setSocialId(parseObject.optString("id"));
                authData.setSocialType("FACEBOOK");

            } else if(parseAuthData.has("twitter")) {
                JSONObject parseObject = parseAuthData.getJSONObject("twitter");
                authData.setAuthToken(parseObject.optString("auth_token"));
                authData.setAuthTokenSecret(parseObject.optString("auth_token_secret"));
                authData.setConsumerKey(parseObject.optString("consumer_key"));
                authData.setConsumerSecret(parseObject.optString("consumer_secret"));
                authData.setSocialId(parseObject.optString("id"));
                authData.setScreenName(parseObject.optString("screen_name"));
                authData.setSocialType("TWITTER");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return authData;
    }
}
