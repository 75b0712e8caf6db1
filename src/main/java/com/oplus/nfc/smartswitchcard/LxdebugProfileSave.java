/*
 * Stores per-card event profiles in a private SharedPreferences file, under keys of the form
 * "<uid>_<n>" or "<aid>_<n>" with n from 0 to 14, plus a chipType entry. readProfile returns the
 * stored profiles without chipType. saveUidProfile5Times takes that map, picks a key prefix from
 * the current AID via AidSwitchManager and RealTimeSwitchCardManager, finds the lowest free slot
 * and writes the profile through saveUidProfile. The delete methods and
 * updateInCorrectMatchUidProfile remove keys and commit. Every write goes through the one editor
 * created in the constructor.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.lxdebug.LxdebugEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LxdebugProfileSave {
    private static final boolean DBG = NfcService.DBG;
    private static final String TAG = "LxdebugProfileSave";

    /**
     * Upper bound on slots per key prefix, so slot suffixes run from 0 to 14.
     */
    private static final int MAX_PROFILE = 15;
    private ArrayList<LxdebugEvent> mListEvents = new ArrayList<LxdebugEvent>();
    private ArrayList<LxdebugEvent> mOnOffListEvents = new ArrayList<LxdebugEvent>();
    private boolean mMatched = false;

    public static final String PREF_LXDEBUG_PROFILE_CONFIG = "LxdebugProfileConfig";
    public static final String CHIP_TYPE = "chipType";
    public static final String CHIP_TYPE_NO_SET = "no_set";

    private Context mContext;
    private SharedPreferences mPrefsLxdebugProfileConfig;
    private SharedPreferences.Editor mPrefsLxdebugProfileConfigEditor;

    public LxdebugProfileSave(Context context) {
        mContext = context;
        // Mode 0 is Context.MODE_PRIVATE.
        mPrefsLxdebugProfileConfig = mContext.getSharedPreferences(PREF_LXDEBUG_PROFILE_CONFIG, 0);
        // This single editor is shared by all writers, so an edit left pending by one method is
        // flushed by the next commit in any method.
        mPrefsLxdebugProfileConfigEditor = mPrefsLxdebugProfileConfig.edit();
    }

    /**
     * Only the profile config name is recognized; any other name leaves preferenceAll empty, so
     * the result is an empty map. Values are turned into strings with toString.
     */
    public HashMap<String, String> readProfile(String preference){
        HashMap<String, String> profileMap = new HashMap<String, String>();

        Map<String, ?> preferenceAll = new HashMap<String, String>();
        if (PREF_LXDEBUG_PROFILE_CONFIG.equals(preference)) {
            if (DBG) Log.d(TAG, "lxdebug profile config data");
            preferenceAll = mPrefsLxdebugProfileConfig.getAll();
        }
        for (Map.Entry<String, ?> entry : preferenceAll.entrySet()) {
            if (!CHIP_TYPE.equals(entry.getKey())) {
                profileMap.put(entry.getKey(), entry.getValue().toString());
            }
        }

        return profileMap;
    }

    /**
     * Null or empty profiles are rejected without writing. chipType is written only while it still
     * reads "no_set", so it records the chip version once, when the first profile is stored; the
     * later commit flushes that chipType edit.
     */
    private void saveUidProfile(String uid, String eventProfile) {
        if (DBG) Log.d(TAG, "enter saveUidProfile.");
        if (eventProfile == null || eventProfile.isEmpty()) {
            Log.e(TAG, "eventProfile is null or isEmpty");
            return;
        } else {
            mPrefsLxdebugProfileConfigEditor.putString(uid, eventProfile).apply();
            String chipType = mPrefsLxdebugProfileConfig.getString(CHIP_TYPE, CHIP_TYPE_NO_SET);
            if (CHIP_TYPE_NO_SET.equals(chipType)) {
                mPrefsLxdebugProfileConfigEditor.putString(CHIP_TYPE, NfcChipManager.getChipVersionName());
            }
            mPrefsLxdebugProfileConfigEditor.commit();
            if (DBG) Log.d(TAG, "write to uid and profile Config success.");
        }
    }

    /**
     * Removes currentUid_0 through currentUid_14, but only the keys present in eventProfileMap,
     * which is expected to come from readProfile. Keys with other prefixes stay. An empty map
     * skips the commit.
     */
    public void deleteUidProfile(String currentUid, HashMap<String, String> eventProfileMap){
        if (DBG) Log.d(TAG, "enter deleteUidProfile");
        Set<String> keySet = eventProfileMap.keySet();
        if (!keySet.isEmpty()) {
            for(int i = MAX_PROFILE - 1; i >= 0; i--) {
                if(keySet.contains(currentUid + "_" + i)) {
                    mPrefsLxdebugProfileConfigEditor.remove(currentUid + "_" + i);
                }
            }
            mPrefsLxdebugProfileConfigEditor.commit();
        }
    }
    /**
     * Saves eventProfile under the next free slot for the current card. It returns without saving
     * when there is no current AID, or when RealTimeSwitchCardManager says the profile should not
     * be saved.
     */
    public void saveUidProfile5Times(HashMap<String, String> eventProfileMap, String eventProfile){
        Set<String> keySet = eventProfileMap.keySet();
        String currentAid = AidSwitchManager.getInstance().getCurrentAid();
        String accessCardUID = "";
        if (currentAid == null || !RealTimeSwitchCardManager.getInstance().shouldSaveProfile()) {
            Log.i(TAG, "currentAid is null or not should save profile, return.");
            return;
        }
        // Cards with this AID are stored by UID, all others by AID
        if (currentAid.contains("A0000003964D344D1061707056434D") && !RealTimeSwitchCardManager.getInstance().isContainFixedAid(NfcSwitchCardDispatcher.getInstance().getAidSetKeepUntilSave())) {
            String uid = "";
            // A super card takes its UID from its linked access card, looked up with the
            // "accesscard" type.
            if (AidSwitchManager.isSuperCard(currentAid)) {
                String accessCardAid = AidSwitchManager.getInstance().getAccessCardAid(currentAid);
                if (accessCardAid == null) {
                    return;
                }
                uid = AidSwitchManager.getInstance().getNfcCardByAid(accessCardAid, "accesscard").getUid();
            } else if (AidSwitchManager.getInstance().getNfcCardByAid(currentAid) != null) {
                uid = AidSwitchManager.getInstance().getNfcCardByAid(currentAid).getUid();
            }
            if (uid == null || uid.isEmpty()) {
                Log.i(TAG, "currentUid is null or empty, return.");
                return;
            } else {
                if (!keySet.isEmpty()) {
                    // Picks the lowest missing suffix. If uid_0 and uid_1 exist, uid_2 is chosen.
                    // If uid_0 was deleted, it is reused even when uid_1 exists. When all 15 slots
                    // exist, it returns without saving.
                    for(int i = 0; i < MAX_PROFILE; i++) {
                        if(!keySet.contains(uid + "_" + i)) {
                            Log.i(TAG, "uid not exist, set aid to uid_" + i);
                            accessCardUID = uid + "_" + i;
                            break;
                        } else {
                            if (i == MAX_PROFILE - 1) {
                                if (DBG) Log.d(TAG, "already has 15uid_profile, return");
                                return;
                            }
                        }
                    }
                } else {
                    // An empty map means no profiles are stored at all, so slot 0 is free.
                    accessCardUID = uid + "_0";
                }
            }
        } else {
            // The key prefix comes from getSwipeCarCampusEidAid. A null prefix ends the call
            // without saving.
            String aid = RealTimeSwitchCardManager.getSwipeCarCampusEidAid(currentAid);
            if (aid == null) {
                return;
            }
            if (!keySet.isEmpty()) {
                for(int i = 0; i < MAX_PROFILE; i++) {
                    if(!keySet.contains(aid + "_" + i)) {
                        Log.i(TAG, "aid not exist, set aid to aid_" + i);
                        accessCardUID = aid + "_" + i;
                        break;
                    } else {
                        if (i == MAX_PROFILE - 1) {
                            if (DBG) Log.d(TAG, "already has 15aid_profile, return");
                            return;
                        }
                    }
                }
            } else {
                accessCardUID = aid + "_0";
            }
        }
        Log.i(TAG, "save uid and profiles, accessCardUID == " + accessCardUID);
        if (!accessCardUID.isEmpty()) {
            saveUidProfile(accessCardUID, eventProfile);
        }
    }

    /**
     * The stored profile is read before its key is removed. readProfile then runs after the
     * removal, so the freed key no longer counts as taken when the profile is re-saved under the
     * currently selected card's next free slot.
     */
    public void updateInCorrectMatchUidProfile(String currentUid) {
        String uidInFile= mPrefsLxdebugProfileConfig.getString(currentUid, "");
        if (currentUid != null && !currentUid.isEmpty()) {
            mPrefsLxdebugProfileConfigEditor.remove(currentUid);
            mPrefsLxdebugProfileConfigEditor.commit();
            Log.i(TAG, "update:del incorrect uid success");
        }
        if (uidInFile != null && !uidInFile.isEmpty()) {
            saveUidProfile5Times(readProfile(PREF_LXDEBUG_PROFILE_CONFIG), uidInFile);
        }
    }

    /**
     * Removes exactly one key, such as "abc_3", unlike deleteUidProfile, which clears every slot
     * of a prefix.
     */
    public void deleteInCorrectMatchUidProfile(String currentUid) {
        if (currentUid != null && !currentUid.isEmpty() && mPrefsLxdebugProfileConfigEditor != null) {
            mPrefsLxdebugProfileConfigEditor.remove(currentUid);
            mPrefsLxdebugProfileConfigEditor.commit();
            Log.i(TAG, "del incorrect uid success.");
        }
    }
}
