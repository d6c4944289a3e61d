/*
 * Relative paths of the server's REST API, kept as compile-time constants so the Retrofit
 * annotations in the service interfaces can use them as annotation values. Each path is resolved
 * against the endpoint string that HangAPIClient passes to the RestAdapter. A segment in braces is
 * a placeholder that Retrofit replaces with the argument of the @Path parameter of the same name
 * on the calling method.
 */
package com.cyletec.precheckin.api;

public class HangAPIPath {
    public static final String USER_IS_LINKED_PATH = "/v1/users/linked";
    public static final String USER_LOGOUT_PATH = "/v1/users/logout";
    public static final String USER_REGISTER_PATH = "/v1/users/register";
    public static final String USER_IS_FOLLOWED_PATH = "/v1/users/followApp";
    public static final String USER_FRIENDS = "/v1/users/friends";
    public static final String UPDATE_LOCATION_PATH = "/v1/location";
    public static final String SAVE_VENUE_CUSTOM_MY_PLACES = "/v1/venues/custom/store";
    public static final String UPDATE_NAME_VENUE = "/v1/venues/custom/{venueId}";
    /** PreCheckIn API */
    public static final String LIST_PRE_CHECK_IN_PATH = "/v1/precheckins/list";
    public static final String PRE_CHECK_IN_PATH = "/v1/precheckins/checkin";
    public static final String LIST_OLD_PRE_CHECK_IN_PATH = "/v1/precheckins/archived";
    public static final String INCREASE_VIEW_PRE_CHECK_IN_PATH = "/v1/precheckins/{preCheckInId}/viewed";
    public static final String JOIN_PRE_CHECK_IN_PATH = "/v1/precheckins/{preCheckInId}/joined";
    public static final String UN_JOIN_PRE_CHECK_IN_PATH = "/v1/precheckins/{preCheckInId}/unjoined";
    /**
     * Same string as DETAIL_OF_PRE_CHECK_IN_PATH; the service interface tells the two apart only
     * by using DELETE here and GET there.
     */
    public static final String DELETE_PRE_CHECK_IN_PATH = "/v1/precheckins/{preCheckInId}";
    public static final String UPDATE_DATE_TIME_PRE_CHECK_IN = "/v1/precheckins/{preCheckInId}/timeCheckIn";
    public static final String UPDATE_PRIVACY_IN_PATH = "/v1/precheckins/{preCheckInId}/privacy";
    public static final String DETAIL_OF_PRE_CHECK_IN_PATH = "/v1/precheckins/{preCheckInId}";
    public static final String ADD_COMMENT_PATH = "/v1/precheckins/{preCheckInId}/comment";
    public static final String GET_LIST_COMMENT_PATH = "/v1/precheckins/{preCheckInId}/comments/list";
    public static final String DELETE_COMMENT_PATH = "/v1/precheckins/{preCheckInId}/comments/{commentId}";
    /** Venue API */
    public static final String VENUE_GET_NEARBY = "/v1/venues/foursquare/nearby";
    public static final String VENUE_TRENDING = "/v1/venues/trending/nearby";
    public static final String VENUE_GET_PHOTO_URL = "/v1/venues/foursquare/{foursquareId}/photo";
    public static final String VENUE_CUSTOM_MY_PLACES = "/v1/venues/custom/nearby";
    public static final String UPLOAD_PHOTO = "/v1/venues/custom/{venueId}/uploadPhoto";

}
