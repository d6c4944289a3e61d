/*
 * Binds a list of pre-check-ins to swipe-wide cards in a RecyclerView and handles the actions on
 * each card. onBindViewHolder sets labels, colours and visibility from whether the current Parse
 * user owns the item, has joined it, or neither, then setClickEvent wires the listeners. The main
 * action button routes to cancel, un-join or join, and join and un-join call the API off the UI
 * thread. On success they post a refreshPreCheckInsList event on the shared Otto bus rather than
 * editing the list here. Sharing goes through the Facebook ShareDialog or, after downloading the
 * venue image, the Twitter TweetComposer.
 */
package com.cyletec.precheckin.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.fragment.PreCheckInDetailFragment;
import com.cyletec.precheckin.fragment.PrivacySettingFragment;
import com.cyletec.precheckin.model.Category;
import com.cyletec.precheckin.model.CategoryKey;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.DatetimeUtil;
import com.cyletec.precheckin.util.FileUtil;
import com.cyletec.precheckin.util.ImageUtil;
import com.cyletec.precheckin.util.MessageUtil;
import com.cyletec.precheckin.util.PreCheckInUtil;
import com.cyletec.precheckin.util.StringUtil;
import com.cyletec.precheckin.view.DeletePCHConfirmFragment;
import com.cyletec.precheckin.view.LikeAppPageDialog;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.parse.ParseUser;
import com.squareup.otto.Bus;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RVPreCheckInListAdapter extends RecyclerView.Adapter<RVPreCheckInListAdapter.PreCheckInViewHolderMine> {

    /**
     * Tag for Log calls, taken from the runtime class name.
     */
    private String TAG = this.getClass().getName();
    /**
     * Replaced by the caller's list in the constructor, which is kept by reference, not copied;
     * the caller must notify the adapter after changing it.
     */
    private List<PreCheckIn> preCheckIns = new ArrayList<PreCheckIn>();
    /**
     * The shared bus instance; the adapter registers itself on it in the constructor.
     */
    private Bus bus = BusEvent.bus;
    /**
     * Used for the Facebook and Twitter share flows, for join and cancel dialogs, and for the
     * holder's screen-width lookup.
     */
    private FragmentActivity activity;

    /**
     * When preCheckIns is null the empty list stays in place and activity is also left null,
     * because both assignments sit inside the same check. The layout manager argument is not
     * stored.
     */
    public RVPreCheckInListAdapter(List<PreCheckIn> preCheckIns, LinearLayoutManager linearLayoutManager, FragmentActivity activity) {
        if (preCheckIns != null) {
            this.preCheckIns = preCheckIns;
            this.activity = activity;
        }
        bus.register(this);
    }

    @Override
    public PreCheckInViewHolderMine onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; passing the parent
        // still gives the root view layout params, which the holder constructor then resizes.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cv_pre_checkin_list_mine, viewGroup, false);
        PreCheckInViewHolderMine preCheckInViewHolder = new
                PreCheckInViewHolderMine(v, activity);
        return preCheckInViewHolder;
    }

    @Override
    public void onBindViewHolder(PreCheckInViewHolderMine preCheckInViewHolder, final int position) {
        // Populating data

        PreCheckIn item = preCheckIns.get(position);

        // Set btnRemovePreCheckIn of preCheckInViewHolder
        if(PreCheckInUtil.isOwner(item)) {
            // Three states drive the action button: owner gets Cancel, a joined user gets Un-join,
            // anyone else gets Join. processWhenBtnRemoveCheckInClicked checks the same conditions
            // in the same order, so the label always matches the action taken.
            preCheckInViewHolder.btnRemovePreCheckIn.setText(R.string.button_cancel);
            preCheckInViewHolder.btnRemovePreCheckIn.setTextColor(preCheckInViewHolder.itemView.getResources().getColor(R.color.button_unjoin));
        }else if (PreCheckInUtil.isFollowed(item, ParseUser.getCurrentUser())){
            preCheckInViewHolder.btnRemovePreCheckIn.setText(R.string.button_un_join);
            preCheckInViewHolder.btnRemovePreCheckIn.setTextColor(preCheckInViewHolder.itemView.getResources().getColor(R.color.button_unjoin));
        }else {
            preCheckInViewHolder.btnRemovePreCheckIn.setText(R.string.button_join);
            preCheckInViewHolder.btnRemovePreCheckIn.setTextColor(preCheckInViewHolder.itemView.getResources().getColor(R.color.button_join));
        }
        // joinPreCheckIn and unJoinPreCheckIn disable this button while their request runs, and
        // holders are recycled, so every bind must enable it again.
        preCheckInViewHolder.btnRemovePreCheckIn.setEnabled(true);

        // Set dateTimePreCheckIn
        preCheckInViewHolder.dateTimePreCheckIn.setText(DatetimeUtil.formatToWeekDay(item.checkInAt));

        // Set venueName and venueAddress
        preCheckInViewHolder.venueName.setText(item.venue.name);
        preCheckInViewHolder.venueAddress.setText(item.venue.formattedAddress);

        // Set venuePhoto
        String venueImgUrl = item.venue.photoUrl;
        // A custom venue with an in-memory bitmap shows that bitmap; every other venue loads
        // photoUrl through Picasso with a placeholder. venueType must not be null, since
        // equalsIgnoreCase is called on it.
        if (item.venue.venueType.equalsIgnoreCase("CUSTOM") && item.venue.bitmapPhotoPlaces != null) {
            preCheckInViewHolder.venuePhoto.setImageBitmap(item.venue.bitmapPhotoPlaces);
        } else {
            ImageUtil.picassoLoadImage(preCheckInViewHolder.venuePhoto, venueImgUrl, R.drawable.no_image_available);
        }

        // Set avatarOwner
        String avatarOwnerUrl = item.owner.avatar;
        ImageUtil.picassoLoadCircleImage(preCheckInViewHolder.avatarOwner, avatarOwnerUrl, R.drawable.avatar_default);

        // Set nameOwner
        String ownName;
        // The owner sees "YOU" in place of a name; other owners' names are upper-cased, so
        // owner.name must not be null here.
        if (PreCheckInUtil.isOwner(item)) {
            ownName = "YOU";
        } else {
            ownName = item.owner.name.toUpperCase();
        }

        preCheckInViewHolder.nameOwner.setText(ownName);

        // Set numberOfComment
        if(item.comments != null && item.comments.size() > 0) {
            // A null or empty comment list both show "0".
            preCheckInViewHolder.numberOfComment.setText(item.comments.size()+"");
        } else {
            preCheckInViewHolder.numberOfComment.setText("0");
        }

        // Visibility of btnShareToFacebook, btnShareToTwitter and btnPrivate

        if(!item.isPublic) {
            // Private item: share buttons are hidden, and the lock button shows only to the owner
            // or a joined user. Public item: share buttons show only to those same users, and the
            // lock is always hidden.
            preCheckInViewHolder.btnShareToFacebook.setVisibility(View.GONE);
            preCheckInViewHolder.btnShareToTwitter.setVisibility(View.GONE);

            if (PreCheckInUtil.isOwner(item) || PreCheckInUtil.isFollowed(item, ParseUser.getCurrentUser())) {
                preCheckInViewHolder.btnPrivate.setVisibility(View.VISIBLE);
            }else {
                preCheckInViewHolder.btnPrivate.setVisibility(View.GONE);
            }
        } else {

            if (PreCheckInUtil.isOwner(item) || PreCheckInUtil.isFollowed(item, ParseUser.getCurrentUser())) {
                preCheckInViewHolder.btnShareToFacebook.setVisibility(View.VISIBLE);
                preCheckInViewHolder.btnShareToTwitter.setVisibility(View.VISIBLE);
            }else {
                preCheckInViewHolder.btnShareToFacebook.setVisibility(View.GONE);
                preCheckInViewHolder.btnShareToTwitter.setVisibility(View.GONE);
            }
            preCheckInViewHolder.btnPrivate.setVisibility(View.GONE);
        }

        // Runs after the visibility above so that, for an old pre-check-in, its INVISIBLE settings
        // override what was just set.
        setClickEvent(preCheckInViewHolder, position);

        // Set optional title

        if(StringUtil.isStringNullOrEmpty(item.optionalTitle)) {
            // Null or empty titles hide the whole title row, so a recycled holder never shows a
            // stale title.
            preCheckInViewHolder.layoutOptionalTitle.setVisibility(View.GONE);
        } else {
            preCheckInViewHolder.layoutOptionalTitle.setVisibility(View.VISIBLE);
            preCheckInViewHolder.txtOptionalTitle.setText(item.optionalTitle);
        }

        // The count includes the current user when they have joined. For example, count 3 when
        // joined gives "you and 2 people joined", and count 3 when not joined gives "3 people
        // joined". A count of 0 gives "0 people joined".
        int count = item.joins.count;
        String joinCountDsp;
        if(PreCheckInUtil.isFollowed(item, ParseUser.getCurrentUser())) {
            if(count == 1)
                joinCountDsp = "you joined";
            else if(count == 2)
                joinCountDsp = "you and 1 person joined";
            else
                joinCountDsp = "you and " + (count - 1) + " people joined";
        }else{
            if(count == 1)
                joinCountDsp = "1 person joined";
            else
                joinCountDsp = count + " people joined";
        }

        preCheckInViewHolder.txtJoinCount.setText(joinCountDsp);

        // INVISIBLE keeps each action's space in the layout, so the card width worked out in the
        // holder stays valid. Owner and joined users share the same state: the No action is shown.
        if(PreCheckInUtil.isOwner(item)) {
            preCheckInViewHolder.actionYes.setVisibility(View.INVISIBLE);
            preCheckInViewHolder.actionNo.setVisibility(View.VISIBLE);
        }else if(PreCheckInUtil.isFollowed(item, ParseUser.getCurrentUser())){
            preCheckInViewHolder.actionYes.setVisibility(View.INVISIBLE);
            preCheckInViewHolder.actionNo.setVisibility(View.VISIBLE);
        }else {
            preCheckInViewHolder.actionYes.setVisibility(View.VISIBLE);
            preCheckInViewHolder.actionNo.setVisibility(View.INVISIBLE);
        }

        // The category icon is set only when there is an address to show next to it.
        if (StringUtil.isStringNullOrEmpty(item.venue.formattedAddress)) {
            preCheckInViewHolder.venueAddressLayout.setVisibility(View.GONE);
        } else {
            preCheckInViewHolder.venueAddressLayout.setVisibility(View.VISIBLE);
            setCategoryIcon(preCheckInViewHolder.iconCategory, item);
        }

        Log.d(TAG, "Complete to load item "+ position);
    }

    /**
     * Falls back to the white pin when the venue has no category, no category id, or an id that
     * CategoryKey.fromCode maps to Empty.
     */
    private void setCategoryIcon(ImageView imageView, PreCheckIn item) {
        Integer drawableId = R.drawable.ico_ping_white;

        Category category = item.venue.category;
        if (category != null && category.categoryId != null) {
            CategoryKey categoryKey = CategoryKey.fromCode(category.categoryId);
            if (categoryKey != CategoryKey.Empty) {
                drawableId = categoryKey.getWhiteDrawableId();
            }
        }
        imageView.setImageResource(drawableId);
    }

    /**
     * Each listener captures the bind-time position and reads the list at that index on click. For
     * old pre-check-ins, the four action buttons are made INVISIBLE and no new listeners are set,
     * while the card click is always wired.
     */
    private void setClickEvent(final PreCheckInViewHolderMine preCheckInViewHolder, final int position) {
        preCheckInViewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processWhenClickItemPreCheckIn(v, position);
            }
        });
        if(PreCheckInUtil.isOldPreCheckIn(preCheckIns.get(position))){
            preCheckInViewHolder.btnRemovePreCheckIn.setVisibility(View.INVISIBLE);
            preCheckInViewHolder.btnPrivate.setVisibility(View.INVISIBLE);
            preCheckInViewHolder.btnShareToFacebook.setVisibility(View.INVISIBLE);
            preCheckInViewHolder.btnShareToTwitter.setVisibility(View.INVISIBLE);
        }else{
            preCheckInViewHolder.btnRemovePreCheckIn.setVisibility(View.VISIBLE);

            preCheckInViewHolder.btnRemovePreCheckIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processWhenBtnRemoveCheckInClicked(v, position);
                }
            });
            preCheckInViewHolder.btnPrivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processWhenBtnPrivateClicked(v, position);
                }
            });

            preCheckInViewHolder.btnShareToFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processWhenBtnShareToFacebookOnClick(v, position);
                }
            });

            preCheckInViewHolder.btnShareToTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processWhenBtnShareToTwitterOnClick(v, position);
                }
            });
        }
    }

    /**
     * Uses the same owner / joined / other order as the label choice in onBindViewHolder.
     */
    private void processWhenBtnRemoveCheckInClicked(View v, int position) {
        PreCheckIn preCheckIn = preCheckIns.get(position);
        if(PreCheckInUtil.isOwner(preCheckIn)) {
            removePreCheckIn(v, preCheckIn, position);
        }else if(PreCheckInUtil.isFollowed(preCheckIn, ParseUser.getCurrentUser())) {
            unJoinPreCheckIn(v, preCheckIn, position);
        }else {
            joinPreCheckIn(v, preCheckIn, position);
        }
    }

    /**
     * Only logs the tap and opens the confirmation dialog; any deletion happens in
     * DeletePCHConfirmFragment. It uses the platform fragment manager, unlike the detail and
     * privacy dialogs, which use the support one.
     */
    public void removePreCheckIn(View v, PreCheckIn preCheckIn, int position) {
        Analytics.logEvent(v.getContext(), v.getContext().getString(R.string.click_cancel_on_pc_list));

        Log.d(TAG, "processWhenBtnRemoveCheckInClicked CALLED : + "+ v.getResources().getResourceName(v.getId()));
        DeletePCHConfirmFragment confirmFragment = DeletePCHConfirmFragment.newInstance(preCheckIn, null);
        confirmFragment.show(activity.getFragmentManager(), "");
    }

    public void unJoinPreCheckIn(final View v, final PreCheckIn preCheckIn, final int position) {
        // Disabled to stop repeated taps while the request runs; onBindViewHolder enables it again
        // when the card is rebound, and a failed request at once.
        v.setEnabled(false);
        Analytics.logEvent(v.getContext(), v.getContext().getString(R.string.click_delete_on_pc_list));
        // A null result from the API counts as failure. On success the view stays disabled until
        // the refresh event leads to a rebind.
        new AsyncTask<Void, Void, PreCheckIn>() {

            @Override
            protected PreCheckIn doInBackground(Void... params) {
                PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
                return preCheckInAPI.unJoinPreCheckIn(preCheckIn.id);
            }

            @Override
            protected void onPostExecute(PreCheckIn preCheckIn) {
                super.onPostExecute(preCheckIn);
                if(preCheckIn != null) {
                    BusEvent.postWithParam(EventKey.refreshPreCheckInsList.name(), preCheckIn);
                }else {
                    MessageUtil.showToastMessage(v, R.string.unjoin_fail, Toast.LENGTH_SHORT);
                    v.setEnabled(true);
                }
            }
        }.execute();
    }

    public void joinPreCheckIn(final View v, final PreCheckIn preCheckIn, final int position) {
        // Disabled for the same reason as in unJoinPreCheckIn: onBindViewHolder enables it again
        // when the card is rebound, and a failed request enables it at once.
        v.setEnabled(false);
        Analytics.logEvent(v.getContext(), v.getContext().getString(R.string.click_join_on_pc_list));
        new AsyncTask<Void, Void, PreCheckIn>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that
            // order, so the UI thread sees the final value.
            boolean isFollowSuccess = false;
            @Override
            protected PreCheckIn doInBackground(Void... params) {
                PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
                PreCheckIn newPreCheckIn = preCheckInAPI.joinPreCheckIn(preCheckIn.id);
                //Follow the app page if the user does not follow it yet
                if (newPreCheckIn != null) {
                    UserAPI userAPI = UserAPI.newInstance(RequestType.DEFAULT, null, null);
                    // Short-circuit evaluation means followHangApp runs only when the user does
                    // not already follow. The flag is true only for a new, successful follow, so
                    // the like dialog never shows for existing followers or after a failed join.
                    isFollowSuccess = !userAPI.isFollowedHangApp() && userAPI.followHangApp();
                }
                return newPreCheckIn;
            }

            @Override
            protected void onPostExecute(PreCheckIn preCheckIn) {
                super.onPostExecute(preCheckIn);
                if(preCheckIn != null) {
                    if (isFollowSuccess) {
                        LikeAppPageDialog likeAppPageDialog = new LikeAppPageDialog();
                        // Shown before the refresh event is posted, and only when the join itself
                        // succeeded.
                        likeAppPageDialog.show(activity.getFragmentManager(), "Dialog");
                    }
                    BusEvent.postWithParam(EventKey.refreshPreCheckInsList.name(), preCheckIn);
                }else {
                    MessageUtil.showToastMessage(v, R.string.join_fail, Toast.LENGTH_SHORT);
                    v.setEnabled(true);
                }
            }
        }.execute();
    }

    private void processWhenClickItemPreCheckIn(View v, int position) {
        // The card is disabled so a second tap cannot open another detail dialog. The card view is
        // passed to the fragment through setCardView.
        v.setEnabled(false);
        Log.d(TAG, "processWhenClickItemPreCheckIn CALLED..");
        // The cast requires the card's context to be a FragmentActivity, because the dialog needs
        // the support fragment manager.
        FragmentActivity currentActivity = (FragmentActivity) v.getContext();
        PreCheckIn preCheckInParam = preCheckIns.get(position);
        PreCheckInDetailFragment preCheckInDetailFragment = new PreCheckInDetailFragment();
        preCheckInDetailFragment.setmPreCheckIn(preCheckInParam);
        preCheckInDetailFragment.setCardView(v);
        preCheckInDetailFragment.show(currentActivity.getSupportFragmentManager(), "dialog");
        Analytics.logScreen(v.getContext(), "Pre-checkin detail", v.getContext().getString(R.string.view_precheckin_detail));
    }

    private void processWhenBtnPrivateClicked(View v, int position) {
        Log.d(TAG, "processWhenBtnPrivateClicked CALLED : + "+ v.getResources().getResourceName(v.getId()));
        PreCheckIn preCheckInParam = preCheckIns.get(position);
        Analytics.logEvent(v.getContext(), v.getContext().getString(R.string.click_private_icon_pc_list));
        // Only the owner can open privacy settings; a joined user who taps the lock gets an info
        // toast instead.
        if(PreCheckInUtil.isOwner(preCheckInParam)) {
            PrivacySettingFragment privacySettingFragment = PrivacySettingFragment.newInstance(preCheckInParam, true);
            if (!privacySettingFragment.isAdded()) {
                FragmentActivity currentActivity = (FragmentActivity) v.getContext();
                privacySettingFragment.show(currentActivity.getSupportFragmentManager(), "dialog");
            }
        }else {
            MessageUtil.showToastInfoMessage(v.getContext(), v.getResources().getString(R.string.privacy_setting_share_msg));
        }
    }

    private void processWhenBtnShareToFacebookOnClick(View v, int position) {
        Analytics.logEvent(v.getContext(), v.getContext().getString(R.string.click_facebook_share_on_pc_list));
        PreCheckIn preCheckInParam = preCheckIns.get(position);
        // Does nothing when the adapter was built with a null list, because activity is then null.
        if(preCheckInParam != null && activity!= null) {
            ShareDialog shareDialog = new ShareDialog(activity);
            String photoUrl = preCheckInParam.venue.photoUrl;
            // Falls back to a default image URL from resources when the venue has no photo.
            if(StringUtil.isStringNullOrEmpty(photoUrl)){
                photoUrl = v.getContext().getString(R.string.default_image_url);
            }
            String contentTitle = "I'm at "
                    .concat(preCheckInParam.venue.name)
                    .concat(", ")
                    .concat(preCheckInParam.venue.address);

            // When the share dialog cannot show link content, the tap is silently ignored, apart
            // from the analytics event already logged.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(contentTitle)
                        .setImageUrl(Uri.parse(photoUrl))
                        .setContentDescription(DatetimeUtil.getDateTimeDesc(preCheckInParam.checkInAt).toString())
                        .setContentUrl(Uri.parse(v.getContext().getString(R.string.instapage_page_url)))
                        .build();
                shareDialog.show(linkContent);
            }
        }
    }

    private void processWhenBtnShareToTwitterOnClick(View v, int position) {
        // Logs through activity rather than the view's context.
        Analytics.logEvent(activity, activity.getString(R.string.click_twitter_share_on_pc_list));
        PreCheckIn preCheckInParam = preCheckIns.get(position);
        if(preCheckInParam != null && v.getContext()!= null) {
            // The tweet text starts with a newline and puts venue name, address, date description
            // and page URL on separate lines. The buffer is final so the AsyncTask below can read
            // it.
            final StringBuffer shareDes = new StringBuffer();
            shareDes.append("\nI'm at ")
                    .append(preCheckInParam.venue.name)
                    .append("\n")
                    .append(preCheckInParam.venue.address)
                    .append("\n")
                    .append(DatetimeUtil.getDateTimeDesc(preCheckInParam.checkInAt).toString())
                    .append("\n")
                    .append(v.getContext().getString(R.string.instapage_page_url));
            String photoUrl = preCheckInParam.venue.photoUrl;
            if(StringUtil.isStringNullOrEmpty(photoUrl)){
                // Same fallback image as the Facebook share.
                photoUrl = activity.getString(R.string.default_image_url);
            }

            // The image is downloaded to a file named tmpImg.jpg off the UI thread, because the
            // tweet composer takes a local file Uri rather than a remote URL.
            new AsyncTask<String, Void, File>() {

                @Override
                protected File doInBackground(String... params) {
                    return FileUtil.saveFileFromUrl(params[0], "tmpImg.jpg");
                }

                @Override
                protected void onPostExecute(File file) {
                    // Runs on the UI thread after the download, which lets the composer open
                    // directly.
                    final TweetComposer.Builder builder = new TweetComposer.Builder(activity);
                    builder.text(shareDes.toString());
                    builder.image(Uri.fromFile(file));
                    builder.show();
                }
            }.execute(photoUrl);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list; the constructor never leaves it null, but the check keeps
        // this method safe from a null reference.
        return preCheckIns != null ? preCheckIns.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Looks up every child view once per holder and sizes the card so it is wider than the screen.
     */
    public static class PreCheckInViewHolderMine extends RecyclerView.ViewHolder {
        CardView cv;
        TextView dateTimePreCheckIn;
        TextView venueName;
        TextView venueAddress;
        ImageView iconCategory;
        ImageView venuePhoto;
        ImageView avatarOwner;
        TextView nameOwner;
        Button btnRemovePreCheckIn;
        ImageButton btnShareToFacebook;
        ImageButton btnShareToTwitter;
        ImageButton btnPrivate;
        TextView numberOfComment;
        LinearLayout layoutOptionalTitle;
        TextView txtOptionalTitle;
        TextView txtJoinCount;
        View actionYes;
        View actionNo;
        View venueAddressLayout;

        /**
         * Instance fields that start null on each holder, so every new holder reads the display
         * metrics once in its constructor.
         */
        private Integer screenWidth;
        private Integer wrapperWidth;

        PreCheckInViewHolderMine(View itemView, Activity activity) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cv_pre_checkin_list_mine);
            dateTimePreCheckIn = (TextView) itemView.findViewById(R.id.tv_datetime_created_mine);
            venueName = (TextView) itemView.findViewById(R.id.tv_venue_name_mine);
            venueAddress = (TextView) itemView.findViewById(R.id.tv_venue_address_mine);
            iconCategory = (ImageView) itemView.findViewById(R.id.icon_category);
            venuePhoto = (ImageView) itemView.findViewById(R.id.iv_venue_photo_mine);
            avatarOwner = (ImageView) itemView.findViewById(R.id.avatar_owner);
            nameOwner = (TextView) itemView.findViewById(R.id.name_owner);
            btnRemovePreCheckIn = (Button) itemView.findViewById(R.id.btnRemovePreCheckIn_mine);
            btnShareToFacebook = (ImageButton) itemView.findViewById(R.id.btn_share_to_facebook);
            btnShareToTwitter = (ImageButton) itemView.findViewById(R.id.btn_share_to_twitter);
            btnPrivate = (ImageButton) itemView.findViewById(R.id.btn_private);
            numberOfComment = (TextView) itemView.findViewById(R.id.tv_viewed_mine);

            // Bold text and the white button background never depend on the item, so they are set
            // once here rather than on each bind.
            dateTimePreCheckIn.setTypeface(null, Typeface.BOLD);
            btnRemovePreCheckIn.setBackgroundColor(itemView.getResources().getColor(R.color.white));

            layoutOptionalTitle = (LinearLayout) itemView.findViewById(R.id.layout_optional_title);
            txtOptionalTitle = (TextView) itemView.findViewById(R.id.txtOptionalTitle);
            txtJoinCount = (TextView) itemView.findViewById(R.id.txtJoinCount);
            actionYes = itemView.findViewById(R.id.actionYes);
            actionNo = itemView.findViewById(R.id.actionNo);
            venueAddressLayout = itemView.findViewById(R.id.venue_address_layout);
            final View preCheckinItem = itemView.findViewById(R.id.preCheckinItem);

            if(screenWidth == null){
                DisplayMetrics displaymetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                screenWidth = displaymetrics.widthPixels;
            }

            // The card is wider than the screen by two action widths
            if(wrapperWidth == null){
                // For example, a 1080 px screen and a 150 px actionNo give a 1380 px card.
                // actionNo's width in the layout must be a fixed size, because MATCH_PARENT or
                // WRAP_CONTENT would give a negative number here.
                wrapperWidth = screenWidth + actionNo.getLayoutParams().width * 2;
            }

            // This is non-null because onCreateViewHolder inflates with the parent, which supplies
            // layout params.
            ViewGroup.LayoutParams layoutParamsParent = itemView.getLayoutParams();
            layoutParamsParent.width = wrapperWidth;
            itemView.setLayoutParams(layoutParamsParent);

            ViewGroup.LayoutParams preCheckinItemLayout = preCheckinItem.getLayoutParams();
            // The inner item is exactly one screen wide, so the main content fills the screen and
            // the extra two action widths lie beside it inside the wider card.
            preCheckinItemLayout.width = screenWidth;
            preCheckinItem.setLayoutParams(preCheckinItemLayout);
        }
    }
}
