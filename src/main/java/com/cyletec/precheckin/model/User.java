package com.cyletec.precheckin.model;

public class User {
    /** social provider id */
    public String social_id;

    /** Social provider type */
    public String social_type;

    public String parse_user_id;

    /** user's name */
    public String name;

    /** avatar user */
    public String avatar;

    /**
     * Boxed Long timestamps; either may be null, so check before unboxing.
     */
    public Long joined_at;

    public Long viewed_at;
}
