/*
 * Keeps report batches in one shared SQLite table until an upload has gone through. Each row holds
 * one batch as a JSON array and an uploaded flag that starts at 0. An upload reads pending rows
 * with getLogData, which remembers their ids. It then calls setIsUpLoad to flag exactly those rows
 * and cleanLogData to delete flagged ones. Rows saved between the read and the mark stay pending,
 * because only remembered ids are marked.
 */
package com.lorreno.opensdk.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorreno.opensdk.api.client.AppContextHolder;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores report batches until they are uploaded. Each row's content is a JSON array of entries.
 * The methods are synchronized: saves come from many threads while an upload thread marks and
 * deletes rows.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "lcopensdk_report.db";
    /**
     * Raising this runs onUpgrade, which drops the table and every pending report in it.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "report_log";
    private static final String COL_ID = "id";
    private static final String COL_CONTENT = "content";
    private static final String COL_UPLOADED = "uploaded";

    /** Ids of the rows returned by the last getLogData, for setIsUpLoad. */
    private final List<Long> lastReadIds = new ArrayList<>();

    private volatile static DBHelper sInstance;

    private DBHelper() {
        // The database file is opened against whatever context AppContextHolder returns at the
        // first getInstance.
        super(AppContextHolder.getContext(), DB_NAME, null, DB_VERSION);
    }

    public static DBHelper getInstance() {
        if (sInstance == null) {
            synchronized (DBHelper.class) {
                if (sInstance == null) {
                    sInstance = new DBHelper();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising, so ordering by id in getLogData reads batches in the
        // order they were saved.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_CONTENT + " TEXT, "
                + COL_UPLOADED + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Returns 1 when the content was stored, 0 when not.
     */
    public synchronized int saveDataToDB(String content) {
        ContentValues values = new ContentValues();
        values.put(COL_CONTENT, content);
        values.put(COL_UPLOADED, 0);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, which maps here to 1 or
        // 0.
        return getWritableDatabase().insert(TABLE, null, values) == -1 ? 0 : 1;
    }

    /**
     * Number of stored rows not uploaded yet.
     */
    public synchronized int getDBCount() {
        // Counts rows, not entries: one pending row holding a three-entry array counts as 1.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE,
                COL_UPLOADED + " = ?", new String[]{"0"});
    }

    /**
     * The entries of every row not uploaded yet, each as JSON text. The rows read are remembered
     * for setIsUpLoad.
     */
    public synchronized List<String> getLogData() throws JSONException {
        List<String> entries = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        // try-with-resources closes the cursor even when a row fails to parse.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COL_ID, COL_CONTENT},
                COL_UPLOADED + " = ?", new String[]{"0"}, null, null, COL_ID + " ASC")) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                // A row whose content is not a JSON array throws JSONException out of the method
                // before lastReadIds is touched, so the previously remembered ids stay.
                JSONArray array = new JSONArray(cursor.getString(1));
                for (int i = 0; i < array.length(); i++) {
                    entries.add(array.get(i).toString());
                }
            }
        }
        // The list is replaced, not appended to, so only the latest read can be marked; a second
        // getLogData before setIsUpLoad makes the second read's rows the ones to mark.
        lastReadIds.clear();
        lastReadIds.addAll(ids);
        return entries;
    }

    /**
     * Marks the rows read by the last getLogData as uploaded.
     */
    public synchronized void setIsUpLoad() {
        // With nothing remembered, nothing is marked; a repeat call after a mark does nothing
        // because the list is cleared below.
        if (lastReadIds.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_UPLOADED, 1);
        for (Long id : lastReadIds) {
            // One update per id; the flag value 1 is what cleanLogData deletes by.
            db.update(TABLE, values, COL_ID + " = ?", new String[]{String.valueOf(id)});
        }
        lastReadIds.clear();
    }

    /**
     * Deletes the rows marked uploaded.
     */
    public synchronized void cleanLogData() {
        // Only rows flagged 1 go, so pending rows and rows saved since the last read survive.
        getWritableDatabase().delete(TABLE, COL_UPLOADED + " = ?", new String[]{"1"});
    }
}
