/*
 * Lists the users who joined a pre-check-in, marks the host's row and shows a notice on rows when
 * the host is the only entry. The host is recognised by comparing each user's parse_user_id with
 * that of the owner given to the constructor.
 */
package com.cyletec.precheckin.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.model.User;
import com.cyletec.precheckin.util.ImageUtil;
import com.parse.ParseUser;

import java.util.List;

public class PeoplePreCheckInAdapter extends RecyclerView.Adapter<PeoplePreCheckInAdapter.ViewHolder> {

    private List<User> followers;
    private User owner;

    public PeoplePreCheckInAdapter(List<User> followers, User owner) {
        this.followers = followers;
        this.owner = owner;
    }

    @Override
    public PeoplePreCheckInAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_friend_joined, parent, false);
        ViewHolder vh = new ViewHolder(itemLayoutView);
        return vh;
    }

    @Override
    public void onBindViewHolder(PeoplePreCheckInAdapter.ViewHolder holder, int position) {

        User user = followers.get(position);
        // The host row gets a " (host)" suffix and its own color. Every other row resets both text
        // and color, because a recycled holder keeps what an earlier bind set.
        if (user.parse_user_id.equals(owner.parse_user_id)) {
            holder.userName.setText(user.name + " (host)");
            holder.userName.setTextColor(Color.parseColor("#FF0068"));

        } else {
            holder.userName.setText(user.name);
            holder.userName.setTextColor(Color.parseColor("#434445"));
        }
        ImageUtil.picassoLoadCircleImage(holder.imageURL, followers.get(position).avatar, R.drawable.avatar_default);

        // The notice shows only when the logged-in user is the owner and the list holds exactly
        // one user. Otherwise GONE removes it from the layout, and with no logged-in user it is
        // always hidden.
        if (ParseUser.getCurrentUser() != null && owner.parse_user_id.equals(ParseUser.getCurrentUser().getObjectId())
                && followers.size() == 1)
            holder.listCheckInsNotification.setVisibility(View.VISIBLE);
        else
            holder.listCheckInsNotification.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return followers.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView userName;
        public ImageView imageURL;
        public TextView listCheckInsNotification;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            userName = (TextView) itemLayoutView.findViewById(R.id.joinedFriendName);
            imageURL = (ImageView) itemLayoutView.findViewById(R.id.joinedFriendImage);
            listCheckInsNotification = (TextView) itemLayoutView.findViewById(R.id.listCheckInsNotification);
        }
    }
}
