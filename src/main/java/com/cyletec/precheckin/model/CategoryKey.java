/*
 * A fixed set of category keys, each with a code string, a display label and two optional drawable
 * ids, one gray and one white. Eleven entries, Art through Coffee, carry both icons. The remaining
 * six are list or filter keys with null drawables. fromCode turns a stored code back into its key
 * and falls back to Empty when nothing matches.
 */
package com.cyletec.precheckin.model;

import com.cyletec.precheckin.R;

public enum CategoryKey {
    AllCategories("AllCategories", "All Categories", null, null),
    Art("4d4b7104d754a06370d81259", "Art & Entertainment", R.drawable.entertainment_graybig, R.drawable.entertainment_white),
    College("4d4b7105d754a06372d81259", "College & University", R.drawable.college_graybig, R.drawable.education_white),
    Event("4d4b7105d754a06373d81259", "Event", R.drawable.event_graybig, R.drawable.event_white),
    Food("4d4b7105d754a06374d81259", "Food", R.drawable.food_graybig, R.drawable.food_white),
    Nightlife("4d4b7105d754a06376d81259", "Nightlife", R.drawable.nightlife_graybig, R.drawable.nightlife_white),
    Outdoors("4d4b7105d754a06377d81259", "Outdoors & Recreation", R.drawable.outdoors_graybig, R.drawable.outdoors_white),
    Professional("4d4b7105d754a06375d81259", "Professional & Other places", R.drawable.building_graybig, R.drawable.building_white),
    Residence("4e67e38e036454776db1fb3a", "Residence", R.drawable.home_graybig, R.drawable.home_white),
    Shop("4d4b7105d754a06378d81259", "Shop & Service", R.drawable.shop_graybig, R.drawable.shop_white),
    Travel("4d4b7105d754a06379d81259", "Travel & Transport", R.drawable.travel_graybig, R.drawable.travel_white),
    Coffee("4bf58dd8d48988d1e0931735", "Coffee", R.drawable.coffeeshop_graybig, R.drawable.coffeeshop_white),
    All("All", "All", null, null),
    Empty("", "", null, null),
    Created("Created", "Created", null, null),
    Joined("Joined", "Joined", null, null),
    Nearby("Nearby", "Nearby", null, null);

    private String code;
    private String display;
    /**
     * Boxed so that keys without icons can hold null; callers must check for null before using
     * these as resource ids.
     */
    private Integer drawableId;
    private Integer whiteDrawableId;

    CategoryKey(String code, String display, Integer drawableId, Integer whiteDrawableId) {
        this.code = code;
        this.display = display;
        this.drawableId = drawableId;
        this.whiteDrawableId = whiteDrawableId;
    }

    /**
     * Scans in declaration order and returns the first key whose code equals the argument. A null
     * or unknown code matches nothing and yields Empty, so fromCode("Nearby") gives Nearby and
     * fromCode("xyz") gives Empty.
     */
    public static CategoryKey fromCode(String code) {
        for (CategoryKey item : CategoryKey.values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return Empty;
    }

    public Integer getDrawableId() {
        return drawableId;
    }

    public String getCode() {
        return code;
    }

    public String getDisplay() {
        return display;
    }

    public Integer getWhiteDrawableId() {
        return whiteDrawableId;
    }
}
