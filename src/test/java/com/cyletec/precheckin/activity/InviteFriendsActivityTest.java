/*
 * Drives the invite-friends screen as an account signed in with Twitter against the reset stub
 * server, checking which followers it lists, what its invite button sends and how its side index
 * scrolls the list. Each test resets the server and opens the screen through openInviteScreen.
 * rowNames and row then read the RecyclerView's attached children, so only rows laid out on screen
 * are seen. Sent messages are read back from the direct_messages array in Accounts.socialRecords.
 */
package com.cyletec.precheckin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyletec.precheckin.Accounts;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.host.Phone;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Inviting Twitter followers who don't use the app, by direct message. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {

    @Test
    public void listsTheFollowersWhoDontUseTheAppFromAToZ() throws Exception {
        Accounts.resetServer();
        // Signing two other handles in first makes them app users, so they must drop out of the
        // list; logging out after each leaves only the session that openInviteScreen opens.
        Accounts.signInWithTwitter("bob");
        ParseUser.logOut();
        Accounts.signInWithTwitter("carol");
        ParseUser.logOut();
        Phone phone = openInviteScreen("alice");

        assertEquals(Arrays.asList("Erin Evans", "Frank Ford"), rowNames(phone.current()));
        assertTrue(phone.texts().contains("All (2)"));
    }

    @Test
    public void sendsADirectMessageToEachSelectedFollowerAndNothingWithoutOne() throws Exception {
        Accounts.resetServer();
        Phone phone = openInviteScreen("alice");
        Activity invite = phone.current();

        // The first click comes with nothing selected, so the message must show and the screen
        // must stay open rather than send an empty invite.
        invite.findViewById(R.id.btnInvite).performClick();
        phone.settle(1000, 5000);
        assertTrue(phone.texts().contains(invite.getString(R.string.invite_twitter_no_selected_msg)));
        assertFalse(invite.isFinishing());

        row(invite, "Erin Evans").performClick();
        row(invite, "Frank Ford").performClick();
        invite.findViewById(R.id.btnInvite).performClick();
        phone.settle(2000, 10000);

        // isDestroyed is accepted as well, because the settle may already have carried the finish
        // through to destruction.
        assertTrue(invite.isFinishing() || invite.isDestroyed());
        JSONArray sent = new JSONObject(Accounts.socialRecords()).getJSONArray("direct_messages");
        List<String> to = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            assertEquals("alice_archer", sent.getJSONObject(i).getString("from"));
            to.add(sent.getJSONObject(i).getString("to"));
        }
        // Sorting makes the check independent of the order in which the messages went out.
        Collections.sort(to);
        assertEquals(Arrays.asList("erin_evans", "frank_ford"), to);
    }

    /** A short screen, so that the list of seven can scroll. */
    @Test
    @Config(qualifiers = "h300dp")
    public void theIndexJumpsToTheFirstFollowerOfALetter() throws Exception {
        Accounts.resetServer();
        Phone phone = openInviteScreen("zoe");
        RecyclerView list = (RecyclerView) phone.current().findViewById(R.id.rv_friend_list);

        // The index lists #, A..Z down the list's right edge; C is the fourth key.
        float slot = list.getHeight() / 27f;
        long now = SystemClock.uptimeMillis();
        // The list's height is split into 27 slots, # plus A to Z, and slot * 3.5 is the middle of
        // the fourth slot. For example, a 270 px list gives 10 px slots and a touch at y = 35; x =
        // width - 2 lands on the right-edge index.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() - 2, slot * 3.5f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, list.getWidth() - 2, slot * 3.5f, 0));
        phone.settle(500, 5000);

        // After the jump, the first laid-out row must be the first follower under C.
        assertEquals("Carol Chen", rowNames(phone.current()).get(0));
    }

    private static Phone openInviteScreen(String twitterHandle) {
        Phone phone = Accounts.signInWithTwitter(twitterHandle);
        // The new screen starts from whichever activity sign-in left current, so it sits on top of
        // the signed-in stack.
        phone.start(new Intent(phone.current(), InviteFriendsActivity.class));
        return phone;
    }

    private static List<String> rowNames(Activity invite) {
        RecyclerView list = (RecyclerView) invite.findViewById(R.id.rv_friend_list);
        List<String> names = new ArrayList<>();
        // Only attached children are read, so the names are the ones on screen after layout, not
        // the adapter's whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.friend_name)).getText().toString());
        }
        return names;
    }

    private static View row(Activity invite, String name) {
        RecyclerView list = (RecyclerView) invite.findViewById(R.id.rv_friend_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.friend_name)).getText().toString())) {
                return row;
            }
        }
        // A missing row fails the test with its name instead of returning null, which would only
        // fail later as a NullPointerException.
        throw new AssertionError("no row " + name);
    }
}
