/*
 * Owns DataLink.db through DbHelper and does the SDK's storage and upload work. It keeps a
 * key/value table for state, a user-property table whose save_index counts changes, and an event
 * queue. A fixed-delay task on the shared event thread uploads that queue in batches of up to 50,
 * and an hourly task trims it. context and dbHelper must be set before any method touches the
 * database. An upload claims canSend, posts on an HTTP pool thread and releases canSend from the
 * response callback, and resetState cancels both tasks and closes the database.
 */
package com.data.link.sdk.report.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataLink.db access: key/value state, user properties, and the upload of stored events.
 */
public final class ReportManager {

    public static final String UPLOAD_URL = "https://api.example/api/event/upload";
    public static final int SEND_BATCH = 50;
    /**
     * With a fixed delay, the first upload comes 15 s after scheduling, then each one 15 s after
     * the previous run ends.
     */
    public static final long SEND_INTERVAL_SECONDS = 15;
    public static final long CLEAN_INTERVAL_HOURS = 1;
    /**
     * Seven days in ms, which is 604,800,000.
     */
    public static final long KEEP_MILLIS = TimeUnit.DAYS.toMillis(7);
    public static final int MAX_EVENTS = 10000;

    public Context context;
    public DbHelper dbHelper;
    /** True while no upload is in flight. */
    public final AtomicBoolean canSend = new AtomicBoolean(true);
    private volatile ScheduledFuture<?> sendTask;
    private volatile ScheduledFuture<?> cleanTask;

    /**
     * Counts matching rows instead of reading the value, so a key stored with a null value still
     * counts as present.
     */
    public boolean hasDataKey(String key) {
        return DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "sdk_data", "data_key=?", new String[]{key}) > 0;
    }

    public String getData(String key) {
        try (Cursor cursor = dbHelper.getReadableDatabase().query("sdk_data", new String[]{"data_value"},
                "data_key=?", new String[]{key}, null, null, null)) {
            // Returns null for a missing key and also for a stored null; hasDataKey tells the two
            // apart.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void putData(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("data_key", key);
        values.put("data_value", value);
        dbHelper.getWritableDatabase().insertWithOnConflict("sdk_data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Adds 1 to the stored number (absent counts as 0), stores and returns it.
     */
    public long incrementCounter(String key) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // beginTransaction takes an exclusive lock, so no other writer can change the value
        // between the read and the write below.
        db.beginTransaction();
        try {
            String current = getData(key);
            // Example: a stored "41" becomes 42. A value that is not a number makes parseLong
            // throw, which skips setTransactionSuccessful, so the transaction rolls back.
            long value = (StringUtil.isEmpty(current) ? 0L : Long.parseLong(current)) + 1;
            putData(key, String.valueOf(value));
            db.setTransactionSuccessful();
            return value;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * "set" stores the value and advances save_index, so the next event carries it; "set_once"
     * stores it only when the key has no value yet.
     */
    public void saveUserProperty(String type, String key, String body) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_key", key);
        values.put("user_body", body);
        // A new row starts with save_index 1 and send_index 0.
        values.put("save_index", 1);
        values.put("send_index", 0);
        if ("set_once".equals(type)) {
            // CONFLICT_IGNORE leaves an existing row untouched, so only the first set_once value
            // is kept.
            db.insertWithOnConflict("sdk_user", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else if ("set".equals(type)) {
            db.beginTransaction();
            try {
                // Example: an existing row with save_index 3 gets the new body and index 4. When
                // no row exists, the update changes nothing and the insert below creates the row
                // with index 1. A type other than set or set_once writes nothing.
                db.execSQL("UPDATE sdk_user SET user_body=?, save_index=save_index+1 WHERE user_key=?", new Object[]{body, key});
                db.insertWithOnConflict("sdk_user", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public ArrayList<UserPropertyRecord> loadUserProperties() {
        ArrayList<UserPropertyRecord> records = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().query("sdk_user",
                new String[]{"user_key", "user_body", "save_index"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                records.add(new UserPropertyRecord(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
            }
        }
        return records;
    }

    public static JSONObject buildUserPropsJson(ArrayList<UserPropertyRecord> records) throws JSONException {
        JSONObject json = new JSONObject();
        for (UserPropertyRecord record : records) {
            // Only the body's user_props_key field is taken. A body without it puts null, which
            // leaves that key out, and a body that is not JSON throws and stops the whole build.
            json.put(record.key, new JSONObject(record.body).opt("user_props_key"));
        }
        return json;
    }

    public void scheduleSend() {
        ReportExecutor scheduler = ExecutorHolder.instance;
        scheduler.ensureExecutor();
        // The future is kept so that resetState can cancel it.
        sendTask = scheduler.executor.scheduleWithFixedDelay(() -> sendData("send_type_TIMER"),
                SEND_INTERVAL_SECONDS, SEND_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public void scheduleClean() {
        ReportExecutor scheduler = ExecutorHolder.instance;
        scheduler.ensureExecutor();
        // An initial delay of 0 runs a clean as soon as the event thread is free, then one an hour
        // after each run ends.
        cleanTask = scheduler.executor.scheduleWithFixedDelay(this::cleanEvents, 0, CLEAN_INTERVAL_HOURS, TimeUnit.HOURS);
    }

    /**
     * Deletes events stored more than 7 days ago and keeps at most the newest 10000.
     */
    public void cleanEvents() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int old = db.delete("sdk_event", "create_time<?",
                    new String[]{String.valueOf(System.currentTimeMillis() - KEEP_MILLIS)});
            // Keeps the 10,000 highest ids, which are the newest because _id is AUTOINCREMENT;
            // with 10,050 rows, the 50 lowest ids are deleted.
            int over = db.delete("sdk_event", "_id NOT IN (SELECT _id FROM sdk_event ORDER BY _id DESC LIMIT ?)",
                    new String[]{String.valueOf(MAX_EVENTS)});
            Logger.logIfEnabled(Log.DEBUG, "[sdk] clean events: expired=" + old + ", over limit=" + over);
        } catch (Exception e) {
            Logger.logException("Clean events error", e);
        }
    }

    /**
     * Uploads the oldest stored events, at most 50, and deletes them once the collector answers
     * 2xx. Only one upload runs at a time.
     */
    public void sendData(String type) {
        // Only one caller can move canSend from true to false; a timer tick that arrives while an
        // upload is in flight returns here and does nothing.
        if (dbHelper == null || !canSend.compareAndSet(true, false)) return;
        boolean posted = false;
        try {
            ArrayList<EventRecord> records = new ArrayList<>();
            try (Cursor cursor = dbHelper.getReadableDatabase().query("sdk_event", new String[]{"_id", "event_body"},
                    null, null, null, null, "_id", String.valueOf(SEND_BATCH))) {
                while (cursor.moveToNext()) {
                    records.add(new EventRecord(cursor.getLong(0), cursor.getString(1)));
                }
            }
            // With an empty queue, the finally below restores canSend because posted is still
            // false.
            if (records.isEmpty()) return;
            // The highest id in the batch bounds the delete, so events stored while the request
            // runs have larger ids and are kept.
            final long lastId = records.get(records.size() - 1).eventId;
            JSONArray events = EventTimeFixer.fixEvents(records);
            Logger.logIfEnabled(Log.DEBUG, "[sdk] send type=" + type + ", count=" + events.length());
            HttpClient.postJsonAsync(UPLOAD_URL, events.toString(), new ResponseCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        DbHelper helper = dbHelper;
                        if (helper != null) {
                            int deleted = helper.getWritableDatabase().delete("sdk_event", "_id<=?", new String[]{String.valueOf(lastId)});
                            Logger.logIfEnabled(Log.DEBUG, "[sdk] send success, deleted=" + deleted);
                        }
                    } catch (Exception e) {
                        Logger.logException("Delete sent events error", e);
                    } finally {
                        // Released in finally so that a failed delete does not block later
                        // uploads; those events are then read and sent again.
                        canSend.set(true);
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    // Nothing is deleted, so the oldest events, up to 50, are read again on the
                    // next run.
                    Logger.logIfEnabled(Log.ERROR, "[sdk] send failed, events kept: " + errorMsg);
                    canSend.set(true);
                }
            });
            posted = true;
        } catch (Exception e) {
            Logger.logException("Send data error", e);
        } finally {
            // posted is set only after postJsonAsync returns, so an exception before that point
            // releases canSend here. Once the request is posted, the callback releases it.
            if (!posted) canSend.set(true);
        }
    }

    public void resetState() {
        // cancel(false) lets a run that has already started finish rather than interrupting it.
        if (sendTask != null) sendTask.cancel(false);
        if (cleanTask != null) cleanTask.cancel(false);
        sendTask = null;
        cleanTask = null;
        canSend.set(true);
        if (dbHelper != null) dbHelper.close();
        // With dbHelper null, sendData returns at once, and an upload callback still pending skips
        // its delete.
        dbHelper = null;
        context = null;
    }
}
