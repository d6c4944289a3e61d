/*
 * Turns a JSON array of comments into Comment models, converting timestamps in seconds to Joda
 * DateTimes and handing the owner object to UserUtil; a null array gives an empty list.
 */
package com.cyletec.precheckin.util;

import com.cyletec.precheckin.model.Comment;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentUtil {

    public static List<Comment> parseJsonToListComments(JSONArray jsonArray) {
        List<Comment> response = new ArrayList<>();
        if (jsonArray != null) {
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                // Each element must be an object, because optJSONObject returns null otherwise and
                // the next line dereferences item.
                JSONObject item = jsonArray.optJSONObject(i);
                Comment comment = new Comment();
                // Seconds are scaled to milliseconds, e.g. 1500000000 becomes 1500000000000; a
                // missing value gives 0, the epoch.
                comment.updatedAt = new DateTime(item.optLong("updatedAt") * 1000);
                comment.message = item.optString("message");
                comment.createdAt = new DateTime(item.optLong("createdAt") * 1000);
                comment.objectId = item.optString("objectId");
                comment.owner = UserUtil.parseJsonToUserObject(item.optJSONObject("owner"));

                response.add(comment);
            }
        }
        return response;
    }
}
