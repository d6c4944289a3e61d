/*
 * Stand-in for the Facebook Android SDK's com.facebook.share.widget.ShareDialog. Facebook's share
 * dialog can't be had, so show() says in a toast and the log what would be posted, keeps it in
 * lastShown (for tests; the social stand-in has no path to post it to) and reports it to the
 * registered callback.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    private static final String TAG = "ShareDialog";

    /**
     * The content of the last dialog shown.
     */
    public static volatile ShareLinkContent lastShown;

    private final Activity activity;
    private FacebookCallback<ShareLinkContent> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The stand-in shows every kind of content.
     */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<ShareLinkContent> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        lastShown = content;
        String text = "Would post to Facebook:\n" + content;
        Log.i(TAG, text);
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        if (callback != null) {
            callback.onSuccess(content);
        }
    }
}
