/*
 * Keeps one SQLite database of NFC cards, per-card location fingerprints, and the geo, cell and
 * wifi fences tied to those fingerprints, and converts between table rows and the in-memory
 * objects other components hold. Callers reach it through the lazily built singleton. Every query
 * goes through the overridden getWritableDatabase and getReadableDatabase, which prepare a Looper,
 * turn open errors into a null result and reopen when the database file has vanished. A
 * fingerprint id links the tables: geofence, cell fence, wifi fence and WifiInfo rows all store
 * the id of their owning fingerprint. Whether wifi data lives in WifiInfo or WifiFence depends on
 * OcsWifiFenceHandler.isSupportLowPowerFence, so reads and writes of that data must run in the
 * same mode. The two integrate methods copy data out of older database and preference files into
 * this layout and then delete those files.
 */
package com.oplus.nfc.smartswitchcard;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Looper;
import android.telephony.CellInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.ocs.location.enhance.WifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Open helper that doubles as the data access layer. Only getInstance and updateCardMap are
 * synchronized; every other method relies on the single connection that SQLiteOpenHelper caches
 * and hands back on each getWritableDatabase or getReadableDatabase call.
 */
public class DatabaseImpl extends SQLiteOpenHelper {

    private static final String TAG = DatabaseImpl.class.getSimpleName();

    // database info
    public static final String DATABASE_NAME = "smart_switch_card.db";
    /**
     * Schema version passed to SQLiteOpenHelper. It equals the newest step constant below, so a
     * file stamped lower runs onUpgrade and a file stamped higher runs onDowngrade, which wipes
     * every table.
     */
    private static final int NEW_DB_VERSION = 8;
    /**
     * Each of these numbers is the schema version that brought one change. onUpgrade runs a step
     * when the stored version is below that number. For example, a version 5 file gets the steps
     * for 6, 7 and 8, and skips the ones for 2 to 5.
     */
    private static final int ADD_CARD_DECRYPT_DB_VERSION = 2;
    private static final int WALLET_ADD_GPS_DB_VERSION = 3;
    private static final int OCS30_DB_VERSION = 4;
    private static final int ADD_FENCE_ERRORCODE_DB_VERSION = 5;
    private static final int REMOVE_TELEPHONY_CELLINFO_DB_VERSION = 6;
    private static final int ADD_WIFI_SIMILARITY_DB_VERSION = 7;
    private static final int ADD_ATQA_DB_VERSION = 8;

    /**
     * CardInfo is keyed by aid, and the fingerprint table by an autoincrement fp_id. Geofence,
     * CellFence and WifiFence rows each carry an fp_id that points back at a fingerprint. WifiInfo
     * uses fp_id itself as its key, so it holds at most one row per fingerprint.
     */
    public static final String TABLE_CARD_INFO = "CardInfo";
    public static final String TABLE_FINGERPRINT = "OplusFingerprint";
    public static final String TABLE_GEOFENCE = "Geofence";
    public static final String TABLE_CELLFENCE = "CellFence";
    public static final String TABLE_WIFIFENCE = "WifiFence";
    public static final String TABLE_WIFI_INFO = "WifiInfo";

    // TABLE_CARD_INFO column names
    public static final String AID = "aid";
    public static final String UID = "uid";
    public static final String CARD_TYPE = "card_type";
    public static final String DISPLAY_NAME = "display_name";
    public static final String SAK = "sak";
    public static final String ATQA = "atqa";
    public static final String CITY_CODE = "city_code";
    public static final String IS_MOVE_IN = "is_move_in";
    public static final String IS_ACTIVE = "is_active";
    /**
     * Same column name, two formats. In CardInfo it holds a JSON list of coordinate arrays,
     * written by saveCard, updateCardGpsInfo and onUpgrade. In the fingerprint and geofence tables
     * it holds the bracketed single point made by gpsDoubleToStr.
     */
    public static final String GPS = "gps";
    /**
     * This and the three flags below are stored as ints. The version 2 upgrade adds the last three
     * with default 0 when they are missing.
     */
    public static final String ENCRYPT_MASK = "encrypt_mask";
    public static final String IS_ENCRYPTED = "is_encrypted";
    public static final String IS_ALL_ENCRYPTED = "is_all_encrypted";
    public static final String IS_DECRYPTED = "is_decrypted";

    // TABLE_FINGERPRINT column names
    public static final String FINGERPRINT_ID = "fp_id";
    /**
     * A value of 1 marks a fingerprint whose point came from the wallet. Such rows are skipped by
     * deleteUselessFpRecordByAid and are the only rows getFpGpsFromWallets and
     * getFpFromWalletByGps read.
     */
    public static final String GPS_FROM_WALLET = "gps_from_wallet";
    public static final String COLLECT_TIME = "collect_time";
    public static final String LAST_UPDATE_TIME = "last_update_time";
    public static final String LAST_SWIPE_TIME = "last_swipe_time";
    public static final String SWIPE_DAY = "swipe_day";
    public static final String RELATE_AID = "relate_aid";
    public static final String RELATE_SWIPE_TIME = "relate_swipe_time";
    public static final String RELATE_SWIPE_DAY = "relate_swipe_day";

    // TABLE_GEOFENCE column names
    public static final String GEOFENCE_ID = "geofence_id";
    public static final String RADIUS = "radius";
    public static final String FENCE_STATUS = "fence_status";
    public static final String IS_PAUSED = "is_paused";
    public static final String ERROR_CODE = "error_code";

    // TABLE_CELLFENCE column names
    public static final String CELLFENCE_ID = "cellfence_id";
    /**
     * Holds a JSON array of CellInfoUtils.NfcCellInfo, produced by cellInfoListToStr.
     */
    public static final String CELL_INFOS = "local_cellfence_list";
    /**
     * No current table creates this column. onUpgrade only probes for it to detect the older
     * CellFence layout, which it then rebuilds.
     */
    public static final String TELEPHONY_CELL_INFOS = "cell_info_list";

    // TABLE_WIFIFENCE column names
    public static final String WIFIFENCE_ID = "wififence_id";
    /**
     * This column is declared in WifiInfo, not WifiFence. Nothing here writes it; dumpWifiFence
     * reads it as "mac,rssi|mac,rssi" text.
     */
    public static final String WIFIFENCE_APS = "wififence_aps";
    /**
     * Holds a Gson JSON list of WifiInfo objects for one low-power wifi fence.
     */
    public static final String WIFIFENCE_INFOS = "wififence_infos";
    public static final String WIFI_SIMILARITY = "wifi_similarity";

    // TABLE_WIFI_INFO column names
    public static final String CONNECTED_MAC_LIST = "connected_mac_list";
    /**
     * This column and the one below hold wifi fingerprints in the text form built by
     * wifiFpListToStr: "mac,rssi" pairs joined by '|' inside one fingerprint, and fingerprints
     * joined by '#'.
     */
    public static final String COLLECTED_WIFIFP_LIST = "collected_wififp_list";
    public static final String RECENTLY_WIFIFP_LIST = "recently_wififp_list";

    // max fence count in further list.
    private static final int FURTHER_FENCE_COUNT = 100;
    /**
     * Resolved once when the class loads, so the injector must already hold a context by then.
     * getInstance and the integrate methods use it to find the data directory.
     */
    private static Context sContext = OplusNfcInjector.getInstance().getContext();
    /**
     * Single shared helper, built on first use by getInstance.
     */
    private static DatabaseImpl sInstance = null;
    /**
     * Path of the database file, kept so dbExist can notice the file was removed while a
     * connection stayed open.
     */
    private File mDatabaseFile = null;

    /**
     * Lazily creates the one shared helper from the injector's context. The method is synchronized
     * so that two threads racing on first use still end up with a single instance.
     */
    public static synchronized DatabaseImpl getInstance() {
        if (sInstance == null) {
            sInstance = new DatabaseImpl(sContext);
        }
        return sInstance;
    }

    /**
     * Registers the database name and NEW_DB_VERSION with SQLiteOpenHelper; the file itself is
     * only opened later, on the first database request. The resolved path is stored for dbExist.
     */
    public DatabaseImpl(Context context) {
        super(context, DATABASE_NAME, null, NEW_DB_VERSION);
        mDatabaseFile = context.getDatabasePath(DATABASE_NAME);
    }

    /**
     * Runs when SQLiteOpenHelper finds no file or version 0. It builds all six tables, and
     * onDowngrade reuses it after dropping them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate");
        createCardInfoTable(db);
        createOplusFingerprintTable(db);
        createGeofenceTable(db);
        createCellFenceTable(db);
        createWifiFenceTable(db);
        createWifiInfoTable(db);
    }

    /**
     * Returns false both when no path was recorded and when the file is missing from disk.
     */
    private boolean dbExist() {
        return mDatabaseFile != null ? mDatabaseFile.exists() : false;
    }

    /**
     * Returns the shared writable connection, or null when opening throws. Most callers check for
     * null first and then call this method again for the actual statement; each call returns the
     * same cached connection.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            // Gives the calling thread a Looper before the database is opened. Threads that
            // already have one are left untouched.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            db = super.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getWritableDatabase Exception: " + e.getMessage());
        }
        // If the file was deleted while the helper still held an open handle, closing that handle
        // makes the next super call open a new file at version 0, which runs onCreate again. This
        // second open is outside the try, so an exception here reaches the caller.
        if (!dbExist() && db != null) {
            Log.i(TAG, "getWritableDatabase: onCreate after close");
            db.close();
            return super.getWritableDatabase();
        } else {
            return db;
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = null;
        try {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            db = super.getReadableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getReadableDatabase Exception: " + e.getMessage());
        }
        if (!dbExist() && db != null) {
            Log.i(TAG, "getReadableDatabase: onCreate after close");
            db.close();
            return super.getReadableDatabase();
        } else {
            return db;
        }
    }

    /**
     * Fingerprint table. fp_id is autoincrement, so the id returned by insert in addFingerprint
     * becomes the key the other tables store. "if not exists" leaves an existing table untouched.
     */
    private void createOplusFingerprintTable(SQLiteDatabase db) {
        String fingerprintTableSql = new StringBuffer()
                .append("create table if not exists " + TABLE_FINGERPRINT + " (")
                .append(FINGERPRINT_ID + " integer not null primary key autoincrement,")
                .append(AID + " text,")
                .append(UID + " text,")
                .append(CARD_TYPE + " text,")
                .append(GPS + " text,")
                .append(GPS_FROM_WALLET + " int,")
                .append(COLLECT_TIME + " long,")
                .append(LAST_UPDATE_TIME + " long,")
                .append(LAST_SWIPE_TIME + " long,")
                .append(SWIPE_DAY + " int,")
                .append(RELATE_AID + " text,")
                .append(RELATE_SWIPE_TIME + " long,")
                .append(RELATE_SWIPE_DAY + " int )")
                .toString();
        db.execSQL(fingerprintTableSql);
    }

    /**
     * Geofence rows get their own autoincrement id, while fp_id ties each fence to a fingerprint.
     * loadGeofenceFingerprints splits them into small and big fences by radius.
     */
    private void createGeofenceTable(SQLiteDatabase db) {
        String geofenceTableSql = new StringBuffer()
                .append("create table if not exists " + TABLE_GEOFENCE + " (")
                .append(GEOFENCE_ID + " integer not null primary key autoincrement,")
                .append(AID + " text,")
                .append(GPS + " text,")
                .append(FINGERPRINT_ID + " int,")
                .append(RADIUS + " int,")
                .append(FENCE_STATUS + " text,")
                .append(IS_PAUSED + " int,")
                .append(ERROR_CODE + " int )")
                .toString();
        db.execSQL(geofenceTableSql);
    }

    /**
     * cellfence_id has no autoincrement. Callers supply it, normally from
     * getNextWifiOrCellFenceId, and the loaders call this method first so a missing table is
     * recreated empty.
     */
    private void createCellFenceTable(SQLiteDatabase db) {
        String cellfenceTableSql = new StringBuffer()
                .append("create table if not exists " + TABLE_CELLFENCE + " (")
                .append(CELLFENCE_ID + " integer not null primary key,")
                .append(FINGERPRINT_ID + " integer,")
                .append(AID + " text,")
                .append(CELL_INFOS + " text,")
                .append(FENCE_STATUS + " text,")
                .append(IS_PAUSED + " int,")
                .append(ERROR_CODE + " int,")
                .append(SWIPE_DAY + " int,")
                .append(COLLECT_TIME + " long,")
                .append(LAST_SWIPE_TIME + " long )")
                .toString();
        db.execSQL(cellfenceTableSql);
    }

    /**
     * Same layout as the cell fence table, with wifi_similarity added and the payload stored as
     * JSON WifiInfo objects. Ids come from the shared block given out by getNextWifiOrCellFenceId.
     */
    private void createWifiFenceTable(SQLiteDatabase db) {
        String wififenceTableSql = new StringBuffer()
                .append("create table if not exists " + TABLE_WIFIFENCE + " (")
                .append(WIFIFENCE_ID + " integer not null primary key,")
                .append(FINGERPRINT_ID + " integer,")
                .append(AID + " text,")
                .append(WIFIFENCE_INFOS + " text,")
                .append(FENCE_STATUS + " text,")
                .append(WIFI_SIMILARITY + " double,")
                .append(IS_PAUSED + " int,")
                .append(ERROR_CODE + " int,")
                .append(SWIPE_DAY + " int,")
                .append(COLLECT_TIME + " long,")
                .append(LAST_SWIPE_TIME + " long )")
                .toString();
        db.execSQL(wififenceTableSql);
    }

    /**
     * One row per fingerprint, keyed by fp_id. Used only when low-power fences are not supported,
     * as in addFingerprint and loadAllOplusFingerprints.
     */
    private void createWifiInfoTable(SQLiteDatabase db) {
        String wifiInfoTableSql = new StringBuffer()
                .append("create table if not exists " + TABLE_WIFI_INFO + " (")
                .append(FINGERPRINT_ID + " integer not null primary key,")
                .append(AID + " text,")
                .append(WIFI_SIMILARITY + " double,")
                .append(CONNECTED_MAC_LIST + " text,")
                .append(COLLECTED_WIFIFP_LIST + " text,")
                .append(RECENTLY_WIFIFP_LIST + " text,")
                .append(WIFIFENCE_APS + " text,")
                .append(FENCE_STATUS + " text,")
                .append(IS_PAUSED + " int )")
                .toString();
        db.execSQL(wifiInfoTableSql);
    }

    /**
     * aid is the primary key. A second insert with the same aid therefore fails, and updateCardMap
     * relies on that when it saves several maps in turn.
     */
    private void createCardInfoTable(SQLiteDatabase db) {
        // create "CardInfo" table
        String cardTableSql = new StringBuffer()
                .append("create table if not exists " + TABLE_CARD_INFO + " (")
                .append(AID + " text primary key not null,")
                .append(UID + " text,")
                .append(CARD_TYPE + " text,")
                .append(DISPLAY_NAME + " text,")
                .append(SAK + " text,")
                .append(ATQA + " text,")
                .append(CITY_CODE + " text,")
                .append(IS_MOVE_IN + " int,")
                .append(IS_ACTIVE + " int,")
                .append(GPS + " text,")
                .append(ENCRYPT_MASK + " int,")
                .append(IS_ENCRYPTED + " int,")
                .append(IS_ALL_ENCRYPTED + " int,")
                .append(IS_DECRYPTED + " int )")
                .toString();
        db.execSQL(cardTableSql);
    }

    /**
     * Runs each step whose version is above oldVersion, in the order written. Most steps first
     * check whether the column exists, so a column that is already there is not added twice.
     * Because the database being upgraded is passed in, helpers called here must use it rather
     * than calling getReadableDatabase again.
     */
    @SuppressLint("Range")
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade " + oldVersion + " to " + newVersion);
        // For each access card, the gps column is read as a single bracketed point. The card's
        // wallet fingerprint points come first, then that point, and the list is written back as
        // JSON. A gps value that fails to parse is logged and left out of the list.
        if (oldVersion < WALLET_ADD_GPS_DB_VERSION) {
            // get cursor of access card
            Cursor cursor = db.rawQuery("select * from " + TABLE_CARD_INFO + " where " + CARD_TYPE + "='accesscard'", null);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String accessCardAid = cursor.getString(cursor.getColumnIndex(AID));
                    String cardGeofenceStr = cursor.getString(cursor.getColumnIndex(GPS));
                    List<double[]> gpsList = new ArrayList<double[]>();
                    Gson gson = new Gson();
                    // get Gps List from OplusFingerprint table
                    Log.i(TAG, "onUpgrade, aid " + accessCardAid + " reset fp's gps list to table.");

                    // The db being upgraded is passed through, because asking the helper for a
                    // connection from inside onUpgrade makes SQLiteOpenHelper throw an
                    // IllegalStateException.
                    List<double[]> fpGpsList = getFpGpsFromWallets(accessCardAid, db);
                    if (!fpGpsList.isEmpty()) {
                        gpsList.addAll(fpGpsList);
                    }

                    try {
                        if (cardGeofenceStr != null && !cardGeofenceStr.isEmpty()) {
                            // get double[] gps
                            gpsList.add(gpsStrToDouble(cardGeofenceStr));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onUpgrade, " + e.getLocalizedMessage());
                    }
                    // update gps to CardInfo table
                    ContentValues values = new ContentValues();
                    // Example: wallet fingerprint "[1.0, 2.0, 0.0]" and card point "[3.0, 4.0,
                    // 0.0]" give the JSON string [[1.0,2.0,0.0],[3.0,4.0,0.0]]. With neither
                    // present, the stored value is [].
                    values.put(GPS, gson.toJson(gpsList));
                    db.update(TABLE_CARD_INFO, values, AID + "=?", new String[] {String.valueOf(accessCardAid)});

                    cursor.moveToNext();
                }
                cursor.close();
            } else {
                Log.i(TAG, "onUpgrade, cursor is null");
            }
        }
        // Adds the three encryption flag columns with default 0 to CardInfo when they are absent.
        if (oldVersion < ADD_CARD_DECRYPT_DB_VERSION) {
            if (!isColumnExist(db, TABLE_CARD_INFO, IS_ENCRYPTED)) {
                db.execSQL("ALTER TABLE " + TABLE_CARD_INFO + " ADD COLUMN " + IS_ENCRYPTED + " INTEGER DEFAULT 0");
            }
            if (!isColumnExist(db, TABLE_CARD_INFO, IS_ALL_ENCRYPTED)) {
                db.execSQL("ALTER TABLE " + TABLE_CARD_INFO + " ADD COLUMN " + IS_ALL_ENCRYPTED + " INTEGER DEFAULT 0");
            }
            if (!isColumnExist(db, TABLE_CARD_INFO, IS_DECRYPTED)) {
                db.execSQL("ALTER TABLE " + TABLE_CARD_INFO + " ADD COLUMN " + IS_DECRYPTED + " INTEGER DEFAULT 0");
            }
        }
        // Creates the cell and wifi fence tables if missing, so the error_code checks that follow
        // have tables to inspect.
        if (oldVersion < ADD_FENCE_ERRORCODE_DB_VERSION) {
            createCellFenceTable(db);
            createWifiFenceTable(db);
        }
        // Adds error_code to each fence table when absent. The loadGeofencesByErrorCode and
        // loadCellFencesByErrorCode queries filter on this column.
        if (oldVersion < ADD_FENCE_ERRORCODE_DB_VERSION) {
            if (!isColumnExist(db, TABLE_GEOFENCE, ERROR_CODE)) {
                db.execSQL("ALTER TABLE " + TABLE_GEOFENCE + " ADD COLUMN " + ERROR_CODE + " INTEGER");
            }
            if (!isColumnExist(db, TABLE_CELLFENCE, ERROR_CODE)) {
                db.execSQL("ALTER TABLE " + TABLE_CELLFENCE + " ADD COLUMN " + ERROR_CODE + " INTEGER");
            }
            if (!isColumnExist(db, TABLE_WIFIFENCE, ERROR_CODE)) {
                db.execSQL("ALTER TABLE " + TABLE_WIFIFENCE + " ADD COLUMN " + ERROR_CODE + " INTEGER");
            }
        }
        // A CellFence table that still has cell_info_list is dropped and rebuilt empty; its rows
        // are not carried over. Tables already on the new layout are left as they are.
        if (oldVersion < REMOVE_TELEPHONY_CELLINFO_DB_VERSION) {
            if (isColumnExist(db, TABLE_CELLFENCE, TELEPHONY_CELL_INFOS)) {
                db.execSQL("drop table if exists  " + TABLE_CELLFENCE);
                createCellFenceTable(db);
            }
        }
        // Adds wifi_similarity with default 0.0 to WifiFence; loadAllOcsWififences reads it into
        // each fence.
        if (oldVersion < ADD_WIFI_SIMILARITY_DB_VERSION) {
            if (!isColumnExist(db, TABLE_WIFIFENCE, WIFI_SIMILARITY)) {
                db.execSQL("ALTER TABLE " + TABLE_WIFIFENCE + " ADD COLUMN " + WIFI_SIMILARITY + " DOUBLE DEFAULT 0.0");
            }
        }
        // Adds atqa with default empty text to CardInfo; loadCardsFromTable reads it into
        // card.mAtqa.
        if (oldVersion < ADD_ATQA_DB_VERSION) {
            if (!isColumnExist(db, TABLE_CARD_INFO, ATQA)) {
                db.execSQL("ALTER TABLE " + TABLE_CARD_INFO + " ADD COLUMN " + ATQA + " TEXT DEFAULT ''");
            }
        }
    }

    /**
     * Any downgrade drops all six tables and rebuilds them empty through onCreate, so every card,
     * fingerprint and fence is lost.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(TAG, "onDowngrade " + oldVersion + " to " + newVersion);
        db.execSQL("drop table if exists  " + TABLE_CARD_INFO);
        db.execSQL("drop table if exists  " + TABLE_FINGERPRINT);
        db.execSQL("drop table if exists  " + TABLE_GEOFENCE);
        db.execSQL("drop table if exists  " + TABLE_CELLFENCE);
        db.execSQL("drop table if exists  " + TABLE_WIFIFENCE);
        db.execSQL("drop table if exists  " + TABLE_WIFI_INFO);
        onCreate(db);
    }

    /**
     * Inserts the fingerprint and returns its new fp_id, or -1 when the insert fails or no
     * connection opens. The boolean wallet flag is stored as 1 or 0, which matches the "==1"
     * checks used on reads.
     */
    public int addFingerprint(OplusFingerprint of) {
        ContentValues values = new ContentValues();
        values.put(AID, of.getAid());
        values.put(UID, of.getUid());
        values.put(CARD_TYPE, of.getCardType());
        values.put(GPS, gpsDoubleToStr(of.getGps()));
        values.put(GPS_FROM_WALLET, of.isGpsFromWallet());
        values.put(COLLECT_TIME, of.getCollectTime());
        values.put(LAST_UPDATE_TIME, of.getLastUpdateTime());
        values.put(LAST_SWIPE_TIME, of.getLastSwipeTime());
        values.put(SWIPE_DAY, of.getSwipeDay());
        values.put(RELATE_SWIPE_TIME, of.getRelateSwipeTime());
        values.put(RELATE_SWIPE_DAY, of.getRelateSwipeDay());

        // SQLiteDatabase.insert returns the new row id or -1 on error; the cast to int assumes ids
        // stay within int range.
        int fpId = -1;
        if (getWritableDatabase() != null) {
            fpId = (int) getWritableDatabase().insert(TABLE_FINGERPRINT, null, values);
        }

        // Without low-power fence support, the fingerprint's wifi data goes into a WifiInfo row
        // keyed by the id just returned. Connected MACs are stored comma-joined, and collected
        // fingerprints in the '#' and '|' text form.
        if (0 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            // insert the fingerprint to WifiInfo table
            values.clear();
            values.put(FINGERPRINT_ID, fpId);
            values.put(AID, of.getAid());
            values.put(WIFI_SIMILARITY, of.getWifiSimilarity());
            values.put(CONNECTED_MAC_LIST, String.join(",", of.getConnectedMacList()));

            values.put(COLLECTED_WIFIFP_LIST, wifiFpListToStr(of.getCollectedWifiFpList()));
            if (getWritableDatabase() != null) {
                getWritableDatabase().insert(TABLE_WIFI_INFO, null, values);
            }
        }
        return fpId;
    }

    /**
     * Rewrites only the three timing columns of the row whose fp_id matches of.getFpId(); all
     * other columns are kept.
     */
    public void updateLastTime(OplusFingerprint of) {
        if (getWritableDatabase() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(LAST_UPDATE_TIME, of.getLastUpdateTime());
        values.put(LAST_SWIPE_TIME, of.getLastSwipeTime());
        values.put(SWIPE_DAY, of.getSwipeDay());
        getWritableDatabase().update(TABLE_FINGERPRINT, values,
                FINGERPRINT_ID + "="
                        + of.getFpId(), null);
    }

    /**
     * Rewrites the card identity and relate-swipe columns of one fingerprint. It then copies the
     * new aid, plus the fingerprint's point, into its geofences, and the aid alone into its
     * WifiInfo row, so all rows for this fp_id agree on the aid.
     */
    public void updateRelateExchangeInfos(OplusFingerprint of) {
        if (getWritableDatabase() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(AID, of.getAid());
        values.put(UID, of.getUid());
        values.put(CARD_TYPE, of.getCardType());
        values.put(LAST_SWIPE_TIME, of.getLastSwipeTime());
        values.put(SWIPE_DAY, of.getSwipeDay());
        values.put(RELATE_AID, of.getRelateAid());
        values.put(RELATE_SWIPE_TIME, of.getRelateSwipeTime());
        values.put(RELATE_SWIPE_DAY, of.getRelateSwipeDay());
        getWritableDatabase().update(TABLE_FINGERPRINT, values,
                FINGERPRINT_ID + "="
                        + of.getFpId(), null);

        // update aid for geofence and WifiFingerprints.
        values.clear();
        // The point is rewritten together with the aid. A null point from of.getGps() stores NULL
        // in gps for every geofence of this fingerprint.
        values.put(AID, of.getAid());
        values.put(GPS, gpsDoubleToStr(of.getGps()));
        getWritableDatabase().update(TABLE_GEOFENCE, values,
                FINGERPRINT_ID + "=" + of.getFpId(), null);

        values.clear();
        values.put(AID, of.getAid());
        getWritableDatabase().update(TABLE_WIFI_INFO, values,
                FINGERPRINT_ID + "=" + of.getFpId(), null);
    }

    /**
     * Deletes the fingerprint row and, when low-power fences are unsupported, its WifiInfo row.
     * Geofence and fence rows that reference this id are not touched here.
     */
    public void removeOplusFingerprint(int fpId) {
        if (getWritableDatabase() != null) {
            getWritableDatabase().execSQL("delete from " + TABLE_FINGERPRINT + " " +
                    "where " + FINGERPRINT_ID + "=" + fpId);

            if (0 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
                // delete wififP
                getWritableDatabase().execSQL("delete from " + TABLE_WIFI_INFO + " " +
                        "where " + FINGERPRINT_ID + "=" + fpId);
            }
        }
    }

    @SuppressLint("Range")
    public int getFpSizeByAid(String aid) {
        int size = 0;
        Cursor cursor = getReadableDatabase().rawQuery("select count(*) from "
                + TABLE_FINGERPRINT + " where " + AID + "=?", new String[] {String.valueOf(aid)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                size = cursor.getInt(0);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return size;
    }

    @SuppressLint("Range")
    public int deleteUselessFpRecordByAid(String aid) {
        int fpId = -1;
        // the least used fingerprint not from wallet is deleted
        Cursor cursor = getReadableDatabase().rawQuery("select * from "
                + TABLE_FINGERPRINT + " where " + AID + "=? and "
                + GPS_FROM_WALLET + "!=1 order by "
                + SWIPE_DAY + "," + LAST_UPDATE_TIME + "," + COLLECT_TIME, new String[] {String.valueOf(aid)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fpId = cursor.getInt(cursor.getColumnIndex(FINGERPRINT_ID));
                cursor.close();

                if (getWritableDatabase() != null) {
                    getWritableDatabase().execSQL("delete from " + TABLE_FINGERPRINT + " " +
                            "where " + FINGERPRINT_ID + "=" + fpId);
                }
            } else {
                cursor.close();
            }
        }
        return fpId;
    }

    /**
     * Replaces the fingerprint's point. The bracketed text is placed straight into the SQL string,
     * and a null array becomes the text 'null' rather than SQL NULL.
     */
    public void updateFpGpsCenter(int fpId, double[] gpsCenter) {
        if (getWritableDatabase() == null) {
            return;
        }
        getWritableDatabase().execSQL("update " + TABLE_FINGERPRINT + " set "
                + GPS
                + "='"
                + gpsDoubleToStr(gpsCenter) + "' where "
                + FINGERPRINT_ID
                + "="
                + fpId);
    }

    @SuppressLint("Range")
    public ConcurrentHashMap<Integer, OplusFingerprint> loadAllOplusFingerprints() {
        ConcurrentHashMap<Integer, OplusFingerprint> allFpList = new ConcurrentHashMap<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from " + TABLE_FINGERPRINT, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int fingerprintId = cursor.getInt(cursor.getColumnIndex(FINGERPRINT_ID));
                String aid = cursor.getString(cursor.getColumnIndex(AID));
                String uid = cursor.getString(cursor.getColumnIndex(UID));
                String cardType = cursor.getString(cursor.getColumnIndex(CARD_TYPE));
                long collectTime = cursor.getLong(cursor.getColumnIndex(COLLECT_TIME));
                // constructor Fingerprint with aid, uid, cardType
                OplusFingerprint fingerprint = new OplusFingerprint(fingerprintId, aid, uid, cardType, collectTime);

                int gpsFromWallet = cursor.getInt(cursor.getColumnIndex(GPS_FROM_WALLET));
                // Only the stored value 1 counts as from-wallet; 0 or NULL read as false.
                fingerprint.setGpsFromWallet((gpsFromWallet == 1) ? true : false);
                fingerprint.setGps(gpsStrToDouble(cursor.getString(cursor.getColumnIndex(GPS))));
                fingerprint.setLastUpdateTime(cursor.getLong(cursor.getColumnIndex(LAST_UPDATE_TIME)));
                fingerprint.setLastSwipeTime(cursor.getLong(cursor.getColumnIndex(LAST_SWIPE_TIME)));
                fingerprint.setSwipeDay(cursor.getInt(cursor.getColumnIndex(SWIPE_DAY)));
                fingerprint.setRelateAid(cursor.getString(cursor.getColumnIndex(RELATE_AID)));
                fingerprint.setRelateSwipeTime(cursor.getLong(cursor.getColumnIndex(RELATE_SWIPE_TIME)));
                fingerprint.setRelateSwipeDay(cursor.getInt(cursor.getColumnIndex(RELATE_SWIPE_DAY)));

                // load geofence fingerprint
                loadGeofenceFingerprints(fingerprint);
                // load wifi fingerprint
                if (0 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
                    loadWifiFingerprints(fingerprint);
                }

                allFpList.put(fingerprintId, fingerprint);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return allFpList;
    }

    /**
     * Returns the parsed points of every wallet fingerprint for the aid, in query order. Empty or
     * NULL gps values are skipped.
     */
    public List<double[]> getFpGpsFromWallets(String aid, SQLiteDatabase db) {
        List<double[]> gpsList = new ArrayList<double[]>();
        Cursor cursor = null;
        // A non-null db is used during onUpgrade; ordinary callers pass null and go through
        // getReadableDatabase.
        if (db != null) {
            cursor = db.rawQuery("select " + GPS + " from "
                    + TABLE_FINGERPRINT + " where " + AID + "=?"
                    + " and " + GPS_FROM_WALLET + "=1", new String[] {String.valueOf(aid)});
        } else {
            cursor = getReadableDatabase().rawQuery("select " + GPS + " from "
                    + TABLE_FINGERPRINT + " where " + AID + "=?"
                    + " and " + GPS_FROM_WALLET + "=1", new String[] {String.valueOf(aid)});
        }

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String fpGpsStr = cursor.getString(0);
                if (fpGpsStr != null && !fpGpsStr.isEmpty()) {
                    // get double[] gps
                    gpsList.add(gpsStrToDouble(fpGpsStr));
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return gpsList;
    }

    /**
     * Finds a wallet fingerprint of the aid whose gps text equals gpsStr exactly, so gpsStr must
     * be built the way gpsDoubleToStr builds it. Returns the first match, or -1.
     */
    public int getFpFromWalletByGps(String aid, String gpsStr) {
        int fpId = -1;
        Cursor cursor = getReadableDatabase().rawQuery("select "
                + FINGERPRINT_ID + " from "
                + TABLE_FINGERPRINT + " where " + AID + "=?"
                + " and " + GPS_FROM_WALLET + "=1 and " + GPS + "=?",
                new String[] {String.valueOf(aid), String.valueOf(gpsStr)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fpId = cursor.getInt(0);
            }
            cursor.close();
        }
        return fpId;
    }

    /**
     * Gives the Arrays.toString form, e.g. {31.2, 121.5, 10.0} becomes "[31.2, 121.5, 10.0]". Null
     * stays null so the column is written as NULL.
     */
    public static String gpsDoubleToStr(double[] gpsDouble) {
        if (gpsDouble == null) {
            return null;
        } else {
            return Arrays.toString(gpsDouble);
        }
    }

    /**
     * Reverses gpsDoubleToStr into a three-slot array. Null or empty input gives null, and slots
     * with no input stay 0.0.
     */
    public static double[] gpsStrToDouble(String gpsStr) {
        if (gpsStr == null || gpsStr.isEmpty()) {
            return null;
        }
        double[] gpsDouble = new double[3];
        // Drops the first and last characters when both bracket characters appear anywhere in the
        // string. "[31.2, 121.5, 10.0]" becomes "31.2, 121.5, 10.0".
        if (gpsStr.contains("[") && gpsStr.contains("]")) {
            gpsStr = gpsStr.substring(1, gpsStr.length() - 1);
        }
        String[] gpsInfo = gpsStr.split(",");
        // Each piece may keep a leading space, which Double.parseDouble ignores. A piece that is
        // not a number throws NumberFormatException to the caller.
        for (int i = 0; i < gpsInfo.length; i++) {
            gpsDouble[i] = Double.parseDouble(gpsInfo[i]);
        }
        return gpsDouble;
    }

    @SuppressLint("Range")
    public CopyOnWriteArrayList<GeofenceHandler.LocalGeoFence> loadAllGeofences() {
        CopyOnWriteArrayList<GeofenceHandler.LocalGeoFence> allGeofenceList = new CopyOnWriteArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from " + TABLE_GEOFENCE, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int geofenceId = cursor.getInt(cursor.getColumnIndex(GEOFENCE_ID));
                int fpId = cursor.getInt(cursor.getColumnIndex(FINGERPRINT_ID));
                String aid = cursor.getString(cursor.getColumnIndex(AID));
                double[] gps = gpsStrToDouble(cursor.getString(cursor.getColumnIndex(GPS)));
                int radius = cursor.getInt(cursor.getColumnIndex(RADIUS));
                String status = cursor.getString(cursor.getColumnIndex(FENCE_STATUS));
                int isPaused = cursor.getInt(cursor.getColumnIndex(IS_PAUSED));
                GeofenceHandler.LocalGeoFence geofence = new GeofenceHandler.LocalGeoFence(geofenceId, fpId, gps, radius, aid, status);
                geofence.mIsPaused = (1 == isPaused) ? true : false;
                allGeofenceList.add(geofence);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return allGeofenceList;
    }

    @SuppressLint("Range")
    public List<GeofenceHandler.LocalGeoFence> loadGeofencesByErrorCode(int errorcode) {
        List<GeofenceHandler.LocalGeoFence> geofenceList = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from " + TABLE_GEOFENCE + " where " + ERROR_CODE + "=" + errorcode, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int geofenceId = cursor.getInt(cursor.getColumnIndex(GEOFENCE_ID));
                int fpId = cursor.getInt(cursor.getColumnIndex(FINGERPRINT_ID));
                String aid = cursor.getString(cursor.getColumnIndex(AID));
                double[] gps = gpsStrToDouble(cursor.getString(cursor.getColumnIndex(GPS)));
                int radius = cursor.getInt(cursor.getColumnIndex(RADIUS));
                String status = cursor.getString(cursor.getColumnIndex(FENCE_STATUS));
                int isPaused = cursor.getInt(cursor.getColumnIndex(IS_PAUSED));
                GeofenceHandler.LocalGeoFence geofence = new GeofenceHandler.LocalGeoFence(geofenceId, fpId, gps, radius, aid, status);
                geofence.mIsPaused = (1 == isPaused) ? true : false;
                geofenceList.add(geofence);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return geofenceList;
    }

    /**
     * Inserts a geofence built from the object and returns the new autoincrement geofence_id, or
     * -1. The object's mId is ignored, and error_code is left NULL.
     */
    public int addGeofence(GeofenceHandler.LocalGeoFence near) {
        if (getWritableDatabase() == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(FINGERPRINT_ID, near.mFpId);
        values.put(AID, near.mAid);
        values.put(GPS, gpsDoubleToStr(near.mGps));
        values.put(RADIUS, near.mRadius);
        values.put(FENCE_STATUS, near.mStatus);
        values.put(IS_PAUSED, near.mIsPaused);
        return (int) getWritableDatabase().insert(TABLE_GEOFENCE, null, values);
    }

    /**
     * Variant for a fence with no status yet. fence_status and error_code stay NULL, and the new
     * id, or -1, is returned.
     */
    public int addGeofence(int fpId, double[] gps, int radius, String aid, boolean isPaused) {
        if (getWritableDatabase() == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(FINGERPRINT_ID, fpId);
        values.put(AID, aid);
        values.put(GPS, gpsDoubleToStr(gps));
        values.put(RADIUS, radius);
        values.put(IS_PAUSED, isPaused);
        return (int) getWritableDatabase().insert(TABLE_GEOFENCE, null, values);
    }

    /**
     * Deletes by geofence id; an id that matches nothing changes nothing.
     */
    public void removeGeofence(int geofenceId) {
        if (getWritableDatabase() == null) {
            return;
        }
        getWritableDatabase().execSQL("delete from " + TABLE_GEOFENCE +
                " where " + GEOFENCE_ID + "=" + geofenceId);
    }

    /**
     * Overwrites every column of the row whose geofence_id equals near.mId, including error_code,
     * which the two add methods never set.
     */
    public void updateGeofence(GeofenceHandler.LocalGeoFence near) {
        if (getWritableDatabase() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(FINGERPRINT_ID, near.mFpId);
        values.put(AID, near.mAid);
        values.put(GPS, gpsDoubleToStr(near.mGps));
        values.put(RADIUS, near.mRadius);
        values.put(FENCE_STATUS, near.mStatus);
        values.put(IS_PAUSED, near.mIsPaused);
        values.put(ERROR_CODE, near.mErrorCode);
        getWritableDatabase().update(TABLE_GEOFENCE, values,
                GEOFENCE_ID + "="
                        + near.mId, null);
    }

    @SuppressLint("Range")
    public void loadGeofenceFingerprints(OplusFingerprint fingerprint) {
        Cursor cursor = getReadableDatabase().rawQuery("select * from "
                + TABLE_GEOFENCE + " where " +
                FINGERPRINT_ID + "=" + fingerprint.getFpId(), null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int geofenceId = cursor.getInt(cursor.getColumnIndex(GEOFENCE_ID));
                int radius = cursor.getInt(cursor.getColumnIndex(RADIUS));
                // The boundary value 500 itself counts as small.
                if (radius <= 500) {
                    fingerprint.setSmallGeofenceId(geofenceId);
                } else {
                    fingerprint.setBigGeofenceId(geofenceId);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    @SuppressLint("Range")
    public String dumpGeoFenceInfo() {
        // dump geofence database details
        StringBuilder result = new StringBuilder();
        result.append("Geofencedatabase details :\n");

        // get geofence infos from geofence database
        Cursor cursor = getReadableDatabase().rawQuery("select * from " + TABLE_GEOFENCE, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int fpId = cursor.getInt(cursor.getColumnIndex(FINGERPRINT_ID));
                String aid = cursor.getString(cursor.getColumnIndex(AID));
                int geofenceId = cursor.getInt(cursor.getColumnIndex(GEOFENCE_ID));

                int radius = cursor.getInt(cursor.getColumnIndex(RADIUS));
                String fenceStatus = cursor.getString(cursor.getColumnIndex(FENCE_STATUS));

                int isPausedInt = cursor.getInt(cursor.getColumnIndex(IS_PAUSED));
                boolean isPaused = (isPausedInt == 1) ? true : false;

                result.append(FINGERPRINT_ID + ":" + aid + "_" + fpId + "; ");
                result.append(GEOFENCE_ID + ":" + geofenceId + "; ");
                result.append(RADIUS + ":" + radius + "; ");
                result.append(FENCE_STATUS + ":" + fenceStatus + "; ");
                result.append(IS_PAUSED + ":" + isPaused + "\n");
                cursor.moveToNext();
            }
            cursor.close();
        }
        String dumpInfo = result.toString();
        // Cuts the final character, which is the newline after the last row, or the header's
        // newline when the table is empty.
        return dumpInfo.substring(0, dumpInfo.length() - 1);
    }

    @SuppressLint("Range")
    public CopyOnWriteArrayList<OcsCellFenceHandler.LocalCellFence> loadAllCellFences() {
        // make sure the table exists
        createCellFenceTable(getWritableDatabase());
        // The list is built even when the cursor is null, so callers always receive a list,
        // possibly empty.
        CopyOnWriteArrayList<OcsCellFenceHandler.LocalCellFence> allLocalFences = new CopyOnWriteArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from " + TABLE_CELLFENCE, null);
        boolean hasParseCellInfoFailed = false;
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int cellFenceID = cursor.getInt(cursor.getColumnIndex(CELLFENCE_ID));
                int fpId = cursor.getInt(cursor.getColumnIndex(FINGERPRINT_ID));
                String aid = cursor.getString(cursor.getColumnIndex(AID));

                String cellInfoStr = cursor.getString(cursor.getColumnIndex(CELL_INFOS));
                List<CellInfo> cellInfoList = new ArrayList<>();
                if (cellInfoStr != null && !cellInfoStr.isEmpty()) {
                    try {
                        cellInfoList = cellInfoStrToList(cellInfoStr);
                    } catch (Exception e) {
                        Log.e(TAG, "parseTelephonyCellInfoFailed, " + e.getLocalizedMessage());
                        // break leaves the loop but still reaches the close call after it. The
                        // flag then triggers the table reset below.
                        hasParseCellInfoFailed = true;
                        break;
                    }
                }

                String fenceStatus = cursor.getString(cursor.getColumnIndex(FENCE_STATUS));
                int isPausedInt = cursor.getInt(cursor.getColumnIndex(IS_PAUSED));
                boolean isPaused = (isPausedInt == 1) ? true : false;

                int swipeDay = cursor.getInt(cursor.getColumnIndex(SWIPE_DAY));
                long collectTime = cursor.getLong(cursor.getColumnIndex(COLLECT_TIME));
                long recentlySwipeTime = cursor.getLong(cursor.getColumnIndex(LAST_SWIPE_TIME));

                OcsCellFenceHandler.LocalCellFence localFence = new OcsCellFenceHandler.LocalCellFence(cellFenceID, fpId, cellInfoList,
                        aid, fenceStatus, isPaused);
                localFence.setSwipeDay(swipeDay);
                localFence.setCollectTime(collectTime);
                localFence.setLastSwipeTime(recentlySwipeTime);
                allLocalFences.add(localFence);
                cursor.moveToNext();
            }
            cursor.close();
        }
        // Throwing the table away means every stored cell fence, including ones that parsed, is
        // gone from disk. Only the in-memory list returned here keeps them.
        if (hasParseCellInfoFailed) {
            // try to refresh to new network table
            if (getWritableDatabase() != null) {
                getWritableDatabase().execSQL("drop table " + TABLE_CELLFENCE);
            }
            createCellFenceTable(getWritableDatabase());
        }
        return allLocalFences;
    }

    @SuppressLint("Range")
    public CopyOnWriteArrayList<OcsCellFenceHandler.LocalCellFence> loadCellFencesByErrorCode(int errorcode) {
        CopyOnWriteArrayList<OcsCellFenceHandler.LocalCellFence> localCellFenceList = new CopyOnWriteArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from " + TABLE_CELLFENCE +
                " where " + ERROR_CODE + "=" + errorcode, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int cellFenceID = cursor.getInt(cursor.getColumnIndex(CELLFENCE_ID));
                int fpId = cursor.getInt(cursor.getColumnIndex(FINGERPRINT_ID));
                String aid = cursor.getString(cursor.getColumnIndex(AID));
                List<CellInfo> cells = cellInfoStrToList(cursor.getString(cursor.getColumnIndex(CELL_INFOS)));
                String status = cursor.getString(cursor.getColumnIndex(FENCE_STATUS));
                int isPaused = cursor.getInt(cursor.getColumnIndex(IS_PAUSED));
                OcsCellFenceHandler.LocalCellFence localFence = new OcsCellFenceHandler.LocalCellFence(cellFenceID, fpId, cells,
                        aid, status, (1 == isPaused) ? true : false);
                int swipeDay = cursor.getInt(cursor.getColumnIndex(SWIPE_DAY));
                long collectTime = cursor.getLong(cursor.getColumnIndex(COLLECT_TIME));
                long recentlySwipeTime = cursor.getLong(cursor.getColumnIndex(LAST_SWIPE_TIME));
                localFence.setSwipeDay(swipeDay);
                localFence.setCollectTime(collectTime);
                localFence.setLastSwipeTime(recentlySwipeTime);
                localCellFenceList.add(localFence);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return localCellFenceList;
    }

    /**
     * Cell and wifi fences of one fingerprint share one id sequence. The result is one above the
     * larger of the two current maxima, or fpId*100+1 when neither table has a fence for it.
     * Example: fpId 7 with max cell id 703 and max wifi id 705 gives 706.
     */
    public int getNextWifiOrCellFenceId(int fpId) {
        // cell and wifi fences of one fingerprint share one id range
        Cursor cursor = getReadableDatabase().rawQuery("select MAX("
                + CELLFENCE_ID + ") from " + TABLE_CELLFENCE +
                " where " + FINGERPRINT_ID + " = " + fpId, null);
        int localCellFenceMaxId = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            localCellFenceMaxId = cursor.getInt(0);
            cursor.close();
        }

        Cursor wiFiFencecursor = getReadableDatabase().rawQuery("select MAX("
                + WIFIFENCE_ID + ") from " + TABLE_WIFIFENCE +
                " where " + FINGERPRINT_ID + " = " + fpId, null);
        int wiFiFenceMaxId = 0;
        if (wiFiFencecursor != null) {
            wiFiFencecursor.moveToFirst();
            wiFiFenceMaxId = wiFiFencecursor.getInt(0);
            wiFiFencecursor.close();
        }
        // Takes the larger of the two maxima, so a new id never repeats one used in either table
        // for this fingerprint.
        localCellFenceMaxId = (localCellFenceMaxId < wiFiFenceMaxId) ?
                wiFiFenceMaxId : localCellFenceMaxId;
        // A MAX over no rows is NULL, which the code reads as 0 and treats as "no fences yet" for
        // this fingerprint.
        return (localCellFenceMaxId == 0) ?
                fpId * FURTHER_FENCE_COUNT + 1 : localCellFenceMaxId + 1;
    }

    /**
     * Changes only fence_status of one cell fence.
     */
    public void updateCellFenceStatus(int cellfenceId, String status) {
        if (getWritableDatabase() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(FENCE_STATUS, status);
        getWritableDatabase().update(TABLE_CELLFENCE, values,
                CELLFENCE_ID + "="
                        + cellfenceId, null);
    }

    /**
     * Writes the fence's last swipe time and swipe day; other columns are kept.
     */
    public void updateCellFenceSwipeTime(OcsCellFenceHandler.LocalCellFence fence) {
        if (getWritableDatabase() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(LAST_SWIPE_TIME, fence.mLastSwipeTime);
        values.put(SWIPE_DAY, fence.mSwipeDay);
        getWritableDatabase().update(TABLE_CELLFENCE, values,
                CELLFENCE_ID + "="
                        + fence.mId, null);
    }

    /**
     * Rewrites aid, cells, status, pause flag and error_code by fence id. fp_id and the timing
     * columns are left as stored.
     */
    public void updateCellFence(OcsCellFenceHandler.LocalCellFence fence) {
        if (getWritableDatabase() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(AID, fence.mAid);
        values.put(CELL_INFOS, cellInfoListToStr(fence.mCellInfoList));
        values.put(FENCE_STATUS, fence.mStatus);
        values.put(IS_PAUSED, fence.mIsPaused);
        values.put(ERROR_CODE, fence.mErrorCode);
        getWritableDatabase().update(TABLE_CELLFENCE, values, CELLFENCE_ID + "=" +
                fence.mId, null);
    }

    /**
     * Inserts with the caller's id in cellfence_id. A duplicate id fails the primary key, and the
     * failure is not reported back. error_code is left NULL.
     */
    public void addCellFence(OcsCellFenceHandler.LocalCellFence fence) {
        if (getWritableDatabase() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(FINGERPRINT_ID, fence.mFpId);
        values.put(CELLFENCE_ID, fence.mId);
        values.put(AID, fence.mAid);
        values.put(CELL_INFOS, cellInfoListToStr(fence.mCellInfoList));
        values.put(FENCE_STATUS, fence.mStatus);
        values.put(IS_PAUSED, fence.mIsPaused);
        values.put(SWIPE_DAY, fence.mSwipeDay);
        values.put(COLLECT_TIME, fence.mCollectTime);
        values.put(LAST_SWIPE_TIME, fence.mLastSwipeTime);
        getWritableDatabase().insert(TABLE_CELLFENCE, null, values);
    }

    /**
     * Converts each CellInfo through CellInfoUtils and drops those that come back null, then
     * stores JSON. A null or empty list returns null, so the column is written as NULL.
     */
    private String cellInfoListToStr(List<CellInfo> cellInfoList) {
        String cellInTableResult = null;
        if (cellInfoList != null && !cellInfoList.isEmpty()) {
            List<CellInfoUtils.NfcCellInfo> nfcCellInfoList = new ArrayList<>();
            for (CellInfo cellInfo : cellInfoList) {
                CellInfoUtils.NfcCellInfo nfcCellInfo = CellInfoUtils.toNfcCellInfo(cellInfo);
                if (nfcCellInfo != null) {
                    nfcCellInfoList.add(nfcCellInfo);
                }
            }
            cellInTableResult = new Gson().toJson(nfcCellInfoList);
        }

        return cellInTableResult;
    }

    /**
     * Reverses cellInfoListToStr. Null or empty text gives an empty list, and entries
     * CellInfoUtils cannot convert back are dropped. Malformed JSON throws from Gson.
     */
    private List<CellInfo> cellInfoStrToList(String cellInfoStr) {
        List<CellInfo> cellInfoList;
        if (cellInfoStr != null && !cellInfoStr.isEmpty()) {
            List<CellInfoUtils.NfcCellInfo> nfcCellInfoList = new Gson().fromJson(cellInfoStr,
                    new TypeToken<List<CellInfoUtils.NfcCellInfo>>() {
                    }.getType());
            cellInfoList = new ArrayList<>();
            for (CellInfoUtils.NfcCellInfo nfcCellInfo : nfcCellInfoList) {
                CellInfo cellInfo = CellInfoUtils.toTelephonyCellInfo(nfcCellInfo);
                if (cellInfo != null) {
                    cellInfoList.add(cellInfo);
                }
            }
        } else {
            cellInfoList = new ArrayList<CellInfo>();
        }
        return cellInfoList;
    }

    /**
     * Deletes one cell fence by its id.
     */
    public void removeCellFenceById(int id) {
        if (getWritableDatabase() == null) {
            return;
        }
        getWritableDatabase().execSQL("delete from " + TABLE_CELLFENCE +
                " where " + CELLFENCE_ID + "=" + id);
    }

    /**
     * Deletes every cell fence whose fp_id equals the argument.
     */
    public void removeCellFencesByFpId(int id) {
        if (getWritableDatabase() == null) {
            return;
        }
        getWritableDatabase().execSQL("delete from " + TABLE_CELLFENCE + " " +
                "where " + FINGERPRINT_ID + "=" + id);
    }

    /**
     * Returns the cell fence of this fingerprint with the smallest swipe_day, ties broken by the
     * earliest collect_time, or -1 when it has none.
     */
    @SuppressLint("Range")
    public int getUselessCellFenceId(int fpId) {
        int fenceId = -1;
        Cursor cursor = getReadableDatabase().rawQuery("select * from "
                + TABLE_CELLFENCE + " where " + FINGERPRINT_ID + "=" + fpId + " order by "
                + SWIPE_DAY + "," + COLLECT_TIME, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fenceId = cursor.getInt(cursor.getColumnIndex(CELLFENCE_ID));
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return fenceId;
    }

    @SuppressLint("Range")
    public String dumpCellFence() {
        // dump cellfence database details
        StringBuilder result = new StringBuilder();
        Cursor cursor = getReadableDatabase().rawQuery("select * from "
                + TABLE_CELLFENCE, null);
        if (cursor != null) {
            result.append("CellFencedatabase details :\n");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int fpId = cursor.getInt(cursor.getColumnIndex(FINGERPRINT_ID));
                int cellFenceID = cursor.getInt(cursor.getColumnIndex(CELLFENCE_ID));
                String aid = cursor.getString(cursor.getColumnIndex(AID));

                String fenceStatus = cursor.getString(cursor.getColumnIndex(FENCE_STATUS));
                int isPausedInt = cursor.getInt(cursor.getColumnIndex(IS_PAUSED));
                boolean isPaused = (isPausedInt == 1) ? true : false;
                // append CellFence id
                result.append(CELLFENCE_ID + ":" + aid + "_" + fpId + "_" + cellFenceID + "; ");

                // append cellInfo size
                String cellInfoStr = cursor.getString(cursor.getColumnIndex(CELL_INFOS));
                List<CellInfo> cellInfoList = cellInfoStrToList(cellInfoStr);
                result.append("cellfence_infos_size:" + cellInfoList.size() + "; ");

                // append swipe day.
                result.append(SWIPE_DAY + ":" + cursor.getInt(cursor.getColumnIndex(SWIPE_DAY)) + "; ");

                result.append(FENCE_STATUS + ":" + fenceStatus + "; ");
                result.append(IS_PAUSED + ": " + isPaused + "\n");
                cursor.moveToNext();
            }
            cursor.close();
        }
        String dumpInfo = result.toString();
        return dumpInfo.substring(0, dumpInfo.length() - 1);
    }

    /**
     * Joins fingerprints with '#'. For example, fingerprints [(m1,-50),(m2,-60)] and [(m3,-70)]
     * give "m1,-50|m2,-60#m3,-70". An empty list gives "", and a fingerprint with no APs adds an
     * empty segment.
     */
    private String wifiFpListToStr(List<WifiFingerprint> wifiFingerprints) {
        if (wifiFingerprints.isEmpty()) {
            return "";
        }

        StringBuffer buff = new StringBuffer();
        for (WifiFingerprint fingerprint : wifiFingerprints) {
            buff.append(wifiApListToStr(fingerprint.getApList()));
            buff.append("#");
        }
        // Removes the trailing '#' left after the last fingerprint; the empty case already
        // returned above.
        buff.deleteCharAt(buff.length() - 1);
        return buff.toString();
    }

    /**
     * Parses the stored wifi fingerprint text. Null or empty text gives an empty list.
     */
    private List<WifiFingerprint> wifiFpsStrToList(String wifiFpsStr) {
        List<WifiFingerprint> wifiFpList = new ArrayList<>();
        if (wifiFpsStr != null && !wifiFpsStr.isEmpty()) {
            // In low-power mode the text is read as a Gson JSON list instead of the '#' and '|'
            // form written by wifiFpListToStr.
            if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
                return (new Gson()).fromJson(wifiFpsStr,
                        new TypeToken<List<WifiFingerprint>>() {
                        }.getType());
            }
            // 1  convert to apsList
            String[] apsListStr = wifiFpsStr.split("#");
            for (String apListStr : apsListStr) {
                // 2  Strings convert to ap list
                wifiFpList.add(new WifiFingerprint(wifiApsStrToList(apListStr)));
            }
        }
        return wifiFpList;
    }

    /**
     * Writes each AP as "mac,rssi" and joins them with '|'. An empty list gives "".
     */
    private String wifiApListToStr(List<WifiFingerprint.WifiAp> wifiAps) {
        if (wifiAps.isEmpty()) {
            return "";
        }
        StringBuffer buff = new StringBuffer();
        for (WifiFingerprint.WifiAp ap : wifiAps) {
            buff.append(ap.getMac());
            buff.append(",");
            buff.append(ap.getRssi());
            buff.append("|");
        }
        buff.deleteCharAt(buff.length() - 1);
        return buff.toString();
    }

    /**
     * Splits on '|' and then on ','. Pieces that do not give exactly two parts are skipped. A
     * non-numeric rssi makes Integer.parseInt throw.
     */
    private List<WifiFingerprint.WifiAp> wifiApsStrToList(String wifiApsStr) {
        List<WifiFingerprint.WifiAp> wifiApList = new ArrayList<>();
        if (wifiApsStr != null && !wifiApsStr.isEmpty()) {
            for (String one : wifiApsStr.split("\\|")) {
                String[] aps = one.split(",");
                // A piece such as "m1" with no comma, or an empty piece, is skipped rather than
                // added as an AP.
                if (2 == aps.length) {
                    wifiApList.add(new WifiFingerprint.WifiAp(aps[0], Integer.parseInt(aps[1])));
                }
            }
        }
        return wifiApList;
    }

    /**
     * Rewrites the WifiInfo row of fp.getFpId() with the aid, similarity, connected MACs and both
     * fingerprint lists in text form. When no row exists for that id, nothing is written.
     */
    public void updateWifiInfos(OplusFingerprint fp) {
        if (getWritableDatabase() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        String wifiStandFpStr = wifiFpListToStr(fp.getCollectedWifiFpList());
        values.put(AID, fp.getAid());
        values.put(COLLECTED_WIFIFP_LIST, wifiStandFpStr);
        values.put(CONNECTED_MAC_LIST, String.join(",", fp.getConnectedMacList()));
        values.put(RECENTLY_WIFIFP_LIST, wifiFpListToStr(fp.getRecentlyWifiFpList()));
        values.put(WIFI_SIMILARITY, fp.getWifiSimilarity());
        getWritableDatabase().update(TABLE_WIFI_INFO, values,
                FINGERPRINT_ID + "="
                        + fp.getFpId(), null);
    }

    /**
     * The meaning of id depends on the mode. In low-power mode it is a wififence_id and the
     * similarity is stored too. Otherwise it is an fp_id in WifiInfo, and wifiSimilarity is
     * ignored.
     */
    public void updateWifiFenceStatus(int id, String status, double wifiSimilarity) {
        if (getWritableDatabase() == null) {
            return;
        }

        // Returns right after the WifiFence update, so the WifiInfo branch below runs only when
        // isSupportLowPowerFence is not 1.
        if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            ContentValues values = new ContentValues();
            values.put(FENCE_STATUS, status);
            values.put(WIFI_SIMILARITY, wifiSimilarity);
            getWritableDatabase().update(TABLE_WIFIFENCE, values,
                    WIFIFENCE_ID + "="
                            + id, null);
            return;
        }

        ContentValues values = new ContentValues();
        values.put(FENCE_STATUS, status);
        getWritableDatabase().update(TABLE_WIFI_INFO, values,
                FINGERPRINT_ID + "=" + id, null);
    }

    /**
     * Updates the swipe time and day of one wifi fence. A null connection skips the update.
     */
    public void updateWifiFenceSwipeTime(OcsWifiFenceHandler.LocalWifiFence fence) {
        ContentValues values = new ContentValues();
        values.put(LAST_SWIPE_TIME, fence.mLastSwipeTime);
        values.put(SWIPE_DAY, fence.mSwipeDay);
        if (getWritableDatabase() != null) {
            getWritableDatabase().update(TABLE_WIFIFENCE, values,
                    WIFIFENCE_ID + "=" + fence.mId, null);
        }
    }

    @SuppressLint("Range")
    public void loadWifiFingerprints(OplusFingerprint fp) {
        Cursor cursor = getReadableDatabase().rawQuery("select * from "
                + TABLE_WIFI_INFO + " where " +
                FINGERPRINT_ID + "=" + fp.getFpId(), null);
        if (cursor != null) {
            // Only the first row is read; with fp_id as the primary key there is at most one.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                fp.setCollectedWifiFpList(wifiFpsStrToList(
                        cursor.getString(cursor.getColumnIndex(COLLECTED_WIFIFP_LIST))));
                String connectedApMac = cursor.getString(cursor.getColumnIndex(CONNECTED_MAC_LIST));
                if (connectedApMac != null && !connectedApMac.isEmpty()) {
                    fp.setConnectedMacList(Stream.of(connectedApMac.split(",")).collect(Collectors.toList()));
                }
                fp.setRecentlyWifiFpList(wifiFpsStrToList(
                        cursor.getString(cursor.getColumnIndex(RECENTLY_WIFIFP_LIST))));
                fp.setWifiSimilarity(cursor.getDouble(cursor.getColumnIndex(WIFI_SIMILARITY)));
                cursor.close();
            } else {
                cursor.close();
            }
        }
    }

    @SuppressLint("Range")
    public CopyOnWriteArrayList<OcsWifiFenceHandler.LocalWifiFence> loadAllOcsWififences() {
        // make sure the table exists
        createWifiFenceTable(getWritableDatabase());
        CopyOnWriteArrayList<OcsWifiFenceHandler.LocalWifiFence> allLocalWifiFences = new CopyOnWriteArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from " + TABLE_WIFIFENCE, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int fpId = cursor.getInt(cursor.getColumnIndex(FINGERPRINT_ID));
                int wifiFenceID = cursor.getInt(cursor.getColumnIndex(WIFIFENCE_ID));
                String aid = cursor.getString(cursor.getColumnIndex(AID));
                String fenceStatus = cursor.getString(cursor.getColumnIndex(FENCE_STATUS));
                double wifiSimilarity = cursor.getDouble(cursor.getColumnIndex(WIFI_SIMILARITY));
                int isPaused = cursor.getInt(cursor.getColumnIndex(IS_PAUSED));

                Gson gson = new Gson();
                String wifiFenceInfoStr = cursor.getString(cursor.getColumnIndex(WIFIFENCE_INFOS));
                // Rows whose WIFIFENCE_INFOS is NULL or empty are skipped entirely and do not
                // appear in the returned list.
                if (wifiFenceInfoStr != null && !wifiFenceInfoStr.isEmpty()) {
                    int swipeDay = cursor.getInt(cursor.getColumnIndex(SWIPE_DAY));
                    long collectTime = cursor.getLong(cursor.getColumnIndex(COLLECT_TIME));
                    long recentlySwipeTime = cursor.getLong(cursor.getColumnIndex(LAST_SWIPE_TIME));
                    List<WifiInfo> wifiInfoList = gson.fromJson(wifiFenceInfoStr,
                            new TypeToken<List<WifiInfo>>() {
                            }.getType());
                    OcsWifiFenceHandler.LocalWifiFence localWifiFence =
                            new OcsWifiFenceHandler.LocalWifiFence(wifiFenceID, fpId, wifiInfoList,
                                    aid, fenceStatus, (1 == isPaused) ? true : false);
                    localWifiFence.setWifiSimilarity(wifiSimilarity);
                    localWifiFence.setSwipeDay(swipeDay);
                    localWifiFence.setCollectTime(collectTime);
                    localWifiFence.setLastSwipeTime(recentlySwipeTime);
                    allLocalWifiFences.add(localWifiFence);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return allLocalWifiFences;
    }

    /**
     * Rewrites aid, status, similarity, pause flag, swipe day and the JSON AP list by fence id.
     * collect_time, last_swipe_time and error_code are kept.
     */
    public void updateOcsWifiFence(OcsWifiFenceHandler.LocalWifiFence fence) {
        ContentValues values = new ContentValues();
        values.put(AID, fence.mAid);
        values.put(FENCE_STATUS, fence.mStatus);
        values.put(WIFI_SIMILARITY, fence.mWifiSimilarity);
        values.put(IS_PAUSED, fence.mIsPaused);
        values.put(SWIPE_DAY, fence.mSwipeDay);

        Gson gson = new Gson();
        String wifiInfoStr = gson.toJson(fence.mWifiInfoList);
        values.put(WIFIFENCE_INFOS, wifiInfoStr);
        if (getWritableDatabase() != null) {
            getWritableDatabase().update(TABLE_WIFIFENCE, values,
                    WIFIFENCE_ID + "="
                            + fence.mId, null);
        }
    }

    /**
     * Inserts with the caller's wififence_id, usually from getNextWifiOrCellFenceId. A duplicate
     * id fails the primary key without notice.
     */
    public void addOcsWifiFence(OcsWifiFenceHandler.LocalWifiFence fence) {
        if (getWritableDatabase() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(FINGERPRINT_ID, fence.mFpId);
        values.put(WIFIFENCE_ID, fence.mId);
        values.put(AID, fence.mAid);

        Gson gson = new Gson();
        String wifiFenceInfosStr = gson.toJson(fence.mWifiInfoList);
        values.put(WIFIFENCE_INFOS, wifiFenceInfosStr);
        values.put(FENCE_STATUS, fence.mStatus);
        values.put(WIFI_SIMILARITY, fence.mWifiSimilarity);
        values.put(IS_PAUSED, fence.mIsPaused);
        values.put(SWIPE_DAY, fence.mSwipeDay);
        values.put(COLLECT_TIME, fence.mCollectTime);
        values.put(LAST_SWIPE_TIME, fence.mLastSwipeTime);
        getWritableDatabase().insert(TABLE_WIFIFENCE, null, values);
    }

    /**
     * Deletes one wifi fence by its id.
     */
    public void removeWifiFenceById(int fenceId) {
        if (getWritableDatabase() == null) {
            return;
        }
        getWritableDatabase().execSQL("delete from " + TABLE_WIFIFENCE +
                " where " + WIFIFENCE_ID + "=" + fenceId);
    }

    /**
     * Deletes every wifi fence of the fingerprint.
     */
    public void removeWifiFencesByFpId(int id) {
        if (getWritableDatabase() == null) {
            return;
        }
        getWritableDatabase().execSQL("delete from " + TABLE_WIFIFENCE + " " +
                "where " + FINGERPRINT_ID + "=" + id);
    }

    @SuppressLint("Range")
    public int getUselessWifiFenceId(int fpId) {
        int fenceId = -1;
        Cursor cursor = getReadableDatabase().rawQuery("select * from "
                + TABLE_WIFIFENCE + " where " + FINGERPRINT_ID + "=" + fpId + " order by "
                + SWIPE_DAY + "," + COLLECT_TIME, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fenceId = cursor.getInt(cursor.getColumnIndex(WIFIFENCE_ID));
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return fenceId;
    }

    /**
     * Dumps WifiInfo rows when low-power fences are unsupported, and WifiFence rows otherwise,
     * checking the mode again per row. The final substring cuts the last newline.
     */
    @SuppressLint("Range")
    public String dumpWifiFence() {
        // dump wififence database details
        StringBuilder result = new StringBuilder();
        Cursor cursor = null;
        if (0 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            result.append("WifiInfodatabase details :\n");
            cursor = getReadableDatabase().rawQuery("select * from "
                    + TABLE_WIFI_INFO, null);
        } else {
            result.append("WifiFencedatabase details :\n");
            cursor = getReadableDatabase().rawQuery("select * from "
                    + TABLE_WIFIFENCE, null);
        }

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int fpId = cursor.getInt(cursor.getColumnIndex(FINGERPRINT_ID));
                String aid = cursor.getString(cursor.getColumnIndex(AID));

                String fenceStatus = cursor.getString(cursor.getColumnIndex(FENCE_STATUS));
                int isPausedInt = cursor.getInt(cursor.getColumnIndex(IS_PAUSED));
                boolean isPaused = (isPausedInt == 1) ? true : false;

                // In WifiInfo mode the line shows the AP count of wififence_aps and the masked
                // MACs of the collected fingerprints. In WifiFence mode it shows the fence id, the
                // WifiInfo count and the swipe day.
                if (0 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
                    // append Fingerprint id
                    result.append(FINGERPRINT_ID + ":" + aid + "_" + fpId + "; ");
                    // append WifiFence size
                    String wifiFenceStr = cursor.getString(cursor.getColumnIndex(WIFIFENCE_APS));
                    List<WifiFingerprint.WifiAp> wifiFenceList = wifiApsStrToList(wifiFenceStr);
                    result.append(WIFIFENCE_APS + "_size:" + wifiFenceList.size() + "; ");

                    // append wififingerprint list
                    String wifiFpsStr = cursor.getString(cursor.getColumnIndex(COLLECTED_WIFIFP_LIST));
                    List<WifiFingerprint> collectedWifiFps = wifiFpsStrToList(wifiFpsStr);
                    result.append(COLLECTED_WIFIFP_LIST + ":");
                    if (collectedWifiFps.size() > 0) {
                        String dumpMacs = dumpWifiFpsMacs(collectedWifiFps);
                        result.append(dumpMacs);
                    }
                    result.append("; ");
                } else {
                    // append wifiFence id
                    result.append(WIFIFENCE_ID + ":" + aid + "_" + fpId + "_"
                            + cursor.getInt(cursor.getColumnIndex(WIFIFENCE_ID)) + "; ");

                    String wifiFenceStr = cursor.getString(cursor.getColumnIndex(WIFIFENCE_INFOS));
                    Gson gson = new Gson();
                    List<WifiInfo> wifiInfoList = gson.fromJson(wifiFenceStr,
                            new TypeToken<List<WifiInfo>>() {
                            }.getType());
                    if (wifiInfoList != null) {
                        result.append(WIFIFENCE_INFOS + "_size:" + wifiInfoList.size() + "; ");
                    } else {
                        result.append(WIFIFENCE_INFOS + "_size:" + 0 + "; ");
                    }
                    result.append(SWIPE_DAY + ":" + cursor.getInt(cursor.getColumnIndex(SWIPE_DAY)) + "; ");
                }

                result.append(FENCE_STATUS + ":" + fenceStatus + "; ");
                result.append(IS_PAUSED + ": " + isPaused + "\n");
                cursor.moveToNext();
            }
            cursor.close();
        }
        String dumpInfo = result.toString();
        return dumpInfo.substring(0, dumpInfo.length() - 1);
    }

    /**
     * Collects the distinct masked MACs of all APs. Masking keeps the first octet and the last
     * two: "12:34:56:78:9A:BC" becomes "12:**:**:**:9A:BC". Text that does not match the six-octet
     * pattern is kept unchanged.
     */
    private String dumpWifiFpsMacs(List<WifiFingerprint> wifiFps) {
        List<String> macList = new ArrayList<>();
        for (WifiFingerprint wifiFp : wifiFps) {
            List<WifiFingerprint.WifiAp> aps = wifiFp.apList;
            for (WifiFingerprint.WifiAp ap : aps) {
                String macStr = ap.getMac();
                try {
                    // mask the middle bytes of the mac address
                    String mac = macStr.replaceAll("([A-Fa-f0-9]{2})((:[A-Fa-f0-9]{2}){3})((:[A-Fa-f0-9]{2}){2})", "$1:**:**:**$4");
                    // The duplicate check runs on the masked form, so two MACs that differ only in
                    // the hidden octets appear once.
                    if (!macList.contains(mac)) {
                        macList.add(mac);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "invalid mac address exception, " + e.getLocalizedMessage());
                }
            }
        }

        if (macList.size() > 0) {
            return String.join(",", macList);
        }
        return "";
    }

    /**
     * Inserts one card row. card.mGps is stored as a JSON list, or NULL when it is null. A card
     * whose aid is already stored is not inserted.
     */
    private void saveCard(AidSwitchManager.NfcCard card) {
        if (getWritableDatabase() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(AID, card.mAid);
        values.put(UID, card.mUid);
        values.put(CARD_TYPE, card.mCardType);
        values.put(DISPLAY_NAME, card.mDisplayName);
        values.put(SAK, card.mSak);
        values.put(ATQA, card.mAtqa);
        values.put(CITY_CODE, card.mCityCode);
        values.put(IS_MOVE_IN, card.mIsMoveIn);
        values.put(IS_ACTIVE, card.mIsActive);

        Gson gson = new Gson();
        if (card.mGps == null) {
            values.put(GPS, (String) null);
        } else {
            String oldGpsStr = gson.toJson(card.mGps);
            values.put(GPS, oldGpsStr);
        }

        values.put(ENCRYPT_MASK, card.mEncryptMask);
        values.put(IS_ENCRYPTED, card.mIsEncrypted);
        values.put(IS_ALL_ENCRYPTED, card.mIsAllEncrypted);
        values.put(IS_DECRYPTED, card.mIsDecrypted);
        getWritableDatabase().insert(TABLE_CARD_INFO, null, values);
    }

    @SuppressLint("Range")
    public ConcurrentHashMap<String, AidSwitchManager.NfcCard> loadCardsFromTable(String cardType) {
        Log.i(TAG, "enter loadCardsFromTable == " + cardType);
        Cursor cursor = null;
        ConcurrentHashMap<String, AidSwitchManager.NfcCard> allCard = new ConcurrentHashMap<>();

        // The type is placed inside quotes in the SQL, so only the fixed type names checked here
        // reach the filtered query.
        if ("accesscard".equals(cardType) || "buscard".equals(cardType) || isCarBankSchoolEidCard(cardType)) {
            // get cursor of cards of this type
            cursor = getReadableDatabase().rawQuery("select * from " + TABLE_CARD_INFO +
                    " where " + CARD_TYPE + "='" + cardType + "'", null);
        } else {
            cursor = getReadableDatabase().rawQuery("select * from " + TABLE_CARD_INFO, null);
        }
        Log.i(TAG, "loadCardsFromTable cursor!=null is " + (cursor != null));

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String aid = cursor.getString(cursor.getColumnIndex(AID));
                String uid = cursor.getString(cursor.getColumnIndex(UID));
                String cardTypeStr = cursor.getString(cursor.getColumnIndex(CARD_TYPE));
                String displayName = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                String sak = cursor.getString(cursor.getColumnIndex(SAK));
                String atqa = cursor.getString(cursor.getColumnIndex(ATQA));
                String cityCode = cursor.getString(cursor.getColumnIndex(CITY_CODE));
                int isMoveInInt = cursor.getInt(cursor.getColumnIndex(IS_MOVE_IN));
                int isActiveInt = cursor.getInt(cursor.getColumnIndex(IS_ACTIVE));
                boolean isMoveIn = (isMoveInInt == 1) ? true : false;
                boolean isActive = (isActiveInt == 1) ? true : false;

                Gson gson = new Gson();
                String cardGeofenceStr = cursor.getString(cursor.getColumnIndex(GPS));
                // A NULL gps column gives null from Gson, so card.mGps may be null after loading.
                List<double[]> card_gps = gson.fromJson(cardGeofenceStr,
                        new TypeToken<List<double[]>>() {
                        }.getType());

                int encryptMask = cursor.getInt(cursor.getColumnIndex(ENCRYPT_MASK));
                int isEncrypted = cursor.getInt(cursor.getColumnIndex(IS_ENCRYPTED));
                int isAllEncrypted = cursor.getInt(cursor.getColumnIndex(IS_ALL_ENCRYPTED));
                int isDecrypted = cursor.getInt(cursor.getColumnIndex(IS_DECRYPTED));
                AidSwitchManager.NfcCard card = new AidSwitchManager.NfcCard(aid, uid, cardTypeStr, displayName,
                        sak, cityCode);
                card.mAtqa = atqa;
                card.mIsMoveIn = isMoveIn;
                card.mIsActive = isActive;
                card.mGps = card_gps;
                card.mEncryptMask = encryptMask;
                card.mIsEncrypted = isEncrypted;
                card.mIsAllEncrypted = isAllEncrypted;
                card.mIsDecrypted = isDecrypted;
                Log.i(TAG, "card.toString() == " + card.toString());
                allCard.put(aid, card);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return allCard;
    }

    @SuppressLint("Range")
    public synchronized void updateCardMap(ConcurrentHashMap<String, AidSwitchManager.NfcCard> allCard,
                                           ConcurrentHashMap<String, AidSwitchManager.NfcCard> allHuxCards,
                                           ConcurrentHashMap<String, AidSwitchManager.NfcCard> allbusCards,
                                           ConcurrentHashMap<String, AidSwitchManager.NfcCard> allOtherCards) {
        if (getWritableDatabase() == null) {
            return;
        }
        getWritableDatabase().execSQL("delete from " + TABLE_CARD_INFO);

        if (!allCard.values().isEmpty()) {
            allCard.values().forEach(card -> saveCard(card));
        }
        if (!allHuxCards.values().isEmpty()) {
            allHuxCards.values().forEach(card -> saveCard(card));
        }
        if (allbusCards != null && !allbusCards.values().isEmpty()) {
            allbusCards.values().forEach(card -> saveCard(card));
        }
        if (allOtherCards != null && !allOtherCards.values().isEmpty()) {
            allOtherCards.values().forEach(card -> saveCard(card));
        }
    }

    /**
     * Rewrites only the JSON gps list of the card with the matching aid, or sets it to NULL when
     * card.mGps is null.
     */
    public void updateCardGpsInfo(AidSwitchManager.NfcCard card) {
        ContentValues values = new ContentValues();
        if (card.mGps == null) {
            values.put(GPS, (String) null);
        } else {
            Gson gson = new Gson();
            String oldGpsStr = gson.toJson(card.mGps);
            values.put(GPS, oldGpsStr);
        }

        if (getWritableDatabase() != null) {
            getWritableDatabase().update(TABLE_CARD_INFO, values, AID + "=?",
                    new String[] {String.valueOf(card.mAid)});
        }
    }

    /**
     * Probes for a column by running a query that returns no rows and checking the cursor's column
     * names. A missing table throws, which is caught, so the method returns false.
     */
    private boolean isColumnExist(SQLiteDatabase db, String tableName, String columnName) {
        boolean isColumnExist = false;
        Cursor cursor = null;
        try {
            // LIMIT 0 gives the column metadata without reading any row.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                isColumnExist = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isColumnExist error == " + e.getLocalizedMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        Log.i(TAG, "isColumnExist result == " + isColumnExist);
        return isColumnExist;
    }

    /**
     * Runs only when card_and_geofence.db exists. It first copies fingerprints from
     * nfclocation.db, then geofences from card_and_geofence.db, then deletes both files and their
     * journals.
     */
    public void integrateDatabaseIfOTA() {
        String rootPath = sContext.getDataDir().getAbsolutePath() + "/databases/";
        List<String> oldDatabaseFilePaths = List.of(rootPath + "card_and_geofence.db",
                rootPath + "card_and_geofence.db-journal",
                rootPath + "nfclocation.db",
                rootPath + "nfclocation.db-journal");
        File oldGeofenceDbFile = new File(oldDatabaseFilePaths.get(0));
        // card_and_geofence.db acts as the marker. Without it nothing is merged and nfclocation.db
        // is left in place.
        if (!oldGeofenceDbFile.exists()) {
            return;
        }

        String missDatabasePath = sContext.getDataDir().getAbsolutePath() + "/databases/nfclocation.db";
        File locDatabaseFile = new File(missDatabasePath);
        // Fingerprints must be merged first, because the geofence merge keeps a fence only when it
        // finds a fingerprint here with the same coordinates.
        if (locDatabaseFile.exists()) {
            mergeLocDatabaseToNewDb(missDatabasePath);
        }

        String oldDatabasePath = sContext.getDataDir().getAbsolutePath() + "/databases/card_and_geofence.db";
        File oldDatabaseFile = new File(oldDatabasePath);
        if (oldDatabaseFile.exists()) {
            mergeGeofenceDatabaseToNewDb(oldDatabasePath);
        }

        // Every old file and journal is deleted after the merges, whatever they copied, so a
        // second run finds no marker and returns early.
        for (String oldDatabaseFilePath : oldDatabaseFilePaths) {
            File oldDelFile = new File(oldDatabaseFilePath);
            if (oldDelFile.exists()) {
                oldDelFile.delete();
            }
        }
        Log.i(TAG, "integrateDatabaseIfOTA done, delete old database files.");
    }

    /**
     * Converts a switchType preference stored as an int into its string form, then deletes three
     * older preference files. 0, 1 and 2 map to switchByUser, switchBySmartPre and
     * switchByRealtime, and any other int maps to "".
     */
    public void integrateSharedPrefsIfOTA(SharedPreferences sharedPrefs, SharedPreferences.Editor editor) {
        // convert a switch type stored as int into its string form
        try {
            // getString throws ClassCastException when the stored value is an int. That exception
            // is the only path to the conversion, so a value already stored as a string is left
            // unchanged.
            sharedPrefs.getString("switchType", "");
        } catch (ClassCastException e) {
            Log.e(TAG, "integrateSharedPrefsIfOTA try getInt failed, " + e.getLocalizedMessage());
            int intValue = sharedPrefs.getInt("switchType", -1);
            String strValue = "";
            if (intValue == 0) {
                strValue = "switchByUser";
            } else if (intValue == 1) {
                strValue = "switchBySmartPre";
            } else if (intValue == 2) {
                strValue = "switchByRealtime";
            }
            editor.putString("switchType", strValue);
            editor.commit();
        }

        // The old preference files are deleted on every call, whether or not a conversion
        // happened.
        String rootPath = sContext.getDataDir().getAbsolutePath() + "/shared_prefs/";
        List<String> oldSharedPrefPaths = List.of(rootPath + "OplusCardInfoPrefs.xml",
                rootPath + "NfcLocKey.xml",
                rootPath + "cityCodeInfo.xml");
        for (String oldSharedPrefPath : oldSharedPrefPaths) {
            File oldDelFile = new File(oldSharedPrefPath);
            if (oldDelFile.exists()) {
                oldDelFile.delete();
            }
        }
        Log.i(TAG, "integrateSharedPrefsIfOTA done, delete old shared preference files.");
    }

    @SuppressLint("Range")
    private void mergeLocDatabaseToNewDb(String oldDatabasePath) {
        // open database
        SQLiteDatabase database = SQLiteDatabase.openDatabase(oldDatabasePath, null,
                SQLiteDatabase.OPEN_READWRITE);
        try {
            Cursor cursor = database.rawQuery("select * from nfc_location_tables", null);
            if (cursor != null) {
                Log.i(TAG, "nfc_location_tables cursor.getCount = " + cursor.getCount());
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return;
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long collecttime = cursor.getLong(cursor.getColumnIndex("collecttime"));
                    long updateTime = cursor.getLong(cursor.getColumnIndex("updatetime"));
                    String keyname = cursor.getString(cursor.getColumnIndex("keyname"));
                    // The aid is the text before the first underscore of keyname; for example
                    // "A1B2_x" gives "A1B2".
                    String aid = keyname.substring(0, keyname.indexOf("_"));
                    String uid = cursor.getString(cursor.getColumnIndex("dooruid"));
                    double[] fpGps = gpsStrToDouble(cursor.getString(cursor.getColumnIndex("gps")));

                    // The old table always holds the '#'/'|' text form, so it is parsed as such
                    // whatever the current fence mode is.
                    List<WifiFingerprint> wifi = new ArrayList<>();
                    String oldWifiStr = cursor.getString(cursor.getColumnIndex("wifi"));
                    if (oldWifiStr != null && !oldWifiStr.isEmpty()) {
                        for (String apListStr : oldWifiStr.split("#")) {
                            wifi.add(new WifiFingerprint(wifiApsStrToList(apListStr)));
                        }
                    }
                    List<String> connectapList = new ArrayList<>();
                    String oldConnectedstr = cursor.getString(cursor.getColumnIndex("connectedap"));
                    if (oldConnectedstr != null && !oldConnectedstr.isEmpty()) {
                        connectapList = Stream.of(oldConnectedstr.split(",")).collect(Collectors.toList());
                    }

                    ContentValues values = new ContentValues();
                    values.put(AID, aid);
                    values.put(UID, uid);
                    values.put(GPS, gpsDoubleToStr(fpGps));
                    values.put(COLLECT_TIME, collecttime);
                    values.put(LAST_UPDATE_TIME, updateTime);
                    // The card type is chosen by a fixed aid prefix: a matching aid becomes
                    // accesscard and any other becomes buscard.
                    values.put(CARD_TYPE, aid.startsWith("A0000003964D344D1061707056434D0")
                            ? "accesscard" : "buscard");

                    int fpId = -1;
                    if (getWritableDatabase() != null) {
                        fpId = (int) getWritableDatabase().insert(TABLE_FINGERPRINT, null, values);
                    }

                    // insert the fingerprint to WifiInfo table
                    values.clear();
                    // The WifiInfo row is written whatever the low-power mode, using the fp_id
                    // returned by the fingerprint insert above.
                    values.put(FINGERPRINT_ID, fpId);
                    values.put(AID, aid);

                    values.put(COLLECTED_WIFIFP_LIST, wifiFpListToStr(wifi));
                    values.put(CONNECTED_MAC_LIST, String.join(",", connectapList));
                    if (getWritableDatabase() != null) {
                        getWritableDatabase().insert(TABLE_WIFI_INFO, null, values);
                        Log.i(TAG, "mergeToNewDb, key " + keyname + " insert in to new database directly.");
                    }

                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (SQLiteException ignored) {
            Log.i(TAG, "nfc_location_tables does not exist in the database");
        } finally {
            database.close();
        }
    }

    @SuppressLint("Range")
    private void mergeGeofenceDatabaseToNewDb(String oldDatabasePath) {
        // open database
        SQLiteDatabase database = SQLiteDatabase.openDatabase(oldDatabasePath, null,
                SQLiteDatabase.OPEN_READWRITE);
        try {
            Cursor cursor = database.rawQuery("select * from GeoFence", null);
            if (cursor != null) {
                Log.i(TAG, "GeoFence cursor.getCount = " + cursor.getCount());
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return;
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int geoFenceId = cursor.getInt(cursor.getColumnIndex("fence_id"));
                    String aid = cursor.getString(cursor.getColumnIndex("card_aid"));
                    double latitude = cursor.getDouble(cursor.getColumnIndex("center_lattitude"));
                    double longtude = cursor.getDouble(cursor.getColumnIndex("center_longtitude"));
                    int fenceRadius = cursor.getInt(cursor.getColumnIndex("radius"));
                    int oldfenceStatus = cursor.getInt(cursor.getColumnIndex("fence_status"));
                    String fenceStatus = "";
                    // Old integer statuses map 1 to fenceIn and 2 to fenceOut; any other value
                    // becomes "".
                    if (oldfenceStatus == 1) {
                        fenceStatus = "fenceIn";
                    } else if (oldfenceStatus == 2) {
                        fenceStatus = "fenceOut";
                    }

                    // find the fingerprint of aid with the same lat and long, if none
                    // do not move to new database.
                    int fpId = -1;
                    double[] fpGps = new double[3];
                    Cursor aidCursor = getReadableDatabase().rawQuery("select * from "
                            + TABLE_FINGERPRINT + " where " + AID + "=?", new String[] {String.valueOf(aid)});
                    if (aidCursor != null) {
                        aidCursor.moveToFirst();
                        while (!aidCursor.isAfterLast()) {
                            float[] results = new float[3];
                            String mfpGpsStr = aidCursor.getString(aidCursor.getColumnIndex(GPS));
                            fpGps = gpsStrToDouble(mfpGpsStr);
                            if (fpGps == null) {
                                aidCursor.moveToNext();
                                continue;
                            }
                            Location.distanceBetween(latitude, longtude,
                                    fpGps[0], fpGps[1],
                                    results);
                            // Latitude and longitude must be equal as doubles; a fingerprint point
                            // that differs slightly does not match.
                            if (fpGps[0] == latitude && fpGps[1] == longtude) {
                                fpId = aidCursor.getInt(aidCursor.getColumnIndex(FINGERPRINT_ID));
                                break;
                            }
                            aidCursor.moveToNext();
                        }
                        aidCursor.close();
                    }
                    // insert into new database
                    if (fpId != -1) {
                        ContentValues values = new ContentValues();
                        values.put(GEOFENCE_ID, geoFenceId);
                        values.put(AID, aid);
                        values.put(GPS, gpsDoubleToStr(fpGps));
                        values.put(FINGERPRINT_ID, fpId);
                        values.put(RADIUS, fenceRadius);
                        values.put(FENCE_STATUS, fenceStatus);
                        // Every merged fence starts paused, and the matched fingerprint's full
                        // point, including its third value, becomes the fence's gps.
                        values.put(IS_PAUSED, 1);
                        if (getWritableDatabase() != null) {
                            getWritableDatabase().insert(TABLE_GEOFENCE, null, values);
                            Log.i(TAG, "mergeToNewDb, fenceId " + geoFenceId + " insert in to new database directly.");
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (SQLiteException ignored) {
            Log.i(TAG, "GeoFence does not exist in the database");
        } finally {
            database.close();
        }
    }

    /**
     * The five card type names, besides accesscard and buscard, for which loadCardsFromTable
     * filters by type instead of loading every card.
     */
    private boolean isCarBankSchoolEidCard(String cardType) {
        return "carcard".equals(cardType)
                || "ccccard".equals(cardType)
                || "schoolcard".equals(cardType)
                || "eidcard".equals(cardType)
                || "cupcard".equals(cardType);
    }
}
