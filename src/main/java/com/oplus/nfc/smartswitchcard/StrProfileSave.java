/*
 * Stores NFC card-switching profiles as strings in two private SharedPreferences files, one keyed
 * by AID and one keyed by UID, where each key carries a slot suffix from _0 to _4. readProfile
 * copies either file into a String map, and callers pass that map back to saveUidProfile5Times or
 * deleteUidProfile, which read its keys to see which slots are taken. saveUidProfile5Times builds
 * its key from the card that AidSwitchManager reports as current, and
 * updateInCorrectMatchUidProfile removes one entry and then re-saves its profile through it.
 * copyAidProfileToUidProfile moves the AID-keyed entries into the UID file and then deletes the
 * AID file.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.str.Event;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StrProfileSave {
    private static final String TAG = "StrProfileSave";
    /**
     * Number of slots per card key, so slot suffixes run from 0 to MAX_PROFILE - 1.
     */
    private static final int MAX_PROFILE = 5;
    /**
     * Preference file name for UID-keyed profiles; it is public so callers can pass it to
     * readProfile.
     */
    public static final String PREF_UID_PROFILE_CONFIG = "UidProfileConfig";
    private static final String PREF_AID_PROFILE_CONFIG = "AidProfileConfig";
    private SharedPreferences mPrefsAidProfileConfig;
    /**
     * Each editor is created once in the constructor and reused, so every put and remove goes into
     * the same pending change set until the next commit.
     */
    private SharedPreferences.Editor mPrefsAidProfileConfigEditor;
    private SharedPreferences mPrefsUidProfileConfig;
    private SharedPreferences.Editor mPrefsUidProfileConfigEditor;

    private Context mContext;
    private ArrayList<Event> mListEvents = new ArrayList<Event>();
    private ArrayList<Event> mOnOffListEvents = new ArrayList<>();
    private float mTimeStampOfLastEvent = 0.0f;
    private boolean mMatched = false;

    /**
     * Opens both preference files in MODE_PRIVATE, so the context must already be usable when this
     * object is built.
     */
    public StrProfileSave(Context context) {
        mContext = context;
        mPrefsAidProfileConfig = mContext.getSharedPreferences(PREF_AID_PROFILE_CONFIG, Context.MODE_PRIVATE);
        mPrefsAidProfileConfigEditor = mPrefsAidProfileConfig.edit();
        mPrefsUidProfileConfig = mContext.getSharedPreferences(PREF_UID_PROFILE_CONFIG, Context.MODE_PRIVATE);
        mPrefsUidProfileConfigEditor = mPrefsUidProfileConfig.edit();
    }

    /**
     * Returns a new map copied from the file whose name matches; any other name gives an empty
     * map. Values are turned into text with toString.
     */
    public HashMap<String, String> readProfile(String name) {
        HashMap<String, String> map = new HashMap<String, String>();
        Map<String, ?> profile_config_map = new HashMap<>();
        if (PREF_AID_PROFILE_CONFIG.equals(name)) {
            if (NfcService.DBG) {
                Log.d(TAG, "aid_profile config data");
            }
            profile_config_map = mPrefsAidProfileConfig.getAll();
        } else if (PREF_UID_PROFILE_CONFIG.equals(name)) {
            if (NfcService.DBG) {
                Log.d(TAG, "uid_profile config data");
            }
            profile_config_map = mPrefsUidProfileConfig.getAll();
        }
        for (Map.Entry<String, ?> profile_config : profile_config_map.entrySet()) {
            map.put(profile_config.getKey(), profile_config.getValue().toString());
        }
        return map;
    }

    /**
     * write profile config under the given uid key
     * if profile is null or empty, not save
     */
    private void saveUidProfile(String aid, String eventProfile) {
        if (NfcService.DBG) {
            Log.d(TAG, "enter saveUidProfile.");
        }
        if (eventProfile == null || eventProfile.isEmpty()) {
            Log.e(TAG, "eventProfile is null or isEmpty");
            return;
        }
        mPrefsUidProfileConfigEditor.putString(aid, eventProfile).apply();
        mPrefsUidProfileConfigEditor.commit();
        if (NfcService.DBG) {
            Log.d(TAG, "write to uid and profile Config success.");
        }
    }

    /**
     * delete current uid profile config
     */
    public void deleteUidProfile(String uid, HashMap<String, String> configMap) {
        if (NfcService.DBG) {
            Log.d(TAG, "enter deleteUidProfile");
        }
        // Slots are chosen from the keys of the passed map, not from the file, so a slot that is
        // missing from configMap stays stored.
        Set<String> entrys = configMap.keySet();
        if (entrys.isEmpty()) {
            // if store nothing, do nothing
        } else {
            // Checks uid_4 down to uid_0. For uid "U" with configMap holding U_1 and U_3, both
            // keys are queued for removal and a single commit writes the change.
            for (int i = MAX_PROFILE - 1; i >= 0; i--) {
                if (entrys.contains(uid + "_" + i)) {
                    mPrefsUidProfileConfigEditor.remove(uid + "_" + i);
                }
            }
            mPrefsUidProfileConfigEditor.commit();
        }
    }

    /**
     * save uid profile in the first free of five slots
     */
    public void saveUidProfile5Times(HashMap<String, String> configMap, String profile) {
        Set<String> entrys = configMap.keySet();
        String currentUid = "";
        String currentAid = AidSwitchManager.getInstance().getCurrentAid();
        // Nothing is saved when no current AID is known or when RealTimeSwitchCardManager reports
        // that profiles should not be saved now.
        if (currentAid == null || !RealTimeSwitchCardManager.getInstance()
            .shouldSaveProfile()) {
            Log.i(TAG, "currentAid is null or not should save profile, return.");
            return;
        }
        // A current AID without the fixed prefix, or an AID set kept until save that contains a
        // fixed AID, is keyed by the AID from getSwipeCarCampusEidAid; every other case is keyed
        // by the card UID in the else branch.
        if (!currentAid.contains("A0000003964D344D1061707056434D") || RealTimeSwitchCardManager.getInstance()
            .isContainFixedAid(NfcSwitchCardDispatcher.getInstance().getAidSetKeepUntilSave())) {
            String aid = RealTimeSwitchCardManager.getSwipeCarCampusEidAid(currentAid);
            // An empty map means no slot is taken, so slot 0 is used.
            if (entrys.isEmpty()) {
                currentUid = aid + "_0";
            } else {
                // Takes the first free slot: with aid_0 and aid_1 present, i = 2 gives aid_2. The
                // i == 4 check runs only when slot 4 is also taken, so with all five slots full
                // the profile is not saved.
                for (int i = 0; i < MAX_PROFILE; i++) {
                    if (!entrys.contains(aid + "_" + i)) {
                        Log.i(TAG, "aid not exist, set aid to aid_" + i);
                        currentUid = aid + "_" + i;
                        break;
                    }
                    if (i == 4) {
                        if (NfcService.DBG) {
                            Log.d(TAG, "already has 5aid_profile, return");
                        }
                        return;
                    }
                }
            }
        } else {
            // A super card is keyed by the UID of its access card, found through the access-card
            // AID; other cards use the UID of the card registered for the current AID.
            if (AidSwitchManager.isSuperCard(currentAid)) {
                String accessCardAid = AidSwitchManager.getInstance().getAccessCardAid(currentAid);
                if (accessCardAid != null) {
                    currentUid = AidSwitchManager.getInstance()
                        .getNfcCardByAid(accessCardAid, "accesscard").getUid();
                }
            } else if (AidSwitchManager.getInstance().getNfcCardByAid(currentAid) != null) {
                currentUid = AidSwitchManager.getInstance().getNfcCardByAid(currentAid).getUid();
            }
            // Without a UID there is no key to save under.
            if (currentUid == null || currentUid.isEmpty()) {
                Log.i(TAG, "currentUid is null or empty, return.");
                return;
            }
            if (entrys.isEmpty()) {
                currentUid = currentUid + "_0";
            } else {
                // Same first-free-slot search as above, applied to the UID.
                for (int i = 0; i < MAX_PROFILE; i++) {
                    if (!entrys.contains(currentUid + "_" + i)) {
                        Log.i(TAG, "uid not exist, set aid to uid_" + i);
                        currentUid = currentUid + "_" + i;
                        break;
                    }
                    if (i == 4) {
                        if (NfcService.DBG) {
                            Log.d(TAG, "already has 5uid_profile, return");
                        }
                        return;
                    }
                }
            }
        }
        Log.i(TAG, "save uid and profiles, accessCardUID == " + currentUid);
        if (!currentUid.isEmpty()) {
            saveUidProfile(currentUid, profile);
        }
    }

    /**
     * update uid_profile matched incorrect
     * @param uid the uid_profile which matched incorrect
     */
    public void updateInCorrectMatchUidProfile(String uid) {
        // The profile is read before its key is removed, because the removal would otherwise lose
        // it. An absent key gives an empty string, and then nothing is re-saved.
        String uidProfile = mPrefsUidProfileConfig.getString(uid, "");
        if (uid != null && !uid.isEmpty()) {
            mPrefsUidProfileConfigEditor.remove(uid);
            mPrefsUidProfileConfigEditor.commit();
            Log.i(TAG, "update:del incorrect uid success");
        }
        if (uidProfile != null && !uidProfile.isEmpty()) {
            // The newly read map no longer holds the removed key, so the profile goes into the
            // first free slot for the current card, which can be the slot just freed.
            saveUidProfile5Times(readProfile(StrProfileSave.PREF_UID_PROFILE_CONFIG), uidProfile);
        }
    }
    /**
     * delete uid_profile matched incorrect
     * @param uid the uid_profile which matched incorrect
     */
    public void deleteInCorrectMatchUidProfile(String uid) {
        // Removes one exact key, slot suffix included; a null or empty key is ignored.
        if (uid != null && !uid.isEmpty() && mPrefsUidProfileConfigEditor != null) {
            mPrefsUidProfileConfigEditor.remove(uid);
            mPrefsUidProfileConfigEditor.commit();
            Log.i(TAG, "del incorrect uid success.");
        }
    }


    /**
     * move aid keyed profiles to uid keys, then delete the aid profile file
     */
    public void copyAidProfileToUidProfile() {
        Log.i(TAG, "copyAidProfileToUidProfile enter...");
        // The file path is built from the package name to check whether the AID file exists on
        // disk, apart from whether it holds any entries.
        File sharedPreferenceFileAidProfile = new File("/data/data/" + mContext.getPackageName()
                + "/shared_prefs/AidProfileConfig.xml");
        // Read before the file is deleted so its entries can still be copied.
        HashMap<String, String> aidConfigMap = readProfile(StrProfileSave.PREF_AID_PROFILE_CONFIG);
        if (sharedPreferenceFileAidProfile.exists()) {
            if (!aidConfigMap.isEmpty()) {
                Set<String> aidConfigMapKey = aidConfigMap.keySet();
                for (String key : aidConfigMapKey) {
                    // Keys have the form AID_slot: the text before the first underscore is the AID
                    // and the text after it is the slot. For key "A_3" whose card has UID "U", the
                    // profile is saved as "U_3", keeping the slot number.
                    String aidKey = key != null ? key.split("_")[0] : "";
                    // Only AIDs with the fixed prefix that map to a registered card are copied;
                    // all other entries are lost when the file is deleted.
                    if (aidKey.startsWith("A0000003964D344D1061707056434D")) {
                        if (AidSwitchManager.getInstance().getNfcCardByAid(aidKey) != null) {
                            String uid = AidSwitchManager.getInstance().getNfcCardByAid(aidKey).getUid();
                            saveUidProfile(uid + "_" + (key != null ? key.split("_")[1] : ""), aidConfigMap.get(key));
                        }
                    }
                }
            }
            // The file is deleted even when it held no entries, so an existing file is migrated
            // only once.
            sharedPreferenceFileAidProfile.delete();
            Log.i(TAG, "delete aid_profile xml success...");
        }
    }
}
