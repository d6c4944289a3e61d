package com.cyletec.precheckin;

import android.app.Activity;

import com.cyletec.precheckin.activity.HangActivity;
import com.cyletec.precheckin.activity.HelloActivity;
import com.cyletec.precheckin.host.Phone;
import com.cyletec.precheckin.location.TrackingUserLocationService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tests' access to the stub server (127.0.0.1:1337, started by stubs/server/start.sh) and to a
 * person signed in through the app's own sign-in screen.
 */
public class Accounts {
    public static final String SERVER = "http://127.0.0.1:1337";

    /** Forgets every user and everything stored, so that roster accounts sign in as new. */
    public static void resetServer() throws Exception {
        call("POST", "/test/reset");
    }

    /** What the social stand-in recorded (direct messages, follows, shares), as JSON text. */
    public static String socialRecords() throws Exception {
        return call("GET", "/social/records");
    }

    /** Opens the app and taps "Sign in with Facebook" as the roster account; returns the phone. */
    public static Phone signInWithFacebook(String handle) {
        System.setProperty("standin.facebook.account", handle);
        return signIn(R.id.btn_signin_facebook);
    }

    /** Opens the app and taps "Sign in with Twitter" as the roster account; returns the phone. */
    public static Phone signInWithTwitter(String handle) {
        System.setProperty("standin.twitter.account", handle);
        return signIn(R.id.btn_signin_twitter);
    }

    /** A new person's first screen is Hello: taps its button on to the list. */
    public static void pastHello(Phone phone) {
        if (phone.current() instanceof HelloActivity) {
            phone.current().findViewById(R.id.btn_understand).performClick();
            phone.settle(3000, 30000);
        }
    }

    private static Phone signIn(int button) {
        Phone phone = new Phone(TrackingUserLocationService.class);
        Activity activity = phone.launch();
        if (activity instanceof HangActivity) {
            activity.findViewById(button).performClick();
            phone.settle(3000, 30000);
        }
        return phone;
    }

    static String call(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
