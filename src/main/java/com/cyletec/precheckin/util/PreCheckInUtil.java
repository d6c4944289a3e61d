/*
 * Helpers that check a PreCheckIn against Parse users, find one in a list by id, and build
 * PreCheckIn models from server JSON. parseJsonToListPreCheckIns passes each element to
 * parseJsonToPreCheckIn. That method relies on UserUtil, VenueUtil and CommentUtil for the nested
 * owner, venue, joins, privacy users, comments and views.
 */
package com.cyletec.precheckin.util;

import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.User;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreCheckInUtil {

    public static boolean isOwner(PreCheckIn preCheckIn) {
        // Without a logged-in user nobody is the owner
        return (ParseUser.getCurrentUser() != null) &&
                preCheckIn.owner.parse_user_id.equals(ParseUser.getCurrentUser().getObjectId());
    }

    public static boolean isFollowed(PreCheckIn preCheckIn, ParseUser parseUser) {
        if(parseUser == null) return false;

        // A user follows the pre-check-in when their object id matches the parse_user_id of any
        // user in joins.data.
        for(User joinUser: preCheckIn.joins.data) {
            if(joinUser.parse_user_id.equals(parseUser.getObjectId())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOldPreCheckIn(PreCheckIn preCheckIn) {
        // A pre-check-in counts as old once four hours have passed since checkInAt; e.g. one at
        // 10:00 becomes old after 14:00.
        return preCheckIn.checkInAt.plusHours(4).compareTo(new DateTime()) < 0;
    }

    public static int getPositionOfPreCheckInsFromPreCheckIn(List<PreCheckIn> data,PreCheckIn pre){

        if(data == null || pre == null) return -1;

        int size = data.size();
        for(int i = 0; i < size; i++) {
            // Matches by id rather than by reference, returning the first index found, or -1 when
            // nothing matches.
            if(data.get(i).id.equals(pre.id)) return i;
        }

        return -1;
    }


    public static List<PreCheckIn> parseJsonToListPreCheckIns(JSONArray precheckins) {
        List<PreCheckIn> listPre = new ArrayList<>();
        int size = precheckins.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject jsonPre = precheckins.getJSONObject(i);
                PreCheckIn preCheckIn = parseJsonToPreCheckIn(jsonPre);
                listPre.add(preCheckIn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listPre;
    }

    public static PreCheckIn parseJsonToPreCheckIn(JSONObject jsonObject) {
        PreCheckIn preCheckIn = new PreCheckIn();

        // Timestamps arrive in seconds and are multiplied by 1000 for milliseconds; a missing
        // field gives optLong 0, so the DateTime falls on the Unix epoch.
        preCheckIn.updatedAt = new DateTime(jsonObject.optLong("updatedAt") * 1000);
        preCheckIn.enabled = jsonObject.optBoolean("enabled");
        preCheckIn.createdAt = new DateTime(jsonObject.optLong("createdAt") * 1000);
        preCheckIn.checkInAt = new DateTime(jsonObject.optLong("checkInAt") * 1000);
        preCheckIn.optionalTitle = jsonObject.optString("optionalTitle");
        preCheckIn.id = jsonObject.optString("objectId");
        preCheckIn.owner = UserUtil.parseJsonToUserObject(jsonObject.optJSONObject("owner"));
        preCheckIn.venue = VenueUtil.parseJsonToVenue(jsonObject.optJSONObject("venue"));

        preCheckIn.joins = UserUtil.parseJsonToUserMeta(jsonObject.optJSONArray("joins"));

        // A missing "privacy" object, or any type other than "PRIVATE", is public and leaves
        // privacy unset.
        JSONObject privacy = jsonObject.optJSONObject("privacy");
        if (privacy != null && privacy.optString("type")
                .equals("PRIVATE")) {
            preCheckIn.isPublic = false;
            preCheckIn.privacy = UserUtil.parseJsonToUserMeta(privacy.optJSONArray("users"));
        } else {
            preCheckIn.isPublic = true;
        }

        preCheckIn.comments = CommentUtil.parseJsonToListComments(
                jsonObject.optJSONArray("comments"));

        preCheckIn.views = UserUtil.parseJsonToUserMeta(jsonObject.optJSONArray("views"));

        return preCheckIn;
    }
}
