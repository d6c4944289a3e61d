/*
 * Shows one pre-check-in as a full-screen dialog. The top is a venue header with a parallax photo.
 * Below it sit the date and time, an attendees tab and a comments tab, and buttons to join, unjoin
 * or cancel, share, open the map, open Foursquare and send a comment. The caller must pass the
 * model in through setmPreCheckIn before the view is built, because onCreateView and
 * initComponents read it. Server calls run in AsyncTasks that write their results back into
 * mPreCheckIn, redraw only while isAdded() holds, and post refreshPreCheckInsList on the Otto bus.
 * The fragment also listens on that bus for comment deletions and detail refreshes. Scroll
 * callbacks drive the toolbar colours, the title and the photo tint from the scroll offset.
 */
package com.cyletec.precheckin.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.activity.PreCheckInMapActivity;
import com.cyletec.precheckin.adapter.PeopleCommentAdapter;
import com.cyletec.precheckin.adapter.PeoplePreCheckInAdapter;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.model.BusObject;
import com.cyletec.precheckin.model.CategoryKey;
import com.cyletec.precheckin.model.Comment;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.User;
import com.cyletec.precheckin.model.UserMeta;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.DatetimeUtil;
import com.cyletec.precheckin.util.ImageUtil;
import com.cyletec.precheckin.util.ListUtil;
import com.cyletec.precheckin.util.MessageUtil;
import com.cyletec.precheckin.util.NetworkUtil;
import com.cyletec.precheckin.util.PreCheckInUtil;
import com.cyletec.precheckin.util.StringUtil;
import com.cyletec.precheckin.util.UserUtil;
import com.cyletec.precheckin.view.DeletePCHConfirmFragment;
import com.cyletec.precheckin.view.LikeAppPageDialog;
import com.cyletec.precheckin.widget.MyLinearLayoutManager;
import com.cyletec.precheckin.widget.ObservableScrollViewWithFling;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.view.ViewHelper;
import com.parse.ParseUser;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Serves as the click listener for every tappable view and as the scroll-view callback. onClick
 * dispatches by comparing the clicked view's identity with the stored fields.
 */
public class PreCheckInDetailFragment extends DialogFragment
		implements View.OnClickListener, ObservableScrollViewCallbacks {

	private ObservableScrollViewWithFling mScrollView;
	private TextView mTitle;
	private Toolbar mToolbarView;
	/**
	 * Layer over the photo whose background alpha rises with scrolling; it always uses
	 * mToolbarBackgroundColor as its RGB.
	 */
	protected LinearLayout llTintLayer;
	/**
	 * Image height comes from a dimension resource. Toolbar height comes from the theme's
	 * actionBarSize and stays 0 if that attribute does not resolve. The colour is colorPrimary,
	 * and only its RGB part is used.
	 */
	private int mParallaxImageHeight, mToolbarHeight, mToolbarBackgroundColor;
	/**
	 * Photo container that onScrollChanged shifts down by half the scroll offset.
	 */
	protected RelativeLayout flImage;
	private View cardView;
	private ImageView venueImage, iconCategory;
	private TextView venueName, venueAddress, datePreCheckIn, timePreCheckIn, numberOfView,
			listPeopleDescription;
	private LinearLayout addressLayout, dateLayout, timeLayout, commentBox;
	private View dateUnderline, timeUnderline;
	private Button joinButton;
	private ImageButton backButton, shareButton, mapButton, foursquareReview, sendComment;
	private RecyclerView listCheckedIn;
	private TextView listPeoplePreCheckIn, listPeopleComment;
	private EditText enterCommentContent;
	private RelativeLayout layoutListPeoplePreCheckIn, layoutListPeopleComment;
	private ProgressBar progressBar;
	/**
	 * Shared model. Task results patch it in place, and the bus handlers replace it outright, so
	 * code must not hold on to an old reference across an event.
	 */
	private PreCheckIn mPreCheckIn;
	/**
	 * Copied from mPreCheckIn in onCreateView and then used for the view count, the map intent and
	 * the comment calls.
	 */
	private String preCheckInId;
	private PeoplePreCheckInAdapter peoplePreCheckInAdapter;
	private PeopleCommentAdapter peopleCommentAdapter;
	/**
	 * Working copy of the check-in time that a picker edits. It is seeded from
	 * mPreCheckIn.checkInAt each time a picker opens and written back to the model only after the
	 * server accepts it.
	 */
	private DateTime selectedDateTime;
	/**
	 * Offset from the previous scroll callback; onScrollChanged compares it with the new offset to
	 * detect upward moves.
	 */
	private int mScrollY = 0;
	/**
	 * Flag flipped by hideFullToolbar and showFullToolbar; the scroll rules read it to avoid
	 * toggling repeatedly.
	 */
	private boolean mIsToolbarShown = true;
	/**
	 * True while the comments tab is active. Async results redraw the list only when this matches
	 * the data they carry.
	 */
	private boolean isListPeopleComment = false;
	private Bus bus = BusEvent.bus;
	/**
	 * Must be set through setIsOnMap before the view is created, because initComponents reads it
	 * once to hide the map button.
	 */
	private boolean isOnMap = false;
	/**
	 * Stops a second comment fetch from starting while one is running, and makes setPeopleComment
	 * skip redraws during a fetch.
	 */
	private boolean isLoadingComments = false;
	/**
	 * Set while the comment list sits at the bottom, or after scrollToBottom. While it is set,
	 * keyboard layout changes and typing keep the view pinned to the bottom.
	 */
	private boolean isScrollToBottom = false;

	/**
	 * The card that opened this dialog. onDestroyView re-enables it, so it should be given before
	 * the dialog is shown.
	 */
	public void setCardView(View cardView) {
		this.cardView = cardView;
	}

	/**
	 * Bus registration here pairs with unregistration in onDestroy, so subscriber methods can run
	 * while no view exists; that is why they check isAdded(). The dialog uses no title and the app
	 * theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bus.register(this);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
	}

	/**
	 * The owner of a pre-check-in that is not old gets editable date and time rows, and the join
	 * button shows the cancel label. Everyone else gets hidden underlines and time text, no row
	 * listeners, and the join or unjoin label. An old pre-check-in then has its rows disabled and
	 * its button hidden whichever branch ran. The button label chosen here later decides what
	 * joinButtonOnclick does.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_pre_check_in_detail, container, false);

		initComponents(view);

		if (mPreCheckIn != null) {
			preCheckInId = mPreCheckIn.id;
			loadData(mPreCheckIn);
			loadAsyncViewNumber();

			if (PreCheckInUtil.isOwner(mPreCheckIn) && !PreCheckInUtil.isOldPreCheckIn(mPreCheckIn)) {
				setValuesForDetailScreenComponents(
						getStringFromResource(R.string.button_cancel),
						View.VISIBLE, View.VISIBLE, View.VISIBLE,
						this, this);
			} else {
				setValuesForDetailScreenComponents(
						"",
						View.GONE, View.GONE, View.GONE,
						null, null);

				setValuesForJoinButton();
			}
		}

		// Logs the screen view on every view creation, including when the view is recreated.
		Analytics.logScreen(getActivity(), "Detail", getString(R.string.view_precheckin_detail));

		if (PreCheckInUtil.isOldPreCheckIn(mPreCheckIn)) {
			dateLayout.setEnabled(false);
			timeLayout.setEnabled(false);
			joinButton.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Sets the slide-in and slide-out animation on the dialog window. This needs getDialog()
		// to be non-null, which holds when the fragment is shown as a dialog.
		getDialog().getWindow().getAttributes().windowAnimations = R.style.RightInRightOutAnimation;
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The parallax height and toolbar height must be known before the scroll view starts
		// calling back, so they are set here after the views are found.
		super.onViewCreated(view, savedInstanceState);

		mParallaxImageHeight = getResources()
				.getDimensionPixelSize(R.dimen.parallax_image_height);
		configureToolbarView();
		configureScrollView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Makes the window transparent and full screen. The back key goes through
		// backButtonOnClick so that it logs before dismissing; returning true consumes the key so
		// the default handling does not run as well.
		if (getDialog() != null) {
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						backButtonOnClick();
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Asks the server to increase the view count and return the updated pre-check-in. A null
	 * result or a count of 0 leaves the label that setVenueDetail wrote. A count of 1 shows "1
	 * view", and a count of 3 shows "3 views". The model is updated even when the fragment is
	 * detached; only the label needs isAdded().
	 */
	private void loadAsyncViewNumber() {
		new AsyncTask<Void, Void, PreCheckIn>() {
			@Override
			protected PreCheckIn doInBackground(Void... params) {
				PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
				return preCheckInAPI.increaseView(preCheckInId);
			}

			@Override
			protected void onPostExecute(PreCheckIn result) {
				if (result != null && result.views != null && result.views.count > 0) {
					mPreCheckIn.views = result.views;
					if (isAdded()) {
						if (result.views.count == 1) {
							numberOfView.setText("1 view");
						} else {
							numberOfView.setText(result.views.count + " views");
						}
					}
				}

			}
		}.execute();
	}

	/**
	 * Passing null listeners removes any earlier listener, so the date and time rows stop
	 * responding to taps. Hiding the time text means the full date-and-time string must fit in the
	 * date field, which is what setVenueDetail writes in that case.
	 */
	private void setValuesForDetailScreenComponents(String joinButtonText,
	                                                int dateUnderlineVisibility, int timeUnderlineVisibility, int timeTitleVisibility,
	                                                View.OnClickListener dateOnClickListener, View.OnClickListener timeOnClickListener) {
		// join button
		joinButton.setText(joinButtonText);
		// date underline
		dateUnderline.setVisibility(dateUnderlineVisibility);
		// time underline
		timeUnderline.setVisibility(timeUnderlineVisibility);
		// time title
		timePreCheckIn.setVisibility(timeTitleVisibility);
		// on click listener for date and time
		dateLayout.setOnClickListener(dateOnClickListener);
		timeLayout.setOnClickListener(timeOnClickListener);
	}

	/**
	 * Chooses the unjoin label when the current Parse user is among those who joined, and the join
	 * label otherwise.
	 */
	private void setValuesForJoinButton() {
		if (PreCheckInUtil.isFollowed(mPreCheckIn, ParseUser.getCurrentUser())) {
			setUnJoinButton();
		} else {
			setJoinButton();
		}
	}

	/**
	 * The label text also serves as state: joinButtonOnclick compares against exactly these
	 * strings.
	 */
	private void setJoinButton() {
		joinButton.setText(getStringFromResource(R.string.button_join));
		joinButton.setTextColor(getColorFromResource(R.color.button_join));
	}

	private void setUnJoinButton() {
		joinButton.setText(getStringFromResource(R.string.button_un_join));
		joinButton.setTextColor(getColorFromResource(R.color.button_unjoin));
	}

	@SuppressWarnings("deprecation")
	private void initComponents(View view) {
		// Treats a gap of more than 100 px between the window root height and this view's height
		// as the soft keyboard being up. For example, a root of 1920 and a view of 1200 give a gap
		// of 720, so the list is scrolled to the bottom again if it was already there.
		final View activityRootView = view.findViewById(R.id.root);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int heightDiff = activityRootView.getRootView().getHeight() - activityRootView
								.getHeight();
						if (heightDiff > 100 && isScrollToBottom) {
							scrollToBottom();
						}
					}
				});

		mScrollView = (ObservableScrollViewWithFling) view.findViewById(R.id.observable_sv);
		mTitle = (TextView) view.findViewById(R.id.pre_check_in_name_on_toolbar);
		mToolbarView = (Toolbar) view.findViewById(R.id.toolbar_pre_check_in_detail);
		llTintLayer = (LinearLayout) view.findViewById(R.id.ll_above_photo);
		flImage = (RelativeLayout) view.findViewById(R.id.rl_image);
		venueImage = (ImageView) view.findViewById(R.id.venue_image);
		venueName = (TextView) view.findViewById(R.id.venue_name);
		numberOfView = (TextView) view.findViewById(R.id.number_of_view);
		venueAddress = (TextView) view.findViewById(R.id.address_content);
		iconCategory = (ImageView) view.findViewById(R.id.icon_category);
		addressLayout = (LinearLayout) view.findViewById(R.id.address_layout);
		listPeopleDescription = (TextView) view.findViewById(R.id.list_people_description);
		listCheckedIn = (RecyclerView) view.findViewById(R.id.recycler_view_pre_check_in);
		// Vertical, not reversed; the same RecyclerView later swaps between the attendee adapter
		// and the comment adapter.
		listCheckedIn.setLayoutManager(
				new MyLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		backButton = (ImageButton) view.findViewById(R.id.back_button_pre_check_in_detail);
		backButton.setImageResource(R.drawable.ic_back_white);
		backButton.setOnClickListener(this);
		shareButton = (ImageButton) view.findViewById(R.id.share_button_pre_check_in_detail);
		// A private pre-check-in shows a lock icon in place of the share icon. onScrollChanged
		// repeats this choice with its light and dark variants.
		if (mPreCheckIn != null && !mPreCheckIn.isPublic) {
			shareButton.setImageResource(R.drawable.btn_private);
		} else {
			shareButton.setImageResource(R.drawable.btn_share_small_white);
		}
		// Share is hidden for old pre-check-ins and for users who neither own nor have joined this
		// one. The join and unjoin results show and hide it again later.
		if (PreCheckInUtil.isOldPreCheckIn(mPreCheckIn) || (!PreCheckInUtil.isOwner(mPreCheckIn)
				&& !PreCheckInUtil.isFollowed(mPreCheckIn, ParseUser.getCurrentUser()))) {
			shareButton.setVisibility(View.INVISIBLE);
		} else {
			shareButton.setVisibility(View.VISIBLE);
		}
		shareButton.setOnClickListener(this);
		joinButton = (Button) view.findViewById(R.id.pre_check_in_button);
		joinButton.setOnClickListener(this);
		mapButton = (ImageButton) view.findViewById(R.id.map_button_pre_check_in_detail);
		mapButton.setImageResource(R.drawable.btn_map_light);
		mapButton.setOnClickListener(this);
		if (isOnMap) {
			mapButton.setVisibility(View.GONE);
		}
		foursquareReview = (ImageButton) view.findViewById(R.id.foursquare_button_pre_check_in_detail);
		foursquareReview.setImageResource(R.drawable.btn_foursquare_white);
		foursquareReview.setOnClickListener(this);

		// The Foursquare button stays only for venues whose venueType is "foursquare" in any
		// letter case and which have a foursquareId, since goToFourSquare sends that id.
		if (!mPreCheckIn.venue.venueType.equalsIgnoreCase("foursquare")
				|| StringUtil.isStringNullOrEmpty(mPreCheckIn.venue.foursquareId)) {
			foursquareReview.setVisibility(View.GONE);
		}

		dateLayout = (LinearLayout) view.findViewById(R.id.date_layout);
		datePreCheckIn = (TextView) view.findViewById(R.id.date_content);
		dateUnderline = view.findViewById(R.id.date_underline);
		timeLayout = (LinearLayout) view.findViewById(R.id.time_layout);
		timePreCheckIn = (TextView) view.findViewById(R.id.time_content);
		timeUnderline = view.findViewById(R.id.time_underline);
		layoutListPeopleComment = (RelativeLayout) view.findViewById(R.id.layout_list_people_comment);
		layoutListPeoplePreCheckIn = (RelativeLayout) view.findViewById(R.id.layout_list_people_pre_check_in);
		listPeoplePreCheckIn = (TextView) view.findViewById(R.id.list_people_pre_check_in);
		layoutListPeoplePreCheckIn.setOnClickListener(this);
		listPeopleComment = (TextView) view.findViewById(R.id.list_people_comment);
		layoutListPeopleComment.setOnClickListener(this);
		commentBox = (LinearLayout) view.findViewById(R.id.comment_box);
		enterCommentContent = (EditText) view.findViewById(R.id.enter_comment_content);
		// Each edit re-pins the view to the bottom while it is flagged as at the bottom, so a
		// growing comment box does not push the list out of view.
		enterCommentContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	}

			@Override
			public void afterTextChanged(Editable s) {
				if (isScrollToBottom) {
					scrollToBottom();
				}
			}
		});
		sendComment = (ImageButton) view.findViewById(R.id.send_comment);
		sendComment.setOnClickListener(this);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_list_comment);
		progressBar.setVisibility(View.INVISIBLE);
		// Tints the spinner white with MULTIPLY; it starts invisible and is shown only while
		// comments load.
		progressBar.getIndeterminateDrawable()
				.setColorFilter(getColorFromResource(R.color.white), PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Fills the header, then opens the attendees tab as the default view.
	 */
	private void loadData(PreCheckIn preCheckIn) {
		setVenueDetail(preCheckIn);
		listPeoplePreCheckInOnClick();
	}

	/**
	 * Expects preCheckIn.views to be non-null. Counts above 1 show "N views", exactly 1 shows "1
	 * view", and 0 or below shows "0 views". With no formatted address the address row is removed.
	 * The category icon is the white drawable mapped by CategoryKey from the category id.
	 */
	private void setVenueDetail(PreCheckIn preCheckIn) {
		Venue venue = preCheckIn.venue;

		ImageUtil.picassoLoadImage(venueImage, venue.photoUrl, R.drawable.no_image_available);
		venueName.setText(venue.name);

		int viewed = preCheckIn.views.count;
		if (viewed > 1) {
			numberOfView.setText(viewed + " views");
		} else if (viewed == 1) {
			numberOfView.setText("1 view");
		} else {
			numberOfView.setText("0 views");
		}

		if (StringUtil.isStringNullOrEmpty(venue.formattedAddress)) {
			addressLayout.setVisibility(View.GONE);
		} else {
			venueAddress.setText(venue.formattedAddress);
		}

		if (venue.category != null
				&& !StringUtil.isStringNullOrEmpty(venue.category.categoryId)) {
			iconCategory.setVisibility(View.VISIBLE);
			int iconDrawable = CategoryKey
					.fromCode(venue.category.categoryId).getWhiteDrawableId();
			ImageUtil.picassoLoadImage(iconCategory, iconDrawable);
		} else {
			iconCategory.setVisibility(View.GONE);
		}

		// For the owner of a pre-check-in that is not old, the formatted text is split on commas:
		// the first part becomes the date, and the second part, minus its first character, becomes
		// the time. A result shaped like "Today, 18:30" gives "Today" and "18:30", so the
		// formatter output must contain a comma here.
		if (PreCheckInUtil.isOwner(preCheckIn) && !PreCheckInUtil.isOldPreCheckIn(preCheckIn)) {
			String[] dateTime = DatetimeUtil
					.formatToYesterdayTodayTomorrow(preCheckIn.checkInAt).split(",");
			datePreCheckIn.setText(dateTime[0]);
			timePreCheckIn.setText(dateTime[1].substring(1));
			datePreCheckIn.setTextColor(getColorFromResource(R.color.edit_date_time));
			timePreCheckIn.setTextColor(getColorFromResource(R.color.edit_date_time));
		} else {
			datePreCheckIn.setText(
					DatetimeUtil
							.formatToYesterdayTodayTomorrow(preCheckIn.checkInAt));
			datePreCheckIn.setTextColor(
					getColorFromResource(R.color.pre_check_in_detail_text));
		}
	}

	/**
	 * After any handled or unhandled click the keyboard is hidden using the clicked view's window
	 * token.
	 */
	@Override
	public void onClick(View view) {
		if (view == backButton) {
			backButtonOnClick();
		} else if (view == shareButton) {
			shareButtonOnClick();
		} else if (view == mapButton) {
			mapButtonOnClick();
		} else if (view == dateLayout) {
			datePreCheckInOnClick();
		} else if (view == timeLayout) {
			timePreCheckInOnClick();
		} else if (view == joinButton) {
			joinButtonOnclick(view);
		} else if (view == foursquareReview) {
			goToFourSquare();
		} else if (view == layoutListPeoplePreCheckIn) {
			listPeoplePreCheckInOnClick();
		} else if (view == layoutListPeopleComment) {
			listPeopleCommentOnClick();
		} else if (view == sendComment) {
			saveComment();
		}

		hideSoftKeyboard(view);
	}

	/**
	 * Public because the back-key listener set in onStart also calls it.
	 */
	public void backButtonOnClick() {
		Analytics.logEvent(getActivity(), getString(R.string.click_back_on_pc_detail));
		dismiss();
	}

	/**
	 * For a private pre-check-in, the owner gets the privacy settings dialog and everyone else
	 * gets an info toast. For a public one, the share dialog opens with the current model.
	 */
	public void shareButtonOnClick() {
		if (!mPreCheckIn.isPublic) {
			Analytics.logEvent(getActivity(), getString(R.string.click_private_icon_on_pc_detail));

			if (PreCheckInUtil.isOwner(mPreCheckIn)) {
				PrivacySettingFragment privacySettingFragment = PrivacySettingFragment.newInstance(mPreCheckIn, true);
				if (!privacySettingFragment.isAdded()) {
					privacySettingFragment.show(getActivity().getSupportFragmentManager(), "dialog");
				}
			} else {
				MessageUtil.showToastInfoMessage(getActivity(), getString(R.string.privacy_setting_share_msg));
			}
		} else {
			Analytics.logEvent(getActivity(), getString(R.string.click_share_on_pc_detail));
			SharePreCheckInFragment sharePreCheckInFragment = new SharePreCheckInFragment();
			sharePreCheckInFragment.setmPreCheckIn(mPreCheckIn);
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			sharePreCheckInFragment.show(fragmentManager, "");
		}
	}

	/**
	 * REORDER_TO_FRONT brings an existing map activity forward instead of stacking a new one; the
	 * map receives the pre-check-in id under the key "id".
	 */
	public void mapButtonOnClick() {
		Intent intent = new Intent(getActivity(), PreCheckInMapActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("id", preCheckInId);
		startActivity(intent);
		Analytics.logEvent(getActivity(), getString(R.string.click_map_on_pc_detail));
	}

	/**
	 * Joda months run from 1 to 12 while the picker uses 0 to 11, so showDatePickerDialog
	 * subtracts one and setDate adds it back.
	 */
	public void datePreCheckInOnClick() {
		Analytics.logEvent(getActivity(), getString(R.string.click_to_edit_date_time));
		selectedDateTime = mPreCheckIn.checkInAt;
		showDatePickerDialog(selectedDateTime.getYear(),
				selectedDateTime.getMonthOfYear(),
				selectedDateTime.getDayOfMonth());
	}

	private DatePickerDialog showDatePickerDialog(int initialYear, int initialMonth, int initialDay) {
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// On API levels 16 to 20 the result is applied only while the picker view
						// is still shown, so a callback made as the dialog closes is ignored. On
						// other levels every callback is applied.
						if (isJellyBeanToKitKat()) {
							if (view.isShown()) {
								setDate(year, monthOfYear, dayOfMonth);
							}
						} else {
							setDate(year, monthOfYear, dayOfMonth);
						}
					}
				}, initialYear, initialMonth - 1, initialDay);

		datePickerDialog.show();

		return datePickerDialog;
	}

	/**
	 * Does nothing when the picked date equals the current one. The picker's month 2 becomes month
	 * 3 here, and the time of day is kept. The edit needs a connection and a result later than
	 * now; otherwise a toast explains why. selectedDateTime has already changed by then, but the
	 * next picker re-seeds it from the model, so a rejected edit is not carried over.
	 */
	private void setDate(int year, int monthOfYear, int dayOfMonth) {
		DateTime newDateTime = selectedDateTime.withDate(year, monthOfYear + 1, dayOfMonth);
		if (newDateTime.compareTo(selectedDateTime) != 0) {
			selectedDateTime = selectedDateTime
					.withDate(year, monthOfYear + 1, dayOfMonth);

			NetworkUtil infoNetwork = new NetworkUtil(getActivity());
			if (infoNetwork.isOnline()) {
				DateTime currentTime = new DateTime();
				if (selectedDateTime.compareTo(currentTime) > 0) {
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
							// A copy carries the new time, so mPreCheckIn keeps the stored one
							// until the server accepts it.
							PreCheckIn newPreCheckIn = new PreCheckIn();
							newPreCheckIn.id = mPreCheckIn.id;
							newPreCheckIn.checkInAt = selectedDateTime;
							return preCheckInAPI.updateTimeCheckIn(newPreCheckIn);
						}

						@Override
						protected void onPostExecute(Boolean updateTimeSuccess) {
							super.onPostExecute(updateTimeSuccess);
							if (updateTimeSuccess) {
								// Only the date label changes, because a date edit keeps the same
								// time. The model is updated before the bus post so listeners
								// receive the new time.
								mPreCheckIn.checkInAt = selectedDateTime;
								String[] dateTime = DatetimeUtil
										.formatToYesterdayTodayTomorrow(selectedDateTime)
										.split(",");
								datePreCheckIn.setText(dateTime[0]);
								BusEvent.postWithParam(EventKey.refreshPreCheckInsList.name(), mPreCheckIn);
								// The dialog may have been closed while the request ran.
								if (isAdded()) {
									Analytics.logEvent(getActivity(), getString(R.string.save_edited_date_time_on_pc_detail));
								}
							} else if (isAdded()) {
								MessageUtil.showToastInfoMessage(getActivity(),
										getStringFromResource(R.string.update_time_error));
							}
						}
					}.execute();
				} else {
					MessageUtil.showToastInfoMessage(getActivity(),
							getStringFromResource(R.string.update_time_before_today));
				}

			} else {
				MessageUtil.showToastInfoMessage(getActivity(), getString(R.string.connection_fail));
			}
		}
	}

	/**
	 * Opens a 24-hour picker at the stored hour and minute.
	 */
	public void timePreCheckInOnClick() {
		Analytics.logEvent(getActivity(), getString(R.string.click_to_edit_date_time));
		selectedDateTime = mPreCheckIn.checkInAt;
		showTimePickerDialog(selectedDateTime.getHourOfDay(), selectedDateTime.getMinuteOfHour(), true);
	}

	private TimePickerDialog showTimePickerDialog(int initialHour, int initialMinutes, boolean is24Hour) {
		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						if (isJellyBeanToKitKat()) {
							if (view.isShown()) {
								setTime(hourOfDay, minute);
							}
						} else {
							setTime(hourOfDay, minute);
						}
					}
				}, initialHour, initialMinutes, is24Hour);

		timePickerDialog.show();

		return timePickerDialog;
	}

	/**
	 * Zeroes seconds and milliseconds, so a stored 18:30:15 picked again as 18:30 becomes
	 * 18:30:00. That counts as a change and is sent. The online check and the later-than-now check
	 * work as in setDate.
	 */
	private void setTime(int hourOfDay, int minute) {
		DateTime newDateTime = selectedDateTime.withTime(hourOfDay, minute, 0, 0);
		if (newDateTime.compareTo(selectedDateTime) != 0) {
			selectedDateTime = selectedDateTime.withTime(hourOfDay, minute, 0, 0);

			NetworkUtil infonetwork = new NetworkUtil(getActivity());
			if (infonetwork.isOnline()) {
				DateTime currentTime = new DateTime();
				if (selectedDateTime.compareTo(currentTime) > 0) {
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
							PreCheckIn newPreCheckIn = new PreCheckIn();
							newPreCheckIn.id = mPreCheckIn.id;
							newPreCheckIn.checkInAt = selectedDateTime;
							return preCheckInAPI.updateTimeCheckIn(newPreCheckIn);
						}

						@Override
						protected void onPostExecute(Boolean updateTimeSuccess) {
							super.onPostExecute(updateTimeSuccess);
							if (updateTimeSuccess) {
								mPreCheckIn.checkInAt = selectedDateTime;
								// Formats the time label with the app's time pattern instead of
								// splitting the full date string as setVenueDetail does.
								DateTimeFormatter timeFormater =
										DateTimeFormat.forPattern(DatetimeUtil.getTimePattern());
								timePreCheckIn.setText(timeFormater.print(selectedDateTime));
								BusEvent.postWithParam(EventKey.refreshPreCheckInsList.name(), mPreCheckIn);
								// The dialog may have been closed while the request ran.
								if (isAdded()) {
									Analytics.logEvent(getActivity(), getString(R.string.save_edited_date_time_on_pc_detail));
								}
							} else if (isAdded()) {
								MessageUtil.showToastInfoMessage(getActivity(),
										getStringFromResource(R.string.update_time_error));
							}
						}
					}.execute();
				} else {
					MessageUtil.showToastInfoMessage(getActivity(),
							getStringFromResource(R.string.update_time_before_today));
				}
			} else {
				MessageUtil.showToastInfoMessage(getActivity(), getString(R.string.connection_fail));
			}
		}
	}

	/**
	 * The action is chosen by the button's current label, not by a separate flag. Join and unjoin
	 * disable the button until their task finishes so a second tap cannot send a duplicate
	 * request. Any other label is the owner's cancel text.
	 */
	private void joinButtonOnclick(View view) {
		if (joinButton.getText().toString().equals(getStringFromResource(R.string.button_join))) {
			joinButton.setEnabled(false);
			joinPreCheckIn();
		} else if (joinButton.getText().toString().equals(getStringFromResource(R.string.button_un_join))) {
			joinButton.setEnabled(false);
			unJoinPreCheckIn();
		} else {
			//remove pre check in user click cancel button
			removePreCheckIn(view);
		}
	}

	/**
	 * Uses the activity's platform FragmentManager rather than the support one, and gives the
	 * dialog this fragment and the model.
	 */
	private void removePreCheckIn(View view) {
		Analytics.logEvent(getActivity(), getString(R.string.click_cancel_on_pc_detail));
		DeletePCHConfirmFragment confirmFragment = DeletePCHConfirmFragment.newInstance(mPreCheckIn, this);
		confirmFragment.show(getActivity().getFragmentManager(), "");
	}

	public void joinPreCheckIn() {
		// The follow prompt shows on this activity even if the dialog is closed before the reply.
		final FragmentActivity activity = getActivity();
		new AsyncTask<Void, Void, PreCheckIn>() {
			// Written in doInBackground and read in onPostExecute. AsyncTask makes values set in
			// the background step visible to the result step.
			boolean isFollowSuccess = false;

			@Override
			protected PreCheckIn doInBackground(Void... params) {
				// Because && short-circuits, followHangApp is called only when the user does not
				// already follow. isFollowSuccess is true only if that follow call succeeds, and
				// only then does the like-page dialog appear.
				PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
				PreCheckIn newPreCheckIn = preCheckInAPI.joinPreCheckIn(mPreCheckIn.id);
				if (newPreCheckIn != null) {
					UserAPI userAPI = UserAPI.newInstance(RequestType.DEFAULT, null, null);
					isFollowSuccess = !userAPI.isFollowedHangApp() && userAPI.followHangApp();
				}
				return newPreCheckIn;
			}

			@Override
			protected void onPostExecute(PreCheckIn preCheckIn) {
				super.onPostExecute(preCheckIn);
				if (preCheckIn != null) {
					// Copies only the joins list from the reply; the rest of the local model is
					// kept.
					mPreCheckIn.joins = preCheckIn.joins;

					if (isAdded()) {
						if (!isListPeopleComment) {
							// The attendee list is redrawn only when that tab is active; otherwise
							// the new joins show when the user switches back.
							setPeoplePreCheckIn(mPreCheckIn);
							setListPeopleDescription();
						}

						setUnJoinButton();
						shareButton.setVisibility(View.VISIBLE);
					}

					if (isFollowSuccess) {
						LikeAppPageDialog likeAppPageDialog = new LikeAppPageDialog();
						likeAppPageDialog.show(activity.getFragmentManager(), "Dialog");
					}

					BusEvent.postWithParam(EventKey.refreshPreCheckInsList.name(), mPreCheckIn);
				} else {
					if (isAdded()) {
						MessageUtil.showToastInfoMessage(getActivity(), getStringFromResource(R.string.join_fail));
					}
				}

				// Runs on success and on failure, so the button that joinButtonOnclick disabled is
				// always enabled again.
				joinButton.setEnabled(true);
			}
		}.execute();
		// Logged as soon as the task starts, before the server answers.
		Analytics.logEvent(getActivity(), getString(R.string.click_join_on_pc_detail));
	}

	/**
	 * Mirrors joinPreCheckIn without the follow step. After leaving, a non-owner may no longer
	 * share, so the share button is hidden again.
	 */
	public void unJoinPreCheckIn() {
		new AsyncTask<Void, Void, PreCheckIn>() {
			@Override
			protected PreCheckIn doInBackground(Void... params) {
				PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
				return preCheckInAPI.unJoinPreCheckIn(mPreCheckIn.id);
			}

			@Override
			protected void onPostExecute(PreCheckIn preCheckIn) {
				super.onPostExecute(preCheckIn);

				if (preCheckIn != null) {
					mPreCheckIn.joins = preCheckIn.joins;

					if (isAdded()) {
						if (!isListPeopleComment) {
							setPeoplePreCheckIn(mPreCheckIn);
							setListPeopleDescription();
						}

						setJoinButton();

						shareButton.setVisibility(View.INVISIBLE);
					}

					BusEvent.postWithParam(EventKey.refreshPreCheckInsList.name(), mPreCheckIn);
				} else {
					if (isAdded()) {
						MessageUtil.showToastInfoMessage(getActivity(), getStringFromResource(R.string.unjoin_fail));
					}
				}

				joinButton.setEnabled(true);
			}
		}.execute();

		Analytics.logEvent(getActivity(), getString(R.string.click_deleted_on_pc_detail));
	}

	/**
	 * Opens a web view dialog with type "foursquare" and the venue's foursquareId, using the
	 * FragmentManager that holds this fragment.
	 */
	private void goToFourSquare() {
		Analytics.logEvent(getActivity(), getString(R.string.click_foursquare_review_on_detail));

		Bundle args = new Bundle();
		args.putString("type", "foursquare");
		args.putString("venueId", mPreCheckIn.venue.foursquareId);
		WebviewFragment webviewFragment = new WebviewFragment();
		webviewFragment.setArguments(args);
		webviewFragment.show(getFragmentManager(), "dialog");
	}

	/**
	 * Also runs from loadData as the initial tab. Hiding the spinner does not stop a running
	 * comment fetch: that fetch still stores its comments but does not redraw, because
	 * isListPeopleComment is now false. The tab styles swap so that the active tab is white on
	 * colorPrimary.
	 */
	private void listPeoplePreCheckInOnClick() {
		if (progressBar.isShown()) {
			progressBar.setVisibility(View.INVISIBLE);
		}

		Analytics.logEvent(getActivity(), getString(R.string.click_attendee_list_on_pc_detail));
		isListPeopleComment = false;

		// change people pre check in view
		listPeoplePreCheckIn.setTextColor(
				getColorFromResource(R.color.white));
		listPeoplePreCheckIn.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ico_whosgoing_white, 0, 0, 0);
		layoutListPeoplePreCheckIn.setBackgroundColor(
				getColorFromResource(R.color.colorPrimary));

		// change people comment view
		listPeopleComment.setTextColor(
				getColorFromResource(R.color.pre_check_in_detail_text));
		listPeopleComment.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ico_textsms_dark, 0, 0, 0);
		layoutListPeopleComment.setBackgroundColor(
				getColorFromResource(R.color.list_people_pre_check_in_comment));

		// set people pre check in adapter
		commentBox.setVisibility(View.GONE);
		setPeoplePreCheckIn(mPreCheckIn);
		setListPeopleDescription();
	}

	/**
	 * The comment box is hidden for old pre-check-ins, so their comments can be read but not
	 * added.
	 */
	private void listPeopleCommentOnClick() {
		Analytics.logEvent(getActivity(), getString(R.string.click_comment_list_on_pc_detail));
		isListPeopleComment = true;

		// change people pre check in view
		listPeoplePreCheckIn.setTextColor(
				getColorFromResource(R.color.pre_check_in_detail_text));
		listPeoplePreCheckIn.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ico_whosgoing_dark, 0, 0, 0);
		layoutListPeoplePreCheckIn.setBackgroundColor(
				getColorFromResource(R.color.list_people_pre_check_in_comment));

		// change people comment view
		listPeopleComment.setTextColor(
				getColorFromResource(R.color.white));
		listPeopleComment.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ico_textsms_white, 0, 0, 0);
		layoutListPeopleComment.setBackgroundColor(
				getColorFromResource(R.color.colorPrimary));

		// set people comment adapter
		if (PreCheckInUtil.isOldPreCheckIn(mPreCheckIn)) {
			commentBox.setVisibility(View.GONE);
		} else {
			commentBox.setVisibility(View.VISIBLE);
		}

		loadPeopleComment();
	}

	/**
	 * Attendee count is joins.count plus one for the owner, so 2 joins show "3 people" and none
	 * show "1 person". For comments, a non-empty optionalTitle counts as one more: 1 comment with
	 * a title shows "2 comments", and no comments with a title shows "1 comment".
	 */
	private void setListPeopleDescription() {
		if (!listPeopleDescription.isShown()) {
			listPeopleDescription.setVisibility(View.VISIBLE);
		}
		if (!isListPeopleComment) {
			if (mPreCheckIn.joins != null
					&& mPreCheckIn.joins.data != null
					&& mPreCheckIn.joins.count > 0) {
				listPeopleDescription.setText((mPreCheckIn.joins.count + 1) + " people");
			} else {
				listPeopleDescription.setText("1 person");
			}
		} else {
			if (mPreCheckIn.comments != null && mPreCheckIn.comments.size() > 0) {
				int commentListSize = mPreCheckIn.comments.size();
				if (!StringUtil.isStringNullOrEmpty(mPreCheckIn.optionalTitle)) {//check optinal title, then plus 1 comment
					commentListSize = commentListSize + 1;
				}
				if (commentListSize > 1) {
					listPeopleDescription.setText(commentListSize + " comments");
				} else {
					listPeopleDescription.setText(commentListSize + " comment");
				}
			} else if (!StringUtil.isStringNullOrEmpty(mPreCheckIn.optionalTitle)) {//check optinal title
				listPeopleDescription.setText("1 comment");
			} else {
				listPeopleDescription.setText("0 comments");
			}
		}
	}

	/**
	 * Sorts the joined users by name and then inserts the owner at index 0, so the owner stays
	 * first whatever the sort does. Each call builds a new adapter, and the scroll listener logs
	 * every scroll-state change.
	 */
	private void setPeoplePreCheckIn(PreCheckIn preCheckIn) {
		List<User> listJoinedFriend = new ArrayList<>();
		UserMeta listFollowing = preCheckIn.joins;
		if (listFollowing != null &&
				listFollowing.data != null &&
				listFollowing.count > 0) {
			listJoinedFriend.addAll(listFollowing.data);
		}

		UserUtil.sortListUserByName(listJoinedFriend);

		User owner = preCheckIn.owner;
		listJoinedFriend.add(0, owner);

		peoplePreCheckInAdapter = new PeoplePreCheckInAdapter(listJoinedFriend, owner);
		listCheckedIn.setAdapter(peoplePreCheckInAdapter);
		listCheckedIn.setItemAnimator(new DefaultItemAnimator());

		listCheckedIn.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				Analytics.logEvent(getActivity(), getString(R.string.scroll_attendee_list_on_pc_detail));
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
	}

	/**
	 * Installs an adapter over the comments already in the model right away, then fetches fresh
	 * ones. The flag is set inside doInBackground, so a second call made before the background
	 * step starts can still begin another fetch.
	 */
	private void loadPeopleComment() {
		if (!progressBar.isShown()) {
			progressBar.setVisibility(View.VISIBLE);
		}

		listPeopleDescription.setVisibility(View.INVISIBLE);
		peopleCommentAdapter = new PeopleCommentAdapter(mPreCheckIn, getActivity());
		listCheckedIn.setAdapter(peopleCommentAdapter);

		if (!isLoadingComments) {
			new AsyncTask<Void, Void, List<Comment>>() {
				@Override
				protected List<Comment> doInBackground(Void... params) {
					isLoadingComments = true;
					PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
					return preCheckInAPI.getComments(preCheckInId);
				}

				@Override
				protected void onPostExecute(List<Comment> newComments) {
					super.onPostExecute(newComments);
					progressBar.setVisibility(View.INVISIBLE);
					isLoadingComments = false;

					// A null result leaves the stored comments unchanged. An empty list replaces
					// them with an empty list. Comments are sorted by date before they are stored
					// and before the bus post.
					if (newComments != null) {
						List<Comment> comments = new ArrayList<>();

						if (newComments.size() > 0) {
							comments.addAll(newComments);
						}

						ListUtil.sortCommentListByDateTime(comments);

						mPreCheckIn.comments = comments;

						if (isAdded()) {
							if (isListPeopleComment) {
								setListPeopleDescription();
								setPeopleComment();
							}
						}

						BusEvent.postWithParam(EventKey.refreshPreCheckInsList.name(), mPreCheckIn);
					}
				}
			}.execute();
		}
	}

	/**
	 * Builds a new comment adapter from the current model and adds a scroll listener that logs
	 * scroll-state changes.
	 */
	private void setPeopleComment() {
		// A running comment load draws the list itself when it has finished.
		if (isLoadingComments) {
			return;
		}

		peopleCommentAdapter = new PeopleCommentAdapter(mPreCheckIn, getActivity());
		listCheckedIn.setAdapter(peopleCommentAdapter);
		listCheckedIn.setItemAnimator(new DefaultItemAnimator());
		listCheckedIn.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				Analytics.logEvent(getActivity(), getString(R.string.scroll_comment_list_on_pc_detail));
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
	}

	/**
	 * Only users who joined, or the owner, may comment; others get a fixed toast. Text that is
	 * blank after trimming is ignored without any message.
	 */
	private void saveComment() {
		Analytics.logEvent(getActivity(), getString(R.string.click_save_new_comment_on_pc_detail));
		boolean canComment = false;
		if (PreCheckInUtil.isFollowed(mPreCheckIn, ParseUser.getCurrentUser())) {
			canComment = true;
		}

		if (!canComment && PreCheckInUtil.isOwner(mPreCheckIn)) {
			canComment = true;
		}

		if (!canComment) {
			MessageUtil.showToastInfoMessage(getActivity(),
					"You must pre-check-in here to add your comment.");
		} else {
			if (!enterCommentContent.getText().toString().trim().equals("")) {
				// Captured as a final local because the box is cleared right after the task
				// starts. The task needs this text for the request and also to restore it on
				// failure.
				final String commentContent = enterCommentContent.getText().toString().trim();

				new AsyncTask<Void, Void, PreCheckIn>() {
					@Override
					protected PreCheckIn doInBackground(Void... params) {
						Comment comment = new Comment();
						comment.message = commentContent;
						PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
						return preCheckInAPI.addComment(preCheckInId, comment);
					}

					@Override
					protected void onPostExecute(PreCheckIn preCheckIn) {
						super.onPostExecute(preCheckIn);

						if (preCheckIn != null) {

							// The reply's comment list replaces the local one only when it is
							// non-empty. The view redraws and scrolls to the bottom only when the
							// comments tab is active.
							if (preCheckIn.comments != null && preCheckIn.comments.size() > 0) {
								List<Comment> newComments = preCheckIn.comments;

								ListUtil.sortCommentListByDateTime(newComments);

								mPreCheckIn.comments = newComments;
								if (isAdded()) {
									if (isListPeopleComment) {
										setPeopleComment();
										setListPeopleDescription();
										scrollToBottom();
									}
								}

								BusEvent.postWithParam(EventKey.refreshPreCheckInsList.name(), mPreCheckIn);

							}
						} else if (isAdded()) {
							// The typed text comes back so that it can be sent again.
							enterCommentContent.setText(commentContent);
							MessageUtil.showToastInfoMessage(getActivity(), getStringFromResource(R.string.connect_server_error));
						}
					}
				}.execute();
				// Clears the box and hides the keyboard before the server answers; a failure puts
				// the text back.
				enterCommentContent.setText("");
				hideSoftKeyboard(getView());
			}

		}
	}

	/**
	 * Needs an attached view; its window token identifies which window's keyboard to close.
	 */
	public void hideSoftKeyboard(View view) {
		InputMethodManager inputMethodManager =
				(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Must be called before the view is created, since initComponents dereferences the model and
	 * its venue.
	 */
	public void setmPreCheckIn(PreCheckIn preCheckIn) {
		this.mPreCheckIn = preCheckIn;
	}

	/**
	 * Commits with state loss allowed, so the dialog can be shown after the activity has saved its
	 * state. The cost is that the add may be lost if that saved state is restored.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	public void setIsOnMap(boolean isOnMap) {
		this.isOnMap = isOnMap;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bus.unregister(this);
	}

	/**
	 * Makes the card that opened this dialog tappable again once the dialog's view goes away.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (cardView != null) {
			cardView.setEnabled(true);
		}
	}

	/**
	 * Lifting the finger after scrolling up past the photo marks the toolbar hidden; after
	 * scrolling down it is marked shown.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP && mScrollY > mParallaxImageHeight && mIsToolbarShown) {
			hideFullToolbar();
		} else if (scrollState == ScrollState.DOWN && !mIsToolbarShown) {
			showFullToolbar();
		}
	}

	/**
	 * The toolbar is marked shown on a jump back of more than 50 px, or on any upward move while
	 * still within the photo height.
	 */
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		if (mScrollY - scrollY > 50 && !mIsToolbarShown) {
			showFullToolbar();
		} else if (mScrollY - scrollY > 0 && scrollY <= mParallaxImageHeight && !mIsToolbarShown) {
			showFullToolbar();
		}

		// title on toolbar changes color (black) and background (white) when scrollY = top of listview
		if (scrollY >= mParallaxImageHeight - mToolbarHeight) {
			mTitle.setText(mPreCheckIn.venue.name);

			// toolbar components change to match background image of listview
			backButton.setImageResource(R.drawable.btn_back_54);
			if (!mPreCheckIn.isPublic) {
				shareButton.setImageResource(R.drawable.btn_private_dark);
			} else {
				shareButton.setImageResource(R.drawable.btn_share_small_dark_54);
			}
			mapButton.setImageResource(R.drawable.btn_map_dark_54);
			foursquareReview.setImageResource(R.drawable.btn_foursquare_gray);
			setBackgroundAlpha(mToolbarView, 1, mToolbarBackgroundColor);
		} else {
			mTitle.setText("");

			// toolbar components change to match background image of listview
			backButton.setImageResource(R.drawable.ic_back_white);
			if (!mPreCheckIn.isPublic) {
				shareButton.setImageResource(R.drawable.btn_private);
			} else {
				shareButton.setImageResource(R.drawable.btn_share_small_white);
			}
			mapButton.setImageResource(R.drawable.btn_map_light);
			foursquareReview.setImageResource(R.drawable.btn_foursquare_white);
			setBackgroundAlpha(mToolbarView, 0, mToolbarBackgroundColor);
		}

		// Moving the photo by half the scroll offset gives the parallax effect; integer division
		// drops the odd pixel.
		ViewHelper.setTranslationY(flImage, scrollY / 2);
		// With the same 600 and 168, the divisor is 348. At 84 px the tint is 0, at 200 px it is
		// about 0.33, and at 432 px it is 1. Offsets below 84 give a negative value that
		// setBackgroundAlpha clamps to 0.
		float alpha = 1 - (float) Math
				.max(0, mParallaxImageHeight - mToolbarHeight - scrollY) / (mParallaxImageHeight - mToolbarHeight * 1.5f);
		setBackgroundAlpha(llTintLayer, alpha, mToolbarBackgroundColor);
		mScrollY = scrollY;

		// remember whether the scroll view is at the bottom
		View view = mScrollView.getChildAt(mScrollView.getChildCount() - 1);
		// The last child's bottom minus the visible bottom edge is 0 exactly at the end. The flag
		// is updated only on the comments tab and otherwise keeps its last value.
		int diff = (view.getBottom() - (mScrollView.getHeight() + mScrollView
				.getScrollY()));
		if (isListPeopleComment) {
			isScrollToBottom = diff == 0;
		}
	}

	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * Sends scroll callbacks here and turns off overscroll glow. The title's layout listener
	 * removes itself on its first pass, using the older method name below API 16.
	 */
	private void configureScrollView() {
		mScrollView.setScrollViewCallbacks(this);
		mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		ViewTreeObserver vto = mTitle.getViewTreeObserver();
		vto.addOnGlobalLayoutListener((new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (isIceCreamSandwich()) {
					mTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					mTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		}));
	}

	/**
	 * The activity must be an AppCompatActivity because of the cast. The title is cleared in a
	 * posted runnable so it runs after the current pass. A theme without actionBarSize leaves
	 * mToolbarHeight at 0. The toolbar starts fully transparent.
	 */
	private void configureToolbarView() {
		((AppCompatActivity) getActivity()).setSupportActionBar(mToolbarView);

		mToolbarView.post(new Runnable() {
			@Override
			public void run() {
				mToolbarView.setTitle("");
			}
		});

		mToolbarBackgroundColor = getColorFromResource(R.color.colorPrimary);

		TypedValue tv = new TypedValue();
		if (getActivity().getTheme()
				.resolveAttribute(R.attr.actionBarSize, tv, true)) {
			mToolbarHeight = TypedValue
					.complexToDimensionPixelSize(tv.data, getDisplayMetricsFromResource());
		}
		setBackgroundAlpha(mToolbarView, 0, mToolbarBackgroundColor);
	}

	/**
	 * Maps alpha from the range 0 to 1 onto 0 to 255, clamped, and puts it in the top byte over
	 * the base colour's RGB. With alpha 0.33 and a base of 0xFF112233, the result is 84 (0x54),
	 * giving 0x54112233.
	 */
	private void setBackgroundAlpha(View view, float alpha, int baseColor) {
		int a = Math.min(255, Math.max(0, (int) (alpha * 255)));
		int rgb = 0x00ffffff & baseColor;
		view.setBackgroundColor(a << 24 | rgb);
	}

	/**
	 * Only flips the flag that the scroll rules read; no view is changed.
	 */
	public void hideFullToolbar() {
		mIsToolbarShown = false;
	}

	public void showFullToolbar() {
		mIsToolbarShown = true;
	}

	/**
	 * Otto delivers every BusObject to this method, so it filters by event name. It takes the
	 * whole model from the event, assumes the comments tab is active and recounts the description
	 * before re-broadcasting.
	 */
	@Subscribe
	public void deleteComment(BusObject busObject) {
		if (busObject.getEventName().equals(EventKey.deleteComment.name())) {
			mPreCheckIn = (PreCheckIn) busObject.getEventParam();

			isListPeopleComment = true;
			setListPeopleDescription();

			BusEvent.postWithParam(EventKey.refreshPreCheckInsList.name(), mPreCheckIn);
		}
	}

	/**
	 * Applies only when the event carries the same pre-check-in id. The join label is refreshed
	 * every time, but the attendee list and description only while that tab is active.
	 */
	@Subscribe
	public void refreshPreCheckInDetail(BusObject busObject) {
		if (busObject.getEventName().equals("refreshPreCheckInDetail")) {
			PreCheckIn preCheckIn = (PreCheckIn) busObject.getEventParam();
			if (preCheckIn != null && preCheckIn.id.equals(mPreCheckIn.id)) {
				mPreCheckIn = preCheckIn;
				if (isAdded()) {
					setValuesForJoinButton();
					if (!isListPeopleComment) {
						setListPeopleDescription();
						setPeoplePreCheckIn(mPreCheckIn);
					}
				}
				BusEvent.postWithParam(EventKey.refreshPreCheckInsList.name(), mPreCheckIn);
			}
		}
	}

	/**
	 * True for API 16 to 20 inclusive; the picker listeners use it.
	 */
	private boolean isJellyBeanToKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * True below API 16, where only the older removeGlobalOnLayoutListener exists.
	 */
	private boolean isIceCreamSandwich() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}

	private String getStringFromResource(int resourceId) {
		return getResources().getString(resourceId);
	}

	/**
	 * Uses the one-argument getColor, which ignores the theme.
	 */
	private int getColorFromResource(int resourceId) {
		return getResources().getColor(resourceId);
	}

	private DisplayMetrics getDisplayMetricsFromResource() {
		return getResources().getDisplayMetrics();
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

	}

	/**
	 * Sets the flag first so that later keyboard and typing events keep the view pinned. The
	 * scroll is posted so it runs after the new content has been laid out.
	 */
	private void scrollToBottom() {
		isScrollToBottom = true;
		mScrollView.post(new Runnable() {
			@Override
			public void run() {
				mScrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}
}
