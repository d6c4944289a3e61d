/*
 * Subclasses the Twitter SDK login button so layouts can place it by class name. Each of the three
 * constructors passes its arguments straight to the matching superclass constructor.
 */
package com.cyletec.precheckin.view;

import android.content.Context;
import android.util.AttributeSet;

import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * The sign-in screen's Twitter button, placed by its layout.
 */
public class TwitterLoginButtonCustom extends TwitterLoginButton {

    public TwitterLoginButtonCustom(Context context) {
        super(context);
    }

    public TwitterLoginButtonCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterLoginButtonCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
