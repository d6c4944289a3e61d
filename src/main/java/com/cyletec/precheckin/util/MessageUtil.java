/*
 * Small UI helpers that show toasts or put a message in a TextView.
 */
package com.cyletec.precheckin.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MessageUtil {

    /**
     * The toast is created with LENGTH_SHORT and cancelled after duration milliseconds, so the
     * time can be cut short but not lengthened; the Handler binds to the calling thread's Looper,
     * so call this from the main thread.
     */
    public static Toast showToastMessage(final Activity self, String msg, final int duration) {
        final Toast toast = Toast.makeText(self, msg, Toast.LENGTH_SHORT);
        toast.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, duration);
        return toast;
    }

    public static void showToastMessage(View view, int messageId, int lengthPeriod) {
        // The view must belong to an Activity context, or this cast throws ClassCastException.
        Activity self = (Activity) view.getContext();
        Toast.makeText(self, getMessage(view, messageId), lengthPeriod).show();
    }

    public static String getMessage(View view, int messageId) {
        return view.getResources().getString(messageId);
    }


    public static void showToastInfoMessage(Context self, String message) {
        Toast.makeText(self, message, Toast.LENGTH_LONG).show();
    }

    public static void showTextViewMessage(TextView txtView,String message){
        txtView.setText(message);
        txtView.setVisibility(View.VISIBLE);
    }
}
