/*
 * A count plus a list of users; nothing keeps the two equal.
 */
package com.cyletec.precheckin.model;

import java.util.List;

public class UserMeta {
    public int count;

    public List<User> data;
}
