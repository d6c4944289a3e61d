/*
 * Robolectric tests of location tracking. Each test resets the server, creates the account through
 * the server's API and signs in through the app's Facebook button. One test simulates a fix before
 * sign-in and a later one after it, reading the stored position back from the server each time.
 * The other gives no fix and expects the list screen's location prompt.
 */
package com.cyletec.precheckin;

import com.cyletec.precheckin.activity.PreCheckInListActivity;
import com.cyletec.precheckin.host.Phone;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The location service: each new fix reaches the API server while signed in; without any fix the
 * list screen asks to turn location on.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    @Test
    public void movingThePhoneStoresTheNewPositionOnTheServer() throws Exception {
        Accounts.resetServer();
        MapTest.signUp("alice");
        long now = System.currentTimeMillis();
        MapTest.setLocation(52.3731, 4.8926, now);
        Phone phone = Accounts.signInWithFacebook("alice");
        assertTrue(phone.current() instanceof PreCheckInListActivity);
        assertFalse(phone.texts().contains("Location is off"));
        assertEquals(52.3731, storedLocation().getDouble("lat"), 1e-9);

        // A second fix, timed a minute after the first and at a different position, so the
        // assertions can tell the new position from the old.
        MapTest.setLocation(52.3780, 4.9000, now + 60000);
        phone.settle(2000, 10000);
        assertEquals(52.3780, storedLocation().getDouble("lat"), 1e-9);
        assertEquals(4.9000, storedLocation().getDouble("lng"), 1e-9);
    }

    @Test
    public void withoutLocationTheSettingsPromptAppears() throws Exception {
        Accounts.resetServer();
        MapTest.signUp("alice");
        Phone phone = Accounts.signInWithFacebook("alice");
        assertTrue(phone.current() instanceof PreCheckInListActivity);
        assertTrue(phone.texts().contains("Location is off"));
    }

    private static JSONObject storedLocation() throws Exception {
        // Fetches the position the server stored for the signed-in Parse user, by its object id,
        // as JSON with lat and lng.
        return new JSONObject(Accounts.call("GET", "/test/location/" + ParseUser.getCurrentUser().getObjectId()));
    }
}
