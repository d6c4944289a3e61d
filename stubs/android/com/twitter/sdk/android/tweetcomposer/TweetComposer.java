/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.tweetcomposer.TweetComposer (not served),
 * whose composer needs Twitter's app or web page. Builder.show() says in a toast and the log what
 * would be tweeted and keeps it in lastText and lastImage (for tests; the social stand-in has no
 * path to post it to).
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit {
    private static final String TAG = "TweetComposer";

    /**
     * The text and image of the last tweet shown.
     */
    public static volatile String lastText;
    public static volatile Uri lastImage;

    public static class Builder {
        private final Context context;
        private String text;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public void show() {
            lastText = text;
            lastImage = image;
            String message = "Would tweet: " + text + "\n[image " + image + "]";
            Log.i(TAG, message);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
