/*
 * Launches the app on a freshly reset server with no linked account, then checks that the sign-in
 * buttons and the terms text show, that the current Parse installation's channels list holds the
 * expected entry, and that the install counter in shared preferences reads one.
 */
package com.cyletec.precheckin;

import android.content.Context;
import android.view.View;

import com.cyletec.precheckin.activity.HangActivity;
import com.cyletec.precheckin.host.Phone;
import com.cyletec.precheckin.location.TrackingUserLocationService;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSignInWithParseAndPushReadyAndCountsTheLaunch() throws Exception {
        Accounts.resetServer();
        Phone phone = new Phone(TrackingUserLocationService.class);

        // The cast holds only if the launch ends on the sign-in activity; any other first screen
        // fails here with a ClassCastException before the checks run.
        HangActivity signIn = (HangActivity) phone.launch();

        // Nobody is linked, so the server's answer shows the sign-in buttons and the terms line.
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.layout_login_buttons).getVisibility());
        assertTrue(phone.texts().contains("Terms of Service and Privacy Policy"));
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains(""));
        // One launch against a reset server must leave the count at exactly 1; getInt falls back
        // to 0 when the key was never written, so a missing write also fails.
        assertEquals(1, RuntimeEnvironment.getApplication()
                .getSharedPreferences(HangApp.PREFERENCES_COUNT_INSTALLATION, Context.MODE_PRIVATE).getInt("count", 0));
    }
}
