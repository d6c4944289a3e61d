/*
 * Handles incoming Parse push broadcasts by turning each payload into a system notification, and
 * keeps a local database of posted notification ids so they can all be cancelled later. onReceive
 * pulls out the JSON payload and passes its alert text and full JSON to postToDisplay. That method
 * picks the screen to open, logs an analytics event, posts a bus event when the list screen is
 * running, stores the id and posts the notification. RemoveAllNotification reads every stored id
 * back, cancels each under the same tag and empties the table.
 */
package com.cyletec.precheckin.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.cyletec.precheckin.HangApp;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.activity.HangActivity;
import com.cyletec.precheckin.activity.PreCheckInListActivity;
import com.cyletec.precheckin.activity.SearchVenuesActivity;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.util.Analytics;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomNotificationReceiver extends ParsePushBroadcastReceiver {
    private static final String TAG = "HangReceiver";
    /**
     * Tag passed to both notify and cancel; a notification can only be cancelled with the same tag
     * and id pair.
     */
    public static final String TAG_ID_NOTIFICATION = "Precheckin";
    private static HangApp hangApp;
    public static final String KEY_PRECHECKIN_ACTION = "action";

    public static final String ACTION_JOIN_PRECHECKIN = "JOIN";
    public static final String ACTION_DELETED_PRECHECKIN = "DELETE";
    public static final String ACTION_CREATED_PRECHECKIN = "PRECHECKIN";
    public static final String ACTION_UPDATE_DATE_TIME_PRECHECKIN = "EDIT_DATETIME";
    public static final String PRECHECKIN_ID_KEY = "preCheckinId";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            if (intent == null) {
                Log.d(TAG, "Receiver intent null");
            } else {
                hangApp = HangApp.getInstance();
                // Parse puts the push payload as JSON text under the com.parse.Data extra.
                String jsonData = intent.getExtras().getString("com.parse.Data");
                // The length check skips payloads of two characters or fewer, such as an empty
                // object {}.
                if (jsonData != null && !jsonData.isEmpty() && jsonData.length() > 2) {
                    Log.d(TAG, "got data " + jsonData);
                    JSONObject json = new JSONObject(jsonData);
                    // optString yields an empty string when the payload has no alert field; the
                    // second argument carries the whole JSON payload, not an id.
                    postToDisplay(context, json.optString("alert"), json.toString());
                }
            }

        } catch (JSONException e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }


    /**
     * The messageId argument is parsed as JSON and passed unchanged to the opened activity under
     * message_id, so it must hold the full payload.
     */
    public static void postToDisplay(final Context context, String message, String messageId) {
        // Casting the millisecond clock keeps only its low 32 bits, which may be negative; the
        // same value serves as the notification id, the PendingIntent request code and the stored
        // database row.
        int notificationId = (int) System.currentTimeMillis();
        Intent intentnotification = null;
        Boolean isHangActivityRunning = HangApp.getIsHangActivityRunning();
        Boolean isPrecheckinListActivityRunning = HangApp.getIsPrecheckinListActivityRunning();
        Boolean isSearchVenueActivityRunning = HangApp.getIsSearchVenueActivityRunning();


        Bundle bundle = new Bundle();
        bundle.putString("message_id", messageId);

        // With a logged-in Parse user the payload's action picks the target screen; without one,
        // tapping opens HangActivity.
        if (ParseUser.getCurrentUser() != null) {
            try {
                JSONObject jsonResponse = new JSONObject(messageId);
                String action = jsonResponse.optString(KEY_PRECHECKIN_ACTION);
                // The bus event fires for every action whenever the list screen is running, before
                // the action is examined.
                if (isPrecheckinListActivityRunning) {
                    BusEvent.postWithParam(EventKey.updateListPreCheckInsIfUsingApp.name(), bundle);
                }

                // Matching ignores case, so delete also counts; a missing action gives an empty
                // string and falls through to the list screen with no analytics event.
                if (action.equalsIgnoreCase(ACTION_DELETED_PRECHECKIN)) {
                    Analytics.logEvent(context, context.getString(R.string.receive_push_canceled_precheckin));
                    intentnotification = new Intent(context, SearchVenuesActivity.class);
                    setFlagForActivity(intentnotification, isSearchVenueActivityRunning);
                } else {
                    if (action.equalsIgnoreCase(ACTION_CREATED_PRECHECKIN)) {
                        Analytics.logEvent(context, context.getString(R.string.receive_push_for_new_friends_precheckin));
                    } else if (action.equalsIgnoreCase(ACTION_UPDATE_DATE_TIME_PRECHECKIN)) {
                        Analytics.logEvent(context, context.getString(R.string.recive_push_for_changed_preckin));
                    } else if (action.equalsIgnoreCase(ACTION_JOIN_PRECHECKIN)) {
                        Analytics.logEvent(context, context.getString(R.string.receive_push_for_joined_precheckin));
                    }
                    intentnotification = new Intent(context, PreCheckInListActivity.class);
                    setFlagForActivity(intentnotification, isPrecheckinListActivityRunning);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else {
            intentnotification = new Intent(context, HangActivity.class);
            setFlagForActivity(intentnotification, isHangActivityRunning);

        }


        intentnotification.putExtras(bundle);
        // Storing the id lets RemoveAllNotification cancel this notification later.
        insertNotification(notificationId, context);


        // Each notification uses its own request code, so FLAG_UPDATE_CURRENT does not overwrite
        // the extras of another notification's pending intent.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                context, notificationId, intentnotification, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto cancel removes the notification when it is tapped; BigTextStyle shows the full
        // message when expanded.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getResources().getString(R.string.app_title))
                .setContentText(message).setTicker(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(fullScreenPendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(TAG_ID_NOTIFICATION, notificationId, builder.build());


    }

    /**
     * When the target activity is already running, CLEAR_TOP with SINGLE_TOP finishes the
     * activities above it and delivers the intent to the existing instance instead of creating
     * another.
     */
    private static void setFlagForActivity(Intent intentnotification, Boolean isActivityRuning) {
        if (isActivityRuning) {
            intentnotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
    }


    /**
     * Column 0 is the table's only column, noti_id, so each row yields one id to cancel. An empty
     * table just closes the cursor and the database.
     */
    public static void RemoveAllNotification(Context context) {
        DataBaseNotification base = new DataBaseNotification(context);
        SQLiteDatabase db = base.getWritableDatabase();
        Cursor cur = db.query(DataBaseNotification.table_notification_name, null, null, null, null,
                null, null, null);
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            do {
                int id = cur.getInt(0);
                notificationManager.cancel(TAG_ID_NOTIFICATION, id);
            } while (cur.moveToNext());
            // The cursor is closed before the helper reopens the database to delete every row.
            try {
                cur.close();
                deletedNotificationInDatabase(base);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (cur != null) {
                cur.close();
            }
            db.close();
        }
    }

    /**
     * DELETE without a WHERE clause removes every stored id.
     */
    private static void deletedNotificationInDatabase(DataBaseNotification base) throws Exception {

        SQLiteDatabase db = base.getWritableDatabase();
        String sql = "DELETE FROM " + DataBaseNotification.table_notification_name;
        db.execSQL(sql);
        db.close();
    }

    public static void insertNotification(int notification_id, Context context) {
        DataBaseNotification base = new DataBaseNotification(context);
        ContentValues values = new ContentValues();
        values.put(DataBaseNotification.notification_id_key, notification_id);
        SQLiteDatabase db = base.getWritableDatabase();

        // insert returns the new row id, or -1 on failure, and the result is only logged.
        Log.i("Insert", String.valueOf(db.insert(DataBaseNotification.table_notification_name, null, values)));

        try {
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
