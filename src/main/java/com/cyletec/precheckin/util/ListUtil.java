/*
 * Static helpers that sort model lists in place, filter venues down to unique ones that have a
 * Foursquare id, and fetch a list element by a numeric string index. Each sort helper passes an
 * anonymous comparator to Collections.sort, so it reorders the caller's list and returns nothing.
 * removeDuplicateVenue instead builds and returns a new list, checking each venue with
 * isExistVenue against what it has kept so far.
 */
package com.cyletec.precheckin.util;

import android.util.Log;

import com.cyletec.precheckin.model.Comment;
import com.cyletec.precheckin.model.Friend;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.User;
import com.cyletec.precheckin.model.Venue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListUtil {
    /**
     * Sort list venue, from the closest location
     * @param venues
     */
    public static void sortVenueByDistance(List<Venue> venues){
        Collections.sort(venues, new Comparator<Venue>() {
            @Override
            public int compare(Venue v1, Venue v2) {
                // The difference is truncated to int, so venues whose distances differ by less
                // than 1 compare as equal; e.g. 3.2 and 3.9 give (int) -0.7 = 0.
                return (int) (v1.distance - v2.distance);
            }
        });
    }

    /**
     * Sort list PreCheckIn, earliest check in first, then by venue name
     */
    public static void sortPreCheckInListByDateTime(List<PreCheckIn> values) {
        Collections.sort(values, new Comparator<PreCheckIn>() {
            @Override
            public int compare(PreCheckIn pre1, PreCheckIn pre2) {
                int result = pre1.checkInAt.compareTo(pre2.checkInAt);
                if (result == 0) {
                    result = pre1.venue.name.compareToIgnoreCase(pre2.venue.name);
                }
                return result;
            }
        });
    }

    public static void sortCommentListByDateTime(List<Comment> values) {
        Collections.sort(values, new Comparator<Comment>() {
            @Override
            public int compare(Comment comment1, Comment comment2) {
                return comment1.createdAt.compareTo(comment2.createdAt);
            }
        });
    }

    /**
     * Keeps the first of each duplicate group in input order, and drops any venue whose
     * foursquareId is null or empty, so every kept venue has a non-empty id.
     */
    public static List<Venue> removeDuplicateVenue(List<Venue> listVenue) {
        List<Venue> resultList = new ArrayList<>();
        for (Venue venue: listVenue) {
            if (!isExistVenue(venue, resultList)) {
                if (!StringUtil.isStringNullOrEmpty(venue.foursquareId)) {
                    resultList.add(venue);
                }
            }
        }
        return resultList;
    }

    private static boolean isExistVenue(Venue venue, List<Venue> listVenue) {
        for (Venue currentVenue : listVenue) {
            // A match is the same foursquareId, or the same trimmed, lower-cased name at equal lat
            // and lng; currentVenue.foursquareId is never null here because only venues with an id
            // are added to the result list.
            if (currentVenue.foursquareId.equals(venue.foursquareId) || (currentVenue.name.trim().toLowerCase().equals(venue.name.trim().toLowerCase())
                    && (currentVenue.lat.equals(venue.lat))
                    && (currentVenue.lng.equals(venue.lng)))) {
                return true;
            }
        }
        return false;
    }

    public static void sortFriendListByName(List<Friend> values){
        Collections.sort(values, new Comparator<Friend>() {
            @Override
            public int compare(Friend f1, Friend f2) {
                // Upper-casing both names makes the order ignore case.
                return f1.getName().toUpperCase().compareTo(f2.getName().toUpperCase());
            }
        });
    }

    public static void sortUsersByName(List<User> values) {
        Collections.sort(values, new Comparator<User>() {
            @Override
            public int compare(User user1, User user2) {
                return user1.name.toUpperCase().compareTo(user2.name.toUpperCase());
            }
        });
    }

    /**
     * Parses position as a decimal int; a null list returns null, and a non-numeric string or
     * out-of-range index is logged and yields null; e.g. "2" returns the third element.
     */
    public static Object findObjectByIndex(List objects, String position) {
        if(objects != null) {
            try {
                return objects.get(Integer.valueOf(position));
            } catch (Exception ex) {
                Log.e("ListUtil", "findVenueByIndex fail.", ex);
            }
        }
        return null;
    }
}
