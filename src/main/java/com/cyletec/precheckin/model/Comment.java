package com.cyletec.precheckin.model;

import org.joda.time.DateTime;

/**
 * Item of PreCheckIn.comments, with Joda timestamps and owner.
 */
public class Comment {
    public String objectId;

    public DateTime createdAt;

    public DateTime updatedAt;

    public String message;

    public User owner;
}
