/*
 * Shows a full-screen dialog where the user sets up a pre-check-in at a venue: a date and time, a
 * private or public mode, whether to share afterwards, and an optional title. The constructors
 * store the venue and start time and register on the event bus. onCreate builds the views, and
 * onStop leaves the bus. A tap on the check-in button goes through checkinVenue and
 * asyncTaskAddPreCheckIn, which calls the API off the UI thread. The result is announced through
 * bus events before the dialog dismisses itself. The switches, the pickers and a bus event from
 * the privacy screen all feed shared fields that the background task reads when it sends the
 * request.
 */
package com.cyletec.precheckin.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.api.venue.VenueAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.fragment.PrivacySettingFragment;
import com.cyletec.precheckin.model.BusObject;
import com.cyletec.precheckin.model.Category;
import com.cyletec.precheckin.model.CategoryKey;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.User;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.DatetimeUtil;
import com.cyletec.precheckin.util.ImageUtil;
import com.cyletec.precheckin.util.LogH;
import com.cyletec.precheckin.util.MessageUtil;
import com.cyletec.precheckin.util.NetworkUtil;
import com.segment.analytics.Properties;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.RetrofitError;

/**
 * Handles its own clicks and switch changes: onClick and onCheckedChanged branch on the view id,
 * so a new clickable view needs a case there as well as a listener.
 */
public class VenueDetailDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private String TAG;

    /**
     * Mirrors the privacy switch; it decides isPublic in the request and whether the friend list
     * has to be fetched.
     */
    private boolean isPrivatePreCheckIn = false;
    /**
     * Only the push constructor sets this; it keeps the given time unrounded and picks which
     * finish event is posted after success.
     */
    private Boolean isReceivePush = false;
    private ImageView imageView, btnPrivacySetting;
    private Context mContext;
    private Bus bus = BusEvent.bus;
    private Venue venue;
    private TextView txtPrivacySetting, tvMessage;
    private DateTime selectedDateTime;
    private TextView tvDate, tvTime, tvButtonPreCheckIn;
    private NetworkUtil networkUtil;
    private SwitchCompat switchCompatshare;
    /**
     * Stays null until the privacy screen posts selectedPrivateFriend; if it is still null at
     * submit time on a private pre-check-in, the background task fills it with every friend.
     */
    private List<User> privateSelectedUsers;
    private EditText txtOptionalTitle;
    private RelativeLayout relativeLayoutVenueImage;
    private RelativeLayout relativeLayoutVenueTitlePlaces;
    private TextView tvPlaces;
    /**
     * Passed to PrivacySettingFragment.newInstance. The first time the privacy screen opens it
     * gets true, and later openings get false, until a check-in or a close sets it back to true.
     */
    private boolean newPrecheckin = true;
    private PrivacySettingFragment privacySettingFragment = null;

    /**
     * Set only by the bitmap constructor; for custom venues it is shown in place of a URL image
     * and attached to the result venue.
     */
    private Bitmap bitmapplaces;
    private LinearLayout linearLayoutTitleAddress;
    private LinearLayout linearLayoutAddress;
    /**
     * Chooses between the map and non-map share events; it stays false unless setIsOnMap is
     * called.
     */
    private Boolean isOnMap = false;
    private RelativeLayout relativeLayoutShare;
    /**
     * Mirrors the share switch; its starting value of true matches the switch's initial checked
     * state.
     */
    private Boolean isSharing = true;

    public VenueDetailDialog(Context context, Venue venue) {
        super(context);
        mContext = context;
        networkUtil = new NetworkUtil(mContext);
        selectedDateTime = new DateTime();
        this.venue = venue;
        // The dialog registers on the bus here so it receives selectedPrivateFriend from the
        // privacy screen; it leaves the bus when dismissed, as each dialog is shown once.
        bus.register(this);
    }

    /**
     * Same as the first constructor, but it also keeps a preloaded photo. Only the bitmap
     * parameter is stored.
     */
    public VenueDetailDialog(Context context, Venue venue, String myPlacesView, Bitmap bitmap) {
        super(context);
        mContext = context;
        networkUtil = new NetworkUtil(mContext);
        selectedDateTime = new DateTime();
        this.venue = venue;
        bitmapplaces = bitmap;
        bus.register(this);
    }

    /**
     * The given time is used exactly as passed and is never rounded. isReceivePush also sends the
     * finish event meant for the push flow.
     */
    public VenueDetailDialog(Context context, Venue venue, DateTime selectedDateTimePrecheckinPush) {
        super(context);
        mContext = context;
        networkUtil = new NetworkUtil(mContext);
        selectedDateTime = selectedDateTimePrecheckinPush;
        this.venue = venue;
        this.isReceivePush = true;
        bus.register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stretches the window to fill the screen over a transparent background, so the layout
        // draws its own panel; setCanceledOnTouchOutside(false) stops taps outside it from closing
        // the dialog.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Matches the bus.register call in every constructor, so the dialog no longer gets events
        // once it stops.
        bus.unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_place_detail);
        View popupView = getWindow().getDecorView();

        TAG = getClass().getName();

        imageView = (ImageView) popupView.findViewById(R.id.imageView);
        tvMessage = (TextView) popupView.findViewById(R.id.textMessage);

        tvDate = (TextView) popupView.findViewById(R.id.txtDate);
        tvTime = (TextView) popupView.findViewById(R.id.txtTime);
        TextView tvTitle = (TextView) popupView.findViewById(R.id.txtTitle);
        TextView tvAddress = (TextView) popupView.findViewById(R.id.txtAddress);
        ImageView iconCategory = (ImageView) popupView.findViewById(R.id.icon_category);
        tvButtonPreCheckIn = (TextView) popupView.findViewById(R.id.btnPreCheckin);

        ImageView closeButton = (ImageView) popupView.findViewById(R.id.close_button_when_pre_check_in);
        closeButton.setOnClickListener(this);

        txtPrivacySetting = (TextView) findViewById(R.id.txtPrivacySetting);
        btnPrivacySetting = (ImageView) findViewById(R.id.btnPrivacySetting);

        relativeLayoutShare = (RelativeLayout) findViewById(R.id.lg_sharing);

        txtOptionalTitle = (EditText) findViewById(R.id.txtOptionalTitle);
        // The cursor stays hidden until the field is tapped while it has focus; dispatchTouchEvent
        // hides it again when a touch lands outside the field.
        txtOptionalTitle.setCursorVisible(false);
        txtOptionalTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtOptionalTitle.setCursorVisible(txtOptionalTitle.isFocused());
            }
        });

        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.switch_privacy);
        // Both switches get their starting state before their listener is attached, so this setup
        // does not fire onCheckedChanged and logs no analytics event.
        switchCompat.setChecked(false);
        switchCompat.setOnCheckedChangeListener(this);
        switchCompatshare = (SwitchCompat) findViewById(R.id.share_indicator);
        switchCompatshare.setChecked(true);
        switchCompatshare.setOnCheckedChangeListener(this);
        txtPrivacySetting.setEnabled(false);
        btnPrivacySetting.setVisibility(View.GONE);

        txtPrivacySetting.setOnClickListener(this);
        btnPrivacySetting.setOnClickListener(this);

        relativeLayoutVenueImage = (RelativeLayout) findViewById(R.id.venue_image);

        relativeLayoutVenueTitlePlaces = (RelativeLayout) findViewById(R.id.venue_title);
        tvPlaces = (TextView) findViewById(R.id.txt_places_name);
        tvPlaces.setOnClickListener(this);

        Button btnButtonPreCheckinPlaces = (Button) findViewById(R.id.btnPreCheckinplaces);

        linearLayoutTitleAddress = (LinearLayout) findViewById(R.id.title_and_address);
        linearLayoutAddress = (LinearLayout) findViewById(R.id.lg_txt_title);

        // Custom venues get a clickable title that opens the name editor, and they load a bitmap
        // or URL photo. Other venues fetch a photo URL. Either way, only the btnPreCheckinplaces
        // button ends up visible.
        if (venue.venueType != null && venue.venueType.equalsIgnoreCase("CUSTOM")) {
            tvTitle.setOnClickListener(this);
            tvTitle.setText(venue.name);
            btnButtonPreCheckinPlaces.setVisibility(View.VISIBLE);
            tvButtonPreCheckIn.setVisibility(View.GONE);
            loadInfoVenuePlaces();
        } else {
            relativeLayoutVenueImage.setVisibility(View.VISIBLE);
            relativeLayoutVenueTitlePlaces.setVisibility(View.GONE);
            btnButtonPreCheckinPlaces.setVisibility(View.VISIBLE);
            tvButtonPreCheckIn.setVisibility(View.VISIBLE);
            linearLayoutTitleAddress.setVisibility(View.VISIBLE);
            tvButtonPreCheckIn.setVisibility(View.GONE);
            loadVenueImage();
        }

        if (!isReceivePush) {
            // Unless the time came from a push, the default is moved to the start of the next hour,
            // e.g. 14:37 becomes 15:00 and 23:20 becomes 00:00 the next day. The push
            // constructor's time is kept exactly as given.
            selectedDateTime = selectedDateTime.plusHours(1).hourOfDay().roundFloorCopy();
        }

        // Date and time are printed with the app-wide patterns from DatetimeUtil; setDate and
        // setTime build the same formatters again when the picked values change.
        DateTimeFormatter dateFormater = DateTimeFormat.forPattern(DatetimeUtil.getDatePattern());
        DateTimeFormatter timeFormater = DateTimeFormat.forPattern(DatetimeUtil.getTimePattern());

        tvDate.setText(dateFormater.print(selectedDateTime));
        tvTime.setText(timeFormater.print(selectedDateTime));

        tvTitle.setText(venue.name);
        tvAddress.setText(venue.formattedAddress);

        // Falls back to the white pin icon when the venue has no category, or when its code maps
        // to CategoryKey.Empty.
        Integer drawableId = R.drawable.ico_ping_white;
        Category category = venue.category;
        if (category != null && category.categoryId != null) {
            CategoryKey categoryKey = CategoryKey.fromCode(category.categoryId);
            if (categoryKey != CategoryKey.Empty) {
                drawableId = categoryKey.getWhiteDrawableId();
            }
        }
        iconCategory.setImageResource(drawableId);

        /*Event click*/
        tvDate.setOnClickListener(this);
        tvTime.setOnClickListener(this);
        tvButtonPreCheckIn.setOnClickListener(this);
        btnButtonPreCheckinPlaces.setOnClickListener(this);

        final View activityRootView = findViewById(R.id.rootview_dialog);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Hide the sharing row while the soft keyboard takes up screen space
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                // The height gap between the root view and this layout is read as the keyboard
                // being open. For example, a 1920 px root over an 1100 px layout gives 820, which
                // is above 100, so the sharing row is hidden. INVISIBLE keeps its space, so the
                // rest of the layout does not shift.
                if (heightDiff > 100) {
                    if (relativeLayoutShare.isShown()) {
                        relativeLayoutShare.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (!relativeLayoutShare.isShown()) {
                        relativeLayoutShare.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * A preloaded bitmap wins over photoUrl. With neither one, the image block and the
     * title/address block are both hidden and only the text-name header is shown. The address row
     * is made INVISIBLE rather than GONE, so it still holds its space.
     */
    private void loadInfoVenuePlaces() {
        tvPlaces.setText(venue.name);
        if (bitmapplaces == null && (venue.photoUrl == null || venue.photoUrl.isEmpty())) {
            linearLayoutTitleAddress.setVisibility(View.GONE);
            relativeLayoutVenueImage.setVisibility(View.GONE);
            relativeLayoutVenueTitlePlaces.setVisibility(View.VISIBLE);
        } else {
            relativeLayoutVenueImage.setVisibility(View.VISIBLE);
            relativeLayoutVenueTitlePlaces.setVisibility(View.GONE);
            if (bitmapplaces != null) {
                LogH.d("", "thutran bitmap not  null");
                loadImageFromPath();
            } else {
                ImageUtil.picassoLoadImage(imageView, venue.photoUrl, R.drawable.no_image_available);
            }
            linearLayoutTitleAddress.setVisibility(View.VISIBLE);
            linearLayoutAddress.setVisibility(View.INVISIBLE);
        }
    }

    private void loadImageFromPath() {
        imageView.setImageBitmap(bitmapplaces);
    }

    /**
     * Does nothing when offline, so the image keeps whatever the layout shows. Otherwise the photo
     * URL is resolved on a background thread and loaded on the UI thread.
     */
    private void loadVenueImage() {
        if (networkUtil.isOnline()) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String photoUrl = "";
                    if (venue.photoUrl == null) {
                        VenueAPI venueAPI = new VenueAPI();
                        try {
                            // Looks up the photo by foursquareId only when the venue has no URL
                            // yet. A RetrofitError is caught and the empty string is returned
                            // instead.
                            photoUrl = venueAPI.getVenuePhotoUrl(venue.foursquareId);
                        } catch (RetrofitError error) {
                            error.printStackTrace();
                        }
                    } else {
                        photoUrl = venue.photoUrl;
                    }
                    return photoUrl;
                }

                @Override
                protected void onPostExecute(String photoUrl) {
                    super.onPostExecute(photoUrl);
                    ImageUtil.picassoLoadImage(imageView, photoUrl, R.drawable.no_image_available);
                    // Stores the resolved URL on the venue, so the next dialog for the same venue
                    // object skips the lookup. An empty string from a failed lookup is stored too,
                    // and it is not null, so it will not be fetched again.
                    venue.photoUrl = photoUrl;
                }
            }.execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both name views close this dialog and hand the venue to whichever screen handles
            // editPlaceName.
            case R.id.txt_places_name:
                dismiss();
                BusEvent.postWithParam(EventKey.editPlaceName.name(), venue);
                break;
            case R.id.txtTitle:
                dismiss();
                BusEvent.postWithParam(EventKey.editPlaceName.name(), venue);
                break;
            case R.id.txtDate:
                // Joda months run from 1 to 12; showDatePickerDialog takes one off because the
                // Android picker counts from 0.
                showDatePickerDialog(selectedDateTime.getYear(), selectedDateTime.getMonthOfYear(), selectedDateTime.getDayOfMonth());
                break;
            case R.id.txtTime:
                showTimePickerDialog(selectedDateTime.getHourOfDay(), selectedDateTime.getMinuteOfHour(), true);
                break;
            case R.id.txtPrivacySetting:
                // The flag is cleared after the fragment is created, so only the first opening of
                // the privacy screen sees newPrecheckin as true.
                showPrivacySetting();
                newPrecheckin = false;
                break;
            case R.id.btnPrivacySetting:
                showPrivacySetting();
                newPrecheckin = false;
                break;
            case R.id.btnPreCheckin:
                checkinVenue();
                newPrecheckin = true;
                break;
            case R.id.btnPreCheckinplaces:
                checkinVenue();
                newPrecheckin = true;
                break;
            case R.id.close_button_when_pre_check_in:
                newPrecheckin = true;
                Analytics.logEvent(mContext, mContext.getString(R.string.click_cancel_on_add_pc_screen));
                // Posts closeVenueDetail with a null parameter before dismissing, so listeners
                // should rely only on the event name.
                BusEvent.postWithParam(EventKey.closeVenueDetail.name(), null);
                dismiss();
                break;
        }
    }

    /**
     * Creates a new fragment on every call. The cast means the dialog must be built with a
     * FragmentActivity context. The chosen friends come back through the selectedPrivateFriend bus
     * event, not through a return value.
     */
    private void showPrivacySetting() {
        privacySettingFragment = PrivacySettingFragment.newInstance(null, newPrecheckin);
        if (!privacySettingFragment.isAdded()) {
            FragmentActivity activity = (FragmentActivity) mContext;
            privacySettingFragment.show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * The picker opens on the current selection. For example, Joda month 3 (March) is passed as 2,
     * and setDate adds the 1 back.
     */
    private DatePickerDialog showDatePickerDialog(int initialYear, int initialMonth, int initialDay) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // On API 16 to 20 the date is applied only while the picker view is still shown; a
                // callback that arrives after the picker is gone is ignored.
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
     * onClick always passes true for is24Hour. The seconds and milliseconds of the selection are
     * dropped in setTime.
     */
    private TimePickerDialog showTimePickerDialog(int initialHour, int initialMinutes, boolean is24Hour) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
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

    private boolean isJellyBeanToKitKat() {
        // Covers API 16 up to and including 20; LOLLIPOP (21) is excluded.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    private void checkinVenue() {
        if (networkUtil.isOnline()) {
            // Disables the button before submitting so a second tap cannot send a duplicate
            // request; the past-time branch enables it again.
            findViewById(R.id.btnPreCheckinplaces).setEnabled(false);
            DateTime currentTime = new DateTime();
            // Any time not before now is accepted, including exactly now. For example, if 15:00 is
            // selected and it is now 15:02, the past-time message appears and nothing is sent.
            if (selectedDateTime.compareTo(currentTime) >= 0) {
                tvMessage.setVisibility(View.GONE);
                PreCheckIn preCheckIn = new PreCheckIn();
                preCheckIn.venue = venue;
                preCheckIn.checkInAt = selectedDateTime;
                preCheckIn.isPublic = !isPrivatePreCheckIn;
                preCheckIn.optionalTitle = txtOptionalTitle.getText().toString().trim();
                asyncTaskAddPreCheckIn(preCheckIn);
            } else {
                tvMessage.setVisibility(View.VISIBLE);
                findViewById(R.id.btnPreCheckinplaces).setEnabled(true);
            }
        } else {
            // When offline, nothing is disabled or sent; the toast text is the connection-failure
            // string followed by the venue name.
            MessageUtil.showToastInfoMessage(mContext, mContext.getResources().getString(R.string.connection_fail).concat(venue.name));
        }
    }

    /**
     * Otto delivers every BusObject post here, so the event name is checked first; the parameter
     * is cast to a list of users without checking its type.
     */
    @Subscribe
    public void selectedPrivateFriend(BusObject busObject) {
        if (EventKey.selectedPrivateFriend.name().equals(busObject.getEventName())) {
            privateSelectedUsers = (List<User>) busObject.getEventParam();
            LogH.d(TAG, "selectedPrivateFriend");
        }
    }

    /**
     * Sends the pre-check-in on a background thread. onPostExecute reports the outcome through bus
     * events and always dismisses the dialog, on success and on failure alike.
     */
    private void asyncTaskAddPreCheckIn(final PreCheckIn preCheckIn) {
        new AsyncTask<Void, Void, PreCheckIn>() {
            @Override
            protected PreCheckIn doInBackground(Void... params) {
                // Runs onProgressUpdate on the UI thread before the network work starts, which
                // swaps in the progress layout and blocks cancelling while the request is in
                // flight.
                publishProgress();
                preCheckIn.isPublic = !isPrivatePreCheckIn;
                // A private pre-check-in with no friends picked on the privacy screen goes to the
                // user's whole friend list, fetched here on the background thread.
                if (isPrivatePreCheckIn && privateSelectedUsers == null) {
                    UserAPI userAPI = UserAPI.newInstance(RequestType.DEFAULT, mContext, null);
                    privateSelectedUsers = userAPI.friends();
                }
                PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
                // The API receives selectedDateTime and the flags as they stand at this moment,
                // not the copies on the PreCheckIn object, apart from the optional title.
                return preCheckInAPI.preCheckIn(venue, selectedDateTime, !isPrivatePreCheckIn,
                        privateSelectedUsers, preCheckIn.optionalTitle);
            }

            @Override
            protected void onPostExecute(PreCheckIn result) {
                if (result != null) {
                    // Custom venues get the preloaded bitmap attached to the result and ask the
                    // upload form to reset. Every success reloads the list.
                    if (preCheckIn.venue.venueType != null && preCheckIn.venue.venueType.equalsIgnoreCase("CUSTOM")) {
                        Analytics.logEvent(mContext, mContext.getString(R.string.click_precheckin_in_on_add_my_places_map));
                        result.venue.bitmapPhotoPlaces = bitmapplaces;
                        BusEvent.postWithParam(EventKey.handleResetUploadForm.name(), result);
                    } else {
                        Analytics.logEvent(mContext, mContext.getString(R.string.click_precheckin_on_add_in_on_pc_screen));
                    }
                    BusEvent.postWithParam(EventKey.reloadListPreCheckInsWhenAdd.name(), result);
                    // Turning on private mode forces the share switch off, so private
                    // pre-check-ins end in the plain toast instead of a share dialog.
                    if (!isSharing) {
                        MessageUtil.showToastInfoMessage(mContext, mContext.getResources().getString(R.string.pre_checked_in_msg).concat(venue.name));
                    } else {
                        if(isOnMap) {
                            BusEvent.postWithParam(EventKey.showShareDialogPrecheckinOnMap.name(), result);
                        }else{
                            BusEvent.postWithParam(EventKey.showShareDialogPrecheckin.name(), result);
                        }
                    }
                    // Exactly one finish event is posted, chosen by how the dialog was built: the
                    // push constructor or one of the others.
                    if (!isReceivePush) {
                        BusEvent.postWithParam(EventKey.finishAddPreCheckInMine.name(), null);
                    } else {
                        BusEvent.postWithParam(EventKey.finishAddPreCheckInIfPushReceive.name(), null);
                    }
                    dismiss();
                } else {
                    // A null result is the only failure signal checked here; the user gets a
                    // generic error toast and the dialog still closes.
                    Log.e(TAG, "checkinVenue ERROR at onPostExecute with preCheckIn name: " +
                            preCheckIn.venue.name);
                    MessageUtil.showToastInfoMessage(mContext, mContext.getResources().getString(R.string.pre_check_err_msg));
                    dismiss();
                }
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                // Replaces the whole content view, so the views found in onCreate are no longer on
                // screen from this point on.
                setContentView(R.layout.view_place_progress_bar);
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar_when_create_preCheckIn);
                progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.colorPrimary),
                        PorterDuff.Mode.MULTIPLY);
                setCancelable(false);
            }
        }.execute();
    }

    /**
     * The picker passes a 0-based month, so 2 becomes March; the time of day already in the
     * selection is kept.
     */
    public void setDate(int year, int monthOfYear, int dayOfMonth) {
        selectedDateTime = selectedDateTime.withDate(year, monthOfYear + 1, dayOfMonth);
        DateTimeFormatter dateFormater = DateTimeFormat.forPattern(DatetimeUtil.getDatePattern());
        tvDate.setText(dateFormater.print(selectedDateTime));
    }

    public void setTime(int hourOfDay, int minute) {
        // Keeps the selected date and zeroes the seconds and milliseconds, so 09:05 is stored as
        // exactly 09:05:00.000.
        selectedDateTime = selectedDateTime.withTime(hourOfDay, minute, 0, 0);
        DateTimeFormatter timeFormatter = DateTimeFormat.forPattern(DatetimeUtil.getTimePattern());
        tvTime.setText(timeFormatter.print(selectedDateTime));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_privacy:
                // Turning privacy on unchecks and locks the share switch. setChecked calls back
                // into this method with the share_indicator id, which updates isSharing. Turning
                // privacy off checks the share switch and unlocks it again.
                isPrivatePreCheckIn = isChecked;
                txtPrivacySetting.setEnabled(isChecked);
                if (isChecked) {
                    btnPrivacySetting.setVisibility(View.VISIBLE);
                    switchCompatshare.setChecked(false);
                    switchCompatshare.setEnabled(false);
                } else {
                    btnPrivacySetting.setVisibility(View.GONE);
                    switchCompatshare.setChecked(true);
                    switchCompatshare.setEnabled(true);
                }
                Properties properties = new Properties();
                // Logs whether private mode was turned on or off with the same event name, using
                // the activated property to tell them apart.
                properties.put("activated", isPrivatePreCheckIn);
                Analytics.logEventWithPropertises(mContext, mContext.getString(R.string.click_private_setting_on_add_pc_screen), properties);
                break;
            case R.id.share_indicator:
                isSharing = isChecked;
                break;
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // Hide the keyboard when touching outside the focused text field
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText &&
                !(v.getClass().getName().startsWith("android.webkit."))) {
            // Turns the raw screen touch into the field's parent coordinates before the bounds
            // check. For example, with the field at screen x 40 and left 16, a touch at raw x 700
            // gives 676; that is beyond a right edge of 616, so the keyboard is hidden.
            int[] scrcoords = new int[2];
            v.getLocationOnScreen(scrcoords);
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                hideKeyboard(v);
                txtOptionalTitle.setCursorVisible(false);
            }
        }
        // The touch is always passed on afterwards, so hiding the keyboard never eats the tap
        // meant for another view.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Must be set before a check-in succeeds, because it decides which share event onPostExecute
     * posts.
     */
    public void setIsOnMap(Boolean isOnMap) {
        this.isOnMap = isOnMap;
    }
}
