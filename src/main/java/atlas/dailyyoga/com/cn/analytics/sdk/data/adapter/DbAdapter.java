/*
 * Stores events as JSON text in the events table of a SQLite database, each row with an
 * auto-increment _id and a creation time. EventProcessor adds rows through addJSON.
 * generateDataString reads the oldest rows in batches, and cleanupEvents removes rows by id and
 * returns how many remain. The instance is created by getInstance(ContextManager); the no-argument
 * getInstance returns it only after that. Public methods are synchronized on the instance, so
 * inserts, batch reads and deletes never interleave.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.data.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import atlas.dailyyoga.com.cn.AnalyticsLog;
import atlas.dailyyoga.com.cn.analytics.sdk.core.ContextManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件数据库：事件以 JSON 文本存入 events 表，上报成功后按 id 删除。
 */
public class DbAdapter {
    private static final String TAG = "DataAnalyticsSDK.DbAdapter";
    private static final String DB_NAME = "atlas_data.db";
    private static final String TABLE_EVENTS = "events";
    private static final String KEY_DATA = "data";
    private static final String KEY_CREATED_AT = "created_at";

    /**
     * Set once by getInstance(ContextManager); until then the no-argument getInstance returns
     * null.
     */
    private static DbAdapter instance;
    private final SQLiteOpenHelper mDbHelper;

    private DbAdapter(Context context) {
        // SQLiteOpenHelper opens the file lazily on the first getWritableDatabase or
        // getReadableDatabase call, and runs onCreate the first time the database is created.
        mDbHelper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps ids rising and never reuses them, so ordering by _id gives
                // insertion order.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + KEY_DATA + " TEXT NOT NULL, " + KEY_CREATED_AT + " INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DbAdapter getInstance(ContextManager contextManager) {
        if (instance == null) {
            // Only the first caller's context is used; later calls return the existing instance.
            instance = new DbAdapter(contextManager.getContext());
        }
        return instance;
    }

    public static DbAdapter getInstance() {
        return instance;
    }

    /**
     * @return the new row's id, or -1 when the insert fails
     */
    public synchronized long addJSON(JSONObject json) {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_DATA, json.toString());
            values.put(KEY_CREATED_AT, System.currentTimeMillis());
            // insert returns the new row id, or -1 when SQLite rejects the row; an exception also
            // becomes -1 below. EventProcessor treats any negative value as a failed insert.
            return mDbHelper.getWritableDatabase().insert(TABLE_EVENTS, null, values);
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
            return -1;
        }
    }

    /**
     * @return {the row ids as a JSON array, the events as one JSON array}, or null when none are left
     */
    public synchronized String[] generateDataString(String tableName, int limit) {
        JSONArray ids = new JSONArray();
        JSONArray events = new JSONArray();
        // Reads at most limit rows, oldest first; with 150 rows and a limit of 100 it returns ids
        // 1 to 100. Try-with-resources closes the cursor.
        try (Cursor cursor = mDbHelper.getReadableDatabase().query(tableName, new String[]{"_id", KEY_DATA},
                null, null, null, null, "_id ASC", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                ids.put(cursor.getLong(0));
                events.put(new JSONObject(cursor.getString(1)));
            }
        } catch (JSONException e) {
            AnalyticsLog.printStackTrace(e);
        }
        // No rows gives null, so a caller can stop when the table is empty.
        if (ids.length() == 0) {
            return null;
        }
        // The first string holds the ids in the same order as the events in the second.
        return new String[]{ids.toString(), events.toString()};
    }

    /**
     * Deletes the given rows.
     *
     * @return how many events remain
     */
    public synchronized int cleanupEvents(JSONArray ids) throws JSONException {
        // Builds one placeholder per id so the ids go in as bound arguments; three ids give "_id
        // IN (?,?,?)".
        StringBuilder placeholders = new StringBuilder();
        String[] args = new String[ids.length()];
        for (int i = 0; i < ids.length(); i++) {
            placeholders.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids.getLong(i));
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(TABLE_EVENTS, "_id IN (" + placeholders + ")", args);
        // The count is taken on the same connection right after the delete and inside the lock, so
        // no insert can land between the two.
        return count(db);
    }

    public synchronized void deleteAllEvents() {
        mDbHelper.getWritableDatabase().delete(TABLE_EVENTS, null, null);
    }

    private int count(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_EVENTS, null)) {
            // An empty result counts as 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
