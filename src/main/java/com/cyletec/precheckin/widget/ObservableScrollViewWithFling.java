package com.cyletec.precheckin.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

/**
 * The pre-check-in detail's scroll view. ObservableScrollView reports every scroll change to its
 * callbacks, including those of a fling after the finger is lifted, which the detail's parallax
 * photo and toolbar follow.
 */
public class ObservableScrollViewWithFling extends ObservableScrollView {

    public ObservableScrollViewWithFling(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
