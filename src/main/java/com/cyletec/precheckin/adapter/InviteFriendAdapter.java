/*
 * Shows a list of friends the user can tick for an invitation, and keeps the ticked rows as
 * adapter positions in a SparseBooleanArray. A row click goes from ViewHolder.onClick to
 * onViewHolderClicked. That method toggles the position, redraws only that row and tells the
 * AddFriendActivityListener whether every row is now ticked. selectAll and disSelectAll change the
 * whole set and redraw everything, and getSelectedFriendList turns the ticked positions into
 * friend ids. Positions are indexes into the friendList given to the constructor, so that list
 * must keep its order and size while selections are held.
 */
package com.cyletec.precheckin.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.model.Friend;
import com.cyletec.precheckin.util.ImageUtil;
import com.cyletec.precheckin.view.RecyclerViewScrollCustomInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InviteFriendAdapter extends RecyclerView.Adapter<InviteFriendAdapter.ViewHolder> implements IClickListener, RecyclerViewScrollCustomInterface {

    private List<Friend> friendList;
    /**
     * Holds only true entries: a ticked position is put and an unticked one is deleted, so size()
     * equals the number of ticked rows.
     */
    private SparseBooleanArray selectedItems;
    private HashMap<String, Integer> mMapIndex;
    private AddFriendActivityListener listener;

    public InviteFriendAdapter(List<Friend> friendList, AddFriendActivityListener addFriendListener, HashMap<String, Integer> mapIndex) {
        this.friendList = friendList;
        this.listener = addFriendListener;
        mMapIndex = mapIndex;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public InviteFriendAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_friend_item, parent, false);
        return new InviteFriendAdapter.ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Friend f = friendList.get(position);
        holder.draw(f, isSelected(position));
    }


    @Override
    public void onViewHolderClicked(int pos) {
        toggleSelection(pos);
        notifyItemChanged(pos);
        // Since only ticked positions are stored, comparing counts tells whether every row is
        // ticked. For example, with 3 friends and rows 0 and 2 ticked, clicking row 1 makes the
        // size 3 and showSelectAll is called.
        if (selectedItems.size() == friendList.size())
            listener.showSelectAll();
        else
            listener.hideSelectAll();
    }

    @Override
    public int getItemCount() {
        return friendList.size();
    }


    public void selectAll() {
        for (int i = 0; i < friendList.size(); i++) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    public void disSelectAll() {
        for (int i = 0; i < friendList.size(); i++) {
            selectedItems.delete(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Keys come back in ascending position order, because SparseBooleanArray keeps its keys
     * sorted.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items =
                new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Builds the whole selected list on each call, so every bind makes a pass over the selection.
     */
    public boolean isSelected(int position) {
        return getSelectedItems().contains(position);
    }

    /**
     * A false value is never stored, so deleting the key and holding false mean the same thing
     * here.
     */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);

        } else {
            selectedItems.put(position, true);
        }
    }

    public List<String> getSelectedFriendList() {
        List<String> items =
                new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            // Each key must still be a valid index into friendList, or get throws.
            items.add(friendList.get(selectedItems.keyAt(i)).getId());
        }
        return items;
    }

    /**
     * Returns the same map object the constructor received.
     */
    @Override
    public HashMap<String, Integer> getMapIndex() {
        return mMapIndex;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView friendName;
        public ImageView imgProfile;
        public ImageView imgTick;

        private IClickListener listener;

        public ViewHolder(View v, IClickListener listener) {
            super(v);
            this.listener = listener;

            friendName = (TextView) v.findViewById(R.id.friend_name);
            imgProfile = (ImageView) v.findViewById(R.id.imgProfilePicture);
            imgTick = (ImageView) v.findViewById(R.id.friend_img_tick);
            v.setOnClickListener(this);
        }


        private void draw(Friend f, Boolean selected) {
            friendName.setText(f.getName());
            ImageUtil.picassoLoadCircleImage(imgProfile, f.getProfile_image_url(), R.drawable.avatar_default);
            imgTick.setImageResource(selected ? R.drawable.ico_smalltick_filter : R.drawable.dot_gray);
        }

        @Override
        public void onClick(View view) {
            // The position reported is the key that the adapter toggles and redraws.
            listener.onViewHolderClicked(getPosition());
        }
    }

    public interface AddFriendActivityListener {
        void showSelectAll();

        void hideSelectAll();
    }
}
