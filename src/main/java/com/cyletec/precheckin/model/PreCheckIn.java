/*
 * Holds one record linking an owner and a venue with a checkInAt time, optional title, privacy,
 * view and join user lists, comments and flags.
 */
package com.cyletec.precheckin.model;

import java.util.List;

import org.joda.time.DateTime;

public class PreCheckIn {
    public String id;

    public DateTime createdAt;

    public DateTime updatedAt;

    public boolean enabled;

    public DateTime checkInAt;

    public String optionalTitle;

    public User owner;

    public Venue venue;

    /** privacy meta for pre-checkin */
    public UserMeta privacy;

    public UserMeta views;

    public UserMeta joins;

    public List<Comment> comments;

    public boolean isPublic;
}
