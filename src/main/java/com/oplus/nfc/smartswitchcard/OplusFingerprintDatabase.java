/*
 * Stores NFC card location fingerprints and related per-card settings. Location records, each
 * keyed by an aid_cardType_doorType_index string, go through a database helper that the
 * constructor opens; writeLocationPrefs flattens the GPS, Wi-Fi scan and connected-AP data into
 * delimited strings, and readLocationPrefs parses rows back into OplusFingerprint objects in a
 * caller-supplied map keyed by aid_locIndex. Fence id/radius maps, per-key counters, Wi-Fi flags
 * and the active card share one SharedPreferences file and one editor, and every write uses apply.
 * The constructor must run before any other call, because it opens the database and loads the key
 * and IV from a second preferences file.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class OplusFingerprintDatabase {
    private static final String TAG = "OplusFingerprintDatabase";
    private static final String CARD_INFO_PREF = "OplusCardInfoPrefs";
    private static final String NFC_LOC_KEY = "NfcLocKey";
    private static final String PREF_UID_AND_AID = "uid_and_aid";
    private static final String PREF_WIFI_FENCE_IDS = "wifi_fence_ids";
    private static final String PREF_CELL_FENCE_IDS = "cell_fence_ids";
    private static final String PREF_GEO_FENCE_IDS = "geo_fence_ids";
    private IvParameterSpec mIvAlgorithparam;
    private Context mContext;
    private SharedPreferences mCardInfoPrefs;
    private SharedPreferences mNfcLocKeyPrefs;
    private SharedPreferences.Editor mCardInfoPrefsEditor;
    private SecretKey mSecKey;
    /**
     * Set in the constructor from the NfcLocKey preferences, together with mSecKey.
     */
    private IvParameterSpec mIvAlgorithParam;
    private OplusLocDataBaseImpl mDataBaseImpl;
    private OplusLocationManager mLocMgr;
    /**
     * The order matters: both preference files are opened first, because the key and IV are read
     * from the NfcLocKey file. The database is opened last, so the query and update methods below
     * can use it once construction returns.
     */
    public OplusFingerprintDatabase(Context context,
            OplusLocationManager locMgr) {
        mContext = context;
        mCardInfoPrefs = null;
        mCardInfoPrefsEditor = null;
        mNfcLocKeyPrefs = null;
        mCardInfoPrefs = mContext.getSharedPreferences(CARD_INFO_PREF, mContext.MODE_PRIVATE);
        mNfcLocKeyPrefs = mContext.getSharedPreferences(NFC_LOC_KEY, mContext.MODE_PRIVATE);
        mCardInfoPrefsEditor = mCardInfoPrefs.edit();
        mSecKey = OplusEncryptUtils.getSecretKeySpec(mNfcLocKeyPrefs);
        mIvAlgorithParam = OplusEncryptUtils.getIvParameterSpec(mNfcLocKeyPrefs);
        mLocMgr = locMgr;
        mDataBaseImpl = new OplusLocDataBaseImpl(mContext);
        mDataBaseImpl.openDataBase();

    }

    /**
     * Replaces the third underscore-separated part of the key and rejoins the parts. For example,
     * "A1_2_0_5" with canUseIndex 7 gives "A1_2_7_5". A key with fewer than three parts throws
     * ArrayIndexOutOfBoundsException.
     */
    private String updateIndexOfLocKey(String key, int canUseIndex) {
        String[] keyItem = key.split("_");
        keyItem[2] = Integer.toString(canUseIndex);
        StringBuilder newKey = new StringBuilder();
        for (String s : keyItem) {
            newKey.append(s).append("_");
        }
        newKey.deleteCharAt(newKey.length() - 1);
        return newKey.toString();
    }

    /**
     * This method and the ones that follow up to getMaxLocIndexOfAid pass their arguments straight
     * to the database helper, with no checks or key rewriting here.
     */
    public void updateSwipeCardTimeByKey(String key, String time) {
        mDataBaseImpl.updateSwipeCardTimeByKey(key, time);
    }

    public void updateSwipeCounter(String key, int counter) {
        mDataBaseImpl.updateSwipeCounter(key, counter);
    }

    public void updateKeyOfLoc(String oldKey, String newKey) {
        mDataBaseImpl.updateKeyOfLoc(oldKey, newKey);
    }

    public void updateUidByKey(String key, String uid) {
        Log.i(TAG, "updateUidByKey: enter, ket: " + key);
        mDataBaseImpl.updateUidByKey(key, uid);
    }

    public int getLocIndexSizeByAid(String aid) {
        return mDataBaseImpl.queryLocSizeByAid(aid);
    }

    public int getMaxLocIndexOfAid(String aid) {
        return mDataBaseImpl.queryMaxLocIndexOfAid(aid);
    }

    /**
     * Looks up one record for the aid through the helper, deletes it, and returns the aid joined
     * with that record's fourth key part. For example, the key "A1_1_0_3" deletes that row and
     * returns "A1_3". A key with fewer than four parts, including an empty one (splitting "" gives
     * a single part), returns "" before anything is deleted.
     */
    public String deleteUselessLocationRecordByAid(String aid) {
        String key = mDataBaseImpl.queryUselessLocationRecordByAid(aid);
        String[] keyItem = key.split("_");
        if (keyItem.length < 4) {
            Log.i(TAG,"deleteUselessLocationRecordByAid: error, length invaild");
            return "";
        }
        Log.i(TAG,"deleteUselessLocationRecordByAid: keyName = " + key);
        String newIndex = keyItem[3];
        if (!TextUtils.isEmpty(key)) {
            mDataBaseImpl.deleteLocationRecord(key);
            Log.i(TAG,"deleteUselessLocationRecordByAid: keyName = " + key + " success");
        }
        return aid + "_" + newIndex;
    }

    /**
     * The caller's map is cleared first, so on return it holds only what this pass read, or
     * nothing if the cursor is null or has no rows. Each pass of the do-while reads the row the
     * cursor is on and keeps going while moveToNext returns true. The cursor is closed at the end.
     */
    public void readLocationPrefs(Map<String, OplusFingerprint> allCollectedFp) {
        Log.i(TAG, "readLocationPrefs");
        if (allCollectedFp.size() != 0) {
            allCollectedFp.clear();
        }
        Cursor cursor = mDataBaseImpl.queryAllLocationRecordCursor();
        do {
            if (cursor == null || cursor.getCount() == 0) {
                Log.e(TAG, "readLocationPrefs: database is null, does not have fp in database.");
                break;
            }
            OplusFingerprint loc = new OplusFingerprint();
            int indexIdx = cursor.getColumnIndex("keyname");
            String[] keyItem = cursor.getString(indexIdx).split("_");
            // Builds the four-part form from the first four parts. It is used only to migrate a
            // five-part key, and a key with fewer than four parts throws here, before the length
            // check below.
            String loc_key = keyItem[0] + "_" + keyItem[1] + "_" + keyItem[2] + "_" + keyItem[3];
            // Older records carry a fifth key part; migrate them to the four-part key.
            if (keyItem.length == 5) {
                Log.e(TAG, "readLocationPrefs: update old key become new_key");
                mDataBaseImpl.updateKeyOfLoc(cursor.getString(indexIdx),loc_key);
            }
            // A row whose key has four or five parts is loaded, and in both cases only the first
            // four parts are used. Any other length is logged and the row is skipped.
            if (keyItem.length != 4 && keyItem.length != 5) {
                Log.e(TAG, "readLocationPrefs: key item length is illegal");
            } else {
                loc.setAid(keyItem[0]);
                loc.setCardType(Integer.parseInt(keyItem[1]));
                loc.setDoorType(Integer.parseInt(keyItem[2]));
                loc.setLocIndex(Integer.parseInt(keyItem[3]));
                // Boolean.parseBoolean gives true only for "true" in any letter case, so a null or
                // other text reads as false. The numeric columns use parseInt or parseLong and
                // throw NumberFormatException on null or malformed text.
                loc.setLocRemoved(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(
                                "islocremoved"))));
                loc.setCollectTimestamp(Long.parseLong(cursor.getString(cursor.getColumnIndex("collecttime"))));
                loc.setLastUpdateTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("updatetime"))));
                loc.setSwipeCounter(Integer.parseInt(cursor.getString(cursor.getColumnIndex("swipecounter"))));
                loc.isIndoorSwipeCard = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isindoorswipecard")));
                loc.setDoorUid(cursor.getString(cursor.getColumnIndex("dooruid")));
                loc.setGpsCostTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("gpscosttime"))));

                int gpsFpIdx = cursor.getColumnIndex("gps");
                // The gps column holds comma-separated doubles written by writeLocationPrefs, and
                // they are copied in order into a three-element array. More than three pieces
                // would overflow it.
                String[] gpsItem = cursor.getString(gpsFpIdx).split(",");
                int itr = 0;
                double[] gpsFp = new double[3];
                for (String gpsPiece : gpsItem) {
                    gpsFp[itr] = Double.parseDouble(gpsPiece);
                    itr++;
                }
                loc.setGpsFp(gpsFp);
                int wifiFpIdx = cursor.getColumnIndex("wifi");
                if (cursor.getString(wifiFpIdx) != null) {
                    loc.addWifiFingerprint(cursor.getString(wifiFpIdx));
                }
                int connectedApIdx = cursor.getColumnIndex("connectedap");
                if (cursor.getString(connectedApIdx) != null) {
                    String[] connectedApItem = cursor.getString(connectedApIdx).split(",");
                    for (String apItem : connectedApItem) {
                        loc.addConnectedApList(apItem);
                    }
                }
                Log.i(TAG, "readLocationPrefs: loc.aid = " + loc.getAid()
                        + "collect time = " + loc.getCollectTimestamp() + "connected ap = " + loc.getConnectedApList());
                // The in-memory key is aid_locIndex, not the stored four-part key. Two rows with
                // the same aid and index but a different card or door type collide, and the later
                // row wins.
                allCollectedFp.put(loc.getAid() + "_" + loc.getLocIndex(), loc);
            }
        } while(cursor.moveToNext());
        Log.i(TAG, "readLocationPrefs: allCollectedFp size = " + allCollectedFp.size());
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The stored key is aid_cardType_doorType_index, using the index argument and not
     * loc.getLocIndex(). GPS is stored as "v0,v1,v2". Each encryptAes128 result is checked only
     * for zero length, which this code treats as a failure and answers by writing nothing.
     */
    public void writeLocationPrefs(int index, OplusFingerprint loc, int hasLocSize) throws Throwable {
        Log.i(TAG, "writeLocationPrefs");
        List<WifiFingerprint> wifiFingerprint = loc.getFpList();
        StringBuilder wifiStrBuilder = new StringBuilder();
        StringBuilder gpsStrBuilder = new StringBuilder();
        double[] gpsFp = loc.getGpsFp();
        gpsStrBuilder.append(gpsFp[0]).append(",").append(gpsFp[1]).append(",").append(gpsFp[2]);
        String gpsStr = gpsStrBuilder.toString();
        // With no Wi-Fi fingerprints, the row is written with null wifi and connected-AP columns.
        if (wifiFingerprint.size() == 0) {
            byte[] encryptedStr =  OplusEncryptUtils.encryptAes128(gpsStr, mSecKey, mIvAlgorithparam);
            if (encryptedStr.length == 0) {
                Log.i(TAG,"writeLocationPrefs: do encrypt but receive excption");
                return;
            }
            Log.i(TAG, "writeLocationPrefs: save data without wifi fingerprint.");
            mDataBaseImpl.addNewLocationRecord(String.valueOf(loc.getCollectTimestamp()), String.valueOf(loc.getLastUpdateTime()),
                    loc.getSwipeCounter(), loc.isIndoorSwipeCard(),loc.getAid() + "_" + loc.getCardType() + "_" + loc.getDoorType() + "_" + index, String.valueOf(loc.getGpsCostTime()),
                    loc.getDoorUid(),gpsStrBuilder.toString(),null,null,false);
        } else {
            // Each fingerprint becomes "mac,rssi|mac,rssi", and fingerprints are separated by '#'.
            // For example, two scans of one AP each give "m1,-60#m2,-70". Fingerprints with a null
            // or empty AP list are skipped.
            for (WifiFingerprint fingerprint : wifiFingerprint) {
                List<WifiAp> apList = fingerprint.getApList();
                if (apList == null || apList.size() == 0) {
                    Log.e(TAG, "writeLocationPrefs: wifi fingerprint does not have ap, skip it.");
                    continue;
                }
                for (WifiAp ap : apList) {
                    wifiStrBuilder.append(ap.getMac() + "," + ap.getRssi() + "|");
                }
                // Removes the trailing '|' of this fingerprint. This is safe here because the AP
                // list was checked to be non-empty.
                wifiStrBuilder.deleteCharAt(wifiStrBuilder.length() - 1);
                wifiStrBuilder.append("#");
            }
            // Drops the final '#'. If no fingerprint contains an AP, the builder is empty and is
            // left as it is.
            if (wifiStrBuilder.length() > 0) {
                wifiStrBuilder.deleteCharAt(wifiStrBuilder.length() - 1);
            }
            byte[] encryptedWifi = OplusEncryptUtils.encryptAes128(wifiStrBuilder.toString(), mSecKey, mIvAlgorithparam);
            byte[] encryptedGps = OplusEncryptUtils.encryptAes128(gpsStr, mSecKey, mIvAlgorithparam);
            if (encryptedGps.length == 0 || encryptedWifi.length == 0) {
                return;
            }
            // Connected APs are stored comma-joined, for example ["a","b"] gives "a,b". An empty
            // list stores null in that column.
            if(loc.getConnectedApList().size() != 0) {
                StringBuilder apStrBuilder = new StringBuilder();
                Iterator<String> iterator = loc.getConnectedApList().iterator();
                while (iterator.hasNext()) {
                    apStrBuilder.append(iterator.next() + ",");
                }
                apStrBuilder.deleteCharAt(apStrBuilder.length() - 1);
                String apStr = apStrBuilder.toString();
                Log.i(TAG,"writeLocationPrefs: save loc with connected Ap");
                OplusEncryptUtils.encryptAes128(apStr, mSecKey, mIvAlgorithparam);
                mDataBaseImpl.addNewLocationRecord(String.valueOf(loc.getCollectTimestamp()), String.valueOf(loc.getLastUpdateTime()),
                        loc.getSwipeCounter(), loc.isIndoorSwipeCard(), loc.getAid() + "_" + loc.getCardType() + "_" + loc.getDoorType() + "_" + index, String.valueOf(loc.getGpsCostTime()),
                        loc.getDoorUid(), gpsStrBuilder.toString(), wifiStrBuilder.toString(), apStrBuilder.toString(),false);
            } else {
                Log.i(TAG, "writeLocationPrefs: save loc without connected Ap");
                mDataBaseImpl.addNewLocationRecord(String.valueOf(loc.getCollectTimestamp()), String.valueOf(loc.getLastUpdateTime()),
                        loc.getSwipeCounter(), loc.isIndoorSwipeCard(), loc.getAid() + "_" + loc.getCardType() + "_" + loc.getDoorType() + "_" + index, String.valueOf(loc.getGpsCostTime()),
                        loc.getDoorUid(), gpsStrBuilder.toString(), wifiStrBuilder.toString(), null, false);
            }

        }



    }

    /**
     * Renders each byte as two lowercase hex digits. For example, {0x0A, (byte) 0xFF} gives
     * "0aff". A null array gives "", and the & 0xFF keeps negative bytes in the range 0..255.
     */
    public static String toPrintableHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();

        if (bytes == null)
            return "";

        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }

        return sb.toString();
    }

    /**
     * Rebuilds the four-part stored key from the fingerprint's own fields, so the fields must
     * match those used when the row was written.
     */
    public void removeFingerprint(OplusFingerprint loc) {
        String key = loc.getAid() + "_" + loc.getCardType() + "_" + loc.getDoorType() + "_" + loc.getLocIndex();
        Log.i(TAG,"removeFingerprint: remove key = " + key);
        mDataBaseImpl.deleteLocationRecord(key);
    }

    public void setLocRemovedFlag(OplusFingerprint loc, boolean isLocRemoved) {
        String key = loc.getAid() + "_" + loc.getCardType() + "_" + loc.getDoorType() + "_" + loc.getLocIndex();
        Log.i(TAG,"setLocRemovedFlag: key = " + key);
        mDataBaseImpl.updateLocRemovedByKey(key,isLocRemoved);
    }

    /**
     * An empty list is ignored, which leaves the stored value unchanged. Otherwise the entries are
     * joined with commas, in the same format writeLocationPrefs uses.
     */
    public void updateConnectedApByKey(String key, List<String> connectedAp) {
        if (connectedAp.size() == 0) {
            Log.i(TAG, "updateConnectedApByKey: invalid wifi connected ap.");
            return;
        }
        StringBuffer apBuffer = new StringBuffer();
        Iterator iterator = connectedAp.iterator();
        while (iterator.hasNext()) {
            apBuffer.append(iterator.next() + ",");
        }
        apBuffer.deleteCharAt(apBuffer.length() - 1);
        mDataBaseImpl.updateConnectedApByKey(key, apBuffer.toString());
    }

    /**
     * The Wi-Fi string is built in the same '|' and '#' format as writeLocationPrefs and written
     * to the row together with dooruid. If no fingerprint has an AP, the string is empty and is
     * still passed to encryptAes128 and the update.
     */
    public void updateWifiByKey(String key,String dooruid, List<WifiFingerprint> updateWifiFp) {
        // Only null is rejected here. A non-null list with no AP leaves the builder empty below.
        if (updateWifiFp == null) {
            Log.i(TAG, "updateWifiByKey: unvalid wifi fingerprint");
            return;
        }
        Iterator iterator = updateWifiFp.iterator();
        StringBuilder wifiStrBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            List<WifiAp> apList = ((WifiFingerprint)iterator.next()).getApList();
            if (apList == null || apList.size() == 0) {
                Log.e(TAG, "writeLocationPrefs: wifi fingerprint does not have ap, skip it.");
                continue;
            }
            for (WifiAp ap : apList) {
                wifiStrBuilder.append(ap.getMac() + "," + ap.getRssi() + "|");
            }
            wifiStrBuilder.deleteCharAt(wifiStrBuilder.length() - 1);
            wifiStrBuilder.append("#");
        }
        if (wifiStrBuilder.length() > 0) {
            wifiStrBuilder.deleteCharAt(wifiStrBuilder.length() - 1);
        }
        Log.i(TAG,"writeLocationPrefs: update loc connected Ap" + wifiStrBuilder);
        byte[] encryptedAp = OplusEncryptUtils
                .encryptAes128(wifiStrBuilder.toString(), mSecKey, mIvAlgorithparam);
        if (encryptedAp.length == 0) {
            Log.i(TAG,"updateWifiByKey: do encrypt but receive exception");
            return;
        }
        Log.i(TAG,"updateWifiByKey: update wifi fingerprint by key.");
        mDataBaseImpl.updateWifiByKey(key,dooruid,wifiStrBuilder.toString());
    }

    /**
     * Replaces the first key part with the new aid for every key the helper returns for the door
     * uid. For example, "A1_1_0_3" with aid "B2" becomes "B2_1_0_3". Nothing happens if either
     * argument is null or the query returns null.
     */
    public void updateKeyAidByDoorUid(String doorUid, String aid) {
        if (doorUid != null && aid != null) {
            Log.e(TAG, "updateKeyAidByDoorUid: enter, aid: " + aid);
            List<String> keysAllKeysWithUid = mDataBaseImpl.queryAllKeysWithUid(doorUid);
            if (keysAllKeysWithUid == null) {
                return;
            }
            Iterator<String> iterator = mDataBaseImpl.queryAllKeysWithUid(doorUid).iterator();
            while (iterator.hasNext()) {
                String oldKey = iterator.next();
                String[] keyItem = oldKey.split("_");
                keyItem[0] = aid;
                StringBuilder newKey = new StringBuilder();
                for (String s : keyItem) {
                    newKey.append(s).append("_");
                }
                newKey.deleteCharAt(newKey.length() - 1);
                mDataBaseImpl.updateKeyOfLoc(oldKey, newKey.toString());
            }
        }
    }

    /**
     * Returns null when the preference for this type is missing or empty, otherwise the parsed
     * map. Callers must handle null.
     */
    public Map<Integer, Double> readFenceIds(String type) {
        Log.i(TAG, "readFenceIds: fenceType:" + type);
        Map<Integer, Double> fenceIdsMap = new HashMap<>();
        String fenceIdsPref = mCardInfoPrefs.getString(type, null);
        fenceIdsMap = parseFenceIds(fenceIdsPref);
        if (fenceIdsMap == null || fenceIdsMap.size() < 0) {
            Log.i(TAG, "readFenceIds: does not have fence.");
            return fenceIdsMap;
        }
        Log.i(TAG, "readFenceIds: read fence info success.");
        return fenceIdsMap;
    }

    /**
     * The input has the form "id,radius|id,radius", so "3,50.0|7,120.5" gives {3=50.0, 7=120.5}.
     * Empty pieces are skipped. A repeated id keeps the last radius. A piece without a comma
     * throws ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
     */
    private Map<Integer, Double> parseFenceIds(String input) {
        if (TextUtils.isEmpty(input)) {
            Log.i(TAG, "parseFenceIds: input is empty");
            return null;
        }
        Map<Integer, Double> fenceIds = new HashMap<>();
        String[] fenceId = input.split("\\|");
        Log.i(TAG, "parseFenceIds: fences size:" + fenceId.length);
        for (String str : fenceId) {
            List<String> fence = new ArrayList<String>();
            String[] fenceIdAndRadius = null;
            if (!TextUtils.isEmpty(str)) {
                fenceIdAndRadius = str.split(",");
            }
            if (fenceIdAndRadius == null) {
                continue;
            }
            fenceIds.put(Integer.parseInt(fenceIdAndRadius[0]),Double.parseDouble(fenceIdAndRadius[1]));
        }
        return fenceIds;
    }

    /**
     * Writes only when the type has no stored value yet, so an existing entry must be removed with
     * deleteFenceIds before it can be replaced. An empty map writes nothing.
     */
    public void addFenceIds(Map<Integer, Double> fenceIdsOfAid, String type) {
        String fenceIdsTemp = mCardInfoPrefs.getString(type,null);
        if (fenceIdsTemp != null) {
            Log.e(TAG, "addFenceIds: already have fence.");
            return;
        }
        String fenceIds = addFenceIdsToStr(fenceIdsOfAid);
        Log.i(TAG,"addFenceIds: record fence id = " + fenceIds);
        if (!fenceIds.equals("")) {
            mCardInfoPrefsEditor.putString(type, fenceIds);
            mCardInfoPrefsEditor.apply();
        }
    }

    /**
     * The entry order follows the map's iteration order, so the stored string may order ids
     * differently from insertion. The trailing '|' is removed, which is safe here because the
     * empty case returned earlier.
     */
    private String addFenceIdsToStr(Map<Integer, Double> fenceIdAndRadiusMap) {
        Log.i(TAG, "addFenceIdsToStr: add fence to pref");
        StringBuilder fenceIds = new StringBuilder();
        if (fenceIdAndRadiusMap.size() == 0) {
            return "";
        }
        for (Map.Entry<Integer, Double> fenceIdAndRadius : fenceIdAndRadiusMap.entrySet()) {
            String fence = fenceIdAndRadius.getKey() + "," + fenceIdAndRadius.getValue();
            fenceIds.append(fence + "|");
        }
        fenceIds.deleteCharAt(fenceIds.length() - 1);
        return fenceIds.toString();
    }

    /**
     * The key is removed whether or not it exists, and the null check only logs.
     */
    public void deleteFenceIds(String fenceType) {
        Log.i(TAG, "deleteFenceIds this key is " + fenceType);
        String fenceIds = mCardInfoPrefs.getString(fenceType,null);
        if (fenceIds == null) {
            Log.i(TAG, "deleteFenceIds: this key : " + fenceType +
            "does not have fence record in Pref.");
        }
        mCardInfoPrefsEditor.remove(fenceType);
        mCardInfoPrefsEditor.apply();
    }

    /**
     * The keys come from the caller and share the preference file with the fence types and the
     * defaultActiveCard entry, so a caller key equal to one of those names overwrites it.
     */
    public void recordApTimesToPref(String key, int time) {
        Log.i(TAG, "recordWifiApConnectedOfLocToPref");
        mCardInfoPrefsEditor.putInt(key,time);
        mCardInfoPrefsEditor.apply();
    }

    /**
     * Returns 0 when nothing has been recorded for the key.
     */
    public int getApTimesFromPref(String key) {
        Log.i(TAG, "getApTimesFromPref");
        return mCardInfoPrefs.getInt(key,0);
    }


    public void recordWifiStateOfLocToPref(String key, boolean wifiAvailableState) {
        Log.i(TAG,"recordApStateOfLocToPref: key:" + key + ", wifi Ap state:" + wifiAvailableState);
        mCardInfoPrefsEditor.putBoolean(key,wifiAvailableState);
        mCardInfoPrefsEditor.apply();

    }

    /**
     * Returns the boolean last stored for the key by recordWifiStateOfLocToPref, or false if none
     * is stored.
     */
    public boolean isWifiDisabledForLoc(String key) {
        Log.i(TAG, "isApEnabledForLoc: key: " + key );
        return mCardInfoPrefs.getBoolean(key,false);
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background,
     * so a following read sees the removal.
     */
    public void removeWifiStateOfLocFromPref(String key) {
        Log.i(TAG,"removeWifiStateOfLocFromPref: key:" + key);
        mCardInfoPrefsEditor.remove(key);
        mCardInfoPrefsEditor.apply();
    }

    public void addCurrentActiveCard(String key) {
        Log.i(TAG,"addCurrentActiveCard: key:" + key);
        mCardInfoPrefsEditor.putString("defaultActiveCard",key);
        mCardInfoPrefsEditor.apply();
    }

    /**
     * Returns "" until addCurrentActiveCard has stored a value.
     */
    public String getCurrentActiveCard() {
        Log.i(TAG,"getCurrentActiveCard");
        return mCardInfoPrefs.getString("defaultActiveCard",
                "");
    }




}
