/*
 * Share dialog for a PreCheckIn, with the same Facebook and Twitter paths as the fragment version,
 * plus a title showing the venue name. getInstance creates a new dialog and stores the
 * pre-check-in in a static field, so every instance reads whichever value getInstance or
 * setmPreCheckIn wrote last. onCreateView dismisses the dialog when that field is null, for
 * example after the process restarts and static state is reset. onClick checks connectivity, then
 * runs the share path for the tapped button; both paths dismiss the dialog.
 */
package com.cyletec.precheckin.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.DatetimeUtil;
import com.cyletec.precheckin.util.FileUtil;
import com.cyletec.precheckin.util.MessageUtil;
import com.cyletec.precheckin.util.NetworkUtil;
import com.cyletec.precheckin.util.StringUtil;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;

public class SharePreCheckinDiaLog extends DialogFragment implements View.OnClickListener {

    /**
     * Static, so it is shared by all instances and replaced on each getInstance or setmPreCheckIn
     * call; it is not kept across a process restart.
     */
    private static PreCheckIn mPreCheckIn;
    /**
     * Reassigned on every getInstance call; the factory's return value is always the newest
     * dialog.
     */
    private static SharePreCheckinDiaLog instance;
    private File file;


    public static SharePreCheckinDiaLog getInstance(PreCheckIn preCheckIn) {
        instance = new SharePreCheckinDiaLog();
        mPreCheckIn = preCheckIn;
        return instance;
    }

    public void setmPreCheckIn(PreCheckIn preCheckIn) {
        mPreCheckIn = preCheckIn;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, so it precedes
        // super.onActivityCreated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomInBottomOutAnimation;
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog restored after the process was killed has lost its pre-check-in, so it closes.
        if (mPreCheckIn == null) {
            // Returning null after dismiss leaves the dialog with no content view.
            dismiss();
            return null;
        }
        getDialog().getWindow().getAttributes().gravity = Gravity.BOTTOM;
        View view = inflater.inflate(R.layout.dialog_share_fragment, container, false);
        view.findViewById(R.id.shareFacebookButton).setOnClickListener(this);
        view.findViewById(R.id.shareTwitterButton).setOnClickListener(this);
        LinearLayout linearLayoutTv = (LinearLayout) view.findViewById(R.id.lntv_share);
        TextView textViewinfo = (TextView) view.findViewById(R.id.tv_title_precheckin);
        // The leading space separates the name from the title text in the layout.
        textViewinfo.setText(" " + mPreCheckIn.venue.name);
        //set gravity of the title layout by venue name length.
        if (mPreCheckIn.venue.name != null && mPreCheckIn.venue.name.length() >= 15) {
            linearLayoutTv.setGravity(Gravity.LEFT);
        } else {
            linearLayoutTv.setGravity(Gravity.CENTER);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }


    @Override
    public void onClick(View v) {
        NetworkUtil networkUtil = new NetworkUtil(v.getContext());
        if (networkUtil.isOnline()) {
            switch (v.getId()) {
                case R.id.shareFacebookButton:
                    shareOnFacebook();
                    break;
                case R.id.shareTwitterButton:
                    shareOnTwitter(v);
                    break;
                default:
                    break;
            }
        } else {
            // When offline, neither share path runs; a toast shows the connectivity status, passed
            // a duration of 3000.
            MessageUtil.showToastMessage(getActivity(), networkUtil.getConnectivityStatusString(), 3000);
        }
    }


    private void shareOnFacebook() {

        // Logged before the null checks, so the click is counted even when nothing is shared.
        Analytics.logEvent(getActivity(), getString(R.string.click_share_pc_on_fb));

        if (mPreCheckIn == null || getActivity() == null) {
            return;
        }

        ShareDialog shareDialog = new ShareDialog(getActivity());
        String url = mPreCheckIn.venue.photoUrl;

        // A null or empty photo URL falls back to the default image resource.
        if (StringUtil.isStringNullOrEmpty(url))
            url = getString(R.string.default_image_url);

        String venuName = StringUtil.getStringNoNull(mPreCheckIn.venue.name);
        String address = StringUtil.getStringNoNull(mPreCheckIn.venue.address);
        String content = "I'm at ".concat(venuName).concat(", ").concat(address);
        // The dialog is dismissed only when a link share can be shown; otherwise it stays open.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(content)
                    .setImageUrl(Uri.parse(url))
                    .setContentDescription(DatetimeUtil.getDateTimeDesc(mPreCheckIn.checkInAt).toString())
                    .setContentUrl(Uri.parse(getString(R.string.instapage_page_url)))
                    .build();

            shareDialog.show(linkContent);

            dismiss();
        }

    }


    private void shareOnTwitter(final View v) {

        Analytics.logEvent(getActivity(), getString(R.string.click_share_pc_on_tw));
        if (mPreCheckIn == null || v.getContext() == null)
            return;

        final StringBuffer shareDes = new StringBuffer();
        shareDes.append("\nI'm at ").append(StringUtil.getStringNoNull(mPreCheckIn.venue.name)).append("\n")
                .append(StringUtil.getStringNoNull(mPreCheckIn.venue.address)).append("\n")
                .append(DatetimeUtil.getDateTimeDesc(mPreCheckIn.checkInAt).toString()).append("\n")
                .append(v.getContext().getString(R.string.instapage_page_url));
        String url = mPreCheckIn.venue.photoUrl;
        if (StringUtil.isStringNullOrEmpty(url))
            url = getString(R.string.default_image_url);
        // The photo is saved to "tmpImg.jpg" off the UI thread, and the composer is built in
        // onPostExecute from the saved file.
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                String url = params[0];
                file = FileUtil.saveFileFromUrl(url, "tmpImg.jpg");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                TweetComposer.Builder builder = new TweetComposer.Builder(v.getContext());
                builder.text(shareDes.toString());
                builder.image(Uri.fromFile(file));
                builder.show();
            }
        }.execute(url);
        // Dismissal happens before the download completes; the composer appears afterwards through
        // the button's context.
        dismiss();
    }

}
