/*
 * Supplies the fragments for a tabbed ViewPager in one of two setups chosen by the type string,
 * and hands each new fragment the location tracking service. It also keeps a map from page
 * position to the fragment currently attached there. instantiateItem and destroyItem keep that map
 * in step with the pager, and getRegisteredFragment lets callers reach a live page.
 */
package com.cyletec.precheckin.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.cyletec.precheckin.fragment.MyPlacesFragment;
import com.cyletec.precheckin.fragment.PreCheckInListFragment;
import com.cyletec.precheckin.fragment.PreCheckInMapFragment;
import com.cyletec.precheckin.fragment.SearchFoursquareTrendingFragment;
import com.cyletec.precheckin.fragment.SearchNearByFragment;
import com.cyletec.precheckin.location.TrackingUserLocationService;

public class PreCheckInListViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Filled by instantiateItem and emptied by destroyItem, so it holds only the pages the pager
     * currently keeps; a destroyed position returns null.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<>();
    private CharSequence Titles[];
    private int numberOfTabs;
    private String type;
    private TrackingUserLocationService locationTracking;

    public PreCheckInListViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int numberOfTabs, String type) {
        super(fm);

        this.Titles = mTitles;
        this.numberOfTabs = numberOfTabs;
        this.type = type;

    }

    /**
     * Must be called before pages are created. getItem passes the value held at that moment, and
     * fragments already made are not updated.
     */
    public void setLocationTracking(TrackingUserLocationService locationTracking) {
        this.locationTracking = locationTracking;
    }

    @Override
    public Fragment getItem(int pos) {
        Fragment fragment;
        // Type "PreCheckInList" gives the list at 0 and the map at every other position. Any other
        // type gives nearby at 0, trending at 1, and my places at 2 and above.
        if (type.equals("PreCheckInList")) {
            if (pos == 0) {
                fragment = new PreCheckInListFragment();
                ((PreCheckInListFragment) fragment).setLocationTracking(locationTracking);
            }
            else {
                fragment = new PreCheckInMapFragment();
                ((PreCheckInMapFragment) fragment).setLocationTracking(locationTracking);
            }
        } else {
            if (pos == 0) {
                fragment = new SearchNearByFragment();
                ((SearchNearByFragment)fragment).setLocationTracking(locationTracking);
            }
            else if (pos == 1)
            {
                fragment = new SearchFoursquareTrendingFragment();
                ((SearchFoursquareTrendingFragment)fragment).setLocationTracking(locationTracking);
            }
            else
            {
                fragment = new MyPlacesFragment();
                ((MyPlacesFragment)fragment).setLocationTracking(locationTracking);
            }
        }

        return fragment;


    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles must have at least numberOfTabs entries, or this index goes out of bounds.
        return Titles[position];
    }

    @Override
    public int getCount() {
        return numberOfTabs;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a fragment restored by the FragmentManager instead of one from getItem;
        // either kind is recorded for getRegisteredFragment.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

}
