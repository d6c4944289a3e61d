/*
 * Calls the app's API classes directly against the reset stub server, with each session opened by
 * signing a roster account in through the app's Facebook sign-in. signIn logs out first, so every
 * API call acts as whichever account signed in last, and tests switch user simply by calling it
 * again. Some results come back directly; others come through Retrofit callbacks, which callback()
 * turns into CompletableFutures that the test waits on with a timeout. ids and userIds reduce
 * results to id lists, so order and membership are compared with one equals.
 */
package com.cyletec.precheckin.api;

import com.cyletec.precheckin.Accounts;
import com.cyletec.precheckin.api.location.LocationAPI;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.api.venue.VenueAPI;
import com.cyletec.precheckin.model.Comment;
import com.cyletec.precheckin.model.LocationResponse;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.User;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.model.VenuePlaces;
import com.cyletec.precheckin.util.DatetimeUtil;
import com.cyletec.precheckin.util.PreCheckInUtil;
import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.*;

/**
 * The app's API classes against the stub server, signed in through the app as roster accounts
 * (alice, bob and carol are friends; dave has none).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiLayerTest {
    /** Dam Square, the centre of stubs/server/venues.json. */
    private static final double LAT = 52.3731, LNG = 4.8926;

    /**
     * This instance is shared by every call in a test, and its results change with each signIn, so
     * the expected answers follow the current session.
     */
    private final PreCheckInAPI preCheckInAPI = new PreCheckInAPI();

    @Test
    public void userIsLinkedSeesFriendsFollowsAppAndSendsLocation() throws Exception {
        Accounts.resetServer();
        // Order matters: the last sign-in sets the current session, and the other two accounts
        // exist to be a friend and a non-friend.
        String bob = signIn("bob");
        signIn("dave");
        String alice = signIn("alice");
        UserAPI userAPI = UserAPI.newInstance(RequestType.DEFAULT, null, alice);

        assertEquals(true, ((Map<?, ?>) userAPI.linked().get("data")).get("isLinked"));
        assertEquals(Arrays.asList(bob), userIds(userAPI.friends()));
        assertFalse(userAPI.isFollowedHangApp());
        assertTrue(userAPI.followHangApp());
        assertTrue(userAPI.isFollowedHangApp());
        CompletableFuture<LocationResponse> sent = new CompletableFuture<>();
        new LocationAPI().updateLocation(LAT, LNG, callback(sent));
        // get waits at most 10 seconds, so a reply that never comes fails as a TimeoutException
        // instead of hanging the test.
        assertTrue(sent.get(10, TimeUnit.SECONDS).meta.success);

        // After logout the same UserAPI instance must be refused with 403.
        ParseUser.logOut();
        try {
            userAPI.linked();
            fail("no session, no answer");
        } catch (RetrofitError e) {
            assertEquals(403, e.getResponse().getStatus());
        }
    }

    @Test
    public void friendsSeeJoinAndCommentOnlyWhatTheOwnerAllows() throws Exception {
        Accounts.resetServer();
        String bob = signIn("bob");
        String carol = signIn("carol");
        signIn("dave");
        signIn("alice");
        // The first nearby venue; which venue it is does not matter here.
        Venue venue = new VenueAPI().getFoursquareNearbyVenue(LAT, LNG).venueObjectList.get(0);
        User named = new User();
        named.parse_user_id = bob;
        // forBob is private (false), names bob only and has a title; open is public (true) with no
        // names and no title.
        PreCheckIn forBob = preCheckInAPI.preCheckIn(venue, DateTime.now().plusHours(1), false,
                Arrays.asList(named), "Coffee?");
        PreCheckIn open = preCheckInAPI.preCheckIn(venue, DateTime.now().plusHours(2), true, null, null);

        signIn("carol"); // a friend not named in the private one
        assertEquals(Arrays.asList(open.id), ids(preCheckInAPI.listPreCheckIn()));
        signIn("dave"); // no friend
        assertEquals(new ArrayList<String>(), ids(preCheckInAPI.listPreCheckIn()));
        // For a non-friend, detail and join come back null rather than throwing.
        assertNull(preCheckInAPI.getDetailOfPreCheckIn(open.id));
        assertNull(preCheckInAPI.joinPreCheckIn(open.id));

        signIn("bob");
        assertEquals(Arrays.asList(forBob.id, open.id), ids(preCheckInAPI.listPreCheckIn()));
        assertEquals("Coffee?", preCheckInAPI.getDetailOfPreCheckIn(forBob.id).optionalTitle);
        // increaseView and joinPreCheckIn return the updated pre-check-in, and bob's view and join
        // must be the first ones recorded.
        assertEquals(bob, preCheckInAPI.increaseView(forBob.id).views.data.get(0).parse_user_id);
        assertEquals(bob, preCheckInAPI.joinPreCheckIn(forBob.id).joins.data.get(0).parse_user_id);
        Comment comment = new Comment();
        comment.message = "I'm in";
        String commentId = preCheckInAPI.addComment(forBob.id, comment).comments.get(0).objectId;
        assertEquals("I'm in", preCheckInAPI.getComments(forBob.id).get(0).message);

        signIn("alice"); // only a comment's writer may delete it
        // alice owns the pre-check-in, but that does not let her delete bob's comment, so the call
        // gives null.
        assertNull(preCheckInAPI.deleteComment(forBob.id, commentId));
        // Milliseconds are dropped so that sub-second digits cannot break the later equality with
        // the stored time.
        forBob.checkInAt = DateTime.now().plusHours(3).withMillisOfSecond(0);
        assertTrue(preCheckInAPI.updateTimeCheckIn(forBob));
        // The audience is now carol only, which is why bob no longer sees the pre-check-in below.
        assertTrue(preCheckInAPI.updatePrivacy(open.id, Arrays.asList(carol)));
        assertTrue(preCheckInAPI.deletePreCheckIn(forBob.id));
        assertEquals(Arrays.asList(open.id), ids(preCheckInAPI.listPreCheckIn()));

        signIn("bob"); // no longer named in the one, the other deleted but still readable
        assertEquals(new ArrayList<String>(), ids(preCheckInAPI.listPreCheckIn()));
        PreCheckIn deleted = preCheckInAPI.getDetailOfPreCheckIn(forBob.id);
        assertEquals(forBob.checkInAt, deleted.checkInAt);
        // Even on the deleted pre-check-in, bob can still remove his own comment and his join.
        assertEquals(0, preCheckInAPI.deleteComment(forBob.id, commentId).comments.size());
        assertEquals(0, preCheckInAPI.unJoinPreCheckIn(forBob.id).joins.count);
    }

    /** What the servers send: a pre-check-in without privacy is public; a UTC time is UTC. */
    @Test
    public void preCheckInWithoutPrivacyIsPublicAndUtcTimesReadTheSameInAnyZone() throws Exception {
        // A JSON object holding only objectId has no privacy field, and it must default to public.
        assertTrue(PreCheckInUtil.parseJsonToPreCheckIn(new JSONObject("{\"objectId\":\"p1\"}")).isPublic);
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one with a non-zero offset, so reading the Z string as
        // local time would be off by 3600 seconds; finally restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        try {
            assertEquals(Long.valueOf(1767225600L), DatetimeUtil.convertStringToUnixTime("2026-01-01T00:00:00.000Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void preCheckInOlderThanFourHoursIsOnlyArchived() throws Exception {
        Accounts.resetServer();
        signIn("alice");
        Venue venue = new VenueAPI().getFoursquareNearbyVenue(LAT, LNG).venueObjectList.get(0);
        // Three hours ago still lists; five hours ago is past the four-hour cut, so it appears
        // only in the old list.
        PreCheckIn recent = preCheckInAPI.preCheckIn(venue, DateTime.now().minusHours(3), true, null, null);
        PreCheckIn old = preCheckInAPI.preCheckIn(venue, DateTime.now().minusHours(5), true, null, null);

        assertEquals(Arrays.asList(recent.id), ids(preCheckInAPI.listPreCheckIn()));
        assertEquals(Arrays.asList(old.id), ids(preCheckInAPI.listOldPreCheckIn()));
    }

    @Test
    public void venuesNearbyByNameTrendingAndPhoto() throws Exception {
        Accounts.resetServer();
        signIn("alice");
        VenueAPI venueAPI = new VenueAPI();

        List<Venue> nearby = venueAPI.getFoursquareNearbyVenue(LAT, LNG).venueObjectList;
        // At least three venues, so the order check compares more than one pair.
        assertTrue(nearby.size() > 2);
        for (int i = 1; i < nearby.size(); i++) {
            // Each distance must not exceed the next one, so the list is nearest first.
            assertTrue(nearby.get(i - 1).distance <= nearby.get(i).distance);
        }
        List<Venue> found = venueAPI.searchNearbyFoursquareByName(LAT, LNG, "lantern").venueObjectList;
        assertEquals(1, found.size());
        assertEquals("The Lantern Bar", found.get(0).name);

        Venue last = nearby.get(nearby.size() - 1);
        // One pre-check-in at the farthest venue must make it the only trending venue, with a
        // count of 1, which tells trending apart from nearby order.
        preCheckInAPI.preCheckIn(last, DateTime.now().plusHours(1), true, null, null);
        List<Venue> trending = venueAPI.getTrendingFoursquare(LAT, LNG);
        assertEquals(1, trending.size());
        assertEquals(last.foursquareId, trending.get(0).foursquareId);
        assertEquals(1, trending.get(0).numberOfPreCheckIns);

        String photoUrl = venueAPI.getVenuePhotoUrl(nearby.get(0).foursquareId);
        assertTrue(download(photoUrl).length > 0);
    }

    @Test
    public void customPlaceIsStoredRenamedAndFoundNearbyWithItsPhoto() throws Exception {
        Accounts.resetServer();
        signIn("alice");
        VenueAPI venueAPI = new VenueAPI();

        // 0.001 degrees of latitude is about 111 m, the distance checked below with a 1 m
        // tolerance.
        String id = venueAPI.storeCustomPlaces(LAT + 0.001, LNG, "Bench").venue.objectId;
        assertEquals("Canal bench", venueAPI.updateNameVenue("Canal bench", id).venue.name);
        File photo = File.createTempFile("bench", ".png");
        // A few bytes in a temp file; the exact same bytes must come back from the venue's photo
        // URL.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        CompletableFuture<VenuePlaces> uploaded = new CompletableFuture<>();
        venueAPI.uploadPhoto(photo, "png", id, callback(uploaded));
        assertTrue(uploaded.get(10, TimeUnit.SECONDS).responseMeta.success);

        List<Venue> places = venueAPI.getCustomplaces(LAT, LNG).venueObjectList;
        assertEquals(1, places.size());
        assertEquals("Canal bench", places.get(0).name);
        assertEquals(111, places.get(0).distance, 1);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(places.get(0).photoUrl));
    }

    /** Signs in through the app's sign-in screen as the Facebook roster account; its Parse id. */
    private static String signIn(String handle) {
        // Logging out first means each call opens a new session for the handle, whoever was signed
        // in before.
        ParseUser.logOut();
        Accounts.signInWithFacebook(handle);
        return ParseUser.getCurrentUser().getObjectId();
    }

    private static <T> Callback<T> callback(final CompletableFuture<T> result) {
        // Success completes the future with the body and failure completes it exceptionally, so
        // get() rethrows the RetrofitError wrapped in an ExecutionException.
        return new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                result.complete(t);
            }

            @Override
            public void failure(RetrofitError error) {
                result.completeExceptionally(error);
            }
        };
    }

    private static List<String> ids(List<PreCheckIn> preCheckIns) {
        List<String> ids = new ArrayList<>();
        for (PreCheckIn preCheckIn : preCheckIns) {
            ids.add(preCheckIn.id);
        }
        return ids;
    }

    private static List<String> userIds(List<User> users) {
        List<String> ids = new ArrayList<>();
        for (User user : users) {
            ids.add(user.parse_user_id);
        }
        return ids;
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream; the > 0 test also stops on a zero-length
            // read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
