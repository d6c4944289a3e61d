/*
 * Builds share content for a pre-check-in and hands it to the Facebook share dialog or the Twitter
 * tweet composer, after logging an analytics event for the click. Both paths use the venue name,
 * address and photo URL plus a formatted check-in time, and use a default image resource when the
 * venue has no photo. The Twitter path first downloads the photo on a background thread into the
 * file field, then opens the composer on the main thread once the download returns.
 */
package com.cyletec.precheckin.util;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.model.PreCheckIn;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;

public class ShareUtils {
    private Activity activity;
    private File file;

    public ShareUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing beyond logging when preCheckIn or activity is null, or when the SDK reports it
     * cannot show link content; the callback is registered only when the dialog is actually shown.
     */
    public void shareOnFacebook(PreCheckIn preCheckIn, CallbackManager callbackManager, FacebookCallback shareCallback) {
        Analytics.logEvent(activity, activity.getString(R.string.click_share_pc_on_fb));
        if (preCheckIn != null && activity != null) {
            final ShareDialog shareDialog = new ShareDialog(activity);
            String photoUrl = preCheckIn.venue.photoUrl;
            if (StringUtil.isStringNullOrEmpty(photoUrl)){
                photoUrl = activity.getString(R.string.default_image_url);
            }

            String contentTitle = "I'm at ".concat(StringUtil.getStringNoNull(preCheckIn.venue.name)).concat(", ").concat(StringUtil.getStringNoNull(preCheckIn.venue.address));
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(contentTitle)
                        .setImageUrl(Uri.parse(photoUrl))
                        .setContentDescription(DatetimeUtil.getDateTimeDesc(preCheckIn.checkInAt).toString())
                        .setContentUrl(Uri.parse(activity.getString(R.string.instapage_page_url)))
                        .build();
                shareDialog.registerCallback(callbackManager, shareCallback);
                shareDialog.show(linkContent);
            }
        }
    }

    public void shareOnTwitter(final View v, PreCheckIn preCheckIn) {
        Analytics.logEvent(activity, activity.getString(R.string.click_share_pc_on_tw));
        if (preCheckIn != null && v.getContext() != null) {
            final StringBuffer shareDes = new StringBuffer();
            shareDes.append("\nI'm at ").append(StringUtil.getStringNoNull(preCheckIn.venue.name)).append("\n").append(StringUtil.getStringNoNull(preCheckIn.venue.address)).append("\n").append(DatetimeUtil.getDateTimeDesc(preCheckIn.checkInAt).toString()).append("\n").append(v.getContext().getString(R.string.instapage_page_url));
            String photoUrl = preCheckIn.venue.photoUrl;
            if (StringUtil.isStringNullOrEmpty(photoUrl)){
                photoUrl = activity.getString(R.string.default_image_url);
            }
            // The resolved photo URL is passed to execute and arrives as params[0]; the tweet text
            // sits in the final buffer so onPostExecute can read it.
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    // Runs off the main thread, every share uses the same file name, and the
                    // result is kept in the field for onPostExecute.
                    file = FileUtil.saveFileFromUrl(params[0], "tmpImg.jpg");
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    TweetComposer.Builder builder = new TweetComposer.Builder(v.getContext());
                    builder.text(shareDes.toString());
                    builder.image(Uri.fromFile(file));
                    builder.show();
                }
            }.execute(photoUrl);
        }
    }
}
