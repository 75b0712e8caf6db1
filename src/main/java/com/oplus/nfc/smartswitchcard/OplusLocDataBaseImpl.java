/*
 * Keeps card-swipe location records in one SQLite table whose rows hold collect and update times,
 * a swipe counter, GPS, Wi-Fi and connected-AP strings, a door uid and two flags, keyed by a
 * keyname string. A caller opens the shared connection with openDataBase, inserts rows with
 * addNewLocationRecord, changes single columns by keyname through the update methods, reads
 * through the query methods, and releases the connection with closeDataBase. Every data method
 * takes mLock and skips its work when mDatabase is null or closed, so openDataBase must succeed
 * first. Keyname lookups use LIKE, and the per-aid queries treat a keyname as underscore-separated
 * parts that begin with the aid.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

/**
 * Acts both as the SQLiteOpenHelper that builds and rebuilds the schema and as the data-access
 * object that holds one shared connection.
 */
public class OplusLocDataBaseImpl extends SQLiteOpenHelper
{
    /**
     * Every statement in this class targets this one table; onUpgrade and onDowngrade drop it by
     * this name.
     */
    private static final String CHANNEL_TABLE_NAME = "nfc_location_tables";

    /**
     * Plain value holder for one location row; nothing in this class creates or returns one, so
     * callers fill it themselves.
     */
    public static class LocationRecord
    {
        String collectTime;
        String updateTime;
        String key;
        int swipeCounter;
        String gpsCostTime;
        String gps;
        String wifi;
        boolean isIndoorSwipeCard;
        boolean isLocRemoved = false;
        String doorUid;

        /**
         * The parameter order differs from the field order: doorUid comes before isLocRemoved, and
         * the counter is passed as swipeCount.
         */
        public LocationRecord(String collectTime, String updateTime, String key, int swipeCount, String gpsCostTime, String gps, String wifi, boolean isIndoorSwipeCard, String doorUid, boolean isLocRemoved)
        {
            this.collectTime = collectTime;
            this.updateTime = updateTime;
            this.key = key;
            this.swipeCounter = swipeCount;
            this.gpsCostTime = gpsCostTime;
            this.gps = gps;
            this.wifi = wifi;
            this.isIndoorSwipeCard = isIndoorSwipeCard;
            this.doorUid = doorUid;
            this.isLocRemoved = isLocRemoved;
        }

        public String getCollectTime() {
            return collectTime;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public String getGpsCostTime() {
            return gpsCostTime;
        }

        public int getSwipeCounter() {
            return swipeCounter;
        }

        public String getKey() {
            return key;
        }

        public String getGps(){
            return gps;
        }

        public String getWifi(){
            return wifi;
        }

        public boolean getIsIndoorSwipeCard(){
            return isIndoorSwipeCard;
        }

        public boolean getIsLocRemoved(){
            return isLocRemoved;
        }

        public String getDoorUid(){
            return doorUid;
        }

        @Override
        public String toString()
        {
            // Only three fields are printed, with no separator between them, e.g.
            // "[collectTime:t1updateTime:t2key:k]".
            String out = "[collectTime:" + collectTime +"updateTime:" + updateTime + "key:" + key + "]";
            return out;
        }
    }

    private static final String DATABASE_NAME = "nfclocation.db";
    /**
     * Connection shared by all methods; it is set only in openDataBase, and every access goes
     * through mLock.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Guards mDatabase so that open, close and each read or write run one at a time on the shared
     * connection.
     */
    private final Object mLock = new Object();

    private static final String TAG = "OplusLocDataBaseImpl";

    public OplusLocDataBaseImpl(Context context) {
        // Schema version 6; when the stored version differs, onUpgrade or onDowngrade rebuilds the
        // table and all rows are lost.
        super(context, DATABASE_NAME, null, 6);
    }
    public OplusLocDataBaseImpl(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory, version);
    }
    public void onCreate(SQLiteDatabase db) {
	// Builds the CREATE TABLE text piece by piece; _id is AUTOINCREMENT, so inserted row ids start
	// at 1 and grow.
	StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE [" + CHANNEL_TABLE_NAME + "] (");
        sb.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
        sb.append("[islocremoved] BOOLEAN,");
        sb.append("[collecttime] VARCHAR (64),");
        sb.append("[updatetime] VARCHAR (64),");
        sb.append("[swipecounter] INTEGER (32),");
        sb.append("[isindoorswipecard] BOOLEAN,");
        sb.append("[keyname] VARCHAR (64),");
	sb.append("[dooruid] VARCHAR (64),");
        sb.append("[gpscosttime] VARCHAR (64),");
        sb.append("[gps] VARCHAR (64),");
        sb.append("[wifi] VARCHAR (2048),");
        // SQLite does not enforce VARCHAR lengths, so the 64 and 2048 sizes do not cut off longer
        // strings.
        sb.append("[connectedap] VARCHAR (2048) )");
        db.execSQL(sb.toString());
        Log.d(TAG,"onCreate: create SQLiteDatabase !");
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // No migration: an upgrade from any old version drops the table and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + CHANNEL_TABLE_NAME);
        onCreate(db);
        Log.d(TAG,"onUpgrade: drop the table and create the new one");
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // A downgrade is handled the same way as an upgrade, dropping and recreating the table.
        db.execSQL("DROP TABLE IF EXISTS " + CHANNEL_TABLE_NAME);
        onCreate(db);
        Log.d(TAG,"onDowngrade: drop the table and create the new one");
    }

    /**
     * Must run before any other data method; after closeDataBase it can be called again because it
     * checks isOpen as well as null.
     */
    public void openDataBase() {
        synchronized (mLock){
            if(mDatabase == null || !mDatabase.isOpen()){
                try{
                    // If the database cannot be opened, only SQLiteCantOpenDatabaseException is
                    // caught; mDatabase keeps its earlier value and later calls skip their work.
                    mDatabase = getWritableDatabase();
                }catch(SQLiteCantOpenDatabaseException cantOpenDataBaseException){
                    Log.i(TAG,"openDataBase: can not open database !");
                }
            }
        }
    }
    /**
     * Empties the table but keeps it and its schema; the connection stays open.
     */
    public void removeDatabase(){
        synchronized(mLock){
            if(mDatabase != null && mDatabase.isOpen()){
                Log.d(TAG,"removeDatabase");
                try{
                    // A DELETE with no WHERE clause removes every row.
                    mDatabase.execSQL("DELETE FROM " + CHANNEL_TABLE_NAME);
                } catch (SQLiteException ignore) {
                    Log.i(TAG,"removeDatabase: error happened !");
                }
            }else{
                Log.d(TAG,"removeDatabase: database is not opened !");
            }
        }
    }
    /**
     * Closes the connection but keeps the reference; later methods see isOpen() false and skip
     * their work until openDataBase runs again.
     */
    public void closeDataBase(){
        synchronized (mLock){
            if(mDatabase!= null && mDatabase.isOpen()){
                localLogD(" closeDataBase()");
                mDatabase.close();
            }
        }
    }

    /**
     * Inserts one row with every column; when the database is closed it returns without inserting
     * and without logging.
     */
    public void addNewLocationRecord(String collectTime, String updateTime, int swipeCounter, boolean isIndoorSwipeCard, String key, String gpsCostTime, String doorUid, String gps, String wifi, String connectedAp, boolean isLocRemoved) throws Throwable {
        try{
            synchronized(mLock){
                try{
                    // Each nested try logs a distinct tag and rethrows, so a failure in the insert
                    // logs th2 through th7 in turn, while a failure putting gps is rethrown
                    // unlogged there and then logs th6 and th7.
                    if (mDatabase != null && mDatabase.isOpen()) {
                        ContentValues cv = new ContentValues();
                        cv.put("keyname", key);
                        try{
                            cv.put("gps", gps);
                        }catch(Throwable e){
                            throw e;
                        }
                        try{
                            cv.put("wifi", wifi);
                            // SQLite column names ignore case, so "connectedAp",
                            // "isIndoorSwipeCard" and "isLocRemoved" reach the lowercase columns
                            // in the schema.
                            cv.put("connectedAp", connectedAp);
                            try{
                                cv.put("updatetime", updateTime);
                                cv.put("swipecounter", swipeCounter);
                                try{
                                    cv.put("collecttime", collectTime);
                                    try{
                                        cv.put("gpscosttime", gpsCostTime);
                                        cv.put("isIndoorSwipeCard", isIndoorSwipeCard);
                                        cv.put("dooruid", doorUid);
                                        cv.put("isLocRemoved", isLocRemoved);
                                        // SQLiteDatabase.insert returns -1 on failure instead of
                                        // throwing, so a failed insert ends here silently, and a
                                        // new row id is always greater than 0.
                                        if(mDatabase.insert(CHANNEL_TABLE_NAME, null, cv) > 0){
                                            Log.d(TAG,"addNewLocationRecord: insert succeed");
                                        }
                                    }catch(Throwable e){
                                        Log.d(TAG,"addNewLocationRecord: th2 error");
                                        throw e;
                                    }
                                }catch(Throwable e){
                                    Log.d(TAG,"addNewLocationRecord: th3 error");
                                    throw e;
                                }
                            }catch(Throwable e){
                                Log.d(TAG,"addNewLocationRecord: th4 error");
                                throw e;
                            }
                        }catch(Throwable e){
                            Log.d(TAG,"addNewLocationRecord: th5 error");
                            throw e;
                        }
                    }
                }catch(Throwable e){
                    Log.d(TAG,"addNewLocationRecord: th6 error");
                    throw e;
                }
            }
        }catch(Throwable e){
            Log.d(TAG,"addNewLocationRecord: th7 error");
            throw e;
        }
    }

    /**
     * Deletes every row whose keyname matches key as a LIKE pattern; an empty or null key is
     * rejected before the lock is taken.
     */
    public void deleteLocationRecord(String key) {
        if(TextUtils.isEmpty(key)){
            localLogD("key Record is illegal! Ignore delete");
            return;
        }
        synchronized (mLock) {
            if(mDatabase != null && mDatabase.isOpen()){
                localLogD("try delete location from database, key =" + key);
                try {
                    // With LIKE, '%' and '_' inside key act as wildcards and ASCII case is
                    // ignored, so one call can remove more than one row.
                    if(mDatabase.delete(CHANNEL_TABLE_NAME, " keyname LIKE ?", new String[]{key}) > 0){
                        localLogD("delete succeed");
                    }
                } catch (SQLiteException ignore) {
                    localLogD("delete error happened in SQLite");
                }
            }else{
                localLogD("Database is not opened! Ignore delete");
            }
        }
    }
    /**
     * Deletes at most one row, by its _id primary key, given as a string.
     */
    public void deleteWithId(String id){
        if(TextUtils.isEmpty(id)){
            localLogD("aid Record is illegal! Ignore delete");
            return;
        }
        synchronized (mLock) {
            if(mDatabase != null && mDatabase.isOpen()){
                localLogD("try delete location from database, id = " + id);
                try {
                    // The bound text is compared with the INTEGER _id column; SQLite turns numeric
                    // text such as "12" into an integer for this compare.
                    if(mDatabase.delete(CHANNEL_TABLE_NAME, " _id = ?", new String[]{id}) > 0){
                        localLogD("delete succeed");
                    }
                } catch (SQLiteException ignore) {
                    localLogD("delete error happened in SQLite");
                }
            }else{
                localLogD("Database is not opened! Ignore delete");
            }
        }
    }

    /**
     * Sets updatetime on every row whose keyname matches key with LIKE; both arguments must be
     * non-empty.
     */
    public void updateSwipeCardTimeByKey(String key, String currentTime){
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(currentTime)){
            Log.i(TAG,"updateSwipeCardTimeByKey: key or currentTime is Empty.");
            return;
        }
        synchronized(mLock){
            if(mDatabase != null && mDatabase.isOpen()){
                ContentValues cv = new ContentValues();
                cv.put("updatetime", currentTime);
                try{
                    // The update count only picks the log line; a key that matches nothing leaves
                    // the table as it was, and the caller gets no result either way.
                    if(mDatabase.update(CHANNEL_TABLE_NAME, cv, " keyname like ?", new String[]{key}) > 0){
                        Log.d(TAG,"updateSwipeCardTimeByKey: update succeed");
                    }
                }catch(SQLiteException ignore){
                    Log.i(TAG,"updateSwipeCardTimeByKey: update failed");
                }
            }else{
                Log.d(TAG,"updateSwipeCardTimeByKey: Database is not opened! Ignore update");
            }
        }
    }

    /**
     * Overwrites the stored counter with the given value rather than adding to it.
     */
    public void updateSwipeCounter(String key, int swipeCounter){
        // Zero and negative counters are rejected, so this method can never reset a counter to 0.
        if(TextUtils.isEmpty(key) || swipeCounter <= 0){
            Log.i(TAG,"updateSwipeCounter: update Record is illegal ! Ignore update");
            return;
        }
        synchronized(mLock){
            if(mDatabase != null && mDatabase.isOpen()){
                ContentValues cv = new ContentValues();
                cv.put("swipecounter", swipeCounter);
                try{
                    if(mDatabase.update(CHANNEL_TABLE_NAME, cv, " keyname like ?", new String[]{key}) > 0){
                        Log.d(TAG,"uupdateSwipeCounter: update succeed");
                    }
                }catch(SQLiteException ignore){
                    Log.i(TAG,"updateSwipeCounter: update failed");
                }
            }else{
                Log.d(TAG,"updateSwipeCounter: Database is not opened! Ignore update");
            }
        }
    }
    /**
     * Renames keyname on the matching rows; because the match uses LIKE, a key with wildcards can
     * rename several rows to the same newKey.
     */
    public void updateKeyOfLoc(String key, String newKey) {
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(newKey)){
            Log.i(TAG,"updateKeyOfLoc: update Record is illegal ! Ignore update");
            return;
        }
        synchronized(mLock){
            if(mDatabase != null && mDatabase.isOpen()){
                ContentValues cv = new ContentValues();
                cv.put("keyname", newKey);
                try{
                    if(mDatabase.update(CHANNEL_TABLE_NAME, cv, " keyname like ?", new String[]{key}) > 0){
                        Log.d(TAG,"updateKeyOfLoc: update succeed");
                    }
                }catch(SQLiteException ignore){
                    Log.i(TAG,"updateKeyOfLoc: Exception happened");
                }
            }else{
                Log.d(TAG,"updateKeyOfLoc: Database is not opened! Ignore update");
            }
        }
    }

    /**
     * Sets dooruid on the rows whose keyname matches key; an empty newUid is rejected, so this
     * method cannot clear the uid.
     */
    public void updateUidByKey(String key, String newUid){
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(newUid)){
            Log.i(TAG,"updateUidByKey: update Record is illegal ! Ignore update");
            return;
        }
        synchronized(mLock){
            if(mDatabase != null && mDatabase.isOpen()){
                ContentValues cv = new ContentValues();
                cv.put("dooruid", newUid);
                try{
                    if(mDatabase.update(CHANNEL_TABLE_NAME, cv, " keyname like ?", new String[]{key}) > 0){
                        Log.d(TAG,"updateUidByKey: update succeed");
                    }
                }catch(SQLiteException ignore){
                    Log.i(TAG,"updateUidByKey: Exception happened");
                }
            }else{
                Log.d(TAG,"updateUidByKey: Database is not opened! Ignore update");
            }
        }
    }
    /**
     * Unlike the other updates, only key is checked, since a boolean value cannot be empty.
     */
    public void updateLocRemovedByKey(String key, boolean isLocRemoved){
        if(TextUtils.isEmpty(key)){
            Log.i(TAG,"updateLocRemovedByKey: update Record is illegal ! Ignore update");
            return;
        }
        synchronized(mLock){
            if(mDatabase != null && mDatabase.isOpen()){
                ContentValues cv = new ContentValues();
                // ContentValues stores the boolean, and SQLite keeps it as 1 or 0 in the
                // islocremoved column.
                cv.put("isLocRemoved", isLocRemoved);
                try{
                    if(mDatabase.update(CHANNEL_TABLE_NAME, cv, " keyname like ?", new String[]{key}) > 0){
                        Log.d(TAG,"updateLocRemovedByKey: update succeed");
                    }
                }catch(SQLiteException ignore){
                    Log.i(TAG,"updateLocRemovedByKey: Exception happened");
                }
            }else{
                Log.d(TAG,"updateLocRemovedByKey: Database is not opened! Ignore update");
            }
        }
    }

    /**
     * Sets connectedap on the matching rows; when the database is closed it returns without a log
     * line, unlike the other update methods.
     */
    public void updateConnectedApByKey(String key, String connectedAp){
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(connectedAp)){
            Log.i(TAG,"updateConnectedApByKey: update connected ap is illegal! Ignore update");
            return;
        }
        synchronized(mLock){
            if(mDatabase != null && mDatabase.isOpen()){
                ContentValues cv = new ContentValues();
                cv.put("connectedAp", connectedAp);
                try{
                    if(mDatabase.update(CHANNEL_TABLE_NAME, cv, " keyname like ?", new String[]{key}) > 0){
                        Log.d(TAG,"updateConnectedApByKey: update connected ap success.");
                    }
                }catch(SQLiteException ignore){
                    Log.i(TAG,"updateConnectedApByKey: update connected ap failed.");
                }
            }
        }
    }

    /**
     * Writes collecttime and wifi together in one UPDATE, so the two values are changed as a pair
     * on each matching row.
     */
    public void updateWifiByKey(String key, String collectTime, String wifiString){
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(collectTime) || TextUtils.isEmpty(wifiString)){
            Log.i(TAG,"updateWifiByKey: update Record is illegal ! Ignore update");
            return;
        }
        synchronized(mLock){
            if(mDatabase != null && mDatabase.isOpen()){
                ContentValues cv = new ContentValues();
                cv.put("collecttime", collectTime);
                cv.put("wifi", wifiString);
                try{
                    if(mDatabase.update(CHANNEL_TABLE_NAME, cv, " keyname like ?", new String[]{key}) > 0){
                        Log.d(TAG,"updateWifiByKey: update succeed");
                    }
                }catch(SQLiteException ignore){
                    Log.i(TAG,"updateWifiByKey: Exception happened");
                }
            }else{
                Log.d(TAG,"updateWifiByKey: Database is not opened! Ignore update");
            }
        }
    }

    /**
     * Returns -1 for an empty aid. Returns 0 when nothing matches, the database is closed or the
     * query fails. Otherwise returns the largest fourth key part among rows whose keyname starts
     * with aid followed by an underscore.
     */
    public int queryMaxLocIndexOfAid(String aid){
        // An empty aid returns -1 before the lock is taken, so -1 can be told apart from the 0 of
        // no match.
        if(TextUtils.isEmpty(aid)){
            Log.i(TAG,"queryLocationRecordByAid: query location is illegal ! ignore query.");
            return -1;
        }
        int locIndex = 0;
        synchronized(mLock){
            if(mDatabase != null && mDatabase.isOpen()){
                StringBuilder out = new StringBuilder();
                // The Java text "\\_" is a backslash and an underscore; with ESCAPE '\' in the
                // query the underscore must appear literally, so aid "A1" matches "A1_x..." but
                // not "A1x...".
                out.append(aid).append("\\_");
                Log.d(TAG,"queryMaxLocIndexOfAid: aid" + out);
                Cursor cursor = null;
                try {
                    // Selects all columns, though only keyname is read by the helper below.
                    cursor = mDatabase.rawQuery("SELECT * FROM " +
                                                CHANNEL_TABLE_NAME + " WHERE keyname like ? ESCAPE '\\' ",
                                                new String[] { out.toString()+"%" });
                    // moveToFirst puts the cursor on the first row, which the helper's do-while
                    // loop needs because it reads before it moves.
                    if(cursor.moveToFirst()) {
                        locIndex = queryMaxLocIndexOfAidImpl(cursor, locIndex);
                        Log.d(TAG,"queryMaxLocIndexOfAid: locIndex = " + locIndex);
                        // Closing happens only on the normal paths; when an SQLiteException is
                        // thrown, the method falls through and returns the starting value 0.
                        cursor.close();
                        return locIndex;
                    }else{
                       Log.d(TAG,"queryMaxLocIndexOfAid: movetofirst is null ");
                       cursor.close();
                       return 0;
                    }
                } catch (SQLiteException ignore) {
                    Log.i(TAG,"queryMaxLocIndexOfAid: Exception happened !");
                }
            }
        }
        return locIndex;
    }
    /**
     * An empty uid is only logged and the query still runs. Returns the keyname values of rows
     * whose dooruid matches uid as a LIKE pattern. Returns null when nothing matches, the
     * database is closed or the query fails.
     */
    public String[] queryAllKeysWithUid(String uid) {
        // Only logs an empty uid; the query still runs, and a null uid reaches the bind arguments
        // as it is.
        if (TextUtils.isEmpty(uid)) {
             Log.e(TAG, "queryAllKeysWithUid: uid is illegal uid = " + uid);
        }
        Cursor cursor = null;
        String[] mUidArray = null;
        synchronized (mLock) {
            if (mDatabase != null && mDatabase.isOpen()) {
                try {
                    // dooruid LIKE uid makes '%' and '_' in uid wildcards and ignores ASCII case.
                    cursor = mDatabase.rawQuery(
                    "SELECT * FROM " + CHANNEL_TABLE_NAME + " WHERE dooruid LIKE ?",
                    new String[] {uid});
                    if (cursor.moveToFirst()) {
                        int uidIndex = cursor.getColumnIndex("keyname");
                        // The array is sized from getCount() before the loop, so each matching row
                        // fills exactly one slot in cursor order.
                        mUidArray = new String[cursor.getCount()];
                        int i = 0;
                        do {
                            mUidArray[i] = cursor.getString(uidIndex);
                            i++;
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }catch(SQLiteException ignore){
                    Log.i(TAG,"queryAllKeysWithUid: Exception happened !");
                    mUidArray = null;
                }
            }
        }
        return mUidArray;
    }

    /**
     * Returns a cursor already moved to its first row, or null when the database is closed or the
     * query fails; the caller must close it.
     */
    public Cursor queryAllLocationRecordCursor() {
        Cursor cursor = null;
        synchronized (mLock) {
            if( mDatabase != null && mDatabase.isOpen()){
                try {
                    cursor = mDatabase.rawQuery("SELECT * FROM " + CHANNEL_TABLE_NAME, null);
                    // The result of moveToFirst is ignored, so an empty table yields a non-null
                    // cursor with no current row.
                    cursor.moveToFirst();
                } catch (SQLiteException ignore) {
                    localLogD("Exception happened in queryAllLocationRecordCursor()");
                }
            } else {
                    localLogD("Database is not opened! Ignore queryAllLocationRecordCursor");
            }
        }
        return cursor;
    }
    /**
     * Walks from the current cursor row to the end and returns the largest fourth
     * underscore-separated keyname part, starting from the locIndex passed in.
     */
    private int queryMaxLocIndexOfAidImpl(Cursor cursor, int locIndex){
        do{
            int keyIndex = cursor.getColumnIndex("keyname");
            Log.d(TAG,"queryMaxLocIndexOfAidImpl: keyname = " + keyIndex);
            if (keyIndex >= 0) {
                String key = null;
                key = cursor.getString(keyIndex);
                // A keyname such as "A1_x_y_3" splits into four parts, and the part at index 3,
                // here 3, is the location index.
                String[] keyItems = key.split("_");
                // Any matching row whose keyname does not have exactly four parts makes the whole
                // result 0, even when other rows had larger indexes.
                if(keyItems.length != 4){
                Log.d(TAG,"queryMaxLocIndexOfAidImpl: queryMaxLocIndexOfAid, key items length illegal");
                    return 0;
                }
                Log.d(TAG,"queryMaxLocIndexOfAidImpl: locIndex = " + Integer.parseInt(keyItems[3]) + " aid = " + keyItems[0]);
                // Integer.parseInt throws NumberFormatException for a non-numeric fourth part, and
                // this class catches only SQLiteException, so that exception reaches the caller.
                if(locIndex < Integer.parseInt(keyItems[3])){
                    locIndex = Integer.parseInt(keyItems[3]);
                }
                Log.d(TAG,"queryMaxLocIndexOfAidImpl: get current max locIndex = " + locIndex + " aid = " + keyItems[0]);
            }
        }while(cursor.moveToNext());
        Log.d(TAG,"queryMaxLocIndexOfAidImpl: get max locIndex = " + locIndex);
        return locIndex;
    }
    /**
     * Returns the keyname with the lowest swipe counter among this aid's rows, or "" when the aid
     * is empty, nothing matches, the columns are missing, or the database is closed or fails.
     */
    public String queryUselessLocationRecordByAid(String aid){
        if(TextUtils.isEmpty(aid)){
            Log.i(TAG,"queryUselessLocationRecordByAid: aid Record is illegal! Ignore delete");
            return "";
        }
        synchronized (mLock) {
            if(mDatabase != null && mDatabase.isOpen()){
                StringBuilder out = new StringBuilder();
                // The '_' after aid is escaped, so the pattern matches only keynames that start
                // with aid followed by an underscore. SQLite LIKE also ignores ASCII case by default.
                out.append(aid).append("\\_%");
                Cursor cursor = null;
                try {
                    // Rows come sorted by updatetime (column names ignore case), so among equal
                    // counters the first one in this order wins.
                    cursor = mDatabase.rawQuery(
                    "SELECT * FROM " +
                    CHANNEL_TABLE_NAME + " WHERE" +
                    " keyname like ? ESCAPE '\\' "+
                    " ORDER BY updateTime",
                    new String[] {
                        out.toString()});
                    if(cursor.moveToFirst()){
                        // getColumnIndex returns -1 for an absent column; both indexes are checked
                        // before any getInt or getString.
                        int swipeCounterIndex = cursor.getColumnIndex("swipecounter");
                        int keyIndex = cursor.getColumnIndex("keyname");
                        if((swipeCounterIndex >= 0) && (keyIndex >= 0)) {
                            int swipCounter = cursor.getInt(swipeCounterIndex);
                            String key = cursor.getString(keyIndex);
                            // Scans the remaining rows after the first; with counters 5, 2, 2 in
                            // updatetime order the second row is kept, because only a strictly
                            // smaller counter replaces the current choice.
                            while (cursor.moveToNext()) {
                                int tempSwipeCounter = cursor.getInt(swipeCounterIndex);
                                if(tempSwipeCounter < swipCounter){
                                    swipCounter = cursor.getInt(swipeCounterIndex);
                                    key = cursor.getString(keyIndex);
                                }
                            }
                            cursor.close();
                            return key;
                        }
                        cursor.close();
                        return "";
                    }else{
                        Log.i(TAG,"queryUselessLocationRecordByAid: This aid does not exit in db, so can not be deleted !");
                        cursor.close();
                        return "";
                    }
                } catch (SQLiteException ignore) {
                    Log.i(TAG,"queryMaxLocIndexOfAid: Exception happened !");
                }
            }
        }
        return "";
    }

    /**
     * Counts rows whose keyname starts with hceAid followed by an underscore. Returns -1 for an empty
     * hceAid, and 0 when the database is closed or the query fails.
     */
    public int queryLocSizeByAid(String hceAid){
        // An empty hceAid returns -1 before the lock is taken, while a closed database or a failed
        // query leaves locSize at 0.
        if(TextUtils.isEmpty(hceAid)){
            Log.i(TAG,"queryLocSizeByAid: query location is illegal ! ignore query.");
            return -1;
        }
        int locSize = 0;
        synchronized(mLock){
            if(mDatabase != null && mDatabase.isOpen()){
            StringBuilder out = new StringBuilder();
			out.append(hceAid).append("\\_%");
            Cursor cursor = null;
            try{
                cursor = mDatabase.rawQuery("SELECT * FROM " +
                                                 CHANNEL_TABLE_NAME + " WHERE keyname like ? ESCAPE '\\' ",
				                                new String[]{out.toString()});
		    // getCount runs the query and counts every matching row; no row data is read.
		    locSize = cursor.getCount();
		    cursor.close();
            }catch(SQLiteException ignore){
                Log.i(TAG,"queryLocationRecordByAid: cursor rawQuery failed !");
            }
            }
        }
        return locSize;
    }
    /**
     * Despite the name, writes at info level, not debug.
     */
    private void localLogD(String msg){
        Log.i(TAG, msg);
    }
}
