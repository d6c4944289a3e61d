/*
 * Walks through creating a pre-check-in from the list screen: the venue picker's nearby list,
 * local and server search, tabs and filter; the venue dialog's date, time, title, sharing and
 * privacy controls; and what the server and other accounts see afterwards. openPicker fixes the
 * device location, signs in through signIn, which also gets past Hello, follows the app and opens
 * the picker. Views are found by their shown text through tap and find, or read off laid-out
 * RecyclerView rows with rows. Dialogs are reached through ShadowDialog.getLatestDialog, so each
 * step acts on the dialog opened last.
 */
package com.cyletec.precheckin.create;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyletec.precheckin.Accounts;
import com.cyletec.precheckin.MapTest;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.host.Phone;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.util.DatetimeUtil;
import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.cyletec.precheckin.host.Phone.texts;

/**
 * The list's create button, the venue picker and the venue dialog, used by a person
 * signed in with the device at Dam Square (52.3731, 4.8926).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
public class CreatePreCheckInTest {

    @Test
    public void venuePickerListsNearestFirstFiltersAndSearches() throws Exception {
        Accounts.resetServer();
        Phone phone = openPicker("alice");
        RecyclerView nearby = phone.current().findViewById(R.id.rv_search_nearby_result);
        // Only the first three rows are compared, because rows() returns whatever rows are laid
        // out.
        assertEquals(asList("Dam Square Bistro", "Canal Coffee Roasters", "The Lantern Bar"),
                rows(nearby, R.id.txtnamevenue).subList(0, 3));
        assertEquals(asList("76m", "221m", "415m"), rows(nearby, R.id.txtdistance).subList(0, 3));

        MenuItem search = menu(phone, R.id.action_search_venue);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // Without submit, the list filters as the text changes; COFFEE matching Coffee shows the
        // match ignores case.
        searchView.setQuery("COFFEE", false);
        phone.settle(500, 5000);
        assertEquals(asList("Canal Coffee Roasters", "Market Hall Coffee Corner"), rows(nearby, R.id.txtnamevenue));
        // Another tab closes the search; back on NEARBY the whole list shows again.
        tap(phone.current(), "TRENDING");
        tap(phone.current(), "NEARBY");
        phone.settle(500, 5000);
        // getItemCount counts the adapter's whole list, 12 venues, not just the rows laid out.
        assertEquals(12, nearby.getAdapter().getItemCount());
        search.expandActionView();
        // Submitting asks the server: its answer replaces the list, also once the search closes.
        searchView.setQuery("hall", true);
        // The longer settle leaves time for the server's answer to the submitted query.
        phone.settle(1500, 10000);
        search.collapseActionView();
        phone.settle(500, 5000);
        assertEquals(asList("Central Station Hall", "Market Hall Coffee Corner"), rows(nearby, R.id.txtnamevenue));

        // The filter is applied to the current list, the two server results, and keeps only the
        // coffee venue.
        menu(phone, R.id.action_filter_venue);
        phone.current().findViewById(R.id.layout_select_coffee).performClick();
        phone.current().findViewById(R.id.select_filter).performClick();
        phone.settle(500, 5000);
        assertEquals(asList("Market Hall Coffee Corner"), rows(nearby, R.id.txtnamevenue));
    }

    @Test
    public void publicPreCheckInTopsTheListTrendsAndReachesFriends() throws Exception {
        Accounts.resetServer();
        // bob is made a known account first so that, at the end, he can see alice's public
        // pre-check-in.
        signIn("bob");
        ParseUser.logOut();
        Phone phone = openPicker("alice");
        tap(phone.current(), "Canal Coffee Roasters");
        // Tapping the venue row opens the venue dialog, which is now the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        pickTime(dialog, DateTime.now().plusHours(2));
        ((TextView) dialog.findViewById(R.id.txtOptionalTitle)).setText("Coffee before the canal tour");
        dialog.findViewById(R.id.share_indicator).performClick();
        // Two quick taps make one pre-check-in.
        View button = dialog.findViewById(R.id.btnPreCheckinplaces);
        // touch skips a disabled button, so the second tap counts only if the button is still
        // enabled; the single card below shows that one pre-check-in was made.
        touch(button);
        touch(button);
        phone.settle(3000, 30000);
        List<String> list = phone.texts();
        assertTrue(list.contains("Toast: You pre-checked in at Canal Coffee Roasters"));
        RecyclerView cards = phone.current().findViewById(R.id.rv_pre_checkin_list_mine);
        assertEquals(asList("Coffee before the canal tour"), rows(cards, R.id.txtOptionalTitle));

        phone.current().findViewById(R.id.btnAddPreCheckInOnList).performClick();
        phone.settle(3000, 30000);
        tap(phone.current(), "TRENDING");
        phone.settle(3000, 30000);
        RecyclerView trending = phone.current().findViewById(R.id.rv_search_foursquare_trending);
        assertEquals(asList("Canal Coffee Roasters"), rows(trending, R.id.tv_trending_venue_name));
        ImageView photo = trending.getChildAt(0).findViewById(R.id.iv_trending_venue_photo);
        // The photo is checked by the decoded bitmap's width, 320 px; NATIVE graphics mode gives
        // real bitmaps to measure.
        assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        trending.getChildAt(0).findViewById(R.id.ivCategoryIcon).performClick();
        // texts() collects every text under the dialog's decor view, so the venue name must show
        // inside the opened dialog.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Canal Coffee Roasters"));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button_when_pre_check_in).performClick();

        ParseUser.logOut();
        // Signing in as bob opens his list, which must carry alice's public card and her name in
        // capitals.
        Phone bob = signIn("bob");
        assertTrue(bob.texts().contains("Coffee before the canal tour"));
        assertTrue(bob.texts().contains("ALICE ARCHER"));
    }

    @Test
    public void privatePreCheckInGoesToTheChosenFriendOnlyAndNotToThePast() throws Exception {
        Accounts.resetServer();
        for (String friend : asList("bob", "carol")) {
            signIn(friend);
            ParseUser.logOut();
        }
        Phone phone = openPicker("alice");
        // Opened at 23:20, the dialog proposes the next hour, 00:00 of the next day.
        DateTime late = DateTime.now().withTime(23, 20, 0, 0);
        // Joda's clock is fixed only around the tap that opens the dialog, so the proposed date
        // comes from 23:20 while the rest runs on real time; finally restores the system clock
        // even if the tap fails.
        DateTimeUtils.setCurrentMillisFixed(late.getMillis());
        try {
            tap(phone.current(), "Dam Square Bistro");
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The expected text uses the app's own date pattern, so the check matches whatever format
        // the dialog prints.
        assertEquals(DateTimeFormat.forPattern(DatetimeUtil.getDatePattern()).print(late.plusDays(1)),
                ((TextView) dialog.findViewById(R.id.txtDate)).getText().toString());
        // A time one hour in the past must be refused: the dialog stays open and shows the error
        // inside it.
        pickTime(dialog, DateTime.now().minusHours(1));
        dialog.findViewById(R.id.btnPreCheckinplaces).performClick();
        phone.settle(1000, 10000);
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Please choose a time in the future."));

        pickTime(dialog, DateTime.now().plusHours(2));
        // Privacy is switched on before the friend picker opens from txtPrivacySetting.
        dialog.findViewById(R.id.switch_privacy).performClick();
        dialog.findViewById(R.id.txtPrivacySetting).performClick();
        phone.settle(1500, 10000);
        // Every friend starts chosen; Carol is left out.
        Dialog friends = ShadowDialog.getLatestDialog();
        // Because every friend starts selected, tapping carol's row deselects her; btnSelected
        // confirms the choice.
        tap(friends.getWindow().getDecorView(), "Carol Chen");
        friends.findViewById(R.id.btnSelected).performClick();
        dialog.findViewById(R.id.btnPreCheckinplaces).performClick();
        phone.settle(3000, 30000);

        // Read back through the API as alice, who is still the signed-in account.
        List<PreCheckIn> mine = new PreCheckInAPI().listPreCheckIn();
        assertEquals(1, mine.size());
        assertFalse(mine.get(0).isPublic);
        assertEquals(1, mine.get(0).privacy.data.size());
        assertEquals("Bob Baker", mine.get(0).privacy.data.get(0).name);
        ParseUser.logOut();
        // carol was left out, so the venue must not appear anywhere on her list.
        assertFalse(signIn("carol").texts().contains("Dam Square Bistro"));
    }

    static Phone openPicker(String handle) {
        // The location is fixed before sign-in, so distances in the nearby list are measured from
        // this point.
        MapTest.setLocation(52.3731, 4.8926, System.currentTimeMillis());
        Phone phone = signIn(handle);
        // Already following the app, the person gets no follow prompt over the list after creating.
        UserAPI.newInstance(RequestType.DEFAULT, null, null).followHangApp();
        // The follow call runs as the newly signed-in account before the create button is pressed.
        phone.current().findViewById(R.id.btnAddPreCheckInOnList).performClick();
        phone.settle(3000, 30000);
        return phone;
    }

    /** Signs in through the app and goes on to the list, past the Hello screen of a new user. */
    static Phone signIn(String handle) {
        Phone phone = Accounts.signInWithFacebook(handle);
        Accounts.pastHello(phone);
        return phone;
    }

    /** Sets the venue dialog's date and time through its pickers. */
    static void pickTime(Dialog dialog, DateTime at) {
        // The date is set first, then the time, each through its own picker dialog; updateDate
        // takes a zero-based month, while Joda months run 1 to 12, hence getMonthOfYear() - 1.
        dialog.findViewById(R.id.txtDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.getYear(), at.getMonthOfYear() - 1, at.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the picker's result reach the venue dialog before the next
        // picker opens.
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.txtTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.getHourOfDay(), at.getMinuteOfHour());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static MenuItem menu(Phone phone, int id) {
        Toolbar toolbar = phone.current().findViewById(R.id.toolbar_search_venue);
        // performIdentifierAction runs the item's action as a tap would, and the item is returned
        // so callers can expand or collapse it.
        toolbar.getMenu().performIdentifierAction(id, 0);
        return toolbar.getMenu().findItem(id);
    }

    /** The given text of each row the list shows. */
    static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Taps the shown text: the nearest clickable view around it takes the tap. */
    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) {
        View view = find(root, text);
        // This climbs from the text to the first clickable ancestor, for example from a row's
        // TextView up to its item view. A text that is not shown makes find return null and the
        // call throws a NullPointerException.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View find(View view, String text) {
        // The search is depth-first; isShown keeps hidden views and their children out, so a
        // hidden copy of the same text is never tapped.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }


    /** A finger's tap, which a disabled view ignores. */
    static void touch(View view) {
        // performClick itself runs even on a disabled view, so the enabled check is what makes
        // this behave like a finger.
        if (view.isEnabled()) {
            view.performClick();
        }
    }
}
