/*
 * Shows pre-check-ins in a swipeable, pull-to-refresh list that switches between the current list
 * and a history list, kept in sync through Otto bus events. Each load runs an AsyncTask against
 * PreCheckInAPI. The task drops entries without venue coordinates and sorts the rest into
 * preCheckIns. filterPreCheckIns then narrows them by the selected type and categories into the
 * list the adapter displays. Push and edit events patch preCheckIns in place and rerun the same
 * sort, filter and display steps, and most of them post refreshPreCheckInsMap so the map view
 * follows. The isLoadOldPreCheckIns flag selects the mode, and late results for the other mode are
 * discarded.
 */
package com.cyletec.precheckin.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyletec.precheckin.HangApp;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.activity.PreCheckInListActivity;
import com.cyletec.precheckin.adapter.RVPreCheckInListAdapter;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.ClickHandlerForPreCheckInActivity;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.cyletec.precheckin.model.BusObject;
import com.cyletec.precheckin.model.CategoryKey;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.HangUtil;
import com.cyletec.precheckin.util.ListUtil;
import com.cyletec.precheckin.util.LocationUtil;
import com.cyletec.precheckin.util.LogH;
import com.cyletec.precheckin.util.MessageUtil;
import com.cyletec.precheckin.util.NetworkUtil;
import com.cyletec.precheckin.util.PreCheckInUtil;
import com.cyletec.precheckin.view.CardIntroduceDialog;
import com.cyletec.precheckin.view.SwipeableRecyclerViewListener;
import com.parse.ParseUser;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class PreCheckInListFragment extends Fragment {
    private String TAG = getClass().getName();

    private Bus bus = BusEvent.bus;
    private LinearLayout layoutEmptyPreCheckIn;
    private LinearLayout layoutTvNotification;
    private TextView tvNoPreCheckInFound;
    private TextView tvNotify;
    private ImageView imgArrow;

    /**
     * Used only by the Nearby filter; while it is null, that filter matches nothing.
     */
    private TrackingUserLocationService locationTracking;

    private RecyclerView preCheckInRecyclerView;
    private RVPreCheckInListAdapter adapter;
    /**
     * Full sorted data set for the active mode, already stripped of entries that lack venue
     * coordinates; the source for filtering and for push lookups by index.
     */
    private List<PreCheckIn> preCheckIns = new ArrayList<>();
    /**
     * The list passed to the adapter. This class only ever clears and refills it and never
     * reassigns it, so adapter positions in swipe callbacks index into it.
     */
    private List<PreCheckIn> filterPreCheckIns = new ArrayList<>();
    private LinearLayoutManager llm;
    private SwipeRefreshLayout swipeView;
    private NetworkUtil networkUtil;
    private SharedPreferences sharedPreferences;
    private FragmentActivity activity;
    private PreCheckInListActivity preCheckInListActivity;
    /**
     * True while the history list is shown. Each load sets it first, so a late result from the
     * other mode can tell that it is stale.
     */
    private boolean isLoadOldPreCheckIns;
    private Button buttonCreateNewPreCheckIn;
    /**
     * Filter state is either the All and AllCategories defaults or values from a filterListAndMap
     * event, whose first element is the type.
     */
    private List<String> selectedCategories = new ArrayList<>();
    private String selectedType;
    /**
     * Set when an own pre-check-in is added; the dialog is deferred to the next onResume and then
     * cleared.
     */
    private Boolean willShowOwnPCHIntroduceCard = false;
    private Boolean willShowFriendsPCHIntroduceCard = false;
    /**
     * Holds a newly added public pre-check-in. The share dialog appears on onResume only if
     * showShareDialogPrecheckin has also arrived, then both values are reset.
     */
    private PreCheckIn preCheckInWithShare = null;
    private Boolean isShowShareDialog = false;

    public void setLocationTracking(TrackingUserLocationService locationTracking) {
        this.locationTracking = locationTracking;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration happens here and unregistration in onDestroyView, so events posted while no
        // view exists are not received by this fragment.
        bus.register(this);
        // Created before onViewCreated runs, because the first showPreCheckInList call there needs
        // it.
        networkUtil = new NetworkUtil(getActivity());
        return inflater.inflate(R.layout.fragment_pre_check_in_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bus.unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        preCheckInRecyclerView = (RecyclerView) view.findViewById(R.id.rv_pre_checkin_list_mine);
        layoutEmptyPreCheckIn = (LinearLayout) view.findViewById(R.id.layoutEmptyCheckin);
        layoutTvNotification = (LinearLayout) view.findViewById(R.id.layout_tv_notification);
        tvNoPreCheckInFound = (TextView) view.findViewById(R.id.tv_no_pre_check_in_found);
        tvNotify = (TextView) view.findViewById(R.id.tv_notification_mine);
        imgArrow = (ImageView) view.findViewById(R.id.img_arrow_mine);
        buttonCreateNewPreCheckIn = (Button) view.findViewById(R.id.btnAddPreCheckInOnList);
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_mine);
        swipeView.setColorSchemeResources(
                android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark);

        // Every view lookup must precede displayNotificationAndArrow below, which touches the
        // list, the empty layout and tvNotify.
        buttonCreateNewPreCheckIn.setOnClickListener(new ClickHandlerForPreCheckInActivity(null));

        preCheckInRecyclerView.setHasFixedSize(true);
        llm = new LinearLayoutManager(getActivity().getApplicationContext());
        preCheckInRecyclerView.setLayoutManager(llm);

        // Null hides both the list and the empty layout until the first load decides which one to
        // show. This path does not read selectedType, which is still unset at this point.
        displayNotificationAndArrow(null);
        adapter = new RVPreCheckInListAdapter(filterPreCheckIns, llm, activity);
        preCheckInRecyclerView.setAdapter(adapter);
        preCheckInRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Logged on every scroll state change, so one fling can log several events
                // (dragging, settling, idle).
                Analytics.logEvent(getActivity(), getString(R.string.scroll_pc_list));
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads whichever mode is showing; only the current-list refresh
                // is logged.
                if (isLoadOldPreCheckIns) {
                    showOldPreCheckInList();
                } else {
                    showPreCheckInList(null);
                    Analytics.logEvent(getActivity(), getString(R.string.pull_down_to_refresh_pc_list));
                }
            }
        });

        initSwipeableRecyclerViewListener();
        // Must run before the first load finishes, because the filter and the empty-state logic
        // call selectedType.equals. On a recreated view it appends another AllCategories entry,
        // which contains() checks tolerate.
        initFilterList();
        showPreCheckInList(null);
    }

    /**
     * Swipe gestures map to list actions: left removes an owned item or leaves a followed one, and
     * right joins an item the user neither owns nor follows. A swipe that matches no case changes
     * nothing here.
     */
    private void initSwipeableRecyclerViewListener() {
        SwipeableRecyclerViewListener recyclerViewListener = new SwipeableRecyclerViewListener(preCheckInRecyclerView, new SwipeableRecyclerViewListener.SwipeListener() {
            @Override
            public boolean canSwipe(int position) {
                return true;
            }

            @Override
            public void onDismissedBySwipeLeft(RecyclerView recyclerView, int position) {
                // The position comes from the adapter, so it indexes the filtered list, not
                // preCheckIns.
                PreCheckIn preCheckIn = filterPreCheckIns.get(position);
                if (PreCheckInUtil.isOwner(preCheckIn))
                    adapter.removePreCheckIn(recyclerView, preCheckIn, position);
                else if (PreCheckInUtil.isFollowed(preCheckIn, ParseUser.getCurrentUser()))
                    adapter.unJoinPreCheckIn(recyclerView, preCheckIn, position);
            }

            @Override
            public void onDismissedBySwipeRight(RecyclerView recyclerView, int position) {
                PreCheckIn preCheckIn = filterPreCheckIns.get(position);
                if (!PreCheckInUtil.isOwner(preCheckIn) && !PreCheckInUtil.isFollowed(preCheckIn, ParseUser.getCurrentUser()))
                    adapter.joinPreCheckIn(recyclerView, preCheckIn, position);
            }
        });

        preCheckInRecyclerView.addOnItemTouchListener(recyclerViewListener);
    }

    private void initFilterList() {
        selectedType = CategoryKey.All.name();
        // These defaults mean no filtering: any type and any category.
        selectedCategories.add(CategoryKey.AllCategories.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both conditions are required, so a public add without the share event, or the reverse,
        // shows nothing. The state is cleared so the dialog appears once.
        if (preCheckInWithShare != null && isShowShareDialog) {
            showShareDialog(preCheckInWithShare);
            preCheckInWithShare = null;
            isShowShareDialog = false;
        }

        if (willShowOwnPCHIntroduceCard) {
            showCardIntroduce(CardIntroduceDialog.CARD_INTRODUCE_TYPE_ME);
            willShowOwnPCHIntroduceCard = false;
        }

    }

    @Subscribe
    public void reloadCurrentPreCheckIn(BusObject busObject) {
        // Every BusObject post reaches every subscriber here, so each handler filters on the event
        // name.
        if(busObject.getEventName().equals(EventKey.reloadCurrentPreCheckIn.name())) {
            // When coming from history, the stale rows are cleared at once and the create button
            // returns while the new load runs. In current mode this acts as a plain refresh.
            if (isLoadOldPreCheckIns) {
                preCheckInRecyclerView.setVisibility(View.VISIBLE);
                layoutEmptyPreCheckIn.setVisibility(View.INVISIBLE);
                filterPreCheckIns.clear();
                adapter.notifyDataSetChanged();
                buttonCreateNewPreCheckIn.setVisibility(View.VISIBLE);
            }
            showPreCheckInList(null);
        }
    }

    @Subscribe
    public void reloadOldPreCheckIn(BusObject busObject) {
        if(busObject.getEventName().equals(EventKey.reloadOldPreCheckIn.name())) {
            // Entering history clears the current rows and removes the create button, which is
            // never shown for history.
            if (!isLoadOldPreCheckIns) {
                preCheckInRecyclerView.setVisibility(View.VISIBLE);
                layoutEmptyPreCheckIn.setVisibility(View.INVISIBLE);
                filterPreCheckIns.clear();
                adapter.notifyDataSetChanged();
                buttonCreateNewPreCheckIn.setVisibility(View.GONE);
            }
            showOldPreCheckInList();
        }
    }

    /**
     * Loads the current list. If preCheckIn is non-null, the list scrolls to it once it is loaded.
     */
    private void showPreCheckInList(final PreCheckIn preCheckIn) {
        // Set synchronously before the task starts, so a history load still in flight sees false
        // and discards its result.
        isLoadOldPreCheckIns = false;
        if (networkUtil.isOnline()) {
            // Posted so setRefreshing runs on a later pass of the UI queue, which also covers the
            // call from onViewCreated before the layout exists.
            swipeView.post(new Runnable() {
                @Override
                public void run() {
                    swipeView.setRefreshing(true);
                }
            });

            new AsyncTask<Void, Void, List<PreCheckIn>>() {
                @Override
                protected List<PreCheckIn> doInBackground(Void... params) {
                    PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
                    // A null result is treated as a failed request and leads to the
                    // connection_fail toast.
                    return preCheckInAPI.listPreCheckIn();
                }

                @Override
                protected void onPostExecute(List<PreCheckIn> preCheckIns) {
                    super.onPostExecute(preCheckIns);
                    // The history was asked for meanwhile; its own load fills the list.
                    if (isLoadOldPreCheckIns) {
                        // Leaves the refresh indicator running, because the history load that
                        // replaced this one will stop it.
                        return;
                    }
                    if (preCheckIns != null) {
                        PreCheckInListFragment.this.preCheckIns.clear();
                        PreCheckInListFragment.this.preCheckIns.addAll(preCheckIns);

                        // Iterates the fetched list while removing from the field copy, so removal
                        // does not disturb the loop. Removal matches by equals on the object.
                        for (PreCheckIn preCheckIn : preCheckIns) {
                            if (preCheckIn.venue == null || preCheckIn.venue.lng == null || preCheckIn.venue.lat == null) {
                                PreCheckInListFragment.this.preCheckIns.remove(preCheckIn);
                            } else if(!willShowFriendsPCHIntroduceCard && !PreCheckInUtil.isOwner(preCheckIn)) {
                                willShowFriendsPCHIntroduceCard = HangUtil.isShowIntroduce(activity, HangUtil.HANG_KEY_SHOW_FRIENDS_PCH);
                            }
                        }
                        ListUtil.sortPreCheckInListByDateTime(PreCheckInListFragment.this.preCheckIns);
                        filterPreCheckIns();
                        if (filterPreCheckIns.size() > 0) {
                            displayNotificationAndArrow(false);
                        } else {
                            displayNotificationAndArrow(true);
                        }
                        adapter.notifyDataSetChanged();

                        if (preCheckIn != null) {
                            // A negative position means the item was filtered out or not returned,
                            // and the list stays where it is.
                            int position = PreCheckInUtil.getPositionOfPreCheckInsFromPreCheckIn(filterPreCheckIns, preCheckIn);
                            if (position >= 0) {
                                llm.scrollToPosition(position);
                            }
                        }

                        // Other components receive the filtered list, not the full one.
                        BusEvent.postWithParam(EventKey.listPreCheckIns.name(), filterPreCheckIns);

                        if (willShowFriendsPCHIntroduceCard) {
                            showCardIntroduce(CardIntroduceDialog.CARD_INTRODUCE_TYPE_FRIEND);
                            willShowFriendsPCHIntroduceCard = false;
                        }
                    } else {
                        MessageUtil.showToastMessage(activity, activity.getString(R.string.connection_fail), 4000);
                    }
                    // Reached on both success and failure, so the indicator always stops for a
                    // result that was not discarded.
                    swipeView.setRefreshing(false);
                }
            }.execute();
        } else {
            // Offline leaves the current rows untouched and only reports the failure.
            swipeView.setRefreshing(false);
            MessageUtil.showToastMessage(activity, getResources().getString(R.string.connection_fail), 4000);
        }
    }

    /**
     * Loads the history list. It mirrors showPreCheckInList but skips the type and category
     * filter, the intro cards and the listPreCheckIns post.
     */
    private void showOldPreCheckInList() {
        isLoadOldPreCheckIns = true;
        if (networkUtil.isOnline()) {
            swipeView.post(new Runnable() {
                @Override
                public void run() {
                    swipeView.setRefreshing(true);
                }
            });

            new AsyncTask<Void, Void, List<PreCheckIn>>() {
                @Override
                protected List<PreCheckIn> doInBackground(Void... params) {
                    PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
                    return preCheckInAPI.listOldPreCheckIn();
                }

                @Override
                protected void onPostExecute(List<PreCheckIn> preCheckIns) {
                    super.onPostExecute(preCheckIns);
                    // The current list was asked for meanwhile; its own load fills the list.
                    if (!isLoadOldPreCheckIns) {
                        return;
                    }
                    if (preCheckIns != null) {
                        PreCheckInListFragment.this.preCheckIns.clear();
                        PreCheckInListFragment.this.preCheckIns.addAll(preCheckIns);

                        for (PreCheckIn preCheckIn : preCheckIns) {
                            if (preCheckIn.venue == null || preCheckIn.venue.lng == null || preCheckIn.venue.lat == null) {
                                PreCheckInListFragment.this.preCheckIns.remove(preCheckIn);
                            }
                        }
                        ListUtil.sortPreCheckInListByDateTime(PreCheckInListFragment.this.preCheckIns);
                        // History bypasses filterPreCheckIns, so every entry with coordinates is
                        // shown whatever filter is selected.
                        filterPreCheckIns.clear();
                        filterPreCheckIns.addAll(PreCheckInListFragment.this.preCheckIns);
                        if (filterPreCheckIns.size() > 0) {
                            displayNotificationAndArrow(false);
                        } else {
                            displayNotificationAndArrow(true);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        MessageUtil.showToastMessage(activity, activity.getString(R.string.error_fetching_history), 4000);
                    }
                    swipeView.setRefreshing(false);
                }
            }.execute();
        } else {
            swipeView.setRefreshing(false);
            MessageUtil.showToastMessage(activity, getResources().getString(R.string.connection_fail), 4000);
        }
    }

    private void removeWelcomeText() {
        // Guards against getString and the activity being used after the fragment has detached,
        // since this runs from async callbacks and bus events.
        if (isAdded()) {
            sharedPreferences = activity.getSharedPreferences(HangApp.PREFERENCES_COUNT_INSTALLATION, Context.MODE_PRIVATE);
            int count = sharedPreferences.getInt("count", 0);
            // Reads a count from shared preferences, defaulting to 0. For example, a count of 0 or
            // 1 gives the welcome line plus the empty message, and 2 or more gives the empty
            // message alone.
            if (count > 1) {
                tvNotify.setText(getString(R.string.message_empty_checkin));
            } else {
                tvNotify.setText(getString(R.string.message_empty_checkin_welcome) + "\n" + getString(R.string.message_empty_checkin));
            }
        }
    }

    /**
     * Three states: null hides both views (loading), true shows the empty layout, and false shows
     * the list. Every call ends by resetting the empty-state text.
     */
    private void displayNotificationAndArrow(Boolean isVisible) {

        if (isVisible == null) {
            preCheckInRecyclerView.setVisibility(View.INVISIBLE);
            layoutEmptyPreCheckIn.setVisibility(View.INVISIBLE);
        } else {
            if (isVisible) {
                preCheckInRecyclerView.setVisibility(View.INVISIBLE);
                layoutEmptyPreCheckIn.setVisibility(View.VISIBLE);
                // The arrow and notification appear only for an empty current list with no filter.
                // History, any type other than All, or a category selection without AllCategories
                // shows the plain not-found text instead; for example, type Joined with no matches
                // shows the not-found text.
                if (isLoadOldPreCheckIns || !selectedType.equals(CategoryKey.All.name()) || !selectedCategories.contains(CategoryKey.AllCategories.name())) {
                    imgArrow.setVisibility(View.GONE);
                    layoutTvNotification.setVisibility(View.GONE);
                    tvNoPreCheckInFound.setVisibility(View.VISIBLE);
                } else {
                    tvNoPreCheckInFound.setVisibility(View.GONE);
                    imgArrow.setVisibility(View.VISIBLE);
                    layoutTvNotification.setVisibility(View.VISIBLE);
                }
            } else {
                preCheckInRecyclerView.setVisibility(View.VISIBLE);
                layoutEmptyPreCheckIn.setVisibility(View.INVISIBLE);
            }
        }

        removeWelcomeText();
    }

    @Subscribe
    public void triggerEmptyNotification(BusObject busObject) {
        // Lets another component force the empty state without reloading data.
        if (busObject.getEventName().equals(EventKey.emptyPreCheckIns.name())) {
            displayNotificationAndArrow(true);
        }
    }

    @Subscribe
    public void showMyPreCheckIns(BusObject busObject) {
        if (busObject.getEventName().equals(EventKey.showPreCheckIns.name())) {
            displayNotificationAndArrow(false);
        }
    }

    @Subscribe
    public void triggerJoinPrecheckinPush(BusObject busObject) {
        if (busObject.getEventName().equals(EventKey.joinPreCheckIn.name())) {
            String objectPreCheckInId = (String) busObject.getEventParam();
            // Requires a non-empty id and a connection, because the changed item is fetched again
            // by id.
            if (objectPreCheckInId != null && !objectPreCheckInId.isEmpty() && networkUtil.isOnline()) {
                // The cast assumes the host is PreCheckInListActivity; any other host throws a
                // ClassCastException here.
                preCheckInListActivity = (PreCheckInListActivity) activity;
                // A non-null push object means the user opened the app from a notification, which
                // is the only case that gets logged.
                if (preCheckInListActivity.preCheckInObjectPush != null) {
                    Analytics.logEvent(getActivity(), getString(R.string.click_push_for_joined_precheckin));
                }
                getPrecheckinFromId(objectPreCheckInId, "updated");
            }
        }
    }

    @Subscribe
    public void triggerDeletedPrecheckinPush(BusObject busObject) {
        // Deletion works offline: the item is removed from the local list by id, and nothing
        // happens if the list is empty or lacks that id.
        if (busObject.getEventName().equals(EventKey.deletePreCheckIn.name())) {
            String objectPrecheckinId = (String) busObject.getEventParam();
            if (objectPrecheckinId != null && !objectPrecheckinId.isEmpty()) {
                if (preCheckIns.size() > 0) {
                    int pos = findIndexOfPreCheckIn(preCheckIns, objectPrecheckinId);
                    if (pos != -1) {
                        PreCheckIn preCheckIn = preCheckIns.get(pos);
                        reloadListMePreCheckInsWhenUserReceivePush(preCheckIn, true, false);
                    }
                }
            }
        }
    }

    @Subscribe
    public void triggerUpdateTimePrecheckinPush(BusObject busObject) {
        if(busObject.getEventName().equals(EventKey.updateTime.name())) {
            String objectPrecheckinId = (String) busObject.getEventParam();
            if (objectPrecheckinId != null && !objectPrecheckinId.isEmpty() && networkUtil.isOnline()) {
                getPrecheckinFromId(objectPrecheckinId, "updated");
            }
        }
    }

    @Subscribe
    public void triggerCreatedPrecheckinPush(BusObject busObject) {
        if (busObject.getEventName().equals(EventKey.createPreCheckIn.name())) {
            String objectPrecheckinId = (String) busObject.getEventParam();
            // Checks isAdded rather than the network. A known id is refreshed in place, and an
            // unknown id is fetched and appended.
            if (objectPrecheckinId != null && !objectPrecheckinId.isEmpty() && isAdded()) {
                preCheckInListActivity = (PreCheckInListActivity) activity;
                if (preCheckInListActivity.preCheckInObjectPush != null) {
                    Analytics.logEvent(getActivity(), getString(R.string.click_push_for_new_friends_precheckin));
                }
                int pos = findIndexOfPreCheckIn(preCheckIns, objectPrecheckinId);
                if (pos != -1) {
                    PreCheckIn preCheckIn = preCheckIns.get(pos);
                    // Both flags are false, so the entry is replaced by itself and the list is
                    // re-sorted and refiltered.
                    reloadListMePreCheckInsWhenUserReceivePush(preCheckIn, false, false);
                    if (preCheckIn != null) {
                        // Message 0 may open the detail dialog for the pushed item, once the list
                        // reflects it.
                        handle.sendEmptyMessage(0);
                    }
                } else {
                    getPrecheckinFromId(objectPrecheckinId, "create");
                }
            }
        }
    }

    /**
     *
     * @param precheckinId
     * get precheckin from Id
     */
    private void getPrecheckinFromId(final String precheckinId, final String action) {
        // Fetches one pre-check-in off the UI thread and applies it to the list according to
        // action, which is matched case-insensitively. Callers in this class pass "updated" or
        // "create".
        new AsyncTask<Void, PreCheckIn, PreCheckIn>() {
            @Override
            protected PreCheckIn doInBackground(Void... voids) {
                PreCheckIn preCheckInObject = null;
                try {
                    preCheckInObject = new PreCheckInAPI().getDetailOfPreCheckIn(precheckinId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d(getClass().getName(), "Exception query precheckin " + precheckinId);
                }
                return preCheckInObject;
            }

            @Override
            protected void onPostExecute(PreCheckIn preCheckIn) {
                super.onPostExecute(preCheckIn);
                if (preCheckIn != null) {
                    if(action.equalsIgnoreCase("updated")){
                        reloadListMePreCheckInsWhenUserReceivePush(preCheckIn, false, false);
                    }else if(action.equalsIgnoreCase("create")){
                        reloadListMePreCheckInsWhenUserReceivePush(preCheckIn, false, true);
                    }else  if(action.equalsIgnoreCase("deleted")){
                        reloadListMePreCheckInsWhenUserReceivePush(preCheckIn, true, false);
                    }
                    // Sent for any non-null result, including an action that matched no branch and
                    // changed no data.
                    handle.sendEmptyMessage(0);
                }
            }
        }.execute();
    }


    /**
     * Applies one pushed change to preCheckIns. isAdded appends without checking for duplicates,
     * isDeleted removes the entry with the same id, and otherwise that entry is replaced. For
     * example, [A, B, C] with B deleted becomes [A, C]. Ignored in history mode, so pushes never
     * alter the history view.
     */
    public void reloadListMePreCheckInsWhenUserReceivePush(PreCheckIn preCheckIn, Boolean isDeleted, Boolean isAdded) {
        if (!isLoadOldPreCheckIns) {
            String preCheckInId = preCheckIn.id;
            // The change is built on a copy, then copied back into the same list object.
            List<PreCheckIn> tempPreCheckIns = new ArrayList<>();
            tempPreCheckIns.addAll(preCheckIns);
            if (isAdded) {
                tempPreCheckIns.add(preCheckIn);
            } else {
                int size = preCheckIns.size();
                for (int i = 0; i < size; i++) {
                    if (preCheckInId.equals(preCheckIns.get(i).id)) {
                        if (isDeleted) {
                            tempPreCheckIns.remove(i);
                        } else {
                            tempPreCheckIns.set(i, preCheckIn);
                        }
                    }
                }
            }
            preCheckIns.clear();
            preCheckIns.addAll(tempPreCheckIns);
            reloadListPreCheckIns();
            // Posts the changed item itself so the map can update that entry.
            BusEvent.postWithParam(EventKey.refreshPreCheckInsMap.name(), preCheckIn);
        }
    }

    /**
     * Shared refresh step for every local change: sort, refilter, choose the list or the empty
     * state, and notify the adapter.
     */
    private void reloadListPreCheckIns() {
        ListUtil.sortPreCheckInListByDateTime(preCheckIns);
        filterPreCheckIns();
        if (filterPreCheckIns.size() == 0) {
            displayNotificationAndArrow(true);
        } else {
            displayNotificationAndArrow(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Message 0 opens the detail
     * of the pushed item, and message 1 only redraws the list; returning true marks the message
     * handled.
     */
    private Handler handle = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                preCheckInListActivity = (PreCheckInListActivity) activity;
                if (preCheckInListActivity.preCheckInObjectPush != null) {
                    LogH.d(TAG, "Handle called: detail outapp" + preCheckInListActivity.preCheckInObjectPush);
                    // The index is taken in the full preCheckIns list, the same list handed to the
                    // click handler in showDetailDialog, so the two match.
                    pos = findIndexOfPreCheckIn(preCheckIns, preCheckInListActivity.preCheckInObjectPush);
                    showDetailDialog();
                }
            } else if (msg.what == 1) {
                adapter.notifyDataSetChanged();
            }
            return true;
        }
    });

    /**
     * Shared between the handler and showDetailDialog; -1 means there is nothing to open.
     */
    private int pos = -1;

    private void showDetailDialog() {
        if(pos != -1){
            // Re-read because the fragment may have detached since the message was sent.
            activity = getActivity();
            if (activity == null) {
                // With no activity, pos and the push id are kept as they are.
                LogH.d(TAG, "Activity is Null");
            } else {
                new ClickHandlerForPreCheckInActivity(preCheckIns).processWhenClickItemPreCheckIn(activity, pos);
                // Clearing both values keeps the same push from opening the detail a second time.
                pos = -1;
                ((PreCheckInListActivity) activity).preCheckInObjectPush = null;
            }
        }
    }

    /**
     * Linear search that returns the first index whose id matches, or -1. Every entry must have a
     * non-null id, because p.id.equals would throw otherwise.
     */
    private int findIndexOfPreCheckIn(List<PreCheckIn> preCheckIns, String preCheckInId) {
        int index = 0;
        for (PreCheckIn p : preCheckIns) {
            if (p.id.equals(preCheckInId)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Subscribe
    public void setFilterPreCheckIns(BusObject busObject) {
        if (busObject.getEventName().equals(EventKey.filterListAndMap.name())) {
            // The list needs at least one element. For example, ["Created", "AllCategories"]
            // yields type Created and categories [AllCategories].
            List<String> filter = (List<String>) busObject.getEventParam();
            selectedType = filter.get(0);
            selectedCategories.clear();
            selectedCategories.addAll(filter);
            selectedCategories.remove(0);
            // Refilters whatever preCheckIns currently holds and then tells the map to redraw with
            // no specific item.
            reloadListPreCheckIns();
            BusEvent.postWithParam(EventKey.refreshPreCheckInsMap.name(), null);
        }
    }

    @Subscribe
    public void refreshPreCheckInsListWhenAdd(BusObject busObject) {
        if (preCheckIns != null && busObject.getEventName().equals(EventKey.reloadListPreCheckInsWhenAdd.name())) {
            PreCheckIn preCheckIn = (PreCheckIn) busObject.getEventParam();
            // In history mode, an add switches back to the current list, reloads it and scrolls to
            // the new item.
            if (isLoadOldPreCheckIns) {
                showPreCheckInList(preCheckIn);
            } else {
                // Appended only if not already present, so a repeated event adds nothing.
                if (preCheckIn != null && PreCheckInUtil.getPositionOfPreCheckInsFromPreCheckIn(preCheckIns, preCheckIn) == -1) {
                    preCheckIns.add(preCheckIn);
                    reloadListPreCheckIns();

                    int position = PreCheckInUtil.getPositionOfPreCheckInsFromPreCheckIn(filterPreCheckIns, preCheckIn);
                    if (position >= 0) {
                        llm.scrollToPosition(position);
                    }
                    if (preCheckIn.isPublic) {
                        preCheckInWithShare = preCheckIn;
                    }
                    BusEvent.postWithParam(EventKey.refreshPreCheckInsMap.name(), null);
                }
            }

            // Set in both branches; the card itself is shown on the next onResume.
            willShowOwnPCHIntroduceCard = HangUtil.isShowIntroduce(activity, HangUtil.HANG_KEY_OWN_PCH);
        }
    }

    @Subscribe
    public void showShareDialogEvent(BusObject busObject) {
        if(busObject.getEventName().equals(EventKey.showShareDialogPrecheckin.name())) {
            isShowShareDialog = true;
        }
    }

    @Subscribe
    public void refreshPreCheckInsListWhenDelete(BusObject busObject) {
        if (preCheckIns != null && busObject.getEventName().equals(EventKey.refreshPreCheckInsListWhenDelete.name())) {
            PreCheckIn preCheckIn = (PreCheckIn) busObject.getEventParam();
            if (preCheckIn != null) {
                int position = PreCheckInUtil.getPositionOfPreCheckInsFromPreCheckIn(preCheckIns, preCheckIn);
                // An unknown item changes nothing and triggers no map refresh.
                if (position >= 0) {
                    preCheckIns.remove(position);
                    reloadListPreCheckIns();
                    BusEvent.postWithParam(EventKey.refreshPreCheckInsMap.name(), null);
                }
            }
        }
    }

    @Subscribe
    public void refreshPreCheckInsList(BusObject busObject) {
        if (busObject.getEventName().equals(EventKey.refreshPreCheckInsList.name())) {
            PreCheckIn preCheckIn = (PreCheckIn) busObject.getEventParam();
            // A null payload only reapplies sorting and filtering to the current data.
            if (preCheckIn != null) {
                int position = PreCheckInUtil.getPositionOfPreCheckInsFromPreCheckIn(preCheckIns, preCheckIn);
                if (position >= 0) {
                    preCheckIns.set(position, preCheckIn);
                    reloadListPreCheckIns();
                    BusEvent.postWithParam(EventKey.refreshPreCheckInsMap.name(), preCheckIn);
                }
            } else {
                reloadListPreCheckIns();
            }
        }
    }

    /**
     * Rebuilds the displayed list in two stages. An entry passes the category stage if its venue
     * type is CUSTOM in any case, if AllCategories is selected, or if its category code maps to a
     * selected CategoryKey name. Entries with a null venue are never shown.
     */
    private void filterPreCheckIns() {
        filterPreCheckIns.clear();
        for (PreCheckIn preCheckIn : preCheckIns) {
            Venue venue = preCheckIn.venue;
            if (venue != null && ((venue.venueType != null && venue.venueType.equalsIgnoreCase("CUSTOM")) || (selectedCategories.contains(CategoryKey.AllCategories.name()) || (venue.category != null && selectedCategories.contains(CategoryKey.fromCode(venue.category.categoryId).name()))))) {
                // Type stage: All keeps everything, Created keeps owned items, Joined keeps
                // followed items, and Nearby keeps venues within 5000 m of the last tracked
                // location. For example, 4200 m is kept and 5100 m is dropped.
                if (selectedType.equals(CategoryKey.All.name())
                        || (selectedType.equals(CategoryKey.Created.name()) && PreCheckInUtil.isOwner(preCheckIn))
                        || (selectedType.equals(CategoryKey.Joined.name()) && PreCheckInUtil.isFollowed(preCheckIn, ParseUser.getCurrentUser())
                        || (selectedType.equals(CategoryKey.Nearby.name()) && locationTracking != null && LocationUtil.calculateDistanceInMeter(venue.lat, venue.lng, locationTracking.getLastestLocation().getLatitude(), locationTracking.getLastestLocation().getLongitude()) <= 5000))) {
                    filterPreCheckIns.add(preCheckIn);
                }
            }
        }
    }

    private void showCardIntroduce(int cardIntroduceType) {
        // Shown through the activity's FragmentManager, whereas the share dialog below uses this
        // fragment's manager.
        CardIntroduceDialog cardIntroduceDialog = CardIntroduceDialog.getInstance(cardIntroduceType);
        cardIntroduceDialog.show(getActivity().getFragmentManager(), "");
    }

    private void showShareDialog(PreCheckIn preCheckIn) {
        SharePreCheckinDiaLog sharePreCheckinDiaLog = SharePreCheckinDiaLog.getInstance(preCheckIn);
        sharePreCheckinDiaLog.show(getFragmentManager(), "");
    }
}
