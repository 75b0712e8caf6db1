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
    private static final String TABLE_CARD_TYPE_CREATE_SQL = String.format("create table if not exists %s(%s text primary key not null, %s text not null)", TABLE_CARD_TYPE, KEY_UID, KEY_CARD_ID);
    private static final String TABLE_CARD_APP_USAGES_SQL = String.format("create table if not exists %s(%s integer primary key autoincrement, %s text not null, %s text not null, %s integer not null)", TABLE_APP_USAGES, KEY_ID, KEY_CARD_ID, KEY_COMPONENT, KEY_TIME);
    private static final String TABLE_COMMON_DIRECT_PROPERTY_SQL = String.format("create table if not exists %s(%s text primary key not null, %s text not null)", TABLE_COMMON_DIRECT_PROPERTY, KEY_UID, KEY_PROPERTY);
    private static final int CARD_APP_SELECT_RECORD_MAX_SIZE = 100;
    private File mDatabaseFile = null;

    DatabaseManager(Context context) {
        super(context, DATABASE_NAME, (SQLiteDatabase.CursorFactory) null, DATABASE_VERSION);
        this.mDatabaseFile = context.getDatabasePath(DATABASE_NAME);
    }

    /**
     * uid is the primary key of CardType, so replace overwrites any earlier card_id stored for the
     * same uid.
     */
    void cacheCardType(String str, String str2) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, str);
        contentValues.put(KEY_CARD_ID, str2);
        if (getWritableDatabase() != null) {
            getWritableDatabase().replace(TABLE_CARD_TYPE, null, contentValues);
        }
    }

    /**
     * Returns the card_id stored for this uid. Returns null when there is no row or the query
     * fails.
     */
    String queryCardTypeFromUid(String str) {
        try {
            Cursor query = getReadableDatabase().query(TABLE_CARD_TYPE, new String[]{KEY_CARD_ID}, "uid=?", new String[]{str}, null, null, null);
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        String string = query.getString(query.getColumnIndexOrThrow(KEY_CARD_ID));
                        query.close();
                        return string;
                    }
                } catch (Throwable th) {
                    try {
                        query.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }
            query.close();
        } catch (Exception e) {
            Log.e(TAG, "queryFromUid failed, " + e.getLocalizedMessage());
        }
        return null;
    }

    @SuppressLint({"Range"})
    void updateAppUsages(String str, String str2) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        if (writableDatabase == null) {
            return;
        }
        String[] strArr = {str};
        int i = 0;
        try {
            Cursor query = writableDatabase.query(TABLE_APP_USAGES, new String[]{"count(*) recordCount"}, "card_id=?", strArr, null, null, null);
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        i = query.getInt(query.getColumnIndex("recordCount"));
                    }
                } catch (Throwable th) {
                    try {
                        query.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }
            query.close();
        } catch (Exception e) {
            Log.e(TAG, "updateAppCount get size failed, " + e.getLocalizedMessage());
        }
        int i2 = -1;
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CARD_ID, str);
        contentValues.put(KEY_COMPONENT, str2);
        contentValues.put(KEY_TIME, Long.valueOf(System.currentTimeMillis()));
        // Caps the history at 100 rows per card_id. Once full, the oldest row by time is
        // overwritten in place and keeps its id, so the row count stays at 100. If the count query
        // failed, i stays 0 and a plain insert follows.
        if (i >= 100) {
            try {
                Cursor query2 = writableDatabase.query(TABLE_APP_USAGES, new String[]{KEY_ID}, "card_id=?", strArr, null, null, KEY_TIME, "1");
                if (query2 != null) {
                    try {
                        if (query2.moveToFirst()) {
                            i2 = query2.getInt(query2.getColumnIndex(KEY_ID));
                        }
                    } catch (Throwable th3) {
                        try {
                            query2.close();
                        } catch (Throwable th4) {
                            th3.addSuppressed(th4);
                        }
                        throw th3;
                    }
                }
                query2.close();
            } catch (Exception e2) {
                Log.e(TAG, "updateAppCount get oldest item failed, " + e2.getLocalizedMessage());
            }
            // i2 stays -1 when the oldest-row lookup failed or found nothing, so the code falls
            // through to a plain insert.
            if (i2 >= 0) {
                contentValues.put(KEY_ID, Integer.valueOf(i2));
                writableDatabase.update(TABLE_APP_USAGES, contentValues, "id=?", new String[]{"" + i2});
                return;
            }
        }
        writableDatabase.insert(TABLE_APP_USAGES, null, contentValues);
    }

    /**
     * Groups this card's usage rows by component and counts them. The map does not keep the
     * descending-count order of the query. Returns an empty map when the query fails.
     */
    HashMap<String, Integer> getAppUsages(String str) {
        String[] strArr = {KEY_COMPONENT, "count(*) UseCount"};
        String[] strArr2 = {str};
        String str2 = "UseCount" + " desc";
        try {
            Cursor query = getReadableDatabase().query(TABLE_APP_USAGES, strArr, "card_id=?", strArr2, KEY_COMPONENT, null, str2);
            if (query != null) {
                try {
                    int columnIndex = query.getColumnIndex(KEY_COMPONENT);
                    int columnIndex2 = query.getColumnIndex("UseCount");
                    HashMap<String, Integer> hashMap = new HashMap<>();
                    while (query.moveToNext()) {
                        String string = query.getString(columnIndex);
                        int i = query.getInt(columnIndex2);
                        if (NfcService.DBG) {
                            Log.d(TAG, "getAppUsages find " + string + "--UseCount");
                        }
                        hashMap.put(string, Integer.valueOf(i));
                    }
                    return hashMap;
                } finally {
                    try {
                        query.close();
                    } catch (Throwable th) {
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
     * Nothing is written when the bundle cannot be turned into a string. An existing row for the
     * uid is replaced.
     */
    void saveCommonProperty(String str, Bundle bundle) {
        String str2 = OplusNfcUtils.bundle2Str(bundle);
        if (str2 == null) {
            Log.i(TAG, "empty bundle");
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, str);
        contentValues.put(KEY_PROPERTY, str2);
        if (getWritableDatabase() != null) {
            getWritableDatabase().replace(TABLE_COMMON_DIRECT_PROPERTY, null, contentValues);
        }
    }

    /**
     * Returns an empty Bundle when no row exists or the query fails.
     */
    Bundle loadCommonProperty(String str) {
        try {
            Cursor query = getReadableDatabase().query(TABLE_COMMON_DIRECT_PROPERTY, new String[]{KEY_PROPERTY}, "uid=?", new String[]{str}, null, null, null);
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        Bundle str2Bundle = OplusNfcUtils.str2Bundle(query.getString(query.getColumnIndex(KEY_PROPERTY)));
                        query.close();
                        return str2Bundle;
                    }
                } catch (Throwable th) {
                    try {
                        query.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }
            query.close();
        } catch (Exception e) {
            Log.e(TAG, "loadCommonProperty failed, " + e.getLocalizedMessage());
        }
        return new Bundle();
    }

    /**
     * Creates all three tables for a fresh install at DATABASE_VERSION.
     */
    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL(TABLE_CARD_TYPE_CREATE_SQL);
        sQLiteDatabase.execSQL(TABLE_CARD_APP_USAGES_SQL);
        sQLiteDatabase.execSQL(TABLE_COMMON_DIRECT_PROPERTY_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        if (NfcService.DBG) {
            Log.d(TAG, "onUpgrade version " + i + "-->" + i2);
        }
        // Version 1 had no CommonDirectProperty table. "if not exists" makes running this again
        // harmless.
        if (i == 1) {
            sQLiteDatabase.execSQL(TABLE_COMMON_DIRECT_PROPERTY_SQL);
        }
    }

    private boolean dbExist() {
        File file = this.mDatabaseFile;
        if (file != null) {
            return file.exists();
        }
        return false;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase sQLiteDatabase;
        try {
            sQLiteDatabase = super.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getWritableDatabase Exception: " + e.getMessage());
            sQLiteDatabase = null;
        }
        // The helper may still hold an open handle after the database file has gone from disk.
        // Closing it makes the next super call open the file afresh, which recreates it and runs
        // onCreate. Returns null when the first open throws.
        if (!dbExist() && sQLiteDatabase != null) {
            Log.i(TAG, "getWritableDatabase: onCreate after close");
            sQLiteDatabase.close();
            return super.getWritableDatabase();
        }
        return sQLiteDatabase;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase sQLiteDatabase;
        try {
            sQLiteDatabase = super.getReadableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getReadableDatabase Exception: " + e.getMessage());
            sQLiteDatabase = null;
        }
        // Same recovery as getWritableDatabase: a missing file forces a close and reopen so the
        // tables are recreated.
        if (!dbExist() && sQLiteDatabase != null) {
            Log.i(TAG, "getReadableDatabase: onCreate after close");
            sQLiteDatabase.close();
            return super.getReadableDatabase();
        }
        return sQLiteDatabase;
    }
}
