/*
 * Asks the user either to follow the app's Twitter account or to like its Facebook page, chosen by
 * the userType stored on the current Parse user. Twitter users get a follow button that builds a
 * twitter4j client from the user's linked auth data and sends a follow request in the background,
 * closing the dialog on success. Everyone else sees a Facebook LikeView bound to the page id from
 * resources. onCreateDialog makes the dialog untitled and lets back or an outside touch close it.
 */
package com.cyletec.precheckin.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.repository.user.ParseUserKey;
import com.cyletec.precheckin.requestObject.AuthData;
import com.cyletec.precheckin.service.UserType;
import com.cyletec.precheckin.util.ParseUtil;
import com.facebook.share.widget.LikeView;
import com.parse.ParseUser;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class LikeAppPageDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_like_social, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Get current user type
        ParseUser currentUser = ParseUser.getCurrentUser();
        LikeView likeView = (LikeView) view.findViewById(R.id.likeView);
        Button followView = (Button) view.findViewById(R.id.followView);
        TextView content = (TextView) view.findViewById(R.id.content);
        // The comparison ignores case, so a stored "twitter" or "Twitter" both match TWITTER; any
        // other value takes the Facebook branch.
        if(currentUser.getString(ParseUserKey.userType.name()).equalsIgnoreCase(UserType.TWITTER.name())){
            content.setText(getString(R.string.follow_twitter_content));
            // INVISIBLE rather than GONE keeps the hidden view's space in the layout, so both
            // branches take up the same room.
            likeView.setVisibility(View.INVISIBLE);
            followView.setVisibility(View.VISIBLE);
            followView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    followAppOnTwitter();
                }
            });
        } else{
            // Set content
            content.setText(getString(R.string.like_facebook_content));
            followView.setVisibility(View.INVISIBLE);
            likeView.setVisibility(View.VISIBLE);

            // Box-count style with the count inline and right-aligned; the liked object is the
            // page id from resources, given as an Open Graph object.
            likeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);
            likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
            likeView.setHorizontalAlignment(LikeView.HorizontalAlignment.RIGHT);
            likeView.setObjectIdAndType(getString(R.string.facebook_page_id), LikeView.ObjectType.OPEN_GRAPH);
        }
    }

    private void followAppOnTwitter(){
        AuthData authData = new AuthData();
        try {
            // Reads ParseUser's non-public getAuthData() by reflection, so this depends on that
            // method's name and type. If anything fails, the empty AuthData created above is used.
            Method getAuthData = ParseUser.class.getDeclaredMethod("getAuthData");
            getAuthData.setAccessible(true);
            // The returned map is wrapped in a JSONObject so ParseUtil.toAuthData can read the
            // token and consumer values from it.
            JSONObject parseAuthData = new JSONObject((Map) getAuthData.invoke(ParseUser.getCurrentUser()));
            authData = ParseUtil.toAuthData(parseAuthData);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Construct new twitter
        ConfigurationBuilder builder = new ConfigurationBuilder();
        // In OAuth the access token and secret stand for the user, and the consumer key and secret
        // stand for the app; debug logging is switched on for this client.
        Configuration conf = builder.setOAuthAccessToken(authData.getAuthToken())
                .setOAuthAccessTokenSecret(authData.getAuthTokenSecret())
                .setOAuthConsumerKey(authData.getConsumerKey())
                .setOAuthConsumerSecret(authData.getConsumerSecret())
                .setDebugEnabled(true)
                .build();
        final Twitter twitter = new TwitterFactory(conf).getInstance();
        // Read on the main thread and captured as final so the background task can use it.
        final String screenName = getString(R.string.twitter_screen_name);
        // The follow request runs off the main thread. The dialog is dismissed only on success;
        // on failure the error is printed and the dialog stays open.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // createFriendship makes a network call, which Android does not allow on the
                    // main thread; any exception is turned into false.
                    twitter.createFriendship(screenName);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean followed) {
                // Close this Dialog
                if (followed && isAdded()) {
                    dismiss();
                }
            }
        }.execute();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // No title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //allow to cancel dialog
        dialog.setCancelable(true);
        // Allow touch outside to cancel this dialog
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
