/*
 * Checks the pre-check-in list screen on a tall Robolectric phone: cards and their order, the
 * filter drawer and its icon, the left menu's history, terms and privacy pages, and the empty
 * state. Most tests build the same data with aliceWithFriendsPreCheckIns. It resets the server,
 * signs accounts in one after another through the real launch flow, and creates pre-check-ins
 * through the API as whoever is signed in. The helpers then read the screen back as card names,
 * the toolbar title, the filter icon's bitmap, the dialogs shown and the web view's URL.
 */
package com.cyletec.precheckin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyletec.precheckin.activity.SearchVenuesActivity;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.api.venue.VenueAPI;
import com.cyletec.precheckin.host.Phone;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.Venue;
import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pre-check-in list screen: list tab, filter drawer, left menu (history, terms, privacy), empty
 * state and create button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
public class PreCheckInListTest {
    /**
     * The application context is used for resource strings and bitmaps compared against the
     * screen.
     */
    private static final Context APP = RuntimeEnvironment.getApplication();

    @Test
    public void listShowsOwnAndFriendsCurrentPreCheckInsAndIntroducesFriendsCardsOnce() throws Exception {
        Phone phone = aliceWithFriendsPreCheckIns();

        // The expected order matches the rising times of 1, 2 and 3 hours ahead. The gallery, two
        // days back, is missing from this current list.
        assertEquals(Arrays.asList("Dam Square Bistro", "Canal Coffee Roasters", "The Lantern Bar"), cards(phone));
        List<String> texts = phone.texts();
        assertTrue(texts.containsAll(Arrays.asList("YOU", "BOB BAKER", "CAROL CHEN", "you joined", "0 people joined")));
        // Shown dialogs are counted over the whole test, so two friends' cards and a refresh must
        // still bring the friend introduction only once.
        assertEquals(1, introductionsShown(R.string.card_introduce_friend_title));
    }

    @Test
    public void filterByTypeAndCategoryLeavesMatchingCardsAndShowsTheFilterIsOn() throws Exception {
        Phone phone = aliceWithFriendsPreCheckIns();

        // Type filters pick created (the own restaurant) or joined (the bar). Each filter call is
        // applied on top of the drawer's state from before.
        filter(phone, R.id.layout_select_created);
        assertEquals(Arrays.asList("Dam Square Bistro"), cards(phone));
        assertTrue(filterIcon(phone, R.drawable.btn_fllter_on));
        filter(phone, R.id.layout_select_joined);
        assertEquals(Arrays.asList("The Lantern Bar"), cards(phone));
        // Tapping all before coffee puts the type back to all, so only the coffee category narrows
        // the cards.
        filter(phone, R.id.layout_select_all, R.id.layout_select_coffee);
        assertEquals(Arrays.asList("Canal Coffee Roasters"), cards(phone));
        assertTrue(filterIcon(phone, R.drawable.btn_fllter_on));
        // Nothing matches: the plain "none found" line, not the welcome arrow.
        filter(phone, R.id.layout_select_travel, R.id.layout_select_coffee);
        assertEquals(View.VISIBLE, phone.current().findViewById(R.id.tv_no_pre_check_in_found).getVisibility());
        assertEquals(View.GONE, phone.current().findViewById(R.id.img_arrow_mine).getVisibility());

        // With all categories, the three cards return and the icon goes back to the plain one,
        // which filterIcon compares by pixels.
        filter(phone, R.id.layout_select_all_categories);
        assertEquals(3, cards(phone).size());
        assertTrue(filterIcon(phone, R.drawable.btn_flter_54));
    }

    @Test
    public void menuHistoryShowsArchivedPreCheckInsAndCurrentGoesBack() throws Exception {
        Phone phone = aliceWithFriendsPreCheckIns();
        Activity activity = phone.current();

        menu(phone, R.id.menu_history);
        waitForList(phone);
        // Choosing a menu entry must also close the left drawer.
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        assertEquals(APP.getString(R.string.history), title(phone));
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.icon_filter).getVisibility());
        assertEquals(Arrays.asList("City Art Gallery"), cards(phone));
        // An archived card offers no join, unjoin or cancel.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_pre_checkin_list_mine);
        // The action button stays in the layout but is invisible on an archived card.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.btnRemovePreCheckIn_mine).getVisibility());

        menu(phone, R.id.menu_current);
        waitForList(phone);
        assertEquals(null, title(phone));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(3, cards(phone).size());
    }

    @Test
    public void termsAndPrivacyLoadTheirPagesFromSignInScreenAndMenu() throws Exception {
        Accounts.resetServer();
        Phone phone = new Phone(TrackingUserLocationService.class);
        FragmentActivity signIn = (FragmentActivity) phone.launch();
        TextView terms = (TextView) signIn.findViewById(R.id.text_conditions);
        ((Spanned) terms.getText()).getSpans(0, 16, ClickableSpan.class)[0].onClick(terms);
        phone.settle(500, 5000);
        View page = signIn.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        // On the sign-in screen the page opens as a support fragment tagged "dialog". After
        // sign-in, the menu loads it in the activity's own web view.
        assertEquals(APP.getString(R.string.terms_of_service_url), lastLoadedUrl(page));
        assertEquals(APP.getString(R.string.terms_of_service), ((TextView) page.findViewById(R.id.toolbar_options_title)).getText());

        signIn(phone, "dave");
        menu(phone, R.id.menu_terms_of_service);
        assertEquals(APP.getString(R.string.terms_of_service_url), lastLoadedUrl(phone.current().getWindow().getDecorView()));
        assertEquals(APP.getString(R.string.terms_of_service), title(phone));
        menu(phone, R.id.menu_privacy_policy);
        assertEquals(APP.getString(R.string.privacy_policy_url), lastLoadedUrl(phone.current().getWindow().getDecorView()));
        assertEquals(APP.getString(R.string.privacy_policy), title(phone));
    }

    @Test
    public void accountWithoutPreCheckInsSeesEmptyStateAndCreateOpensVenuePicker() throws Exception {
        Accounts.resetServer();
        Phone phone = new Phone(TrackingUserLocationService.class);
        signIn(phone, "dave");

        assertEquals(View.VISIBLE, phone.current().findViewById(R.id.layoutEmptyCheckin).getVisibility());
        // The welcome and the empty-state message are expected as one text, joined by a newline.
        assertTrue(phone.texts().contains(APP.getString(R.string.message_empty_checkin_welcome) + "\n"
                + APP.getString(R.string.message_empty_checkin)));
        phone.current().findViewById(R.id.btnAddPreCheckInOnList).performClick();
        // settle returns the activity it ends on, which must be the venue search.
        assertTrue(phone.settle(1000, 10000) instanceof SearchVenuesActivity);
    }

    /**
     * Friends bob (a coffee place today, a gallery two days ago) and carol (a bar today) have
     * pre-check-ins; then alice signs in, joins carol's, adds her own (restaurant) and pulls the
     * list to refresh. The phone is at Dam Square.
     */
    static Phone aliceWithFriendsPreCheckIns() throws Exception {
        Accounts.resetServer();
        // The location fix is given a timestamp of 0 here, while the detail tests use the current
        // time.
        MapTest.setLocation(52.3731, 4.8926, 0);
        Phone phone = new Phone(TrackingUserLocationService.class);
        signIn(phone, "bob");
        List<Venue> venues = new VenueAPI().getFoursquareNearbyVenue(52.3731, 4.8926).venueObjectList;
        // Each preCheckIn is created as whoever signed in last: two by bob, one by carol, then the
        // restaurant by alice.
        preCheckIn(venues, "Canal Coffee Roasters", DateTime.now().plusHours(2));
        preCheckIn(venues, "City Art Gallery", DateTime.now().minusDays(2));
        signIn(phone, "carol");
        PreCheckIn bar = preCheckIn(venues, "The Lantern Bar", DateTime.now().plusHours(3));
        signIn(phone, "alice");
        // The join happens through the API before the refresh, so the bar's card reads "you
        // joined".
        new PreCheckInAPI().joinPreCheckIn(bar.id);
        preCheckIn(venues, "Dam Square Bistro", DateTime.now().plusHours(1));
        // The list was loaded at sign-in, before the join and the new pre-check-in, so it is
        // refreshed to show them.
        pullToRefresh(phone);
        return phone;
    }

    /**
     * Opens the app signed out and signs in with Facebook as a new user; ends on the list (the
     * Hello screen is shown until the profile is saved, or stays when it was started last).
     */
    static void signIn(Phone phone, String handle) {
        ParseUser.logOut();
        // The handle goes into a system property before launch, so it is set before the Facebook
        // button is tapped.
        System.setProperty("standin.facebook.account", handle);
        // FLAG_ACTIVITY_CLEAR_TASK starts the launcher activity on a fresh task, so signing in
        // again does not land on an earlier account's screens.
        Activity activity = phone.start(APP.getPackageManager().getLaunchIntentForPackage(APP.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The loop polls until the login buttons become visible. It has no limit of its own.
        while (activity.findViewById(R.id.layout_login_buttons).getVisibility() != View.VISIBLE) {
            phone.settle(100, 1000);
        }
        activity.findViewById(R.id.btn_signin_facebook).performClick();
        phone.settle(1000, 30000);
        Accounts.pastHello(phone);
        waitForList(phone);
    }

    /** Runs the phone until the list screen has loaded its list (or its empty state). */
    static void waitForList(Phone phone) {
        // The wait is bounded at 300 rounds of settle(100, 500) before it fails.
        for (int i = 0; i < 300; i++) {
            Activity activity = phone.current();
            // The refresh layout is null when the current activity is not the list screen, and the
            // loop goes on.
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout_mine);
            // A list still refreshing does not count. Then either the cards or the empty layout
            // must be shown.
            if (swipe != null && !swipe.isRefreshing() && (activity.findViewById(R.id.rv_pre_checkin_list_mine).isShown()
                    || activity.findViewById(R.id.layoutEmptyCheckin).isShown())) {
                return;
            }
            phone.settle(100, 500);
        }
        throw new AssertionError("No list on " + phone.current() + ": " + phone.texts());
    }

    static PreCheckIn preCheckIn(List<Venue> venues, String name, DateTime at) {
        // The venue is found by exact name among the nearby venues returned by the API. It is made
        // public, with no friends list and no title.
        for (Venue venue : venues) {
            if (venue.name.equals(name)) {
                return new PreCheckInAPI().preCheckIn(venue, at, true, null, null);
            }
        }
        // A name missing from the venues fails at once, carrying that name.
        throw new IllegalArgumentException(name);
    }

    /**
     * A pull ends in SwipeRefreshLayout's spinner animation, which runs only while the screen is
     * drawn (never under Robolectric); this calls the listener the finished pull calls.
     */
    static void pullToRefresh(Phone phone) throws Exception {
        // Reading the private field throws NoSuchFieldException if SwipeRefreshLayout has no field
        // by that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(phone.current().findViewById(R.id.swipe_refresh_layout_mine)))
                .onRefresh();
        // The refresh's server calls are settled before waitForList checks that the spinner
        // stopped.
        phone.settle(1000, 20000);
        waitForList(phone);
    }

    /** Opens the filter drawer, taps the given rows and applies. */
    static void filter(Phone phone, int... rows) {
        Activity activity = phone.current();
        activity.findViewById(R.id.icon_filter).performClick();
        phone.settle(300, 3000);
        // Rows are tapped in the given order, all before the single apply tap.
        for (int row : rows) {
            activity.findViewById(row).performClick();
        }
        activity.findViewById(R.id.select_filter).performClick();
        phone.settle(1000, 5000);
    }

    /** Opens the left menu and taps an entry. */
    static void menu(Phone phone, int entry) {
        phone.current().findViewById(R.id.icon_menu).performClick();
        phone.settle(300, 3000);
        phone.current().findViewById(entry).performClick();
        phone.settle(1000, 10000);
    }

    /** The venue names on the list's cards, top to bottom (none while the list is hidden). */
    static List<String> cards(Phone phone) {
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) phone.current().findViewById(R.id.rv_pre_checkin_list_mine);
        // isShown is checked on every round, so a hidden list gives no names. Only laid-out
        // children are read, and the 1400dp-tall screen of this class has room for every card of
        // these tests.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_venue_name_mine)).getText().toString());
        }
        return names;
    }

    /** The toolbar's title, when it shows one instead of the app icon. */
    static String title(Phone phone) {
        TextView title = (TextView) phone.current().findViewById(R.id.screenTitle);
        // A hidden title gives null, as on the current list, where the tabs show instead.
        return title.isShown() ? title.getText().toString() : null;
    }

    static boolean filterIcon(Phone phone, int drawable) {
        ImageView icon = (ImageView) phone.current().findViewById(R.id.icon_filter);
        // The icon must hold a BitmapDrawable. Its pixels are compared with the freshly decoded
        // resource by sameAs, under the native graphics mode set on the class.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(APP.getResources(), drawable));
    }

    static int introductionsShown(int title) {
        int shown = 0;
        // Every dialog shown so far in the test is checked. Dialogs without the introduction title
        // view are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(R.id.card_introduce_title);
            if (text != null && text.getText().toString().equals(APP.getString(title))) {
                shown++;
            }
        }
        return shown;
    }

    static String lastLoadedUrl(View root) {
        // The root must contain a WebView with id web_view, and its shadow reports the last URL
        // loaded.
        return shadowOf((WebView) root.findViewById(R.id.web_view)).getLastLoadedUrl();
    }
}
