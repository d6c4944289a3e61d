/*
 * SQLiteOpenHelper for the local temp.db file, whose single table noti holds integer ids of posted
 * notifications so they can be cancelled together later. onCreate builds that table on first open;
 * the schema is at version 1 and onUpgrade changes nothing.
 */
package com.cyletec.precheckin.notification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseNotification extends SQLiteOpenHelper {
    public static String table_notification_name = "noti";
    public static String notification_id_key = "noti_id";


    public DataBaseNotification(Context context) {
        super(context, "temp.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String sql = "create table "
                + table_notification_name + " ( "
                + notification_id_key + " integer not null" + ");";
        db.execSQL(sql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
