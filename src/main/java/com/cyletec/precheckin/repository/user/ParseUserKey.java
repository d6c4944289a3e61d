/*
 * Enum constants whose names serve as field keys on the Parse user.
 */
package com.cyletec.precheckin.repository.user;

public enum ParseUserKey {
    socialId, userType, imageURL, platform, devicetoken, objectId, status, location, fullname,
    authData
}
