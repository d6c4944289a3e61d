/*
 * Checks three helpers of the venue picker directly, without screens: the nearby cache kept in
 * SharedPreferences, the adapter's text and category filters, and duplicate removal. The cache
 * test moves Joda's clock and changes the signed-in user to probe the cache's age, distance and
 * owner limits. venue builds venues with a fixed longitude, so positions differ only by latitude.
 * names turns a list into its names for comparisons that depend on order.
 */
package com.cyletec.precheckin.create;

import android.content.SharedPreferences;

import com.cyletec.precheckin.Accounts;
import com.cyletec.precheckin.adapter.RVSearchNearByVenueListAdapter;
import com.cyletec.precheckin.model.Category;
import com.cyletec.precheckin.model.CategoryKey;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.util.ListUtil;
import com.cyletec.precheckin.util.VenuesCacheUtil;
import com.parse.ParseUser;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the venue picker rests on: the nearby cache, the text and category filters, and the
 * removal of duplicate venues.
 */
@RunWith(RobolectricTestRunner.class)
public class VenueRulesTest {

    @Test
    public void nearbyCacheServesItsOwnerWithin100mForFiveMinutes() throws Exception {
        Accounts.resetServer();
        // The cache is tied to the signed-in user, so an account must be signed in before saving.
        Accounts.signInWithFacebook("alice");
        SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences("FOURSQUARE_NEARBY_VENUES", 0);
        assertTrue(VenuesCacheUtil.saveVenuesToCache(cache, "venues", 52.3731, 4.8926));
        try {
            // Moves Joda's clock four minutes ahead, within the cache's five-minute life.
            DateTimeUtils.setCurrentMillisOffset(4 * 60 * 1000);
            assertEquals("venues", VenuesCacheUtil.loadVenuesFromCache(cache, 52.3731, 4.8926));
            // 52.3739 is 0.0008 degrees north, about 89 metres at roughly 111 km per degree, so it
            // hits; 52.3741 is 0.0010 degrees, about 111 metres, and misses.
            assertEquals("venues", VenuesCacheUtil.loadVenuesFromCache(cache, 52.3739, 4.8926));
            assertNull(VenuesCacheUtil.loadVenuesFromCache(cache, 52.3741, 4.8926));
            // Six minutes on, even the exact saved spot misses.
            DateTimeUtils.setCurrentMillisOffset(6 * 60 * 1000);
            assertNull(VenuesCacheUtil.loadVenuesFromCache(cache, 52.3731, 4.8926));
        } finally {
            // Restores the real clock even on failure, so later tests are not shifted.
            DateTimeUtils.setCurrentMillisSystem();
        }
        assertTrue(VenuesCacheUtil.saveVenuesToCache(cache, "venues", 52.3731, 4.8926));
        ParseUser.logOut();
        Accounts.signInWithFacebook("bob");
        // A second user sees nothing cached by the first at the same spot.
        assertNull(VenuesCacheUtil.loadVenuesFromCache(cache, 52.3731, 4.8926));
    }

    @Test
    public void filtersCombineTextAndCategoriesAndLoosenBackToTheWholeList() {
        List<Venue> shown = new ArrayList<>(asList(venue("1", "Canal Coffee Roasters", CategoryKey.Coffee, 0),
                venue("2", "Dam Square Bistro", CategoryKey.Food, 0), venue("3", "Coffee Cart", null, 0),
                venue("4", "Market Hall Coffee Corner", CategoryKey.Coffee, 0)));
        // The adapter filters the list it is given in place, which is why the asserts read shown.
        RVSearchNearByVenueListAdapter adapter = new RVSearchNearByVenueListAdapter(shown, null);
        // Matching ignores case and surrounding spaces, so the three names containing coffee stay.
        adapter.filter(" COFFEE ");
        assertEquals(asList("Canal Coffee Roasters", "Coffee Cart", "Market Hall Coffee Corner"), names(shown));
        // Categories narrow the text result: the venue with no category goes, leaving the two
        // Coffee ones.
        adapter.categoriesFilter(asList("All", "Coffee", "Food"));
        assertEquals(asList("Canal Coffee Roasters", "Market Hall Coffee Corner"), names(shown));
        // Clearing the text runs the category filter again over the whole original list, bringing
        // back the Food venue but not the one without a category.
        adapter.filter("");
        assertEquals(asList("Canal Coffee Roasters", "Dam Square Bistro", "Market Hall Coffee Corner"), names(shown));
        // All and AllCategories with empty text lift every filter, so all four venues return.
        adapter.categoriesFilter(asList("All", "AllCategories"));
        assertEquals(4, adapter.getItemCount());
    }

    @Test
    public void duplicatesShareAnIdOrANameAndPlace() {
        Venue canal = venue("1", "Canal Coffee Roasters", CategoryKey.Coffee, 52.3740);
        Venue elsewhere = venue("3", "Canal Coffee Roasters", CategoryKey.Coffee, 52.3558);
        // The second entry shares canal's id. The third has canal's name in another case with
        // extra spaces, at the same latitude. The empty-id venue is dropped too. elsewhere has the
        // same name but lies 0.0182 degrees south, about 2 km, so it stays.
        List<Venue> kept = ListUtil.removeDuplicateVenue(asList(canal, venue("1", "Canal Coffee", null, 52.3),
                venue("2", " canal coffee ROASTERS ", null, 52.3740), elsewhere, venue("", "Stall", null, 52.3)));
        assertEquals(asList(canal, elsewhere), kept);
    }

    /**
     * Sets only the fields the filters and duplicate check read; a null category leaves the
     * category field unset.
     */
    static Venue venue(String foursquareId, String name, CategoryKey category, double lat) {
        Venue venue = new Venue();
        venue.foursquareId = foursquareId;
        venue.name = name;
        venue.lat = lat;
        venue.lng = 4.8897;
        if (category != null) {
            venue.category = new Category();
            venue.category.categoryId = category.getCode();
        }
        return venue;
    }

    static List<String> names(List<Venue> venues) {
        List<String> names = new ArrayList<>();
        for (Venue venue : venues) {
            names.add(venue.name);
        }
        return names;
    }
}
