/*
 * Drives the app end to end on Robolectric phones for a pre-check-in's detail page, opened from
 * the first card of the list. Each test resets the server, creates data through the app's own API
 * under whichever account is signed in, and switches accounts with leave and signIn. The tests
 * then tap, swipe and pick in dialogs, and await polls the screen or a page until the expected
 * texts appear. The stored state is checked afterwards through PreCheckInAPI, so both the screen
 * and the server side are asserted.
 */
package com.cyletec.precheckin;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cyletec.precheckin.activity.PreCheckInListActivity;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.fragment.PrivacySettingFragment;
import com.cyletec.precheckin.host.Phone;
import com.cyletec.precheckin.model.Comment;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.User;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.view.DeletePCHConfirmFragment;
import com.cyletec.precheckin.view.LikeAppPageDialog;
import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cyletec.precheckin.host.Phone.texts;
import static org.robolectric.Shadows.shadowOf;

/**
 * A friend's pre-check-in opened from its card: views, join with the follow-the-app prompt,
 * attendees, comments; joins from the card's button and by swipe; the owner's time, privacy and
 * delete. alice (A), bob (B) and carol are friends on Facebook and on Twitter.
 */
@RunWith(RobolectricTestRunner.class)
public class PreCheckInDetailTest {

    @Test
    public void friendViewsJoinsAndComments() throws Exception {
        // Every test starts from an emptied server, so the counts asserted below ("1 view", "2
        // people", "3 comments") include only what this test creates.
        Accounts.resetServer();
        leave(signIn("bob"));
        Phone a = signIn("alice");
        PreCheckIn created = create(true, null, "Coffee?");
        Comment hosts = new Comment();
        hosts.message = "Table by the window";
        new PreCheckInAPI().addComment(created.id, hosts);
        leave(a);
        Phone b = signIn("bob");

        View page = openDetail(b);
        // Opening the page records the view, and the stored record's first viewer must be the
        // account now signed in on the phone.
        await(b, page, "1 view");
        PreCheckIn stored = new PreCheckInAPI().getDetailOfPreCheckIn(created.id);
        assertEquals(ParseUser.getCurrentUser().getObjectId(), stored.views.data.get(0).parse_user_id);

        // Only those who joined may comment; nobody but its writer may delete a comment.
        page.findViewById(R.id.layout_list_people_comment).performClick();
        await(b, page, "Table by the window");
        // The host's comment row hides its menu button from a reader who did not write it.
        assertEquals(View.INVISIBLE, rowWithText(page, "Table by the window").findViewById(R.id.comment_expand_button).getVisibility());
        comment(page, "Too early");
        b.settle(500, 5000);
        // The refusal only shows as a toast, so the phone is settled before the latest toast is
        // read.
        assertEquals("You must pre-check-in here to add your comment.", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.pre_check_in_button).performClick();
        page.findViewById(R.id.layout_list_people_pre_check_in).performClick();
        // "2 people" counts the host together with the reader who just joined.
        await(b, page, "Unjoin", "2 people", "Alice Archer (host)", "Bob Baker");
        // The prompt sits in the framework fragment manager under "Dialog". The detail page itself
        // is under "dialog" in the support manager (see openDetail).
        LikeAppPageDialog prompt = (LikeAppPageDialog) b.current().getFragmentManager().findFragmentByTag("Dialog");
        assertEquals(View.VISIBLE, prompt.getView().findViewById(R.id.likeView).getVisibility());
        prompt.dismiss();

        page.findViewById(R.id.layout_list_people_comment).performClick();
        // The title "Coffee?" is expected among the comments and counts in "2 comments" together
        // with the host's message.
        await(b, page, "2 comments", "Coffee?");
        comment(page, "See you there");
        await(b, page, "3 comments", "See you there");
        comment(page, "Bring a friend");
        await(b, page, "4 comments", "Bring a friend");

        rowWithText(page, "Bring a friend").findViewById(R.id.comment_expand_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not clicked on screen: its listener is fetched from the shadow and called
        // with the delete item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_comment));
        // Deleting the newest comment takes the count from 4 back to 3, and the two older entries
        // stay.
        await(b, page, "3 comments", "Coffee?", "See you there");
        assertTrue(!texts(page).contains("Bring a friend"));

        page.findViewById(R.id.back_button_pre_check_in_detail).performClick();
        b.settle(500, 5000);
        assertEquals("2", ((TextView) b.current().findViewById(R.id.tv_viewed_mine)).getText().toString());
    }

    /** Closed before the join's answer comes, the detail still brings the follow prompt. */
    @Test
    public void friendClosingTheDetailRightAfterJoiningGetsTheFollowPrompt() throws Exception {
        Accounts.resetServer();
        leave(signIn("bob"));
        Phone a = signIn("alice");
        create(true, null, null);
        leave(a);
        Phone b = signIn("bob");

        View page = openDetail(b);
        page.findViewById(R.id.pre_check_in_button).performClick();
        // Back is tapped with no settle after the join, so the join's answer arrives after the
        // page is gone.
        page.findViewById(R.id.back_button_pre_check_in_detail).performClick();
        // A null view means the whole screen, which is the list with the card now joined.
        await(b, null, "Unjoin", "you joined");
        assertTrue(b.current().getFragmentManager().findFragmentByTag("Dialog") instanceof LikeAppPageDialog);
    }

    @Test
    public void twitterFriendJoinsFromCardAndSwipeAndFollowsTheApp() throws Exception {
        Accounts.resetServer();
        leave(signIn("bob", true));
        signIn("alice", true);
        create(true, null, null);
        leave(signIn("bob", true));
        final Phone b = signIn("bob", true);

        // On the list card, this button joins or unjoins without opening the detail.
        b.current().findViewById(R.id.btnRemovePreCheckIn_mine).performClick();
        await(b, null, "Unjoin", "you joined");
        LikeAppPageDialog prompt = (LikeAppPageDialog) b.current().getFragmentManager().findFragmentByTag("Dialog");
        prompt.getView().findViewById(R.id.followView).performClick();
        b.settle(500, 5000);
        // The follow tap must leave a record on the server from the Twitter handle to the app's
        // account, and must close the prompt.
        assertTrue(Accounts.socialRecords().contains("{\"from\":\"bob_baker\",\"to\":\"precheckin_app\"}"));
        assertTrue(!prompt.isAdded());

        b.current().findViewById(R.id.btnRemovePreCheckIn_mine).performClick();
        await(b, null, "Join");
        // Direction 1 drags right and joins, and -1 below drags left and unjoins. The button's
        // label shows the state each time.
        swipe(b, 1);
        await(b, null, "Unjoin", "you joined");
        // The app is followed already: no second prompt.
        assertEquals(null, b.current().getFragmentManager().findFragmentByTag("Dialog"));
        swipe(b, -1);
        await(b, null, "Join");
    }

    /** Also the rules: a time in the past is refused, deselecting all keeps joined friends. */
    @Test
    public void ownerMovesTimeLimitsPrivacyAndDeletes() throws Exception {
        Accounts.resetServer();
        leave(signIn("carol"));
        leave(signIn("bob"));
        Phone a = signIn("alice");
        List<User> friends = UserAPI.newInstance(RequestType.DEFAULT, null, null).friends();
        // A private pre-check-in is shared with the friends list fetched for the signed-in owner.
        PreCheckIn created = create(false, friends, null);
        leave(a);
        Phone b = signIn("bob");
        String bobId = ParseUser.getCurrentUser().getObjectId();
        // The join goes through the API while the other account is signed in, so the stored
        // attendee is that account.
        new PreCheckInAPI().joinPreCheckIn(created.id);
        leave(b);
        a = signIn("alice");

        View page = openDetail(a);
        page.findViewById(R.id.time_layout).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Moving 10:00 (set in create) to 11:00 keeps the date, so the list card reads "TOMORROW,
        // 11:00 AM".
        timePicker.updateTime(11, 0);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a, page, "11:00 AM");
        page.findViewById(R.id.back_button_pre_check_in_detail).performClick();
        await(a, null, "TOMORROW, 11:00 AM");

        page = openDetail(a);
        page.findViewById(R.id.date_layout).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DateTime yesterday = new DateTime().minusDays(1);
        // DatePickerDialog months are zero-based and Joda months are 1-based. For example, March
        // is 3 in Joda and 2 here.
        datePicker.updateDate(yesterday.getYear(), yesterday.getMonthOfYear() - 1, yesterday.getDayOfMonth());
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.settle(500, 5000);
        assertEquals("Please choose a time in the future.", ShadowToast.getTextOfLatestToast());
        DateTime stored = new PreCheckInAPI().getDetailOfPreCheckIn(created.id).checkInAt;
        // The refused date leaves the stored time exactly at tomorrow 11:00, the value saved by
        // the time change above.
        assertEquals(new DateTime().plusDays(1).withTime(11, 0, 0, 0), stored);

        page.findViewById(R.id.share_button_pre_check_in_detail).performClick();
        a.settle(500, 5000);
        View privacy = null;
        // The loop keeps the view of the last PrivacySettingFragment among the support fragments.
        // It stays null when there is none, and then the await below fails.
        for (Fragment fragment : ((FragmentActivity) a.current()).getSupportFragmentManager().getFragments()) {
            privacy = fragment instanceof PrivacySettingFragment ? fragment.getView() : privacy;
        }
        await(a, privacy, "All (2)", "Bob Baker", "Carol Chen");
        // The select-all tap takes every friend off the selection, but the friend who joined stays
        // allowed, so one user is stored.
        privacy.findViewById(R.id.btn_select_all).performClick();
        privacy.findViewById(R.id.btnSelected).performClick();
        await(a, null, "Toast: Who can see this pre-check-in has been updated.");
        List<User> allowed = new PreCheckInAPI().getDetailOfPreCheckIn(created.id).privacy.data;
        assertEquals(1, allowed.size());
        assertEquals(bobId, allowed.get(0).parse_user_id);

        page.findViewById(R.id.pre_check_in_button).performClick();
        // For the owner, the join button opens the delete confirmation, which is found under the
        // empty tag "".
        a.settle(500, 5000);
        ((DeletePCHConfirmFragment) a.current().getFragmentManager().findFragmentByTag(""))
                .getView().findViewById(R.id.btnYes).performClick();
        awaitEmptyList(a);
        leave(a);
        // Signed in again, the friend's list no longer shows the café card.
        assertTrue(!signIn("bob").texts().contains("Canal Coffee Roasters"));
    }

    /**
     * A time the server refuses is not kept: the detail goes on from the stored one, and takes a
     * refusal that comes after it was closed quietly.
     */
    @Test
    public void ownerTimeRefusedByTheServerIsNotKept() throws Exception {
        Accounts.resetServer();
        Phone a = signIn("alice");
        PreCheckIn created = create(true, null, null);
        leave(a);
        a = signIn("alice");
        View page = openDetail(a);
        // The pre-check-in is removed on the server while its page stays open, so the next time
        // change is refused.
        new PreCheckInAPI().deletePreCheckIn(created.id);
        page.findViewById(R.id.time_layout).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(11, 0);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.settle(500, 5000);
        assertEquals(a.current().getString(R.string.update_time_error), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.time_layout).performClick();
        timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // After the refusal, the picker opens on the stored hour 10 and not on the refused 11.
        assertEquals(10, shadowOf(timePicker).getHourOfDay());

        timePicker.updateTime(12, 0);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back is tapped right after confirming, so the refusal arrives after the page closed. The
        // phone must still end on the list.
        page.findViewById(R.id.back_button_pre_check_in_detail).performClick();
        a.settle(500, 5000);
        assertTrue(a.current() instanceof PreCheckInListActivity);
    }

    static Phone signIn(String handle) throws Exception {
        // Signs in with Facebook.
        return signIn(handle, false);
    }

    /** Signs in with Facebook (or Twitter) at Dam Square; returns once the list is loaded. */
    static Phone signIn(String handle, boolean twitter) throws Exception {
        ParseUser.logOut();
        // Each sign-in places the phone at Dam Square with the current time as the fix's
        // timestamp.
        MapTest.setLocation(52.3731, 4.8926, System.currentTimeMillis());
        final Phone phone = twitter ? Accounts.signInWithTwitter(handle) : Accounts.signInWithFacebook(handle);
        Accounts.pastHello(phone);
        await(phone, "the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The empty-state check searches the joined text of the whole list. That also
                // matches when the phrase is part of a longer text, whereas List.contains needs an
                // exact entry.
                return phone.current() instanceof PreCheckInListActivity
                        && (phone.texts().contains("Canal Coffee Roasters") || phone.texts().toString().contains("No pre-check-ins yet"));
            }
        });
        return phone;
    }

    /** Leaves the app: every open screen is closed. */
    static void leave(Phone phone) {
        // Activities are finished from the top one at a time, with a settle after each, until the
        // phone reports no current activity.
        while (phone.current() != null) {
            phone.current().finish();
            phone.settle(300, 5000);
        }
    }

    /** The signed-in person's pre-check-in at a café tomorrow at 10:00, through the app's API. */
    static PreCheckIn create(boolean isPublic, List<User> friends, String title) {
        Venue venue = new Venue();
        venue.name = "Canal Coffee Roasters";
        venue.foursquareId = "5a1c0f0e4b0c6d7e8f901001";
        venue.venueType = "FOURSQUARE";
        venue.lat = 52.3740;
        venue.lng = 4.8897;
        venue.address = "Herengracht 120";
        // The time is tomorrow at exactly 10:00:00.000, which the time tests compare against.
        DateTime at = new DateTime().plusDays(1).withTime(10, 0, 0, 0);
        return new PreCheckInAPI().preCheckIn(venue, at, isPublic, friends, title);
    }

    /** Taps the first card of the list; returns the detail's page. */
    static View openDetail(final Phone phone) throws Exception {
        await(phone, null, "Canal Coffee Roasters");
        // findViewById returns the first card in the hierarchy, that is, the top one.
        phone.current().findViewById(R.id.cv_pre_checkin_list_mine).performClick();
        phone.settle(500, 5000);
        // The detail is a support fragment tagged "dialog", and its root view is what the callers
        // search.
        return ((FragmentActivity) phone.current()).getSupportFragmentManager().findFragmentByTag("dialog").getView();
    }

    /** Drags the first card half its width right (1) or left (-1) and lets go. */
    static void swipe(Phone phone, int direction) {
        ViewGroup list = (ViewGroup) phone.current().findViewById(R.id.rv_pre_checkin_list_mine);
        View card = list.getChildAt(0);
        // The touch starts at the card's horizontal centre and vertical middle, in the list's
        // coordinates.
        float x = card.getWidth() / 2f;
        float y = card.getTop() + card.getHeight() / 2f;
        long at = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            // Four moves of width/8 add up to half the card. For a 720 px card, x goes 360, 450,
            // 540, 630, 720 to the right, or down to 0 to the left.
            x += direction * card.getWidth() / 8f;
            list.dispatchTouchEvent(MotionEvent.obtain(at, at + step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event comes 100 ms after the down, at the last x, so the gesture ends as a
        // release after a 20 ms-spaced drag.
        list.dispatchTouchEvent(MotionEvent.obtain(at, at + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Types into the comment box and taps send. Nothing is awaited here, so callers settle or
     * await afterwards.
     */
    static void comment(View page, String text) {
        ((EditText) page.findViewById(R.id.enter_comment_content)).setText(text);
        page.findViewById(R.id.send_comment).performClick();
    }

    static View rowWithText(View page, String text) {
        ViewGroup rows = (ViewGroup) page.findViewById(R.id.recycler_view_pre_check_in);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A row matches when one of its texts equals the given text exactly.
            if (texts(rows.getChildAt(i)).contains(text)) {
                return rows.getChildAt(i);
            }
        }
        // Only rows laid out as children are searched, and the call fails when none shows the
        // text.
        throw new AssertionError("no row shows " + text);
    }

    /** Runs the phone until its list shows no card, only its empty state. */
    static void awaitEmptyList(final Phone phone) throws Exception {
        await(phone, "an empty list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list must show the empty-state phrase and no café card, so a list still
                // holding the deleted card does not pass.
                return phone.texts().toString().contains("No pre-check-ins yet")
                        && !phone.texts().contains("Canal Coffee Roasters");
            }
        });
    }

    /**
     * Runs the phone until the view (the whole screen when null) shows every text: the app's
     * server calls run in the background. Fails after 20 s.
     */
    static void await(final Phone phone, final View view, final String... expected) throws Exception {
        await(phone, Arrays.toString(expected), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each expected text must equal an entry, and the entries are read afresh on every
                // poll.
                return (view == null ? phone.texts() : texts(view)).containsAll(Arrays.asList(expected));
            }
        });
    }

    static void await(Phone phone, String what, Callable<Boolean> done) throws Exception {
        // The deadline is 20 000 ms of wall-clock time from the first call.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            // The condition is checked before the deadline. A condition met late still passes, and
            // a timeout fails with everything the phone currently shows.
            assertTrue("timed out waiting for " + what + ": " + phone.texts(), System.currentTimeMillis() < end);
            phone.settle(200, 1000);
        }
    }
}
