/*
 * Turns backend JSON into User objects and a UserMeta wrapper, and sorts user lists by name.
 * parseJsonToUserMeta calls parseJsonToUserObject for each array element, so both use the same
 * field mapping.
 */
package com.cyletec.precheckin.util;

import com.cyletec.precheckin.model.User;
import com.cyletec.precheckin.model.UserMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserUtil {

    /**
     * A null object yields an empty User; missing keys fall back to org.json defaults, which are
     * empty text for strings and 0 for the two timestamps.
     */
    public static User parseJsonToUserObject(JSONObject jsonObject){
        User user = new User();

        if(jsonObject != null){
            user.name = jsonObject.optString("name");
            user.social_type = jsonObject.optString("socialType");
            user.parse_user_id = jsonObject.optString("parseUserId");
            user.social_id = jsonObject.optString("socialId");
            user.avatar = jsonObject.optString("avatar");
            user.joined_at = jsonObject.optLong("joinedAt");
            user.viewed_at = jsonObject.optLong("viewedAt");
        }

        return user;
    }

    public static UserMeta parseJsonToUserMeta(JSONArray jsonArray){
        List<User> users = new ArrayList<User>();
        if(jsonArray != null){
            int len = jsonArray.length();
            for (int i=0;i<len;i++){
                // optJSONObject gives null for an entry that is not an object, so such an entry
                // still adds an empty User.
                users.add(parseJsonToUserObject(jsonArray.optJSONObject(i)));
            }
        }
        UserMeta userMeta = new UserMeta();
        // count always equals the number of entries added; a null array gives count 0 and an empty
        // list.
        userMeta.count = users.size();
        userMeta.data = users;

        return userMeta;
    }

    public static List<User> sortListUserByName(List<User> userList){
        // Sorts the given list in place and returns that same list, ordered by case-sensitive
        // String.compareTo, so "Zoe" comes before "adam".
        Collections.sort(userList, new Comparator<User>() {
            @Override
            public int compare(User user1, User user2) {
                return user1.name.compareTo(user2.name);
            }
        });
        return userList;
    }
}
