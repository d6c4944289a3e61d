/*
 * Shows a filter panel where the user picks one listing type (All, Created, Joined or Nearby) and
 * a set of categories, and sends the result to the rest of the app over a shared Otto bus. Each
 * click edits only a pending selection held in the new* fields and updates the icons to match. The
 * apply button copies the pending selection into the applied current* fields and posts it under an
 * event name chosen by the screen mode. A close-drawer event arriving on the bus throws away
 * unapplied edits by copying the applied state back into the pending state and redrawing every
 * icon. The views must be looked up before the default state is drawn, and the bus registration
 * spans onCreate to onDestroy.
 */
package com.cyletec.precheckin.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.model.BusObject;
import com.cyletec.precheckin.model.CategoryKey;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles every row click itself and also receives bus events through the Subscribe method below.
 */
public class FilterFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared bus instance; registering this fragment on it is what lets closeFilterDrawer receive
     * events.
     */
    private Bus bus = BusEvent.bus;

    private LinearLayout layoutSelectAllCategories;

    private LinearLayout layoutSelectNearby;
    private LinearLayout layoutSelectJoined;
    private LinearLayout layoutSelectCreated;
    private LinearLayout layoutSelectAll;

    private LinearLayout layoutSelectFood;
    private LinearLayout layoutSelectCoffee;
    private LinearLayout layoutSelectNightlife;
    private LinearLayout layoutSelectEvent;
    private LinearLayout layoutSelectShop;

    private LinearLayout layoutSelectArt;
    private LinearLayout layoutSelectCollege;
    private LinearLayout layoutSelectProfessional;
    private LinearLayout layoutSelectOutdoors;
    private LinearLayout layoutSelectResidence;
    private LinearLayout layoutSelectTravel;

    /**
     * The apply button: it switches between a plain look and a white check-mark look depending on
     * whether the pending selection differs from the applied one.
     */
    private ImageView selectedFilter;
    // filter type, category
    private ImageView selectEvent, selectFood, selectNightlife, selectShop,
            selectArt, selectOutdoors, selectProfessional, selectResidence,
            selectCollege, selectCoffee, selectTravel;

    private ImageView selectNearby, selectJoined, selectCreated, selectAll;

    private ImageView selectAllCategories;
    /**
     * Pending categories. They hold either the single AllCategories name or one or more individual
     * category names, never both. The set never becomes empty, because a removal is refused when
     * only one entry is left.
     */
    private List<String> newSelectedCategories = new ArrayList<>();
    /**
     * Applied type: the last value committed by selectedFilter. setFilterUI restores the pending
     * type from it.
     */
    private String currentSelectedType;
    private String newSelectedType;

    /**
     * Reused payload for every post: the type comes first, then the categories. For example, type
     * Joined with Food and Art selected gives [Joined, Food, Art].
     */
    private List<String> newFilter = new ArrayList<>();
    private List<String> currentSelectedCategories = new ArrayList<>();

    /**
     * Screen modes for newInstance. PCH_FILTER shows the type section and posts list-and-map
     * events, and VENUE_FILTER posts the venue event.
     */
    public static int PCH_FILTER = 1;
    public static int VENUE_FILTER = 2;
    /**
     * Stays PCH_FILTER when the fragment has no arguments.
     */
    private int filterScreen = PCH_FILTER;
    /**
     * The screen value is kept in the arguments, so a recreated fragment reads it again. Any value
     * other than PCH_FILTER hides the type section, and selectedFilter posts nothing for values
     * other than the two constants.
     */
    public static FilterFragment newInstance(int screen) {
        final FilterFragment f = new FilterFragment();
        Bundle args = new Bundle();
        args.putInt("filterScreen", screen);
        f.setArguments(args);
        return f;
    }

    /**
     * True exactly when the pending categories are the single AllCategories entry. It decides
     * whether a category click must first clear the list.
     */
    private boolean isSelectedAllCategories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without newInstance has no arguments and keeps the default screen.
        if (getArguments() != null) {
            filterScreen = getArguments().getInt("filterScreen");
        }

        // Registering here and unregistering in onDestroy ties the subscription to the fragment's
        // whole life rather than to its view.
        bus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_filter, container,
                false);

        // initComponents must run first, because setDefaultIcon writes to the image views it looks
        // up.
        initComponents(rootView);
        setDefaultIcon();
        return rootView;
    }

    /**
     * Looks up each clickable row and its indicator image. The rows take the clicks, not the
     * images, except the apply button, which is itself clickable and shares the same onClick.
     */
    private void initComponents(View rootView) {
        layoutSelectAllCategories = (LinearLayout) rootView
                .findViewById(R.id.layout_select_all_categories);
        layoutSelectAllCategories.setOnClickListener(this);

        layoutSelectFood = (LinearLayout) rootView
                .findViewById(R.id.layout_select_food);
        layoutSelectFood.setOnClickListener(this);
        layoutSelectCoffee = (LinearLayout) rootView
                .findViewById(R.id.layout_select_coffee);
        layoutSelectCoffee.setOnClickListener(this);
        layoutSelectNightlife = (LinearLayout) rootView
                .findViewById(R.id.layout_select_nightlife);
        layoutSelectNightlife.setOnClickListener(this);
        layoutSelectEvent = (LinearLayout) rootView
                .findViewById(R.id.layout_select_event);
        layoutSelectEvent.setOnClickListener(this);
        layoutSelectShop = (LinearLayout) rootView
                .findViewById(R.id.layout_select_shop);
        layoutSelectShop.setOnClickListener(this);

        layoutSelectArt = (LinearLayout) rootView
                .findViewById(R.id.layout_select_art);
        layoutSelectArt.setOnClickListener(this);
        layoutSelectCollege = (LinearLayout) rootView
                .findViewById(R.id.layout_select_college);
        layoutSelectCollege.setOnClickListener(this);
        layoutSelectProfessional = (LinearLayout) rootView
                .findViewById(R.id.layout_select_professional);
        layoutSelectProfessional.setOnClickListener(this);
        layoutSelectOutdoors = (LinearLayout) rootView
                .findViewById(R.id.layout_select_outdoors);
        layoutSelectOutdoors.setOnClickListener(this);
        layoutSelectResidence = (LinearLayout) rootView
                .findViewById(R.id.layout_select_residence);
        layoutSelectResidence.setOnClickListener(this);
        layoutSelectTravel = (LinearLayout) rootView
                .findViewById(R.id.layout_select_travel);
        layoutSelectTravel.setOnClickListener(this);

        layoutSelectAll = (LinearLayout) rootView
                .findViewById(R.id.layout_select_all);
        layoutSelectAll.setOnClickListener(this);
        layoutSelectCreated = (LinearLayout) rootView
                .findViewById(R.id.layout_select_created);
        layoutSelectCreated.setOnClickListener(this);
        layoutSelectJoined = (LinearLayout) rootView
                .findViewById(R.id.layout_select_joined);
        layoutSelectJoined.setOnClickListener(this);
        layoutSelectNearby = (LinearLayout) rootView
                .findViewById(R.id.layout_select_nearby);
        layoutSelectNearby.setOnClickListener(this);

        selectedFilter = (ImageView) rootView.findViewById(R.id.select_filter);
        selectedFilter.setOnClickListener(this);
        selectAllCategories = (ImageView) rootView
                .findViewById(R.id.select_all_categories);

        selectFood = (ImageView) rootView.findViewById(R.id.select_food);
        selectCoffee = (ImageView) rootView.findViewById(R.id.select_coffee);
        selectNightlife = (ImageView) rootView
                .findViewById(R.id.select_nightlife);
        selectEvent = (ImageView) rootView.findViewById(R.id.select_event);
        selectShop = (ImageView) rootView.findViewById(R.id.select_shop);

        selectArt = (ImageView) rootView.findViewById(R.id.select_art);
        selectCollege = (ImageView) rootView.findViewById(R.id.select_college);
        selectProfessional = (ImageView) rootView
                .findViewById(R.id.select_professional);
        selectOutdoors = (ImageView) rootView
                .findViewById(R.id.select_outdoors);
        selectResidence = (ImageView) rootView
                .findViewById(R.id.select_residence);
        selectTravel = (ImageView) rootView.findViewById(R.id.select_travel);

        selectAll = (ImageView) rootView.findViewById(R.id.select_all);
        selectCreated = (ImageView) rootView.findViewById(R.id.select_created);
        selectJoined = (ImageView) rootView.findViewById(R.id.select_joined);
        selectNearby = (ImageView) rootView.findViewById(R.id.select_nearby);

        // On any screen other than PCH_FILTER the type rows are hidden. The type still defaults to
        // All and is still sent as the first element of the filter list.
        View filterType = rootView.findViewById(R.id.layout_filter_type);
        if (PCH_FILTER != filterScreen) {
            filterType.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the all-inclusive state: every category is covered with blue dots and the type is All.
     * Pending and applied are set to the same values, so the apply button starts in its unchanged
     * look.
     */
    private void setDefaultIcon() {
        selectAllCategories.setImageResource(R.drawable.ico_tick_all_on);
        setCategoriesIcon(R.drawable.dot_blue);
        setTypeIcon(R.drawable.ico_largeselector_off);
        selectAll.setImageResource(R.drawable.ico_largeselector_on);
        isSelectedAllCategories = true;
        newSelectedCategories.add(CategoryKey.AllCategories.name());
        newSelectedType = CategoryKey.All.name();
        currentSelectedCategories.add(CategoryKey.AllCategories.name());
        currentSelectedType = CategoryKey.All.name();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_select_all_categories:
                // A click while all categories are already on does nothing, so this row cannot be
                // toggled off and there is no way to select nothing.
                if (!isSelectedAllCategories) {
                    isSelectedAllCategories = true;
                    newSelectedCategories.clear();
                    newSelectedCategories.add(CategoryKey.AllCategories.name());

                    selectAllCategories
                            .setImageResource(R.drawable.ico_tick_all_on);
                    // Blue dots on every category row show that all of them are included.
                    setCategoriesIcon(R.drawable.dot_blue);
                }
                break;
            case R.id.layout_select_food:
                setIconForSelectedRadioButton(selectFood,
                        CategoryKey.Food.name());
                break;
            case R.id.layout_select_coffee:
                setIconForSelectedRadioButton(selectCoffee,
                        CategoryKey.Coffee.name());
                break;
            case R.id.layout_select_nightlife:
                setIconForSelectedRadioButton(selectNightlife,
                        CategoryKey.Nightlife.name());
                break;
            case R.id.layout_select_event:
                setIconForSelectedRadioButton(selectEvent,
                        CategoryKey.Event.name());
                break;
            case R.id.layout_select_shop:
                setIconForSelectedRadioButton(selectShop,
                        CategoryKey.Shop.name());
                break;

            case R.id.layout_select_art:
                setIconForSelectedRadioButton(selectArt, CategoryKey.Art.name());
                break;
            case R.id.layout_select_college:
                setIconForSelectedRadioButton(selectCollege,
                        CategoryKey.College.name());
                break;
            case R.id.layout_select_professional:
                setIconForSelectedRadioButton(selectProfessional,
                        CategoryKey.Professional.name());
                break;
            case R.id.layout_select_outdoors:
                setIconForSelectedRadioButton(selectOutdoors,
                        CategoryKey.Outdoors.name());
                break;
            case R.id.layout_select_residence:
                setIconForSelectedRadioButton(selectResidence,
                        CategoryKey.Residence.name());
                break;
            case R.id.layout_select_travel:
                setIconForSelectedRadioButton(selectTravel,
                        CategoryKey.Travel.name());
                break;

            // Commits and posts the filter. It then falls through to the comparison below, which
            // now finds no difference and restores the plain apply icon.
            case R.id.select_filter:
                selectedFilter();
                break;

            // The four type rows behave like radio buttons: clear all four icons, then mark the
            // clicked one.
            case R.id.layout_select_all:
                newSelectedType = CategoryKey.All.name();
                setTypeIcon(R.drawable.ico_largeselector_off);
                selectAll.setImageResource(R.drawable.ico_largeselector_on);
                break;
            case R.id.layout_select_created:
                newSelectedType = CategoryKey.Created.name();
                setTypeIcon(R.drawable.ico_largeselector_off);
                selectCreated.setImageResource(R.drawable.ico_largeselector_on);
                break;
            case R.id.layout_select_joined:
                newSelectedType = CategoryKey.Joined.name();
                setTypeIcon(R.drawable.ico_largeselector_off);
                selectJoined.setImageResource(R.drawable.ico_largeselector_on);
                break;
            case R.id.layout_select_nearby:
                newSelectedType = CategoryKey.Nearby.name();
                setTypeIcon(R.drawable.ico_largeselector_off);
                selectNearby.setImageResource(R.drawable.ico_largeselector_on);
                break;
        }

        // Runs after every click, including the apply click. For example, with applied All and
        // [AllCategories], clicking Food makes the pending categories [Food]. The sizes match, but
        // AllCategories is missing from the pending list, so the button shows the check mark.
        // Clicking all categories again restores [AllCategories], and the plain look returns.
        if (!currentSelectedType.equals(newSelectedType)
                || isCategoriesChanged()) {
            selectedFilter.setBackgroundColor(getResources().getColor(
                    R.color.button_filter_pressed));
            selectedFilter.setImageResource(R.drawable.ico_check_white);
        } else {
            selectedFilter.setImageResource(R.drawable.ico_filter_selector);
            selectedFilter.setBackgroundResource(R.drawable.button_filter_pressed);
        }
    }

    /**
     * Toggles one category in the pending set. Picking a category while all are selected first
     * clears the set and greys every dot, so the first pick becomes the only one. Picking the last
     * remaining individual category collapses the set back to AllCategories. Deselecting the only
     * chosen category is refused.
     */
    private void setIconForSelectedRadioButton(ImageView selectIcon,
                                               String categoryName) {
        if (!newSelectedCategories.contains(categoryName)) {
            if (isSelectedAllCategories) {
                // Drops the AllCategories entry so the list never mixes the all-inclusive name
                // with individual names.
                newSelectedCategories.clear();
                setCategoriesIcon(R.drawable.dot_gray);
                selectAllCategories.setImageResource(R.drawable.ico_tick_all_off);
                isSelectedAllCategories = false;
            }
            newSelectedCategories.add(categoryName);
            // Eleven category rows are wired in, so reaching size 11 means every one was picked
            // individually. The selection is then stored in its single AllCategories form. For
            // example, with ten categories picked, clicking Travel gives size 11 and resets the
            // list to [AllCategories] with blue dots.
            if (newSelectedCategories.size() == 11) {
                isSelectedAllCategories = true;
                newSelectedCategories.clear();
                newSelectedCategories.add(CategoryKey.AllCategories.name());
                selectAllCategories.setImageResource(R.drawable.ico_tick_all_on);
                setCategoriesIcon(R.drawable.dot_blue);
            } else {
                selectIcon.setImageResource(R.drawable.ico_smalltick_filter);
            }
        } else {
            // Removal only happens while more than one category is picked. A click on the last one
            // is ignored, so the list is never left empty.
            if (newSelectedCategories.size() > 1) {
                newSelectedCategories.remove(categoryName);
                selectIcon.setImageResource(R.drawable.dot_gray);
            }
        }
    }

    /**
     * Resets all four type icons to one drawable. Callers then mark the chosen type separately.
     */
    private void setTypeIcon(int id) {
        selectAll.setImageResource(id);
        selectCreated.setImageResource(id);
        selectJoined.setImageResource(id);
        selectNearby.setImageResource(id);
    }

    /**
     * Paints all eleven category indicators with one drawable: blue dots for the all-inclusive
     * state, grey dots before individual ticks are drawn.
     */
    private void setCategoriesIcon(int id) {
        selectFood.setImageResource(id);
        selectCoffee.setImageResource(id);
        selectNightlife.setImageResource(id);
        selectEvent.setImageResource(id);
        selectShop.setImageResource(id);
        selectArt.setImageResource(id);
        selectCollege.setImageResource(id);
        selectProfessional.setImageResource(id);
        selectOutdoors.setImageResource(id);
        selectResidence.setImageResource(id);
        selectTravel.setImageResource(id);

    }

    /**
     * Commits the pending selection and posts it. The applied lists get copies of the pending
     * entries, so later pending edits do not change them. The same newFilter list object is
     * rebuilt and posted on every apply.
     */
    private void selectedFilter() {

        currentSelectedType = newSelectedType;
        currentSelectedCategories.clear();
        currentSelectedCategories.addAll(newSelectedCategories);
        newFilter.clear();
        newFilter.add(newSelectedType);
        newFilter.addAll(newSelectedCategories);
        // Only the PCH screen also posts toggleListDrawer with Gravity.RIGHT after the filter.
        // Screen values other than the two constants post nothing, although the applied state is
        // still updated.
        if (PCH_FILTER == filterScreen) {
            BusEvent.postWithParam(EventKey.filterListAndMap.name(), newFilter);
            BusEvent.postWithParam(EventKey.toggleListDrawer.name(), Gravity.RIGHT);
        } else if (VENUE_FILTER == filterScreen) {
            BusEvent.postWithParam(EventKey.filterVenue.name(), newFilter);
        }

    }

    /**
     * Otto calls this for every BusObject posted on the bus. Comparing the event name keeps only
     * close-drawer events.
     */
    @Subscribe
    public void closeFilterDrawer(BusObject object) {
        if (EventKey.closeFilterDrawer.name().equals(object.getEventName())) {
            setFilterUI();
        }
    }

    /**
     * Throws away unapplied edits: the pending state is reset from the applied state and every
     * icon is redrawn. It is public, so it can also be called directly.
     */
    public void setFilterUI() {
        selectedFilter.setImageResource(R.drawable.ico_filter_selector);
        selectedFilter.setBackgroundResource(R.drawable.button_filter_pressed);
        // The pending list is refilled with a copy, so the pending and applied lists stay separate
        // objects.
        newSelectedType = currentSelectedType;
        newSelectedCategories.clear();
        newSelectedCategories.addAll(currentSelectedCategories);
        // Only the four known type names mark an icon. Any other value leaves the type icons as
        // they were.
        if (currentSelectedType.equals(CategoryKey.All.name())) {
            setTypeIcon(R.drawable.ico_largeselector_off);
            selectAll.setImageResource(R.drawable.ico_largeselector_on);
        } else if (currentSelectedType.equals(CategoryKey.Created.name())) {
            setTypeIcon(R.drawable.ico_largeselector_off);
            selectCreated.setImageResource(R.drawable.ico_largeselector_on);
        } else if (currentSelectedType.equals(CategoryKey.Joined.name())) {
            setTypeIcon(R.drawable.ico_largeselector_off);
            selectJoined.setImageResource(R.drawable.ico_largeselector_on);
        } else if (currentSelectedType.equals(CategoryKey.Nearby.name())) {
            setTypeIcon(R.drawable.ico_largeselector_off);
            selectNearby.setImageResource(R.drawable.ico_largeselector_on);
        }
        // An applied list containing AllCategories restores the all-inclusive look. Otherwise
        // every dot turns grey, and only the applied names get a tick.
        if (currentSelectedCategories.contains(CategoryKey.AllCategories.name())) {
            isSelectedAllCategories = true;
            selectAllCategories.setImageResource(R.drawable.ico_tick_all_on);
            setCategoriesIcon(R.drawable.dot_blue);
        } else {
            isSelectedAllCategories = false;
            selectAllCategories.setImageResource(R.drawable.ico_tick_all_off);
            setCategoriesIcon(R.drawable.dot_gray);
            // Each applied name ticks its own row. A name that matches none of the eleven is
            // skipped.
            for (String category : currentSelectedCategories) {
                if (category.equals(CategoryKey.Food.name())) {
                    selectFood.setImageResource(R.drawable.ico_smalltick_filter);
                } else if (category.equals(CategoryKey.Coffee.name())) {
                    selectCoffee.setImageResource(R.drawable.ico_smalltick_filter);
                } else if (category.equals(CategoryKey.Nightlife.name())) {
                    selectNightlife.setImageResource(R.drawable.ico_smalltick_filter);
                } else if (category.equals(CategoryKey.Event.name())) {
                    selectEvent.setImageResource(R.drawable.ico_smalltick_filter);
                } else if (category.equals(CategoryKey.Shop.name())) {
                    selectShop.setImageResource(R.drawable.ico_smalltick_filter);
                } else if (category.equals(CategoryKey.Art.name())) {
                    selectArt.setImageResource(R.drawable.ico_smalltick_filter);
                } else if (category.equals(CategoryKey.College.name())) {
                    selectCollege.setImageResource(R.drawable.ico_smalltick_filter);
                } else if (category.equals(CategoryKey.Professional.name())) {
                    selectProfessional.setImageResource(R.drawable.ico_smalltick_filter);
                } else if (category.equals(CategoryKey.Outdoors.name())) {
                    selectOutdoors.setImageResource(R.drawable.ico_smalltick_filter);
                } else if (category.equals(CategoryKey.Residence.name())) {
                    selectResidence.setImageResource(R.drawable.ico_smalltick_filter);
                } else if (category.equals(CategoryKey.Travel.name())) {
                    selectTravel.setImageResource(R.drawable.ico_smalltick_filter);
                }
            }

        }
    }

    /**
     * Treats both lists as sets: the sizes must match and each applied name must appear in the
     * pending list. For example, [Food, Art] against [Art, Food] counts as unchanged, while [Food]
     * against [Food, Art] counts as changed because the sizes differ.
     */
    private boolean isCategoriesChanged() {
        if (currentSelectedCategories.size() == newSelectedCategories.size()) {
            for (String category : currentSelectedCategories) {
                if (!newSelectedCategories.contains(category)) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }
}
