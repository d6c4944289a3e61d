package com.cyletec.precheckin.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The layout manager for a wrap_content list inside a scroll view: it lays out and so measures
 * every row, so the list is as tall as all its rows and the scroll view does the scrolling.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * A scroll view measures the list with an unspecified height, but hands on its own height as
     * a hint, which alone would only fill that much. While measured so, room is given for every
     * row.
     */
    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        int mode = getOrientation() == VERTICAL ? getHeightMode() : getWidthMode();
        return mode == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE / 2 : super.getExtraLayoutSpace(state);
    }
}
