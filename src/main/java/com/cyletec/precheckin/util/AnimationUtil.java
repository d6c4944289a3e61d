/*
 * Loads the app's animation resources. The two slide helpers attach listeners that set a given
 * view's visibility, visible for the bottom-in slide and invisible for the bottom-out slide, and
 * return the animation for the caller to start.
 */
package com.cyletec.precheckin.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyletec.precheckin.R;

public class AnimationUtil {

    public static Animation setAnimationSlideUpListener(Context context, final View view) {
        Animation slide_up = AnimationUtils.loadAnimation(context, R.anim.anim_bottom_in);
        slide_up.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Only an INVISIBLE view is shown at start; a GONE view stays gone until the end
                // step sets it VISIBLE.
                if (view.getVisibility() == View.INVISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return slide_up;

    }

    public static Animation setAnimationSlideDownListener(Context context, final View view) {
        Animation slide_down = AnimationUtils.loadAnimation(context, R.anim.anim_bottom_out);
        slide_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // A VISIBLE view is hidden as soon as the animation starts, and the end step sets
                // INVISIBLE again, so a GONE view also ends up INVISIBLE.
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return slide_down;

    }

    /**
     * No listener is attached, so visibility is left to the caller.
     */
    public static Animation setAnimationFadeIn(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.anim_fade_in);
    }
}
