/*
 * Lists the comments of one pre-check-in, shows the optional title as the first row, and lets the
 * current user delete their own comments. The constructor builds the row list from the
 * pre-check-in through refreshComments and registers the adapter on the shared Otto bus.
 * onBindViewHolder offers a popup menu with a delete entry on rows the current user owns. Choosing
 * that entry runs deletedComment, which calls the API off the main thread. It then rebuilds and
 * sorts the rows from the returned pre-check-in, updates the held pre-check-in's comments and
 * posts a deleteComment event carrying it.
 */
package com.cyletec.precheckin.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.model.Comment;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.util.Analytics;
import com.cyletec.precheckin.util.DatetimeUtil;
import com.cyletec.precheckin.util.ImageUtil;
import com.cyletec.precheckin.util.ListUtil;
import com.cyletec.precheckin.util.PreCheckInUtil;
import com.cyletec.precheckin.util.StringUtil;
import com.parse.ParseUser;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

public class PeopleCommentAdapter extends RecyclerView.Adapter<PeopleCommentAdapter.ViewHolder> {

    private List<Comment> comments;

    private Bus bus = BusEvent.bus;

    private PreCheckIn preCheckIn;

    private Context context;

    public PeopleCommentAdapter(PreCheckIn preCheckIn, Context context) {
        this.preCheckIn = preCheckIn;
        // The constructor does not sort, so rows first appear in the order of preCheckIn.comments
        // after the title row; only the delete path sorts.
        this.comments = refreshComments(preCheckIn);
        this.context = context;

        bus.register(this);
    }

    @Override
    public PeopleCommentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_friend_comment, null);
        ViewHolder vh = new ViewHolder(itemLayoutView);
        return vh;
    }

    @Override
    public void onBindViewHolder(PeopleCommentAdapter.ViewHolder holder, int position) {
        final Comment comment = comments.get(position);

        // The delete menu appears only when the pre-check-in is not old, a user is logged in, that
        // user owns the comment and the comment has an objectId to send to the API.
        // refreshComments sets no objectId on the title row it builds.
        if (!PreCheckInUtil.isOldPreCheckIn(preCheckIn) && ParseUser.getCurrentUser() != null
                && comment.owner.parse_user_id.equals(ParseUser.getCurrentUser().getObjectId())
                && !StringUtil.isStringNullOrEmpty(comment.objectId)) {

            holder.commentExpandButton.setVisibility(View.VISIBLE);
            holder.commentExpandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(context, view);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean status = false;
                            switch (item.getItemId()) {
                                case R.id.delete_comment:
                                    // The comment used here is the row captured at bind time, so
                                    // the deletion targets the row whose button was pressed.
                                    deletedComment(comment);
                                    status = true;
                                    break;
                            }
                            // Returns true only for the delete item, which marks the click as
                            // handled; any other item is reported as unhandled.
                            return status;
                        }
                    });
                    // Inflating the Popup using xml file
                    popup.inflate(R.menu.menu_expand_comment_button);
                    // Showing the PopupMenu
                    popup.show();

                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            holder.commentExpandButton.setVisibility(View.INVISIBLE);
        }

        ImageUtil.picassoLoadCircleImage(holder.commentImage, comment.owner.avatar, R.drawable.avatar_default);

        holder.commentName.setText(comment.owner.name);

        holder.commentDate.setText(DatetimeUtil.formatDateTimeForComment(comment.createdAt));
        holder.commentContent.setText(comment.message);

        // hide separation line of last comment
        if (position == comments.size() - 1)
            holder.commentSeparation.setVisibility(View.INVISIBLE);
        else
            holder.commentSeparation.setVisibility(View.VISIBLE);

    }

    /**
     * Returns a new list. The title row comes first when optionalTitle is non-empty, using the
     * pre-check-in's owner and createdAt, followed by every comment. comments must be non-null,
     * or addAll throws.
     */
    private List<Comment> refreshComments(PreCheckIn preCheckIn) {
        List<Comment> newComments = new ArrayList<>();

        if (!StringUtil.isStringNullOrEmpty(preCheckIn.optionalTitle)) {
            Comment comment = new Comment();
            comment.owner = preCheckIn.owner;
            comment.message = preCheckIn.optionalTitle;
            comment.createdAt = preCheckIn.createdAt;
            newComments.add(comment);
        }

        newComments.addAll(preCheckIn.comments);

        return newComments;
    }

    private void deletedComment(final Comment comment) {

        Analytics.logEvent(context, context.getString(R.string.click_deleted_comment_on_pc_detail));

        // The API call runs in doInBackground on a worker thread. onPostExecute runs on the main
        // thread, where the list and views may be changed.
        new AsyncTask<Void, PreCheckIn, PreCheckIn>() {

            @Override
            protected PreCheckIn doInBackground(Void... voids) {
                PreCheckInAPI preCheckInAPI = new PreCheckInAPI();

                return preCheckInAPI.deleteComment(preCheckIn.id, comment.objectId);
            }

            @Override
            protected void onPostExecute(PreCheckIn preCheckIn) {
                super.onPostExecute(preCheckIn);
                // A null result, or one with null comments, leaves the rows and the held
                // pre-check-in as they were, and no event is posted.
                if (preCheckIn != null && preCheckIn.comments != null) {

                    PeopleCommentAdapter.this.comments.clear();
                    // Rebuilds from the returned pre-check-in, so the title row comes from that
                    // object's optionalTitle.
                    comments = refreshComments(preCheckIn);

                    // Sorting covers the whole list, including the title row, which carries the
                    // pre-check-in's createdAt.
                    ListUtil.sortCommentListByDateTime(comments);

                    // Copies the new comment list into the adapter's own pre-check-in, which is
                    // the object the event below carries, so subscribers see the list without the
                    // deleted comment.
                    PeopleCommentAdapter.this.preCheckIn.comments = preCheckIn.comments;

                    notifyDataSetChanged();

                    BusEvent.postWithParam(EventKey.deleteComment.name(), PeopleCommentAdapter.this.preCheckIn);
                }
            }
        }.execute();

    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageButton commentExpandButton;
        public ImageView commentImage;
        public TextView commentName;
        public TextView commentDate;
        public TextView commentContent;
        public View commentSeparation;


        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            commentExpandButton = (ImageButton) itemLayoutView.findViewById(R.id.comment_expand_button);
            commentImage = (ImageView) itemLayoutView.findViewById(R.id.comment_image);
            commentName = (TextView) itemLayoutView.findViewById(R.id.comment_name);
            commentDate = (TextView) itemLayoutView.findViewById(R.id.comment_date);
            commentContent = (TextView) itemLayoutView.findViewById(R.id.comment_content);
            commentSeparation = itemLayoutView.findViewById(R.id.comment_separation);
        }
    }
}
