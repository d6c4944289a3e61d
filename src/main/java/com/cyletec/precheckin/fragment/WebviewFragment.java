/*
 * Shows a full-screen dialog holding a WebView whose page is picked by the "type" argument: the
 * terms of service, the privacy policy, or a venue page built from the "venueId" argument.
 * onCreate sets the style and the network helper, and onActivityCreated sets the window animation.
 * onCreateView configures the WebView, sets the toolbar title, logs analytics for the two policy
 * pages and starts loading, while onStart stretches the window over the screen. Load progress
 * flows from the inner chrome client through setValue into the shared progress bar. When offline
 * nothing is loaded and the bar is hidden.
 */
package com.cyletec.precheckin.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.NetworkUtil;

public class WebviewFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Base URL for venue pages; the venue id is appended directly, so id "123" loads this base
	 * followed by "123".
	 */
	private static String FOURSQUARE_VENUE_PAGE = "https://foursquare.com/v/";
	/**
	 * Shared with MyWebChromeClient and assigned in onCreateView, so progress callbacks only
	 * arrive after it is set.
	 */
	private ProgressBar progressBar;
	private NetworkUtil networkUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
		networkUtil = new NetworkUtil(getActivity());

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The dialog already exists at this point, so its window attributes can take the slide
		// animation before the dialog is shown in onStart.
		getDialog().getWindow().getAttributes().windowAnimations = R.style.RightInRightOutAnimation;
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle bundle = getArguments();
		// The caller must pass a non-null "type", because it is compared with equals below.
		String type = bundle.getString("type");
		final View view = inflater.inflate(R.layout.fragment_webview, container, false);

		TextView toolbarOptionsTitle = (TextView) view
				.findViewById(R.id.toolbar_options_title);
		ImageButton backButton = (ImageButton) view.findViewById(R.id.button_back);
		backButton.setOnClickListener(this);

		WebView webView = (WebView) view.findViewById(R.id.web_view);
		// MyWebChromeClient only moves the progress bar. The plain
		// WebViewClient keeps followed links inside this WebView.
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// JavaScript is on, and overview mode with a wide viewport and a 1 percent initial scale
		// lets the WebView zoom out so the page fits the screen width.
		webView.setInitialScale(1);

		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.VISIBLE);
		// A max of 100 matches the 0 to 100 range that WebChromeClient reports.
		progressBar.setMax(100);
		progressBar.getIndeterminateDrawable().setColorFilter(
				getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
		if (networkUtil.isOnline()) {
			// Only these three values load a page; any other value sets no title and loads
			// nothing.
			if (type.equals("termsOfService")) {
				Analytics.logScreen(getActivity(), "Options", getString(R.string.view_term_of_service_screen));
				toolbarOptionsTitle.setText((getResources())
						.getString(R.string.terms_of_service));
				webView.loadUrl(getString(R.string.terms_of_service_url));
			} else if (type.equals("privacyPolicy")) {
				Analytics.logScreen(getActivity(), "Options", getString(R.string.view_privacy_policy_screen));
				toolbarOptionsTitle.setText((getResources()).getString(R.string.privacy_policy));
				webView.loadUrl(getString(R.string.privacy_policy_url));
			} else if (type.equals("foursquare")) {
				toolbarOptionsTitle.setText((getResources()).getString(R.string.foursquare));
				String venueId = bundle.getString("venueId");
				webView.loadUrl(FOURSQUARE_VENUE_PAGE + venueId);
			}
		} else {
			progressBar.setVisibility(View.GONE);
		}
		// Starts from zero in every branch; the chrome client advances it as the page loads.
		progressBar.setProgress(0);
		return view;
	}


	@Override
	public void onStart() {
		super.onStart();

		// getDialog returns null when the fragment is embedded rather than shown as a dialog, so
		// the window has nothing to style.
		if (getDialog() == null)
			return;

		// A transparent background plus MATCH_PARENT in both directions makes the dialog cover the
		// whole screen.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				dismiss();
				break;
			default:
				break;
		}
	}

	private class MyWebChromeClient extends WebChromeClient {

		public MyWebChromeClient() {
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Shows the bar again when a new load starts after an earlier one reached 100 and hid
			// it, for example after following a link.
			if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
				progressBar.setVisibility(ProgressBar.VISIBLE);
			}
			setValue(newProgress);
			super.onProgressChanged(view, newProgress);
			// The bar is hidden only after the final value 100 has been written.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	public void setValue(int progress) {
		this.progressBar.setProgress(progress);
	}

}
