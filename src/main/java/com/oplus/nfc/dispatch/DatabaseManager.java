/*
 * Stores NFC dispatch data in a local SQLite database with three tables: a card id per tag uid, a
 * usage history of which component handled each card id, and a serialized Bundle of properties per
 * uid. Writes to the uid-keyed tables use replace, so each uid keeps one row. The usage table
 * grows to 100 rows per card id and then overwrites its oldest row. Every read and write goes
 * through the overridden getWritableDatabase and getReadableDatabase, which reopen the helper when
 * the database file has vanished from disk so the tables are created again. Query failures are
 * logged and turned into null, empty map or empty Bundle results.
 */
package com.oplus.nfc.dispatch;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.OplusNfcUtils;

import java.io.File;
import java.util.HashMap;

public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "nfc_dispatch.db";
    /**
     * Current schema version; onUpgrade brings a version 1 database up to it by creating only the
     * CommonDirectProperty table.
     */
    private static final int DATABASE_VERSION = 2;
    private static final int DATABASE_VERSION_1 = 1;
    private static final String TAG = "DatabaseManager";
    private static final String TABLE_CARD_TYPE = "CardType";
    private static final String TABLE_APP_USAGES = "AppUsages";
    private static final String TABLE_COMMON_DIRECT_PROPERTY = "CommonDirectProperty";
    private static final String KEY_ID = "id";
    private static final String KEY_UID = "uid";
    private static final String KEY_CARD_ID = "card_id";
    private static final String KEY_COMPONENT = "component";
    private static final String KEY_TIME = "time";
    private static final String KEY_PROPERTY = "property";
    /**
     * uid is the primary key, so replace in cacheCardType overwrites the previous card_id for the
     * same uid instead of adding a second row.
     */
    private static final String TABLE_CARD_TYPE_CREATE_SQL = String.format("create table if not exists %s(%s text primary key not null, %s text not null)", TABLE_CARD_TYPE, KEY_UID, KEY_CARD_ID);
    /**
     * Each use is a new row with an autoincrement id; time holds System.currentTimeMillis and is
     * what updateAppUsages sorts by to find the oldest row of a card_id.
     */
    private static final String TABLE_CARD_APP_USAGES_SQL = String.format("create table if not exists %s(%s integer primary key autoincrement, %s text not null, %s text not null, %s integer not null)", TABLE_APP_USAGES, KEY_ID, KEY_CARD_ID, KEY_COMPONENT, KEY_TIME);
    private static final String TABLE_COMMON_DIRECT_PROPERTY_SQL = String.format("create table if not exists %s(%s text primary key not null, %s text not null)", TABLE_COMMON_DIRECT_PROPERTY, KEY_UID, KEY_PROPERTY);
    private static final int CARD_APP_SELECT_RECORD_MAX_SIZE = 100;
    /**
     * Path of the database file, resolved once in the constructor; dbExist checks it to detect
     * that the file was deleted while the helper stayed open.
     */
    private File mDatabaseFile = null;

    DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mDatabaseFile = context.getDatabasePath(DATABASE_NAME);
    }

    /**
     * Stores or overwrites the card id for a tag uid; the write is skipped when
     * getWritableDatabase returned null because opening failed.
     */
    void cacheCardType(String uid, String cardId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, uid);
        contentValues.put(KEY_CARD_ID, cardId);
        if (getWritableDatabase() != null) {
            getWritableDatabase().replace(TABLE_CARD_TYPE, null, contentValues);
        }
    }

    /**
     * Returns the card_id stored for uid, or null when no row matches or the query throws. An
     * exception while reading is rethrown after the cursor is closed, with any close error
     * attached as suppressed, and is then logged by the outer catch.
     */
    String queryCardTypeFromUid(String uid) {
        try {
            Cursor query = getReadableDatabase().query(TABLE_CARD_TYPE, new String[]{KEY_CARD_ID}, "uid=?", new String[]{uid}, null, null, null);
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        String cardId = query.getString(query.getColumnIndexOrThrow(KEY_CARD_ID));
                        query.close();
                        return cardId;
                    }
                } catch (Throwable error) {
                    try {
                        query.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            }
            query.close();
        } catch (Exception e) {
            Log.e(TAG, "queryFromUid failed, " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Records that component handled cardId, either as a new row or, once the card already has 100
     * rows, by overwriting its oldest one.
     */
    @SuppressLint({"Range"})
    void updateAppUsages(String cardId, String component) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        if (writableDatabase == null) {
            return;
        }
        String[] selectionArgs = {cardId};
        int recordCount = 0;
        try {
            // count(*) is aliased recordCount so the column can be looked up by name below.
            Cursor query = writableDatabase.query(TABLE_APP_USAGES, new String[]{"count(*) recordCount"}, "card_id=?", selectionArgs, null, null, null);
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        recordCount = query.getInt(query.getColumnIndex("recordCount"));
                    }
                } catch (Throwable error) {
                    try {
                        query.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            }
            query.close();
        } catch (Exception e) {
            Log.e(TAG, "updateAppCount get size failed, " + e.getLocalizedMessage());
        }
        int oldestId = -1;
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CARD_ID, cardId);
        contentValues.put(KEY_COMPONENT, component);
        contentValues.put(KEY_TIME, System.currentTimeMillis());
        // Caps the history at 100 rows per card_id. Once full, the oldest row by time is
        // overwritten in place and keeps its id, so the row count stays at 100. If the count query
        // failed, recordCount stays 0 and a plain insert follows.
        if (recordCount >= CARD_APP_SELECT_RECORD_MAX_SIZE) {
            try {
                // Ordering by time ascending with limit 1 yields the row with the smallest
                // timestamp, the oldest use of this card.
                Cursor oldestQuery = writableDatabase.query(TABLE_APP_USAGES, new String[]{KEY_ID}, "card_id=?", selectionArgs, null, null, KEY_TIME, "1");
                if (oldestQuery != null) {
                    try {
                        if (oldestQuery.moveToFirst()) {
                            oldestId = oldestQuery.getInt(oldestQuery.getColumnIndex(KEY_ID));
                        }
                    } catch (Throwable error) {
                        try {
                            oldestQuery.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                }
                oldestQuery.close();
            } catch (Exception e) {
                Log.e(TAG, "updateAppCount get oldest item failed, " + e.getLocalizedMessage());
            }
            // oldestId stays -1 when the oldest-row lookup failed or found nothing, so the code falls
            // through to a plain insert.
            if (oldestId >= 0) {
                contentValues.put(KEY_ID, oldestId);
                // Putting the same oldestId into the values keeps the primary key unchanged while
                // card_id, component and time are replaced; with 100 rows, a new use rewrites the
                // earliest row and the count stays 100.
                writableDatabase.update(TABLE_APP_USAGES, contentValues, "id=?", new String[]{"" + oldestId});
                return;
            }
        }
        writableDatabase.insert(TABLE_APP_USAGES, null, contentValues);
    }

    /**
     * Counts uses per component for cardId by grouping on component, so rows A, A, B give {A=2,
     * B=1}. The SQL sorts by count descending, but HashMap keys have no order. An empty map is
     * returned when there are no rows or the query fails.
     */
    HashMap<String, Integer> getAppUsages(String cardId) {
        String[] columns = {KEY_COMPONENT, "count(*) UseCount"};
        String[] selectionArgs = {cardId};
        try {
            Cursor query = getReadableDatabase().query(TABLE_APP_USAGES, columns, "card_id=?", selectionArgs, KEY_COMPONENT, null, "UseCount desc");
            if (query != null) {
                try {
                    int componentIndex = query.getColumnIndex(KEY_COMPONENT);
                    int useCountIndex = query.getColumnIndex("UseCount");
                    HashMap<String, Integer> appUsages = new HashMap<>();
                    while (query.moveToNext()) {
                        String component = query.getString(componentIndex);
                        int useCount = query.getInt(useCountIndex);
                        if (NfcService.DBG) {
                            Log.d(TAG, "getAppUsages find " + component + "--UseCount");
                        }
                        appUsages.put(component, useCount);
                    }
                    return appUsages;
                } finally {
                    try {
                        query.close();
                    } catch (Throwable ignored) {
                    }
                }
            } else {
                query.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getAppUsages failed, " + e.getLocalizedMessage());
        }
        return new HashMap<>(0);
    }

    /**
     * Serializes bundle with OplusNfcUtils.bundle2Str and stores it under uid, replacing any
     * earlier value since uid is the primary key; a null serialization stores nothing.
     */
    void saveCommonProperty(String uid, Bundle bundle) {
        String property = OplusNfcUtils.bundle2Str(bundle);
        if (property == null) {
            Log.i(TAG, "empty bundle");
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, uid);
        contentValues.put(KEY_PROPERTY, property);
        if (getWritableDatabase() != null) {
            getWritableDatabase().replace(TABLE_COMMON_DIRECT_PROPERTY, null, contentValues);
        }
    }

    /**
     * Reads the stored string for uid and turns it back into a Bundle with
     * OplusNfcUtils.str2Bundle; callers get a new empty Bundle rather than null when no row exists
     * or the query fails.
     */
    Bundle loadCommonProperty(String uid) {
        try {
            Cursor query = getReadableDatabase().query(TABLE_COMMON_DIRECT_PROPERTY, new String[]{KEY_PROPERTY}, "uid=?", new String[]{uid}, null, null, null);
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        Bundle property = OplusNfcUtils.str2Bundle(query.getString(query.getColumnIndex(KEY_PROPERTY)));
                        query.close();
                        return property;
                    }
                } catch (Throwable error) {
                    try {
                        query.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            }
            query.close();
        } catch (Exception e) {
            Log.e(TAG, "loadCommonProperty failed, " + e.getLocalizedMessage());
        }
        return new Bundle();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CARD_TYPE_CREATE_SQL);
        db.execSQL(TABLE_CARD_APP_USAGES_SQL);
        db.execSQL(TABLE_COMMON_DIRECT_PROPERTY_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (NfcService.DBG) {
            Log.d(TAG, "onUpgrade version " + oldVersion + "-->" + newVersion);
        }
        // Only a version 1 database is migrated; the if not exists clause keeps the create
        // harmless when the table is already there.
        if (oldVersion == DATABASE_VERSION_1) {
            db.execSQL(TABLE_COMMON_DIRECT_PROPERTY_SQL);
        }
    }

    /**
     * False when no path was resolved, which also disables the reopen step in both getters.
     */
    private boolean dbExist() {
        if (this.mDatabaseFile != null) {
            return this.mDatabaseFile.exists();
        }
        return false;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db;
        try {
            db = super.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getWritableDatabase Exception: " + e.getMessage());
            db = null;
        }
        if (!dbExist() && db != null) {
            Log.i(TAG, "getWritableDatabase: onCreate after close");
            db.close();
            return super.getWritableDatabase();
        }
        return db;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db;
        try {
            db = super.getReadableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getReadableDatabase Exception: " + e.getMessage());
            db = null;
        }
        if (!dbExist() && db != null) {
            Log.i(TAG, "getReadableDatabase: onCreate after close");
            db.close();
            return super.getReadableDatabase();
        }
        return db;
    }
}
