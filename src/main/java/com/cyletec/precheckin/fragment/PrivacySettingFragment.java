/*
 * Shows a full-screen dialog where the signed-in user picks which friends may see a pre-check-in,
 * then either saves that choice to the server or hands it back over the event bus. newInstance
 * keeps one shared instance per Parse user, so the fetched friend list and selection carry over
 * between openings. When the view is ready, onViewCreated refreshes the pre-check-in if one was
 * given, then loads friends once per instance and builds a sorted list with an alphabet index. The
 * adapter reports selection changes through the listener callbacks, which keep the select-all icon
 * and flag in step, and the save button reads the adapter's selection.
 */
package com.cyletec.precheckin.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.adapter.PrivacySettingAdapter;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.api.user.RequestType;
import com.cyletec.precheckin.api.user.UserAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.User;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.ListUtil;
import com.cyletec.precheckin.util.LogH;
import com.cyletec.precheckin.util.MessageUtil;
import com.cyletec.precheckin.view.RecyclerViewItemDecorationScrollCustom;
import com.cyletec.precheckin.view.RecyclerViewScrollCustom;
import com.parse.ParseUser;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PrivacySettingFragment
        extends DialogFragment
        implements PrivacySettingAdapter.PrivacySettingListener, View.OnClickListener
{
    /**
     * Shared instance returned by every newInstance call; it is replaced only when the signed-in
     * Parse user's objectId differs from currentUserId, so one account's friend data is not reused
     * for another.
     */
    private static PrivacySettingFragment instance;

    /**
     * Set once the friend list arrives; because the instance is reused, later openings skip the
     * network fetch and rebuild the list from the kept userList.
     */
    private boolean isLoadedFriendList = false;
    /**
     * Mirrors the select-all icon; onClick uses it to choose between selecting all and clearing
     * all.
     */
    private boolean isSelectAll = false;
    private View privacyLayout;
    private View exitsFriendLayout;

    private PreCheckIn preCheckIn;
    private List<User> selectedUserList;
    private List<User> joinedUserList;

    /**
     * Parse objectId of the user this instance was built for, compared in newInstance.
     */
    private String currentUserId = "";

    private RecyclerViewScrollCustom mRecyclerView;
    private PrivacySettingAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Letter-to-position index from getIndexByAlphabet, handed to the adapter.
     */
    private HashMap mapIndex;

    /**
     * Set to this in onCreate and passed to the adapter so it can call showSelectAll and
     * hideSelectAll.
     */
    private PrivacySettingAdapter.PrivacySettingListener privacySettingListener;
    private ImageButton btnSelected;
    private ImageButton btnBack;
    private ImageView btnSelectAll;
    private TextView txtNoFriends;
    private TextView lblSelectedCount;
    private List<User> userList;
    private ProgressBar progressBar;


    private final String TAG = "Hang.PrivacySettingFragment";

    /**
     * Below this many friends getIndexByAlphabet returns an empty map.
     */
    private final int MIN_SIZE_ALPHABET_SCROLL_APPEAR = 7;


    public PrivacySettingFragment()
    {
    }

    /**
     * needReLoadSelectedUser clears the kept selection only on a reused instance, and it matters
     * only when preCheckIn is null, since a non-null preCheckIn overwrites both lists from its
     * privacy and joins data.
     */
    public static PrivacySettingFragment newInstance(PreCheckIn preCheckIn, boolean needReLoadSelectedUser)
    {
        if(instance == null || !ParseUser.getCurrentUser().getObjectId().equals(instance.currentUserId))
        {
            instance = new PrivacySettingFragment();
            instance.currentUserId = ParseUser.getCurrentUser().getObjectId();
        }
        else if(needReLoadSelectedUser)
            instance.selectedUserList = null;

        if(preCheckIn != null)
        {
            instance.selectedUserList = preCheckIn.privacy.data;
            instance.joinedUserList = preCheckIn.joins.data;
        }

        // A null preCheckIn means no pre-check-in exists on the server yet; updatePrivacyFriend
        // then posts the selection on the bus instead of calling the server.
        instance.preCheckIn = preCheckIn;
        instance.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        this.privacySettingListener = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_privacy_setting, container, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Analytics.logScreen(getActivity(), "Select friends", getString(R.string.view_select_friends_screen));

        super.onViewCreated(view, savedInstanceState);

        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Push 2 fragment on and off screen
        this.getDialog().getWindow().getAttributes().windowAnimations = R.style.RightInRightOutAnimation;

        this.btnSelectAll = (ImageView)view.findViewById(R.id.btn_select_all);
        this.btnSelectAll.setOnClickListener(this);

        this.btnSelected = (ImageButton) view.findViewById(R.id.btnSelected);
        this.btnSelected.setOnClickListener(this);

        this.lblSelectedCount = (TextView) view.findViewById(R.id.lblSelectedCount);

        this.btnBack = (ImageButton) view.findViewById(R.id.btnBack);
        this.btnBack.setOnClickListener(this);

        this.progressBar = (ProgressBar) view.findViewById(R.id.pb_privacy_precheckin);
        // The spinner shows and the content stays hidden until initRecyclerView finishes, or until
        // a failed reload closes the dialog.
        this.progressBar.setVisibility(View.VISIBLE);

        this.privacyLayout = view.findViewById(R.id.privacy_layout);
        this.privacyLayout.setVisibility(View.INVISIBLE);

        this.txtNoFriends = (TextView)view.findViewById(R.id.txt_no_friends);
        this.exitsFriendLayout = view.findViewById(R.id.layout_exist_friends);

        mRecyclerView = (RecyclerViewScrollCustom) view.findViewById(R.id.rv_friend_list);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this.getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        this.reloadPreCheckinObject();
    }

    /**
     * With a preCheckIn, fetches its latest details off the main thread so the selected and joined
     * lists match the server before the friend list is built; without one it goes straight to
     * loadUserFriendList.
     */
    private void reloadPreCheckinObject()
    {
        if(this.preCheckIn != null)
        {
            AsyncTask<Void, Void, Boolean> asyncTaskReloadPreCheckIn = new AsyncTask<Void, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = false;
                    PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
                    // Overwrites the field with the fetched copy; the two lists below are taken
                    // from it only when the fetch returned an object.
                    preCheckIn = preCheckInAPI.getDetailOfPreCheckIn(preCheckIn.id);

                    if (preCheckIn != null)
                    {
                        result = true;
                        selectedUserList = preCheckIn.privacy.data;
                        joinedUserList = preCheckIn.joins.data;
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if(result)
                    {
                        loadUserFriendList();
                    }
                    // The dialog may have been closed while the reload ran.
                    else if (isAdded()) {
                        MessageUtil.showToastInfoMessage(PrivacySettingFragment.this.getActivity(), getString(R.string.connect_server_error));
                        PrivacySettingFragment.this.dismiss();
                    }
                }
            };

            asyncTaskReloadPreCheckIn.execute();
        }
        else
        {
            this.loadUserFriendList();
        }
    }

    /**
     * Get user friend list from sever
     */
    private void loadUserFriendList()
    {
        if(!this.isLoadedFriendList)
        {
            AsyncTask<Void, Void, List> asyncTaskLoadFriendList = new AsyncTask<Void, Void, List>(){
                @Override
                protected List doInBackground(Void... params) {
                    UserAPI userAPI = UserAPI.newInstance(RequestType.DEFAULT,
                            PrivacySettingFragment.this.getActivity(), null);
                    // Runs on a background thread; the returned list becomes userList in
                    // onPostExecute, which runs on the main thread where the views can be touched.
                    return userAPI.friends();
                }

                @Override
                protected void onPostExecute(List userList)
                {
                    PrivacySettingFragment.this.userList = userList;
                    PrivacySettingFragment.this.isLoadedFriendList = true;
                    PrivacySettingFragment.this.initRecyclerView();
                }
            };

            asyncTaskLoadFriendList.execute();
        }
        else
            this.initRecyclerView();
    }

    /**
     * Builds the list UI from userList, joinedUserList and selectedUserList. With no friends it
     * shows the empty text and hides the list and the save button, so updatePrivacyFriend cannot
     * be reached without an adapter. Either way it ends by swapping the spinner for the content.
     */
    private void initRecyclerView()
    {
        if(this.userList.size() == 0)
        {
            this.txtNoFriends.setVisibility(View.VISIBLE);
            this.exitsFriendLayout.setVisibility(View.GONE);
            this.btnSelected.setVisibility(View.GONE);
        }
        else {
            // Update 'All(*) text' - * = total friends
            this.lblSelectedCount.setText("All (" + this.userList.size() + ")");

            // Sorting user list in a-z order
            ListUtil.sortUsersByName(this.userList);

            // Must follow the sort, because the index scan only moves forward and assumes names
            // ascend.
            mapIndex = this.getIndexByAlphabet(this.userList);

            // The adapter receives the joined and selected lists so it can mark those friends;
            // with fewer than seven friends the index map it gets is empty.
            mAdapter = new PrivacySettingAdapter(mapIndex, privacySettingListener, this.userList, this.joinedUserList, this.selectedUserList);

            mAdapter.notifyDataSetChanged();

            mRecyclerView.setAdapter(mAdapter);

            RecyclerViewItemDecorationScrollCustom decorationScrollCustom = new RecyclerViewItemDecorationScrollCustom(this.getActivity());

            mRecyclerView.addItemDecoration(decorationScrollCustom, 0);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        }

        this.progressBar.setVisibility(View.GONE);
        this.privacyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void showSelectAll()
    {
        this.isSelectAll = true;
        this.btnSelectAll.setImageResource(R.drawable.ico_tick_all_on);
    }

    @Override
    public void hideSelectAll() {
        // Counterpart of showSelectAll, called by the adapter and by disSelectAll.
        this.isSelectAll = false;
        this.btnSelectAll.setImageResource(R.drawable.ico_tick_all_off);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnBack:
                Analytics.logEvent(this.getActivity(), this.getString(R.string.click_cancel_on_select_friends_screen));
                this.dismiss();
                break;

            case R.id.btn_select_all:
                // If the state last shown is select-all, a tap clears the selection; otherwise it
                // selects everyone.
                if(this.isSelectAll)
                    this.disSelectAll();
                else
                    this.selectAll();
                break;

            case R.id.btnSelected:
                this.updatePrivacyFriend();
                break;
        }
    }

    private void selectAll()
    {
        Analytics.logEvent(this.getActivity(), this.getString(R.string.click_all_on_selecte_friends_screen));

        // mAdapter stays null when the user has no friends, so the tap then only logs the event.
        if(this.mAdapter != null)
        {
            this.mAdapter.selectAll();
            this.showSelectAll();
        }
    }

    private void disSelectAll()
    {
        if(this.mAdapter != null)
        {
            this.mAdapter.disSelectAll();
            this.hideSelectAll();
        }
    }

    /**
     * For 7 or more users, "#" and "A" to "Z" each map to the position of the first user whose name
     * sorts at or after that key. LinkedHashMap keeps that insertion order. For fewer users, the
     * map is empty.
     */
    private HashMap<String, Integer> getIndexByAlphabet(List userList)
    {
        HashMap<String, Integer> mapIndex = new LinkedHashMap<>();

        if(userList.size() >= this.MIN_SIZE_ALPHABET_SCROLL_APPEAR) {
            CharSequence alphaBet[] = {"#", "A", "B", "C", "D", "E", "F", "G", "H",
                    "I", "J", "K", "L", "M", "N", "O", "P", "Q",
                    "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
            };

            int position = 0;
            for (int i = 0; i < alphaBet.length; i++) {
                // The i > 0 test keeps "#" at position 0. For each letter, position moves forward
                // past names whose uppercase form sorts below that letter and never moves back.
                // With Anna, Ben, Bob, Carl, Dan, Eve, Zed: # and A map to 0, B to 1, C to 3, D to
                // 4, E to 5, and F through Z all to 6, since "ZED" sorts after "Z".
                while (i > 0 && position < userList.size() && ((User) userList.get(position)).name
                        .toUpperCase().compareTo(alphaBet[i].toString()) < 0) {
                    position++;
                }
                mapIndex.put(alphaBet[i].toString(), position);
            }
        }

        return mapIndex;
    }

    private void updatePrivacyFriend()
    {
        Analytics.logEvent(this.getActivity(), this.getString(R.string.click_save_on_select_friend_screen));

        // The adapter's current choice replaces the field, so the kept selection reflects this
        // save.
        this.selectedUserList = this.mAdapter.getSelectedUser();

        if(this.selectedUserList != null)
        {
            Properties properties = new Properties();
            properties.put("number friends sleted", this.selectedUserList.size());

            Analytics.logEventWithPropertises(this.getActivity(), this.getString(R.string.number_of_seleted_friends_on_select_friends_screen), properties);
        }

        // Without a pre-check-in the selection goes back to whoever listens for the
        // selectedPrivateFriend bus event; with one, the server is updated with the selected
        // friends' Parse user ids.
        if(this.preCheckIn == null)
        {
            BusEvent.postWithParam(EventKey.selectedPrivateFriend.name(), this.selectedUserList);
            this.dismiss();
        }
        else
        {
            AsyncTask<Void, Integer, Boolean> asyncTaskUpdatePrivacy = new AsyncTask<Void, Integer, Boolean>() {
                @Override
                protected void onPreExecute() {
                    progressBar.setVisibility(View.VISIBLE);
                    privacyLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    List<String> parseUserIds = new ArrayList<String>();

                    for (User user : PrivacySettingFragment.this.selectedUserList)
                    {
                        parseUserIds.add(user.parse_user_id);
                    }

                    PreCheckInAPI preCheckInAPI = new PreCheckInAPI();

                    // Runs off the main thread; the Boolean from updatePrivacy decides whether
                    // onPostExecute closes the dialog or restores the form.
                    return preCheckInAPI.updatePrivacy(PrivacySettingFragment.this.preCheckIn.id, parseUserIds);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if(result)
                    {
                        PrivacySettingFragment.this.dismiss();
                        MessageUtil.showToastInfoMessage(PrivacySettingFragment.this.getActivity(), PrivacySettingFragment.this.getString(R.string.privacy_setting_update_done_msg));
                        LogH.d(PrivacySettingFragment.this.TAG, "Update Private Precheckin succeed");

                        // Update the privacy data value locally with no calling the webservice
                        PrivacySettingFragment.this.preCheckIn.privacy.data = PrivacySettingFragment.this.selectedUserList;
                    }
                    else
                    {
                        // On failure the form comes back with the selection still in the adapter,
                        // so the user can save again.
                        progressBar.setVisibility(View.GONE);
                        privacyLayout.setVisibility(View.VISIBLE);

                        MessageUtil.showToastInfoMessage(PrivacySettingFragment.this.getActivity(), PrivacySettingFragment.this.getString(R.string.connect_server_error));
                    }
                }
            };

            asyncTaskUpdatePrivacy.execute();
        }
    }


}
