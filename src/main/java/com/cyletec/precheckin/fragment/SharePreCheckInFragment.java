/*
 * Bottom-anchored dialog with two buttons that share a PreCheckIn to Facebook or Twitter. The
 * pre-check-in comes from setmPreCheckIn, and onClick checks connectivity and then dispatches by
 * button id. The Facebook path builds a link share; the Twitter path downloads the venue photo on
 * a worker thread and then opens a tweet composer with the text and image. The lifecycle overrides
 * remove the title, set the slide animation and make the window full-width with a transparent
 * background.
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

public class SharePreCheckInFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Set only through the setter and not saved in arguments. While it is null, both share paths
	 * log the click and then return without sharing.
	 */
	private PreCheckIn mPreCheckIn;
	/**
	 * Written by the download on the worker thread and read in onPostExecute on the UI thread.
	 */
	private File file;
	
	
	public void setmPreCheckIn(PreCheckIn preCheckIn) {
		this.mPreCheckIn = preCheckIn;	
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, which is why it comes
        // before super.onActivityCreated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomInBottomOutAnimation;
        super.onActivityCreated(savedInstanceState);

    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().getAttributes().gravity = Gravity.BOTTOM;
		View view = inflater.inflate(R.layout.fragment_share_to_social, container, false);
		view.findViewById(R.id.shareFacebookButton).setOnClickListener(this);
		view.findViewById(R.id.shareTwitterButton).setOnClickListener(this);
		return  view;
	}

	@Override
	public void onStart() {
	    super.onStart();
	    if (getDialog() != null) {
	    	// The transparent background lets the layout's own drawing show; the window fills the
	    	// width and wraps its height.
	    	getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
	        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	    }
	}


	@Override
	public void onClick(View v) {
		NetworkUtil networkUtil = new NetworkUtil(v.getContext());
		if(networkUtil.isOnline()) {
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
		}else{
			// When offline, neither share path runs; a toast shows the connectivity status, passed
			// a duration of 3000.
			MessageUtil.showToastMessage(getActivity(), networkUtil.getConnectivityStatusString(), 3000);
		}
	}
	
	
	private void shareOnFacebook() {

		// Logged before the null checks, so the click is counted even when nothing is shared.
		Analytics.logEvent(getActivity(),getString(R.string.click_share_pc_on_fb));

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
		// The dialog is dismissed only when a link share can be shown; otherwise it stays open and
		// nothing happens.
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

		Analytics.logEvent(getActivity(),getString(R.string.click_share_pc_on_tw));
		if(mPreCheckIn == null || v.getContext() == null)
			return;

		final StringBuffer shareDes = new StringBuffer();
		shareDes.append("\nI'm at ").append(StringUtil.getStringNoNull(mPreCheckIn.venue.name)).append("\n")
		.append(StringUtil.getStringNoNull(mPreCheckIn.venue.address)).append("\n")
		.append(DatetimeUtil.getDateTimeDesc(mPreCheckIn.checkInAt).toString()).append("\n")
		.append(v.getContext().getString(R.string.instapage_page_url));
		String url = mPreCheckIn.venue.photoUrl;
		if (StringUtil.isStringNullOrEmpty(url))
			url = getString(R.string.default_image_url);
		new AsyncTask<String, Void, Void>(){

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
		// Dismissal happens right away, before the download finishes; the composer opens later
		// from onPostExecute using the button's context.
		dismiss();
	}

	
}
