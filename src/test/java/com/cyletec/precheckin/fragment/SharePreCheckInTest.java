/*
 * Opens the detail of the user's own public pre-check-in on the list screen and presses its
 * Facebook and Twitter share buttons, first online and then with no active network. The share
 * classes keep the last content they were given in static fields; the setup clears them and the
 * tests read them back. openShare opens the detail fragment once and then the share fragment from
 * it, so it can be called again while the detail stays open.
 */
package com.cyletec.precheckin.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.cyletec.precheckin.Accounts;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.activity.PreCheckInListActivity;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.api.venue.VenueAPI;
import com.cyletec.precheckin.host.Phone;
import com.cyletec.precheckin.model.Venue;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a public pre-check-in from its detail to Facebook or Twitter. */
@RunWith(RobolectricTestRunner.class)
public class SharePreCheckInTest {
    private Phone phone;
    private Venue venue;
    private DateTime checkInAt;

    @Before
    public void signInWithAPublicPreCheckIn() throws Exception {
        // These static fields keep their values from one test to the next, so they are cleared
        // before each.
        ShareDialog.lastShown = null;
        TweetComposer.lastText = null;
        TweetComposer.lastImage = null;
        Accounts.resetServer();
        phone = Accounts.signInWithFacebook("alice");
        VenueAPI venueAPI = new VenueAPI();
        // Takes the first nearby venue and fills in its photo URL, so sharing has an image to
        // attach.
        venue = venueAPI.getFoursquareNearbyVenue(52.3731, 4.8926).venueObjectList.get(0);
        venue.photoUrl = venueAPI.getVenuePhotoUrl(venue.foursquareId);
        checkInAt = DateTime.now().plusHours(2);
        // The true argument posts it as public, which the sharing tests rely on.
        new PreCheckInAPI().preCheckIn(venue, checkInAt, true, null, null);
        // Clears the task so the list is the only activity and current() returns it.
        phone.start(new Intent(phone.current(), PreCheckInListActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void sharesToFacebookAndTwitter() throws Exception {
        openShare().getDialog().findViewById(R.id.shareFacebookButton).performClick();
        phone.settle(1000, 5000);
        assertTrue(ShareDialog.lastShown.getContentTitle().contains(venue.name));
        // The expected date uses the device's locale date format, which the Facebook description
        // must contain.
        String date = android.text.format.DateFormat.getDateFormat(phone.current()).format(checkInAt.toDate());
        assertTrue(ShareDialog.lastShown.getContentDescription().contains(date));

        openShare().getDialog().findViewById(R.id.shareTwitterButton).performClick();
        phone.settle(2000, 10000);
        assertTrue(TweetComposer.lastText.contains(venue.name));
        // Downloads the venue photo byte by byte; matching the file handed to the tweet composer
        // shows the image passes through byte for byte.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        try (InputStream in = new URL(venue.photoUrl).openStream()) {
            for (int b; (b = in.read()) != -1; ) {
                photo.write(b);
            }
        }
        assertArrayEquals(photo.toByteArray(), Files.readAllBytes(Paths.get(TweetComposer.lastImage.getPath())));
    }

    @Test
    public void offlineBothSayThereIsNoConnectionAndShareNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) phone.current().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String noConnection = phone.current().getString(R.string.message_no_internet_connection);

        DialogFragment share = openShare();
        share.getDialog().findViewById(R.id.shareFacebookButton).performClick();
        phone.settle(1000, 5000);
        assertEquals(noConnection, ShadowToast.getTextOfLatestToast());
        // Cleared so the second check cannot pass on the toast left by the Facebook press.
        ShadowToast.reset();
        share.getDialog().findViewById(R.id.shareTwitterButton).performClick();
        phone.settle(2000, 5000);
        assertEquals(noConnection, ShadowToast.getTextOfLatestToast());

        // Neither share target received anything.
        assertNull(ShareDialog.lastShown);
        assertNull(TweetComposer.lastText);
    }

    /** Opens the pre-check-in's detail from its card and taps the detail's share button. */
    private DialogFragment openShare() {
        FragmentActivity list = (FragmentActivity) phone.current();
        // The detail is opened only if it is not already shown, so a second call reuses it.
        if (list.getSupportFragmentManager().findFragmentByTag("dialog") == null) {
            list.findViewById(R.id.cv_pre_checkin_list_mine).performClick();
            phone.settle(1500, 20000);
        }
        list.getSupportFragmentManager().findFragmentByTag("dialog").getView()
                .findViewById(R.id.share_button_pre_check_in_detail).performClick();
        phone.settle(1000, 5000);
        // The share dialog is looked up by an empty tag.
        return (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("");
    }
}
