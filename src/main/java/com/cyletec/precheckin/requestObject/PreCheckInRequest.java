/*
 * Request body for a pre-check-in: venue, check-in time and privacy settings.
 */
package com.cyletec.precheckin.requestObject;

import com.cyletec.precheckin.model.Venue;

public class PreCheckInRequest {
    public Venue venue;
    public long checkInAt;
    public PrivacyData privacy;
}
