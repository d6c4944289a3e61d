/*
 * Social login providers; FacebookService stores the name as the user's type.
 */
package com.cyletec.precheckin.service;

public enum UserType {
    FACEBOOK, TWITTER
}
