/*
 * Robolectric tests of the map screens, run against the app's HTTP server. aliceWithPreCheckIns
 * resets the server, signs up three accounts through its API as the app would, posts one public
 * pre-check-in for each, simulates a GPS fix and signs Alice in. The tests then switch tabs by
 * clicking the tab row and fetch the GoogleMap from its SupportMapFragment. They find pins by the
 * type prefix of their title and by exact position. A pin's colour is found by comparing one pixel
 * of its icon with the same pixel of the blue and purple pin drawables.
 */
package com.cyletec.precheckin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyletec.precheckin.activity.PreCheckInMapActivity;
import com.cyletec.precheckin.fragment.PreCheckInDetailFragment;
import com.cyletec.precheckin.host.Phone;
import com.cyletec.precheckin.view.VenueDetailDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.cyletec.precheckin.host.Phone.texts;
import static org.robolectric.Shadows.shadowOf;

/**
 * The MAP tab of the list screen and the map of one pre-check-in. Alice (Facebook) and her friend
 * Bob each have a pre-check-in; Dave, no friend of hers, has one too: she doesn't see it, but its
 * venue trends. The phone is at Dam Square.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h900dp")
public class MapTest {
    /**
     * Where setLocation puts the phone before sign-in, and where the second test taps the map to
     * close the panel.
     */
    static final double HERE_LAT = 52.3731, HERE_LNG = 4.8926;
    /**
     * pin() matches these coordinates exactly, so they must equal what the server returns for each
     * venue.
     */
    static final LatLng CANAL_COFFEE = new LatLng(52.3740, 4.8897);
    static final LatLng DAM_BISTRO = new LatLng(52.3728, 4.8936);
    static final LatLng LANTERN_BAR = new LatLng(52.3700, 4.8960);

    /**
     * Alice sees two list pins, her own and Bob's, while Dave's venue shows only among the three
     * trending pins. Tapping Bob's pin raises it and opens the panel. Join turns it blue and shows
     * on the list card, and Unjoin turns it purple again.
     */
    @Test
    public void mapTabShowsPinsAndJoiningAFriendsPinTurnsItBlueUntilUnjoined() throws Exception {
        Phone phone = aliceWithPreCheckIns();
        showTab(phone, 1);
        GoogleMap map = map(phone);

        assertEquals(2, markers(map, "list").size());
        assertEquals("blue", colour(pin(map, "list", CANAL_COFFEE)));
        Marker bobs = pin(map, "list", DAM_BISTRO);
        assertEquals("purple", colour(bobs));
        // The pin's top is purple, yet the whole icon differs from the plain purple drawable, so
        // something is drawn over it.
        assertFalse("category icon drawn on the pin", icon(bobs).sameAs(decode(R.drawable.ico_purple_pin)));
        assertEquals(3, markers(map, "trending").size());
        assertTrue(pin(map, "trending", LANTERN_BAR) != null);

        map.performMarkerClick(bobs);
        phone.settle(1000, 10000);
        // A selected pin takes the height of the raised purple pin drawable.
        assertEquals(decode(R.drawable.ico_purple_pin_up).getHeight(), icon(bobs).getHeight());
        assertEquals(View.VISIBLE, phone.current().findViewById(R.id.layout_detail_marker).getVisibility());
        assertTrue(phone.texts().containsAll(Arrays.asList("Dam Square Bistro", "by Bob Baker", "Nobody joined", "Join")));

        // The same action view reads Join or Unjoin. This settle allows up to 20 s, longer than
        // after taps that only change views.
        phone.current().findViewById(R.id.tv_pre_check_in_action).performClick();
        phone.settle(2000, 20000);
        assertEquals("blue", colour(pin(map, "list", DAM_BISTRO)));
        assertTrue(phone.texts().containsAll(Arrays.asList("1 person joined", "Unjoin")));
        showTab(phone, 0);
        // The list tab shows the same joined state on the card for Bob's venue.
        assertTrue(texts(card(phone, "Dam Square Bistro")).containsAll(Arrays.asList("you joined", "Unjoin")));

        showTab(phone, 1);
        phone.current().findViewById(R.id.tv_pre_check_in_action).performClick();
        phone.settle(2000, 20000);
        assertEquals("purple", colour(pin(map, "list", DAM_BISTRO)));
        assertTrue(phone.texts().containsAll(Arrays.asList("Nobody joined", "Join")));
    }

    /**
     * The pin colour guide opens on the first visit to the map tab, and not after returning to it.
     * A trending pin's panel shows its venue and distance, and its add button opens a
     * VenueDetailDialog. Tapping the map hides the panel. Alice's own pin offers Cancel, and
     * tapping its panel opens her detail.
     */
    @Test
    public void panelOpensVenueDialogAndDetailMapTapClosesItAndColourGuideShowsOnce() throws Exception {
        Phone phone = aliceWithPreCheckIns();
        showTab(phone, 1);
        assertTrue(phone.texts().contains("Pin colours"));
        ShadowDialog.getLatestDialog().findViewById(R.id.map_pin_color_introduce_ok).performClick();
        GoogleMap map = map(phone);

        map.performMarkerClick(pin(map, "trending", LANTERN_BAR));
        phone.settle(1000, 10000);
        assertTrue(phone.texts().containsAll(Arrays.asList("The Lantern Bar", "Warmoesstraat 55, 1012 HX Amsterdam", "415m")));
        phone.current().findViewById(R.id.tv_add_pre_check_in_on_map).performClick();
        phone.settle(1000, 10000);
        Dialog venueDialog = ShadowDialog.getLatestDialog();
        assertTrue(venueDialog instanceof VenueDetailDialog && venueDialog.isShowing());
        venueDialog.dismiss();

        map.performMapClick(new LatLng(HERE_LAT, HERE_LNG));
        phone.settle(1000, 10000);
        // The panel is hidden as INVISIBLE rather than GONE, so that is the value checked.
        assertEquals(View.INVISIBLE, phone.current().findViewById(R.id.layout_detail_marker).getVisibility());

        map.performMarkerClick(pin(map, "list", CANAL_COFFEE));
        phone.settle(1000, 10000);
        assertEquals("Cancel", ((TextView) phone.current().findViewById(R.id.tv_pre_check_in_action)).getText().toString());
        phone.current().findViewById(R.id.layout_detail_content).performClick();
        phone.settle(1000, 10000);
        assertTrue(detail(phone) != null);
        detail(phone).dismiss();

        // Leaving the map tab and returning must not show the guide again.
        showTab(phone, 0);
        showTab(phone, 1);
        assertFalse(phone.texts().contains("Pin colours"));
    }

    /**
     * From the detail of Alice's own pre-check-in, the map button opens PreCheckInMapActivity with
     * one blue pin and the camera centred on the venue at zoom 15.
     */
    @Test
    public void detailMapButtonOpensMapCentredOnTheVenue() throws Exception {
        Phone phone = aliceWithPreCheckIns();
        card(phone, "Canal Coffee Roasters").findViewById(R.id.cv_pre_checkin_list_mine).performClick();
        phone.settle(1000, 10000);
        detail(phone).getView().findViewById(R.id.map_button_pre_check_in_detail).performClick();
        phone.settle(1500, 20000);

        assertTrue(phone.current() instanceof PreCheckInMapActivity);
        // This activity holds the map fragment directly, unlike the list screen, where map()
        // searches child fragment managers.
        GoogleMap map = mapOf((SupportMapFragment) ((FragmentActivity) phone.current()).getSupportFragmentManager().findFragmentById(R.id.map), phone);
        assertEquals(1, map.getMarkers().size());
        assertEquals("blue", colour(map.getMarkers().get(0)));
        assertEquals(CANAL_COFFEE.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(CANAL_COFFEE.longitude, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
    }

    /** Alice, Bob and Dave with one pre-check-in each; the phone at Dam Square; Alice signed in. */
    static Phone aliceWithPreCheckIns() throws Exception {
        // The reset runs first so signUp creates new accounts and the only pre-check-ins are the
        // three below.
        Accounts.resetServer();
        String alice = signUp("alice");
        String bob = signUp("bob");
        String dave = signUp("dave");
        // Each pre-check-in has its own venue id and coordinates, so the three become separate
        // pins.
        preCheckIn(alice, "5a1c0f0e4b0c6d7e8f901001", "Canal Coffee Roasters", CANAL_COFFEE);
        preCheckIn(bob, "5a1c0f0e4b0c6d7e8f901002", "Dam Square Bistro", DAM_BISTRO);
        preCheckIn(dave, "5a1c0f0e4b0c6d7e8f901003", "The Lantern Bar", LANTERN_BAR);
        // The fix is set before sign-in so the app has a position when the list screen opens.
        setLocation(HERE_LAT, HERE_LNG, System.currentTimeMillis());
        return Accounts.signInWithFacebook("alice");
    }

    /**
     * Hands a GPS-provider fix to Robolectric's LocationManager shadow, which notifies registered
     * listeners and keeps it as the last known location.
     */
    public static void setLocation(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    /** Signs the roster account up as the app would (Parse user, registered, friends stored); returns its session. */
    static String signUp(String handle) throws Exception {
        // Asks the server for the account's Facebook id, token and name, the values the app's
        // Facebook sign-in would receive.
        JSONObject fb = new JSONObject(Accounts.call("GET", "/social/facebook/login?account=" + handle));
        // Posting authData to Parse's users endpoint creates the user or logs it in; the reply
        // carries sessionToken and objectId.
        JSONObject authData = new JSONObject().put("facebook", new JSONObject().put("id", fb.getString("id"))
                .put("access_token", fb.getString("token")).put("expiration_date", "2100-01-01T00:00:00.000Z"));
        JSONObject user = send("/parse/users", null, new JSONObject().put("authData", authData));
        String token = user.getString("sessionToken");
        // The same session then registers the account with the app's API and stores its Facebook
        // friends, which is what makes Bob a friend whose pin Alice sees.
        send("/v1/users/register", token, new JSONObject().put("name", fb.getString("name"))
                .put("socialId", fb.getString("id")).put("socialType", "FACEBOOK"));
        send("/parse/functions/updateFacebookFriends", token, new JSONObject()
                .put("user_id", user.getString("objectId")).put("access_token", fb.getString("token")));
        return token;
    }

    /** A public pre-check-in an hour from now at the Foursquare venue. */
    static void preCheckIn(String token, String foursquareId, String name, LatLng at) throws Exception {
        JSONObject venue = new JSONObject().put("foursquareId", foursquareId).put("name", name)
                .put("lat", at.latitude).put("lng", at.longitude);
        // checkInAt is in Unix seconds: the current milliseconds divided by 1000, plus 3600, which
        // is one hour ahead.
        send("/v1/precheckins/checkin", token, new JSONObject().put("venue", venue)
                .put("privacy", new JSONObject().put("type", "PUBLIC"))
                .put("checkInAt", System.currentTimeMillis() / 1000 + 3600));
    }

    /**
     * POSTs the body as JSON with the Parse application headers, adds the session header only when
     * a token is given, and parses the whole reply as one JSON object. A non-2xx reply makes
     * getInputStream throw, so a failed setup step fails the test.
     */
    static JSONObject send(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Accounts.SERVER + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Parse-Application-Id", "precheckin-app");
        connection.setRequestProperty("X-Parse-Client-Key", "precheckin-client");
        if (token != null) {
            connection.setRequestProperty("X-Parse-Session-Token", token);
        }
        connection.setDoOutput(true);
        // The body must be written before getInputStream, which sends the request and waits for
        // the reply.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    /**
     * Clicks the tab view at index tab inside the first child of the tabs view; in these tests, 0
     * is the list and 1 the map.
     */
    static void showTab(Phone phone, int tab) {
        ViewGroup tabs = phone.current().findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(tab).performClick();
        phone.settle(1000, 10000);
    }

    /**
     * The list screen hosts its map inside one of its fragments, so each fragment's child manager
     * is searched; the result is null if none holds a map.
     */
    static GoogleMap map(Phone phone) {
        for (Fragment f : ((FragmentActivity) phone.current()).getSupportFragmentManager().getFragments()) {
            if (f.getChildFragmentManager().findFragmentById(R.id.map) != null) {
                return mapOf((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map), phone);
            }
        }
        return null;
    }

    /**
     * getMapAsync hands the map to a callback, so it is captured in an array and read after settle
     * lets the callback run. It stays null if the callback has not run by then.
     */
    static GoogleMap mapOf(SupportMapFragment fragment, Phone phone) {
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        phone.settle(100, 1000);
        return map[0];
    }

    static List<Marker> markers(GoogleMap map, String type) {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Markers are typed by their title prefix, such as list: or trending:.
            if (marker.getTitle().startsWith(type + ":")) {
                markers.add(marker);
            }
        }
        return markers;
    }

    static Marker pin(GoogleMap map, String type, LatLng at) {
        for (Marker marker : markers(map, type)) {
            // Exact double comparison: the marker must carry the very coordinates given.
            if (marker.getPosition().latitude == at.latitude && marker.getPosition().longitude == at.longitude) {
                return marker;
            }
        }
        return null;
    }

    static Bitmap decode(int drawable) {
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
    }

    static Bitmap icon(Marker marker) {
        return marker.getIconBitmap(RuntimeEnvironment.getApplication().getResources());
    }

    /** The pin's colour, read near its top, where no category icon covers it. */
    static String colour(Marker marker) {
        int pixel = top(icon(marker));
        // Any other colour is returned as hex, so a failing assertion shows the pixel found.
        return pixel == top(decode(R.drawable.ico_blue_pin)) ? "blue"
                : pixel == top(decode(R.drawable.ico_purple_pin)) ? "purple" : Integer.toHexString(pixel);
    }

    private static int top(Bitmap bitmap) {
        // Samples the pixel at half the width and one eighth of the height; a 96x128 icon is
        // sampled at (48, 16).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 8);
    }

    static PreCheckInDetailFragment detail(Phone phone) {
        // The detail is shown as a dialog fragment tagged dialog; the result is null when none is
        // showing.
        return (PreCheckInDetailFragment) ((FragmentActivity) phone.current()).getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** The list card showing the venue. */
    static View card(Phone phone, String venue) {
        // Only rows that are laid out are children of the RecyclerView, so a card off screen is
        // not found and null is returned.
        RecyclerView cards = phone.current().findViewById(R.id.rv_pre_checkin_list_mine);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (texts(cards.getChildAt(i)).contains(venue)) {
                return cards.getChildAt(i);
            }
        }
        return null;
    }
}
