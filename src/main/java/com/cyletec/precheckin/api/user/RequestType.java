package com.cyletec.precheckin.api.user;

/**
 * What a UserAPI instance is made for: the linked check, registering a user, or any other call.
 */
public enum RequestType {
    LINKED, DEFAULT, REGISTER
}
