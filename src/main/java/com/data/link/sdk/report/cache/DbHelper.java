/*
 * Opens DataLink.db at schema version 1. SQLiteOpenHelper calls onCreate only when the file has no
 * schema yet, and that call creates all three tables.
 */
package com.data.link.sdk.report.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DataLink.db: sdk_event (queued events), sdk_user (user properties), sdk_data (key/value state).
 */
public final class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        super(context, "DataLink.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sdk_event (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_name TEXT, event_body TEXT, create_time INTEGER)");
        // user_key is the primary key, so each property name has one row; the CONFLICT_IGNORE
        // inserts in ReportManager rely on this.
        db.execSQL("CREATE TABLE sdk_user (user_key TEXT PRIMARY KEY, user_body TEXT, save_index INTEGER DEFAULT 0, send_index INTEGER DEFAULT 0)");
        // data_key is unique, so putData with CONFLICT_REPLACE overwrites the previous value.
        db.execSQL("CREATE TABLE sdk_data (data_key TEXT PRIMARY KEY, data_value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
