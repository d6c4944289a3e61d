/*
 * Shows the user's Twitter friends in a selectable list and sends the chosen ones an invitation by
 * direct message. onCreate shows a progress layout and asks TwitterService for the friend list,
 * passing this activity as the callback. onCallback then sorts the list, builds the letter index,
 * swaps in the real layout and attaches the adapter. The isSelectAll flag and the select-all icon
 * are kept in step by showSelectAll and hideSelectAll, which also implement the adapter's listener
 * interface. Pressing invite reads the selected friends from the adapter, sends them the invite
 * message and closes the screen.
 */
package com.cyletec.precheckin.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.adapter.InviteFriendAdapter;
import com.cyletec.precheckin.model.Friend;
import com.cyletec.precheckin.service.twitter.TwitterService;
import com.cyletec.precheckin.service.twitter.TwitterServiceCallback;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.ListUtil;
import com.cyletec.precheckin.util.MessageUtil;
import com.cyletec.precheckin.view.RecyclerViewItemDecorationScrollCustom;
import com.cyletec.precheckin.view.RecyclerViewScrollCustom;
import com.segment.analytics.Properties;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class InviteFriendsActivity extends BaseActivity implements TwitterServiceCallback,
		View.OnClickListener, InviteFriendAdapter.AddFriendActivityListener {

	/**
	 * Lists with fewer friends than this get an empty letter index.
	 */
	private final int MIN_SIZE_ALPHABET_SCROLL_APPEAR = 7;
	private Toolbar toolbar;
	private InviteFriendAdapter inviteFriendAdapter;
	/**
	 * Set only in onCallback; loadComponents reads its size, so it must be assigned before that
	 * method runs.
	 */
	private List friendList;
	private ProgressBar progressBar;
	private HashMap<String, Integer> mapIndex;
	private RecyclerViewScrollCustom mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Only showSelectAll and hideSelectAll change this flag, and onClick reads it to decide which
	 * way the select-all button toggles.
	 */
	private boolean isSelectAll = false;
	private ImageView btnSelectAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This placeholder layout with a progress bar stays until the friend list arrives, when
		// loadComponents replaces it.
		setContentView(R.layout.view_place_progress_bar);
		loadFriendsInfo();
	}

	private void loadComponents() {
		// The views looked up below exist only in this layout, so btnSelectAll, mRecyclerView and
		// progressBar stay null until this method runs.
		setContentView(R.layout.activity_invite_friends);
		Analytics.logScreen(this, "Twitter invite", getString(R.string.view_twitter_invite_screen));

		toolbar = (Toolbar) findViewById(R.id.invite_friends_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		ImageButton btnBack = (ImageButton)findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		mRecyclerView = (RecyclerViewScrollCustom) findViewById(R.id.rv_friend_list);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getApplication());
		mRecyclerView.setLayoutManager(mLayoutManager);
		progressBar = (ProgressBar) findViewById(R.id.pb_invite_friends);
		// The bar stays visible until onCallback has finished attaching the adapter.
		progressBar.setVisibility(View.VISIBLE);
		btnSelectAll = (ImageView) findViewById(R.id.btn_select_all);
		btnSelectAll.setOnClickListener(this);
		ImageButton btnInvite = (ImageButton)findViewById(R.id.btnInvite);
		btnInvite.setOnClickListener(this);

		TextView lblSelectedCount = (TextView)findViewById(R.id.lblSelectedCount);
		// Shows the total number of friends, for example "All (12)", not the number selected.
		lblSelectedCount.setText("All (" + friendList.size() + ")");
	}

	private void loadFriendsInfo() {
		TwitterService twitterService = new TwitterService();
		twitterService.getTwitterFriendList(InviteFriendsActivity.this,
				InviteFriendsActivity.this);
	}

	@Override
	public void onCallback(List result) {
		// A null result is handled as the too-many-requests case: the dialog explains it, and
		// pressing OK closes the activity.
		if (result == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.invite_twitter_title)
					.setMessage(getString(R.string.invite_twitter_too_many_request_msg))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
		} else {
			friendList = result;
			// Sorting has to come before indexing, because getIndexByAlphabet only ever moves
			// forward through the list.
			ListUtil.sortFriendListByName(friendList);
			// Under 7 friends this map is empty; otherwise it maps "#" and "A" to "Z" to the
			// position of the first friend sorted at or after that key.
			mapIndex = getIndexByAlphabet(friendList);

			// This call must follow the assignment of friendList and precede disSelectAll, which
			// sets the icon on btnSelectAll.
			loadComponents();

			inviteFriendAdapter = new InviteFriendAdapter(friendList, this, mapIndex);
			// The list starts with nothing selected and the icon off; the adapter now exists, so
			// the null check in disSelectAll passes.
			disSelectAll();
			inviteFriendAdapter.notifyDataSetChanged();

			mRecyclerView.setAdapter(inviteFriendAdapter);
			RecyclerViewItemDecorationScrollCustom decorationScrollCustom =
					new RecyclerViewItemDecorationScrollCustom(this);
			// Index 0 puts this decoration ahead of any others already on the view.
			mRecyclerView.addItemDecoration(decorationScrollCustom, 0);
			mRecyclerView.setItemAnimator(new DefaultItemAnimator());
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_invite_friends;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_invite_friends, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				Analytics.logEvent(this, getString(R.string.click_back_on_twitter_invite_screen));
				finish();
				break;
			case R.id.btn_select_all:
				// The flag reflects the current state, so a tap clears everything when all are
				// selected and selects everything otherwise.
				if (isSelectAll) {
					disSelectAll();
				} else {
					selectAll();
				}
				break;
			case R.id.btnInvite:
				inviteTwitterFriends();
				break;
		}
	}

	private void inviteTwitterFriends() {
		Analytics.logEvent(this, getString(R.string.click_submit_on_twitter_screen));
		List<String> invitedFriend = inviteFriendAdapter.getSelectedFriendList();
		Properties properties = new Properties();
		properties.put("number friends selected", invitedFriend.size());
		Analytics.logEventWithPropertises(this, getString(R.string.number_of_selected_friends_on_twitter_screen), properties);
		// With no selection, OK only closes the dialog and the screen stays open for another try.
		if (invitedFriend.size() == 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.invite_twitter_title)
					.setMessage(getString(R.string.invite_twitter_no_selected_msg))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.show();
		} else {
			TwitterService twitterService = new TwitterService();
			twitterService.sendDirectMessage(getString(R.string.twitter_invite_friend_direct_msg), invitedFriend);
			// Picks the singular message for exactly one friend and the plural message for any
			// other count.
			String toastMessage = (invitedFriend.size() == 1) ? getString(R.string.invite_twitter_friend_msg)
					: getString(R.string.invite_twitter_friends_msg);
			// The application context is used because finish() closes this activity right after.
			MessageUtil.showToastInfoMessage(getApplicationContext(), toastMessage);
			finish();
		}
	}

	private void selectAll() {
		Analytics.logEvent(this, getString(R.string.click_all_on_twitter_invite_screen));
		// This does nothing until onCallback has created the adapter.
		if (inviteFriendAdapter != null) {
			inviteFriendAdapter.selectAll();
			showSelectAll();
		}
	}

	private void disSelectAll() {
		if (inviteFriendAdapter != null) {
			inviteFriendAdapter.disSelectAll();
			hideSelectAll();
		}
	}

	@Override
	public void showSelectAll() {
		isSelectAll = true;
		btnSelectAll.setImageResource(R.drawable.ico_tick_all_on);
	}

	@Override
	public void hideSelectAll() {
		isSelectAll = false;
		btnSelectAll.setImageResource(R.drawable.ico_tick_all_off);
	}

	/**
	 * Keys are fixed letters in insertion order, kept by LinkedHashMap. The values are positions
	 * in the sorted friend list, as RecyclerViewScrollCustomInterface asks.
	 */
	private HashMap<String, Integer> getIndexByAlphabet(List<Friend> friendList) {
		HashMap<String, Integer> mapIndex = new LinkedHashMap<>();
		if (friendList.size() >= MIN_SIZE_ALPHABET_SCROLL_APPEAR) {
			CharSequence[] charSequences = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
					"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
			int position = 0;
			// The position carries over from one letter to the next, so each letter starts
			// scanning where the previous one stopped.
			for (int i = 0; i < charSequences.length; i++) {
				// With i > 0, "#" always maps to 0. For the names "ann", "Bob", "carl" and four
				// more, "A" maps to 0, "B" maps to 1 because "ANN" is below "B", and "C" maps to
				// 2. Letters after the last name map to friendList.size().
				while (i > 0 && position < friendList.size()
						&& friendList.get(position).getName().toUpperCase().compareTo(charSequences[i].toString()) < 0) {
					position++;
				}
				mapIndex.put(charSequences[i].toString(), position);
			}
		}
		return mapIndex;
	}
}
