/*
 * Simulates Parse pushes reaching the phone and checks the notifications they post and what
 * tapping one opens. Most tests first build server state through aliceSeesPreCheckInsOf. It signs
 * the accounts in, posts pre-check-ins as the last friend, and ends with the main user on the list
 * screen. That user's session token is kept in a field, so ParseUser.become can restore them after
 * switchTo has acted as another account. push sends the broadcast and lets the app settle,
 * notification finds the posted notification by its text, open replays the content intent, and
 * assertPinsOpen checks the MAP tab against the expected pre-check-ins.
 */
package com.cyletec.precheckin.notification;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.cyletec.precheckin.Accounts;
import com.cyletec.precheckin.MapTest;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.activity.HangActivity;
import com.cyletec.precheckin.activity.PreCheckInListActivity;
import com.cyletec.precheckin.activity.SearchVenuesActivity;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.api.venue.VenueAPI;
import com.cyletec.precheckin.fragment.PreCheckInDetailFragment;
import com.cyletec.precheckin.fragment.PreCheckInMapFragment;
import com.cyletec.precheckin.host.Phone;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.util.DatetimeUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Parse pushes as the phone delivers them (the com.parse.push.intent.RECEIVE broadcast; Google's
 * messaging service can't be had), their notifications, and the screens that opening one shows.
 * alice, bob and carol are Facebook friends; bob's pre-check-ins are posted through the app's API.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /** Dam Square, the centre of stubs/server/venues.json. */
    private static final double LAT = 52.3731, LNG = 4.8926;

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreCheckInAPI api = new PreCheckInAPI();
    private Phone phone;
    private String alice;

    @Test
    public void friendsNewPreCheckInPushOpensTheListWithItsDetail() throws Exception {
        PreCheckIn bobs = aliceSeesPreCheckInsOf(1, "bob").get(0);
        // alice closes the app.
        phone.current().finish();
        phone.settle(500, 5000);

        push(data("PRECHECKIN", bobs, "Bob Baker is going to Dam Square Bistro"));
        Activity opened = open(notification("Bob Baker is going to Dam Square Bistro"));

        assertTrue(opened instanceof PreCheckInListActivity);
        assertEquals(bobs.venue.name, text(opened.findViewById(R.id.tv_venue_name_mine)));
        // The detail opens as a fragment tagged dialog over the list.
        Fragment detail = ((FragmentActivity) opened).getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(detail instanceof PreCheckInDetailFragment);
        assertEquals(bobs.venue.name, text(detail.getView().findViewById(R.id.venue_name)));
    }

    @Test
    public void joinPushWithTheListOpenUpdatesTheCardInPlace() throws Exception {
        // Two friends sign in and the second one posts two pre-check-ins.
        List<PreCheckIn> bobs = aliceSeesPreCheckInsOf(2, "carol", "bob");
        Activity list = phone.current();
        // The other friend joins the first pre-check-in on the server, and then the main user's
        // session is restored so the push is handled as them.
        switchTo("carol");
        api.joinPreCheckIn(bobs.get(0).id);
        ParseUser.become(alice);

        push(data("JOIN", bobs.get(0), "Carol joined Bob Baker at Dam Square Bistro"));

        assertNotNull(notification("Carol joined Bob Baker at Dam Square Bistro"));
        // The open list is updated in place; no new activity comes to the front.
        assertSame(list, phone.current());
        assertEquals("1 person joined", text(list.findViewById(R.id.txtJoinCount)));
        assertPinsOpen(bobs);
    }

    @Test
    public void cancelledPreCheckInPushOffersToCreateItAgain() throws Exception {
        List<PreCheckIn> bobs = aliceSeesPreCheckInsOf(2, "bob");
        // The first one is cancelled, so only the second is expected on the map afterwards.
        PreCheckIn cancelled = bobs.remove(0);
        switchTo("bob");
        api.deletePreCheckIn(cancelled.id);
        ParseUser.become(alice);

        push(data("DELETE", cancelled, "Bob Baker cancelled Dam Square Bistro"));
        // The open list drops it and the map's pins are drawn again.
        assertPinsOpen(bobs);
        Activity picker = open(notification("Bob Baker cancelled Dam Square Bistro"));

        assertTrue(picker instanceof SearchVenuesActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(cancelled.venue.name, text(dialog.findViewById(R.id.txtTitle)));
        // The dialog shows the cancelled time in the app's time pattern.
        assertEquals(DateTimeFormat.forPattern(DatetimeUtil.getTimePattern()).print(cancelled.checkInAt),
                text(dialog.findViewById(R.id.txtTime)));
        // Recreating it should post a new pre-check-in as the signed-in user, with the same venue
        // and time.
        dialog.findViewById(R.id.btnPreCheckinplaces).performClick();
        phone.settle(2000, 30000);

        assertTrue(phone.current() instanceof PreCheckInListActivity);
        // The first item of the list is taken to be the recreated one.
        PreCheckIn again = api.listPreCheckIn().get(0);
        assertEquals(ParseUser.getCurrentUser().getObjectId(), again.owner.parse_user_id);
        assertEquals(cancelled.venue.foursquareId, again.venue.foursquareId);
        assertEquals(cancelled.checkInAt, again.checkInAt);
    }

    @Test
    public void signedOutPushOpensSignInAndAnEmptyOneShowsNothing() throws Exception {
        Accounts.resetServer();
        // The server is reset and nobody signs in, so the pushes reach a signed-out phone.
        phone = new Phone(TrackingUserLocationService.class);

        // An empty payload has no alert, and no notification is posted.
        push("{}");
        assertEquals(0, notificationManager().getAllNotifications().size());

        // The id need not exist: signed out, the tap leads to sign-in instead of any pre-check-in.
        push("{\"alert\":\"Bob Baker is going to Dam Square Bistro\",\"action\":\"PRECHECKIN\",\"preCheckinId\":\"x\"}");
        Activity opened = open(notification("Bob Baker is going to Dam Square Bistro"));

        assertTrue(opened instanceof HangActivity);
        assertEquals(View.VISIBLE, opened.findViewById(R.id.layout_login_buttons).getVisibility());
    }

    /**
     * The friends sign in through the app in that order, the last one posts count pre-check-ins
     * at the venues nearest Dam Square, 1, 2, ... hours from now; then alice signs in and sees
     * them in her list, at Dam Square herself.
     */
    private List<PreCheckIn> aliceSeesPreCheckInsOf(int count, String... friends) throws Exception {
        Accounts.resetServer();
        // Places the phone at Dam Square with a fix timed now.
        MapTest.setLocation(LAT, LNG, System.currentTimeMillis());
        for (String friend : friends) {
            // signIn logs out first, so after the loop the last friend is the current user and
            // makes the posts.
            signIn(friend);
        }
        List<Venue> venues = new VenueAPI().getFoursquareNearbyVenue(LAT, LNG).venueObjectList;
        List<PreCheckIn> preCheckIns = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The i-th nearest venue, i+1 hours from now, posted as public.
            preCheckIns.add(api.preCheckIn(venues.get(i), DateTime.now().plusHours(i + 1), true, null, null));
        }
        signIn("alice");
        // Kept so ParseUser.become can return to this user after switchTo.
        alice = ParseUser.getCurrentUser().getSessionToken();
        Accounts.pastHello(phone);
        // The message shows the current screen and its texts if the list was not reached.
        assertTrue(phone.current() + " " + phone.texts(), phone.current() instanceof PreCheckInListActivity);
        return preCheckIns;
    }

    private void signIn(String handle) {
        ParseUser.logOut();
        phone = Accounts.signInWithFacebook(handle);
    }

    /**
     * Makes the roster account the app's Parse user as the Facebook sign-in stand-in does, without
     * signing out (and so ending the session of) the user before.
     */
    private static void switchTo(String handle) throws Exception {
        // Reads the account's id and token from the test server's login endpoint; the \A delimiter
        // makes next() return the whole body.
        JSONObject account = new JSONObject(new Scanner(new URL(Accounts.SERVER
                + "/social/facebook/login?account=" + handle).openStream(), "UTF-8").useDelimiter("\\A").next());
        Map<String, String> authData = new HashMap<>();
        authData.put("id", account.getString("id"));
        authData.put("access_token", account.getString("token"));
        // A far expiry keeps the auth data valid for the whole test.
        authData.put("expiration_date", "2100-01-01T00:00:00.000Z");
        // Blocks until the login completes, so the next API call runs as this account.
        ParseUser.logInWithInBackground("facebook", authData).waitForCompletion();
    }

    private static String data(String action, PreCheckIn preCheckIn, String alert) throws Exception {
        // dateCheckin is in whole seconds: a check-in at 1,700,000,000,123 ms is sent as
        // 1700000000.
        return new JSONObject().put("alert", alert).put("action", action).put("preCheckinId", preCheckIn.id)
                .put("dateCheckin", preCheckIn.checkInAt.getMillis() / 1000).toString();
    }

    /** What the phone does with a Parse push that reaches it. */
    private void push(String data) {
        // Addressed to the app's own package, with the payload under the com.parse.Data extra.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        phone.settle(2000, 20000);
    }

    private Notification notification(String text) {
        for (Notification notification : notificationManager().getAllNotifications()) {
            // String.valueOf turns missing text into the string null, so such a notification never
            // matches.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no notification " + text);
        return null;
    }

    /** A tap on the notification. */
    private Activity open(Notification notification) {
        // Starts the intent saved in the notification's PendingIntent, as a tap would.
        phone.start(shadowOf(notification.contentIntent).getSavedIntent());
        return phone.settle(2000, 30000);
    }

    /** Taps each pre-check-in pin on the MAP tab: the panel names the venue at that pin. */
    private void assertPinsOpen(List<PreCheckIn> preCheckIns) {
        // A one-slot array lets the anonymous callback hand the map out.
        final GoogleMap[] map = new GoogleMap[1];
        for (Fragment fragment : ((FragmentActivity) phone.current()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreCheckInMapFragment) {
                ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map))
                        .getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                map[0] = googleMap;
                            }
                        });
            }
        }
        // Settling runs the getMapAsync callback before the slot is read.
        phone.settle(100, 1000);
        List<Marker> pins = new ArrayList<>();
        for (Marker marker : map[0].getMarkers()) {
            // Only markers whose title starts with list: count as pre-check-in pins; any others
            // are ignored.
            if (marker.getTitle().startsWith("list:")) {
                pins.add(marker);
            }
        }
        assertEquals(preCheckIns.size(), pins.size());
        for (Marker pin : pins) {
            map[0].performMarkerClick(pin);
            phone.settle(300, 3000);
            String atPin = null;
            for (PreCheckIn preCheckIn : preCheckIns) {
                // Pin and venue coordinates are compared for exact equality; a pin matching no
                // venue leaves atPin null.
                if (preCheckIn.venue.lat == pin.getPosition().latitude && preCheckIn.venue.lng == pin.getPosition().longitude) {
                    atPin = preCheckIn.venue.name;
                }
            }
            // The panel shown after the click must name the venue at that pin.
            assertEquals(atPin, text(phone.current().findViewById(R.id.tv_venue_name)));
        }
    }

    private org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
