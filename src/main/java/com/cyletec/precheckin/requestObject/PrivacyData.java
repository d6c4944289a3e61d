/*
 * Privacy part of a pre-check-in request: a user list and a type string.
 */
package com.cyletec.precheckin.requestObject;

import com.cyletec.precheckin.model.User;

import java.util.List;

public class PrivacyData {
    public List<User> users;
    public String type;
}
