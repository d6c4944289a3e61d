/*
 * Builds a horizontally scrolling row of tabs, one bold, white, upper-case TextView per page of a
 * ViewPager's adapter, with an underline under the current tab. setViewPager clears the row,
 * registers an internal page listener and builds the tabs from the adapter as it is at that
 * moment. The listener moves TabStrip's selected position and offset and scrolls the row, then
 * forwards each event to any listener set with setOnPageChangeListener. Tapping a tab calls
 * setCurrentItem on the pager. TabStrip draws the underline only once a TabColorizer is set, and
 * distributeEvenly must be set before setViewPager because it is read only while the tabs are
 * built.
 */
package com.cyletec.precheckin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager, one per page showing the adapter's page title, with a line under
 * the selected tab that follows the pager as it moves. Tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies the underline colour for the tab at a position; until one is set, no underline is
     * drawn.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Padding on all four sides of each tab, in dp; populateTabStrip scales it by the display
     * density.
     */
    private static final int TAB_PADDING_DP = 12;
    private static final int TAB_TEXT_SIZE_SP = 14;

    /**
     * Created once in the constructor and kept as this scroll view's only child; its children are
     * the tab views, in adapter order.
     */
    private TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the tab strip fill the width, which setDistributeEvenly shares out.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * True gives every tab the same width, sharing the layout's width. Set it before
     * setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * The listener is told of the pager's page changes after the tabs have followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    /**
     * Passing null clears the tabs and leaves the row empty.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // For example, 12 dp on a density-2.0 screen gives 24 px; the cast drops any fraction.
        int padding = (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            // The tab row sits on the primary colour, like the toolbar above it.
            tabView.setTextColor(Color.WHITE);
            tabView.setAllCaps(true);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setText(adapter.getPageTitle(i));
            // A zero width with weight 1 makes the LinearLayout share its width equally, so four
            // tabs on a 1080 px strip get 270 px each.
            if (distributeEvenly) {
                tabView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
            // Copied into a final local so each click listener keeps its own tab index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // Puts the underline under the pager's current page with no offset, so it shows before any
        // scroll event arrives.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Skips positions that have no tab, such as pages added to the adapter after the tabs
            // were built.
            if (position < tabStrip.getChildCount()) {
                tabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTab = tabStrip.getChildAt(position);
                // Scrolls the row so the selected tab's left edge, moved on by the scrolled
                // fraction of its width, sits at the row's left. A tab at 200 px, 150 px wide, at
                // offset 0.4 gives scrollX 260.
                scrollTo(selectedTab.getLeft() + (int) (positionOffset * selectedTab.getWidth()), 0);
            }
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        /**
         * The underline needs nothing here because onPageScrolled already moved it; the event is
         * only forwarded.
         */
        @Override
        public void onPageSelected(int position) {
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Holds the tab views and draws the selected tab's line along its bottom edge.
     */
    private static class TabStrip extends LinearLayout {
        private static final int INDICATOR_THICKNESS_DP = 3;

        private TabColorizer tabColorizer;
        private Paint indicatorPaint = new Paint();
        private int indicatorThickness;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; this turns drawing on so the underline is
            // painted.
            setWillNotDraw(false);
            indicatorThickness = (int) (INDICATOR_THICKNESS_DP * getResources().getDisplayMetrics().density);
        }

        /**
         * Position is the page at the pager's left, and offset in [0, 1) is how far it has moved
         * towards the next; both are read in onDraw.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Without tabs, getChildAt would return null, and without a colorizer there is no
            // colour to draw.
            if (getChildCount() == 0 || tabColorizer == null) {
                return;
            }
            View selectedTab = getChildAt(selectedPosition);
            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();
            // Between two pages the line slides from one tab to the next.
            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                View nextTab = getChildAt(selectedPosition + 1);
                // Linear interpolation between the two tabs' edges: lefts of 0 and 200 at offset
                // 0.25 give 50, and rights of 200 and 400 give 250.
                left = (int) (selectionOffset * nextTab.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTab.getRight() + (1f - selectionOffset) * right);
            }
            indicatorPaint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
            // The rectangle spans indicatorThickness pixels up from the bottom edge of the whole
            // strip, so its place follows the tabs' height.
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
        }
    }
}
