/*
 * Checks Facebook and Twitter sign-in end to end: what the app writes to the parse-server user and
 * installation, which screen a new, known or cached user lands on, and how a cancelled sign-in is
 * handled. Tests sign roster handles in through Accounts and then read server state back three
 * ways: through the app's UserAPI, through raw parse-server REST reads in parse(), and through a
 * psql query in sql() against the stub server's database. System properties choose the account
 * each provider returns, and defaultAccounts clears them after every test so that one test's
 * choice does not carry into the next.
 */
package com.cyletec.precheckin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.cyletec.precheckin.Accounts;
import com.cyletec.precheckin.MapTest;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.device.DeviceUtils;
import com.cyletec.precheckin.host.Phone;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.cyletec.precheckin.model.User;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The Robolectric application, used here for string resources and the device id.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void defaultAccounts() {
        // This runs after every test, pass or fail, because system properties outlive the test
        // instance and would change which account later sign-ins get.
        System.clearProperty("standin.facebook.account");
        System.clearProperty("standin.twitter.account");
    }

    @Test
    public void newFacebookAccountSeesHelloThenListWithProfileInstallationFriendsAndLocation() throws Exception {
        Accounts.resetServer();
        // bob is registered first and then logged out, so he exists as a known account; his id is
        // the one friend the new account should see.
        String bob = signInAgain(true, "bob");
        ParseUser.logOut();
        // The location is fixed before sign-in so that the location the app reports afterwards is
        // this one; the sql check below reads it back.
        MapTest.setLocation(52.3731, 4.8926, System.currentTimeMillis());

        Phone phone = Accounts.signInWithFacebook("alice");

        String alice = ParseUser.getCurrentUser().getObjectId();
        JSONObject user = parse("users/" + alice);
        assertEquals("Alice Archer", user.getString("fullname"));
        assertEquals("100000000000001", user.getString("socialId"));
        assertEquals("FACEBOOK", user.getString("userType"));
        assertEquals("Android", user.getString("platform"));
        assertEquals("alice@example.com", user.getString("email"));
        // The stored image URL is followed through its redirects, and only the address it ends at
        // is compared.
        assertEquals(Accounts.SERVER + "/photos/avatar-alice.png", finalUrl(user.getString("imageURL")));
        JSONObject installation = parse("installations/" + ParseInstallation.getCurrentInstallation().getObjectId());
        // The installation must carry the same id that DeviceUtils computes for this device and
        // must point to the new user object.
        assertEquals(DeviceUtils.getUUID(app), installation.getString("deviceId"));
        assertEquals(alice, installation.getJSONObject("user").getString("objectId"));
        UserAPI userAPI = UserAPI.newInstance(RequestType.DEFAULT, null, null);
        assertEquals(true, ((Map<?, ?>) userAPI.linked().get("data")).get("isLinked"));
        assertEquals(Arrays.asList(bob), ids(userAPI.friends()));
        // SQL concatenation gives one string, here 52.3731|4.8926, so one value checks both
        // columns; psql fills :'id' from the -v id= argument.
        assertEquals("52.3731|4.8926", sql("SELECT lat || '|' || lng FROM hang_user WHERE parse_user_id = :'id'", alice));
        // Registered, and still on the Hello screen.
        assertTrue(phone.settle(1000, 10000) instanceof HelloActivity);
        phone.current().findViewById(R.id.btn_understand).performClick();
        // settle returns the activity that is current once waiting ends, so the instanceof checks
        // which screen the flow reached after the button.
        assertTrue(phone.settle(1500, 20000) instanceof PreCheckInListActivity);
    }

    @Test
    public void newTwitterAccountSeesHelloThenListWithProfileEmailAndFriends() throws Exception {
        Accounts.resetServer();
        String bob = signInAgain(false, "bob");
        ParseUser.logOut();

        Phone phone = Accounts.signInWithTwitter("alice");

        JSONObject user = parse("users/" + ParseUser.getCurrentUser().getObjectId());
        assertEquals("Alice Archer", user.getString("fullname"));
        assertEquals("2000000001", user.getString("socialId"));
        assertEquals("TWITTER", user.getString("userType"));
        assertEquals("Android", user.getString("platform"));
        assertEquals("alice@example.com", user.getString("email"));
        // Unlike the Facebook case, the stored URL is compared as it is, without following
        // redirects.
        assertEquals(Accounts.SERVER + "/photos/avatar-alice.png", user.getString("imageURL"));
        assertEquals(Arrays.asList(bob), ids(UserAPI.newInstance(RequestType.DEFAULT, null, null).friends()));
        assertTrue(phone.settle(1000, 10000) instanceof HelloActivity);
        phone.current().findViewById(R.id.btn_understand).performClick();
        assertTrue(phone.settle(1500, 20000) instanceof PreCheckInListActivity);
    }

    @Test
    public void knownAccountGoesStraightToList() {
        // No server reset is done here: signing dave in first makes him known whether or not an
        // earlier test did, so the second sign-in must skip Hello.
        signInAgain(true, "dave");
        ParseUser.logOut();

        assertTrue(Accounts.signInWithFacebook("dave").current() instanceof PreCheckInListActivity);
    }

    @Test
    public void reopeningSignedInSkipsSignInUnlessTheCachedUserHasNoUserType() throws Exception {
        Accounts.resetServer();
        // New dave has no email on Twitter: his profile is saved from requestEmail's failure branch.
        Accounts.signInWithTwitter("dave");

        // A fresh Phone launched while the cached Parse user is still signed in must bypass the
        // sign-in screen.
        assertTrue(new Phone(TrackingUserLocationService.class).launch() instanceof PreCheckInListActivity);

        // Linked on the server, but the profile never reached this phone's user.
        ParseUser.getCurrentUser().remove("userType");
        // userType was removed only from the local cached user, with no save, and that alone must
        // send the next launch back to sign-in.
        Activity signIn = new Phone(TrackingUserLocationService.class).launch();
        assertTrue(signIn instanceof HangActivity);
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.layout_login_buttons).getVisibility());
    }

    @Test
    public void cancelledSignInShowsTheAlertAndLeavesTheButtonsUsable() {
        // With these account values, each provider's sign-in is expected to end in the cancel
        // alert checked below.
        System.setProperty("standin.facebook.account", "");
        System.setProperty("standin.twitter.account", "");
        Phone phone = new Phone(TrackingUserLocationService.class);
        Activity signIn = phone.launch();

        signIn.findViewById(R.id.btn_signin_facebook).performClick();
        phone.settle(1000, 10000);
        assertTrue(phone.texts().containsAll(Arrays.asList(app.getString(R.string.sigin_cancel_title),
                app.getString(R.string.sigin_cancel_facebook_notification))));
        // The alert is dismissed before the next button so that the sign-in screen is back in
        // front.
        dismissAlert(phone);

        signIn.findViewById(R.id.btn_signin_twitter).performClick();
        phone.settle(1000, 10000);
        assertTrue(phone.texts().contains(app.getString(R.string.sigin_cancel_twitter_notification)));
        dismissAlert(phone);

        assertEquals(View.VISIBLE, signIn.findViewById(R.id.layout_login_buttons).getVisibility());
        // Only the Facebook account is set back, so the retry shows that the same button still
        // works after two cancels; leaving the sign-in activity is the pass condition.
        System.setProperty("standin.facebook.account", "dave");
        signIn.findViewById(R.id.btn_signin_facebook).performClick();
        assertFalse(phone.settle(3000, 30000) instanceof HangActivity);
    }

    /** Signs the roster account in (Facebook or Twitter) so that it is known; its Parse id. */
    private static String signInAgain(boolean facebook, String handle) {
        // The current server state is used as it is, so callers that reset first get a fresh
        // account; the current user read afterwards is the account just signed in.
        if (facebook) {
            Accounts.signInWithFacebook(handle);
        } else {
            Accounts.signInWithTwitter(handle);
        }
        return ParseUser.getCurrentUser().getObjectId();
    }

    private static void dismissAlert(Phone phone) {
        // The latest alert's positive button is clicked, and the settle lets the dismissal finish
        // before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle(500, 5000);
    }

    private static List<String> ids(List<User> users) {
        List<String> ids = new ArrayList<>();
        for (User user : users) {
            // parse_user_id is compared with the Parse objectId that the tests take from
            // getObjectId.
            ids.add(user.parse_user_id);
        }
        return ids;
    }

    /** A parse-server object read with the master key. */
    private static JSONObject parse(String path) throws Exception {
        // With the master key, the object is read whatever the session; a reply that is not 2xx
        // throws from getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL(Accounts.SERVER + "/parse/" + path).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "precheckin-app");
        connection.setRequestProperty("X-Parse-Master-Key", "precheckin-master");
        // The \A delimiter makes next() return the whole body as one token.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next());
        }
    }

    /** Where a URL leads after its redirects. */
    private static String finalUrl(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection follows same-protocol redirects by default, so after a 200 reply
        // getURL() holds the address the chain ended at.
        assertEquals(200, connection.getResponseCode());
        return connection.getURL().toString();
    }

    /** One value from the stub server's database; the query reads the value as :'id'. */
    private static String sql(String query, String id) throws Exception {
        // -tAq makes psql print bare tuples with no alignment or notices, so the output is just
        // the value; -v id=... defines the variable that :'id' quotes in the query.
        ProcessBuilder builder = new ProcessBuilder("psql", "-h", "127.0.0.1", "-U", "precheckin", "-tAq",
                "-v", "id=" + id, "precheckin");
        // PGPASSWORD lets psql connect without a password prompt.
        builder.environment().put("PGPASSWORD", "precheckin");
        Process psql = builder.start();
        // Closing stdin after the single statement lets psql finish, so the read below does not
        // block.
        try (OutputStream in = psql.getOutputStream()) {
            in.write((query + ";\n").getBytes("UTF-8"));
        }
        try (Scanner out = new Scanner(psql.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            // With no output, next() would throw, so hasNext guards it.
            return out.hasNext() ? out.next().trim() : "";
        }
    }
}
