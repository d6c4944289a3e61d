/*
 * Lists users, each with a tick, to choose who a privacy setting covers, and holds the ticked rows
 * as positions in a SparseBooleanArray. Rows for users who already joined are drawn with a fixed
 * mark and made unclickable, and disSelectAll leaves their entries in place. Clicks go from
 * ViewHolder.onClick to onViewHolderClicked, which toggles the row and tells the
 * PrivacySettingListener whether every row is ticked. getSelectedUser maps ticked positions back
 * to User objects.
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
import com.cyletec.precheckin.model.User;
import com.cyletec.precheckin.util.ImageUtil;
import com.cyletec.precheckin.view.RecyclerViewScrollCustomInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrivacySettingAdapter extends RecyclerView.Adapter<PrivacySettingAdapter.ViewHolder> implements IClickListener, RecyclerViewScrollCustomInterface {
    private List<User> userList;
    private SparseBooleanArray selectedItems;
    private HashMap mapIndex;
    private PrivacySettingListener listener;
    /**
     * Holds the parse_user_ids of joined users. It is filled only when a selected list is given,
     * so with a null selected list no user counts as joined.
     */
    private List<String> joinedUserIds = new ArrayList<String>();
    private List<User> joinedUserList;

    public PrivacySettingAdapter(HashMap<String, Integer> mapIndex, PrivacySettingListener privacySettingListener, List<User> userList, List<User> joinedUserList, List<User> selectedUserList) {
        this.mapIndex = mapIndex;
        this.listener = privacySettingListener;
        selectedItems = new SparseBooleanArray();
        this.userList = userList;
        this.joinedUserList = joinedUserList;

        // A null selected list ticks every row. The listener must already be set at this point,
        // because selectUser calls it.
        if (selectedUserList == null)
            selectAll();
        else {
            selectUser(selectedUserList);
            if (joinedUserList != null && joinedUserList.size() > 0) {
                for (User user: joinedUserList)
                    joinedUserIds.add(user.parse_user_id);
            }
        }

    }

    @Override
    public PrivacySettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.privacy_setting_item, parent, false);
        PrivacySettingAdapter.ViewHolder viewHolder = new PrivacySettingAdapter.ViewHolder(v, this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PrivacySettingAdapter.ViewHolder holder, int position) {
        User user = userList.get(position);

        holder.friendName.setText(user.name);
        ImageUtil.picassoLoadCircleImage(holder.imgProfile, user.avatar, R.drawable.avatar_default);
        // A joined row shows the off tick whatever its selection and cannot be clicked. The early
        // return skips the normal tick and the clickable reset below.
        if (joinedUserList!= null && joinedUserIds.contains(user.parse_user_id)) {
            holder.imgTick.setImageResource(R.drawable.ico_tick_off);
            holder.rootView.setClickable(false);
            return;
        }
        holder.imgTick.setImageResource(isSelected(position) ? R.drawable.ico_smalltick_filter : R.drawable.dot_gray);
        // Resets clickability, because a recycled holder may come from a joined row.
        holder.rootView.setClickable(true);
    }

    @Override
    public void onViewHolderClicked(int pos) {
        toggleSelection(pos);
        notifyItemChanged(pos);
        // Counts stored positions, which equals the number of ticked rows because only true
        // entries are kept.
        if (selectedItems.size() == userList.size())
            listener.showSelectAll();
        else
            listener.hideSelectAll();
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imgProfile, imgTick;
        private TextView friendName;
        private IClickListener listener;
        private View rootView;

        public ViewHolder(View v, IClickListener listener) {
            super(v);
            this.listener = listener;
            friendName = (TextView) v.findViewById(R.id.txtFriendName);
            imgProfile = (ImageView) v.findViewById(R.id.imgProfilePicture);
            imgTick = (ImageView) v.findViewById(R.id.friend_img_tick);
            rootView = v;
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onViewHolderClicked(getPosition());
        }
    }

    public void selectAll() {
        for (int i = 0; i < userList.size(); i++) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    public void disSelectAll() {
        for (int i = 0; i < userList.size(); i++) {
            // Joined users keep their entry, so after this call they can still appear in
            // getSelectedItems and getSelectedUser.
            if (!joinedUserIds.contains(userList.get(i).parse_user_id))
                selectedItems.delete(i);
        }
        notifyDataSetChanged();
    }

    public List<Integer> getSelectedItems() {
        List<Integer> items =
                new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public boolean isSelected(int position) {
        return getSelectedItems().contains(position);
    }

    public void toggleSelection(int position) {
        // Only true values are ever put, so get returns true whenever the key is present. When the
        // key is absent, get falls back to isSelected, which is false in that case, so the row
        // becomes ticked.
        if (selectedItems.get(position, isSelected(position))) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
    }

    public List<User> getSelectedUser() {
        List<User> items =
                new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            // Each key must be a valid index into userList. Joined users are included whenever
            // their entry is set.
            items.add(userList.get(selectedItems.keyAt(i)));
        }
        return items;
    }

    private void selectUser(List<User> userList) {
        List<String> userIds = new ArrayList<>();
        for (User user : userList) {
            userIds.add(user.parse_user_id);
        }
        // Matches by parse_user_id, so a selected user who is not in userList ties to no row and
        // is ignored.
        for (int i = 0; i < this.userList.size(); i++) {
            if (userIds.contains(this.userList.get(i).parse_user_id)) {
                selectedItems.put(i, true);
            } else {
                selectedItems.delete(i);
            }
        }
        // Compares the argument's size, not the matched count. For example, with 5 users and a
        // 5-entry argument the select-all control is shown even if some entries matched no row.
        if (userList.size() == this.userList.size()) {
            listener.showSelectAll();
        } else {
            listener.hideSelectAll();
        }
    }

    /**
     * mapIndex is stored as a raw HashMap and returned here under the typed signature.
     */
    @Override
    public HashMap<String, Integer> getMapIndex() {
        return mapIndex;
    }

    public interface PrivacySettingListener {
        void showSelectAll();

        void hideSelectAll();
    }
}
