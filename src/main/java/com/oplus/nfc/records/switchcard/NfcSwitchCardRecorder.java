/*
 * Builds string key/value maps that describe NFC card-switch activity and hands each one to
 * NfcRecorderFactory.uploadEvent under an event ID. When NfcService.DBG is set, it also logs the
 * map. Pre-switch and real-time events start from maps already filled by AidSwitchManager and
 * RealTimeSwitchCardManager. To those it adds the current AID, the result, an hour-level
 * timestamp, the chipset type and, in the CN region, the city name. The pre-switch path then
 * clears AidSwitchManager's record. The other events build fresh maps from their arguments, and
 * several of them share an event ID, told apart by a sub-ID entry.
 */
package com.oplus.nfc.records.switchcard;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.smartswitchcard.AidSwitchManager;
import com.oplus.nfc.smartswitchcard.AidSwitchManager.NfcCard;
import com.oplus.nfc.smartswitchcard.OplusLocationManager;
import com.oplus.nfc.smartswitchcard.RealTimeSwitchCardManager;
import com.oplus.nfc.util.NfcUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One shared instance, reached through getInstance. It has no instance fields, so all its state
 * lives in the managers it reads.
 */
public class NfcSwitchCardRecorder {
    /**
     * Keys of the pre-switch map. Several of them are read from, or pruned out of, the record that
     * AidSwitchManager supplies, not only written here.
     */
    public static final String PRE_SWITCH_CARD_BASIS = "pre_switch_card_basis";
    public static final String PRE_GPS_LOCATION_INTERVAL_NOPRE = "pre_gps_location_interval_nopre";
    public static final String PRE_SWITCH_CARD_MAX_WIFI_SIMILARITY = "pre_switch_card_max_wifi_similarity";
    public static final String PRE_SWITCH_INTERVAL = "pre_switch_interval";
    public static final String PRE_CURRENT_CARD_AID = "pre_current_card_aid";
    public static final String PRE_DESTINATION_CARD_AID = "pre_destination_card_aid";
    public static final String PRE_SWITCH_CARD_FINGERPRINT = "pre_switch_card_fingerprint";
    public static final String PRE_SWITCH_CARD_RESULT = "pre_switch_card_result";
    public static final String PRE_SWITCH_CARD_TIME = "pre_switch_card_time";
    public static final String PRE_CELLFENCE_DES_AID = "pre_cellfence_des_aid";
    public static final String PRE_CELLFENCE_DES_CARDTYPE = "pre_cellfence_des_cardtype";
    public static final String PRE_CELLFENCE_SWITCH_RESULT = "pre_cellfence_switch_result";
    public static final String PRE_CELLFENCE_SWITCH_TIME = "pre_cellfence_switch_card_time";
    public static final String PRE_DEFAULT_CARD_AID = "pre_default_card_aid";
    /**
     * Event ID for pre-switch uploads. uploadFenceOperateEvent reuses it and marks its own entries
     * with the operate_fence_sub_id key.
     */
    private static final String NFC_PRE_SWITCH_CARD_EVENT = "nfcPreSwitchCardEventID";

    /**
     * Keys of the real-time map. The basis entry decides which of the correctness flags below get
     * added.
     */
    public static final String REALTIME_SWITCH_CARD_BASIS = "rt_switch_card_basis";
    public static final String REALTIME_CURRENT_CARD_AID = "rt_current_card_aid";
    public static final String REALTIME_DESTINATION_CARD_AID = "rt_destination_card_aid";
    public static final String REALTIME_SWITCH_CARD_RESULT = "rt_switch_card_result";
    public static final String REALTIME_SWITCH_CARD_TIME = "rt_switch_card_time";
    public static final String REALTIME_DEFAULT_CARD_AID = "rt_default_card_aid";
    public static final String REALTIME_IS_WIFI_SCAN_CORRECT = "is_wifi_scan_correct";
    public static final String REALTIME_IS_LXDEBUG_CORRECT = "is_lxdebug_correct";
    /**
     * Event ID for real-time switch uploads. uploadAidUploadTimeEvent reuses it with its own
     * aid_type and aid_upload_time keys.
     */
    private static final String NFC_REALTIME_SWITCH_CARD_EVENT = "nfcRealTimeSwitchCardEventID";

    /**
     * Values passed as stateMachine to uploadUserSwitchCardEvent. Only
     * STATE_FROM_USER_SWITCH_FIELD_ON changes what gets recorded.
     */
    public static final String STATE_FROM_FIELD_ON_USER_SWITCH = "field_on_to_user_switch";
    public static final String STATE_FROM_POWER_ON_TO_USER_SWITCH = "user_power_on_user_switch";
    public static final String STATE_FROM_USER_SWITCH_TO_USER_SWITCH = "user_switch_to_user_switch";
    public static final String STATE_FROM_USER_SWITCH_FIELD_ON = "user_switch_to_field_on";

    public static final String USER_SWITCH_CARD_TIME = "user_switch_card_time";
    public static final String USER_SWITCH_CARD_INTERVAL = "user_switch_card_interval";
    public static final String USER_DEFAULT_CARD_AID = "user_default_card_aid";
    public static final String USER_DESTINATION_CARD_AID = "user_destination_card_aid";
    public static final String USER_SWITCH_CARD_STATE_MACHINE = "user_switch_state_machine";
    public static final String IS_SUPER_CARD_TO_ONE_OF_SUPER_CARD = "is_super_card_to_one_of_super_card";

    private static final String NFC_USER_SWITCH_CARD_EVENT = "nfcUserSwitchCardEventID";

    public static final String USER_CARD_INFOS = "user_card_infos";
    public static final String USER_CARD_INFO_UPLOAD_TIME = "user_card_info_upload_time";

    private static final String NFC_CARD_INFO_EVENT = "nfcCardInfosEventID";

    private static final String SMART_SWITCH_CARD_TIME = "smart_switch_card_time";
    private static final String SMART_SWITCH_CARD_STATUS = "smart_switch_card_status";

    private static final String NFC_SMART_SWITCH_CARD_STATUS = "nfcSwitchCardStatusEventID";

    public static final String NFC_SEND_BROADCAST_TO_WALLET = "is_nfc_send_broadcast_to_wallet";
    public static final String WALLET_SWITCH_CARD_IS_RIGHT = "wallet_switch_card_is_right";
    public static final String WALLET_SWITCH_CARD_TYPE = "wallet_switch_card_type";

    private static final String WALLET_SWITCH_CARD_RECORD = "walletSwitchCardRecordEventID";
    public static final String NFC_SWITCH_CARD_MORE_FENCES_ONE_TIME = "more_fences_one_time";
    public static final String NFC_SWITCH_CARD_MORE_FENCES = "more_fences";
    public static final String PRE_SCREEN_STATE = "screen_state";
    public static final String NFC_LOW_POWER_INIT_TIME = "low_power_init_time";
    public static final String NFC_LOW_POWER_IS_INIT = "low_power_is_init";

    /**
     * Event ID shared by the set-SAK, DH-parameter and DH 85-config uploads. The latter two add a
     * sub-ID key so their maps can be told apart.
     */
    private static final String NFC_SET_SAK_EVENT_ID = "nfcSetSakEventID";
    private static final String AID_TYPE = "aid_type";
    private static final String AID_UPLOAD_TIME = "aid_upload_time";
    private static final String FENCE_TYPE = "fence_type";
    private static final String OPERATE_TYPE = "operate_type";
    private static final String FENCE_ID = "fence_id";
    private static final String SET_DH_PARAM_SUB_ID = "set_dh_param_sub_id";
    private static final String SET_DH_ATQA = "dh_atqa";
    private static final String SET_DH_SAK = "dh_sak";
    private static final String SET_DH_UID = "dh_uid";
    private static final String SET_DH_SCENE = "dh_scene";
    private static final String OPERATE_FENCE_SUB_ID = "operate_fence_sub_id";
    private static final String SET_DH_85_CONFIG_SUB_ID = "set_dh_85_config_sub_id";
    private static final String SET_DH_85_CONFIG_VALUE = "dh_85_config_value";
    private static final String SET_DH_85_CONFIG_SCENE = "dh_85_config_scene";

    public static final String PRE_DEEPTHINKER_ENABLED = "deepthinker_enabled";

    /**
     * Pattern keeps year, month, day and hour only, so every event logged within the same hour
     * carries the same time string.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH");
    private static final String TAG = "NfcSwitchCardRecorder";
    /**
     * Created lazily on the first getInstance call.
     */
    private static NfcSwitchCardRecorder sInstance = null;

    /**
     * SimpleDateFormat keeps mutable state while formatting, so calls from different threads are
     * serialized on the shared instance.
     */
    private static String formatTime(Date date) {
        synchronized (SIMPLE_DATE_FORMAT) {
            return SIMPLE_DATE_FORMAT.format(date);
        }
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized NfcSwitchCardRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new NfcSwitchCardRecorder();
        }
        return sInstance;
    }

    /**
     * Enriches the pending pre-switch record, uploads it and then clears it. desSpAid is the AID
     * actually reached; it is compared with the cell-fence target when one was recorded.
     */
    public void uploadPreSwitchCardEvent(String desSpAid, boolean result) {
        Date nowDate = new Date();
        HashMap<String, String> logMap = AidSwitchManager.getInstance().getRecordInfo();
        // Defaults the basis, so the contains check below never calls a method on null when no
        // smart switch was recorded.
        logMap.putIfAbsent(PRE_SWITCH_CARD_BASIS, "no_pre_smart_switch");
        // The GPS interval entry is kept only when no pre-switch happened.
        if (!"no_pre_smart_switch".equals(logMap.get(PRE_SWITCH_CARD_BASIS))) {
            logMap.remove(PRE_GPS_LOCATION_INTERVAL_NOPRE);
        }
        // The max Wi-Fi similarity entry is kept only when the basis string mentions similarity.
        if (!logMap.get(PRE_SWITCH_CARD_BASIS).contains("similarity")) {
            logMap.remove(PRE_SWITCH_CARD_MAX_WIFI_SIMILARITY);
        }

        // Whole minutes since the last pre-switch, truncated. For example, 150000 ms gives "2".
        // The entry is omitted while mPreSwitchTime is zero or negative.
        if (AidSwitchManager.getInstance().mPreSwitchTime > 0) {
            logMap.put(PRE_SWITCH_INTERVAL, String.valueOf((System.currentTimeMillis() - AidSwitchManager.getInstance().mPreSwitchTime) / (1000 * 60)));
        }
        logMap.put(PRE_CURRENT_CARD_AID, AidSwitchManager.getInstance().getCurrentAid());
        logMap.put(PRE_SWITCH_CARD_RESULT, result ? "success" : "fail");
        logMap.put(PRE_SWITCH_CARD_TIME, formatTime(nowDate));
        logMap.put("chipset_type", NfcRecorderFactory.getInstance().getChipsetType());

        if (NfcUtils.isRegionCN()) {
            logMap.put("swipe_city", OplusLocationManager.getInstance().getCityName());
        }
        // Cell fence switch: record whether the target card was reached and the minutes since the switch
        if (logMap.get(PRE_CELLFENCE_DES_AID) != null){
            // The cell-fence switch counts as a success only when the reached AID equals the
            // recorded target. A null desSpAid counts as a fail.
            if(desSpAid!=null && desSpAid.equals(logMap.get(PRE_CELLFENCE_DES_AID))){
                logMap.put(PRE_CELLFENCE_SWITCH_RESULT,"success");
            }else{
                logMap.put(PRE_CELLFENCE_SWITCH_RESULT,"fail");
            }
            // The stored entry must be a decimal millisecond timestamp. Long.parseLong throws
            // NumberFormatException if it is missing or not numeric, which ends the method before
            // the upload and the clear.
            long AidRecordTime = Long.parseLong(logMap.get(PRE_CELLFENCE_SWITCH_TIME));
            // Overwrites the timestamp with the elapsed minutes. For example, a value recorded
            // 300000 ms earlier becomes "5".
            logMap.put(PRE_CELLFENCE_SWITCH_TIME, String.valueOf((System.currentTimeMillis() - AidRecordTime) / (1000 * 60)));
        }
        doPreSwitchCardUploadEvent(logMap);

        // Clearing after the upload makes the next pre-switch event start from an empty record
        // instead of inheriting these entries.
        AidSwitchManager.getInstance().clearRecordInfo();
    }

    /**
     * Public, so callers can upload a prepared map directly without the enrichment done by
     * uploadPreSwitchCardEvent.
     */
    public void doPreSwitchCardUploadEvent(HashMap<String, String> logMap) {
        NfcRecorderFactory.getInstance().uploadEvent(NFC_PRE_SWITCH_CARD_EVENT, logMap, true);
        if (NfcService.DBG) Log.d(TAG, "[" + NFC_PRE_SWITCH_CARD_EVENT + "] logMap = " + logMap.toString());
    }

    /**
     * Completes and uploads the real-time record from RealTimeSwitchCardManager. result is stored
     * as given, and unlike the pre-switch path nothing is cleared afterwards.
     */
    public void uploadRealTimeSwitchCardEvent(boolean iswifiscanCorrect, boolean islxdebugCorrect, String result) {
        Date nowDate = new Date();
        HashMap<String, String> logMap = RealTimeSwitchCardManager.getInstance().getRtSwitchCardInfo();
        // With a city-code basis, the destination AID comes from AidSwitchManager instead of the
        // map.
        if ("basis_citycode".equals(logMap.get(REALTIME_SWITCH_CARD_BASIS))) {
            logMap.put(REALTIME_DESTINATION_CARD_AID, AidSwitchManager.getInstance().getRtSwitchCardDesAid());
        }
        // The Wi-Fi flag is added for the "no_rt_switch_card" and "more_wifi_scan_aid" bases, and
        // the lxdebug flag only for the latter. Other bases record neither.
        if ("no_rt_switch_card".equals(logMap.get(REALTIME_SWITCH_CARD_BASIS))) {
            logMap.put(REALTIME_IS_WIFI_SCAN_CORRECT, Boolean.toString(iswifiscanCorrect));
        } else if ("more_wifi_scan_aid".equals(logMap.get(REALTIME_SWITCH_CARD_BASIS))) {
            logMap.put(REALTIME_IS_WIFI_SCAN_CORRECT, Boolean.toString(iswifiscanCorrect));
            logMap.put(REALTIME_IS_LXDEBUG_CORRECT, Boolean.toString(islxdebugCorrect));
        }
        logMap.put(REALTIME_CURRENT_CARD_AID, AidSwitchManager.getInstance().getCurrentAid());
        logMap.put(REALTIME_SWITCH_CARD_RESULT, result);
        logMap.put(REALTIME_SWITCH_CARD_TIME, formatTime(nowDate));
        logMap.put("chipset_type", NfcRecorderFactory.getInstance().getChipsetType());

        if (NfcUtils.isRegionCN()) {
            logMap.put("swipe_city", OplusLocationManager.getInstance().getCityName());
        }

        doRealTimeSwitchCardUploadEvent(logMap);
    }

    public void doRealTimeSwitchCardUploadEvent(HashMap<String, String> logMap) {
        NfcRecorderFactory.getInstance().uploadEvent(NFC_REALTIME_SWITCH_CARD_EVENT, logMap, true);
        if (NfcService.DBG) Log.d(TAG, "[" + NFC_REALTIME_SWITCH_CARD_EVENT + "] logMap = " + logMap.toString());
    }

    /**
     * Records a user-initiated switch in a fresh map. switchTime is written verbatim as the
     * interval, with no unit conversion.
     */
    public void uploadUserSwitchCardEvent(String defaultAid, String desAid, long switchTime, String stateMachine) {
        Date now = new Date();
        HashMap<String, String> logMap = new HashMap<>();
        logMap.put(USER_DEFAULT_CARD_AID, defaultAid);
        logMap.put(USER_DESTINATION_CARD_AID, desAid);
        logMap.put(USER_SWITCH_CARD_INTERVAL, Long.toString(switchTime));
        logMap.put(USER_SWITCH_CARD_STATE_MACHINE, stateMachine);
        logMap.put(USER_SWITCH_CARD_TIME, formatTime(now));
        logMap.put("chipset_type", NfcRecorderFactory.getInstance().getChipsetType());

        // Only for a user switch that ends at a field-on does the map say whether the user moved
        // from a combined card to one of its parts.
        if (STATE_FROM_USER_SWITCH_FIELD_ON.equals(stateMachine)) {
            // A combined AID is one that contains "_" and contains the destination. For example,
            // default "A_B" with destination "B" gives true. Default "A" with destination "A"
            // gives false because there is no underscore, and a null on either side also gives
            // false.
            if (defaultAid != null && desAid != null && defaultAid.contains("_") && defaultAid.contains(desAid)) {
                logMap.put(IS_SUPER_CARD_TO_ONE_OF_SUPER_CARD, Boolean.toString(true));
            } else {
                logMap.put(IS_SUPER_CARD_TO_ONE_OF_SUPER_CARD, Boolean.toString(false));
            }
        }

        doUserSwitchCardUploadEvent(logMap);
    }

    public void doUserSwitchCardUploadEvent(HashMap<String, String> logMap) {
        NfcRecorderFactory.getInstance().uploadEvent(NFC_USER_SWITCH_CARD_EVENT, logMap, true);
        if (NfcService.DBG) Log.d(TAG, "[" + NFC_USER_SWITCH_CARD_EVENT + "] logMap = " + logMap.toString());
    }

    /**
     * Flattens all card lists into one ";"-joined string. walletCards and idCards are dereferenced
     * without a null check, so they must be non-null. shtCards and factoryCards may be null, and
     * their null entries are skipped.
     */
    public void uploadCardInfoEvent(List<NfcCard> walletCards, List<NfcCard> idCards, List<NfcCard> shtCards, List<NfcCard> factoryCards) {
        Date now = new Date();
        StringBuilder cardsInfo = new StringBuilder();
        if (!walletCards.isEmpty()) {
            for (NfcCard card : walletCards) {
                cardsInfo.append(card.toRecordString()).append(";");
            }
        }

        if (!idCards.isEmpty()) {
            for (NfcCard card : idCards) {
                cardsInfo.append(card.toRecordString()).append(";");
            }
        }

        if (shtCards != null && !shtCards.isEmpty()) {
            for (NfcCard card : shtCards) {
                if (card != null) {
                    cardsInfo.append(card.toRecordString()).append(";");
                }
            }
        }

        if (factoryCards != null && !factoryCards.isEmpty()) {
            for (NfcCard card : factoryCards) {
                if (card != null) {
                    cardsInfo.append(card.toRecordString()).append(";");
                }
            }
        }

        // Removes the trailing separator, so cards "x" and "y" give "x;y". With no cards the
        // string stays empty.
        if (cardsInfo.length() > 0) {
            cardsInfo.deleteCharAt(cardsInfo.length() - 1);
        }
        HashMap<String, String> logMap = new HashMap<>();
        // Every "=" in the card records becomes ":". The pattern is a single literal character, so
        // the regex form of replaceAll changes nothing else.
        logMap.put(USER_CARD_INFOS, cardsInfo.toString().replaceAll("=", ":"));
        logMap.put(USER_CARD_INFO_UPLOAD_TIME, formatTime(now));
        // upload the current chipset type
        logMap.put("chipset_type", NfcRecorderFactory.getInstance().getChipsetType());

        doCardInfoUploadEvent(logMap);
    }

    public void doCardInfoUploadEvent(HashMap<String, String> logMap) {
        NfcRecorderFactory.getInstance().uploadEvent(NFC_CARD_INFO_EVENT, logMap, true);
        if (NfcService.DBG) Log.d(TAG, "[" + NFC_CARD_INFO_EVENT + "] logMap = " + logMap.toString());
    }

    /**
     * Uploads the smart-switch status code with an hour-level time. Unlike the other builders, no
     * chipset type is added.
     */
    public void uploadSwitchCardStatusEvent(int status) {
        Date now = new Date();
        HashMap<String, String> logMap = new HashMap<>();
        logMap.put(SMART_SWITCH_CARD_STATUS, Integer.toString(status));
        logMap.put(SMART_SWITCH_CARD_TIME, formatTime(now));

        doSwitchCardStatusUploadEvent(logMap);
    }

    public void doSwitchCardStatusUploadEvent(HashMap<String, String> logMap) {
        NfcRecorderFactory.getInstance().uploadEvent(NFC_SMART_SWITCH_CARD_STATUS, logMap, true);
        if (NfcService.DBG) Log.d(TAG, "[" + NFC_SMART_SWITCH_CARD_STATUS + "] logMap = " + logMap.toString());
    }

    /**
     * Records why a fingerprint was not saved for a card type, under an event ID given inline
     * instead of as a constant.
     */
    public void uploadNotSaveFpEvent(String cardType, String reason) {
        HashMap<String, String> logMap = new HashMap<>();
        logMap.put("card_type", cardType);
        logMap.put("not_save_fp_reason", reason);
        NfcRecorderFactory.getInstance().uploadEvent("notSaveFpEventID", logMap, true);
        if (NfcService.DBG) Log.d(TAG, "[notSaveFpEventID] logMap = " + logMap.toString());
    }

    /**
     * Records whether a broadcast went to the wallet, whether its switch was right, and the switch
     * type. The debug line prints the three values instead of the whole map.
     */
    public void uploadWalletSwitchCardRecordEvent(boolean isSend, boolean isRight, String switchType) {
        HashMap<String, String> logMap = new HashMap<>();
        logMap.put(NFC_SEND_BROADCAST_TO_WALLET, Boolean.toString(isSend));
        logMap.put(WALLET_SWITCH_CARD_IS_RIGHT, Boolean.toString(isRight));
        logMap.put(WALLET_SWITCH_CARD_TYPE, switchType);
        NfcRecorderFactory.getInstance().uploadEvent(WALLET_SWITCH_CARD_RECORD, logMap, true);
        if (NfcService.DBG) Log.d(TAG, "[" + WALLET_SWITCH_CARD_RECORD + "] " + NFC_SEND_BROADCAST_TO_WALLET + " = " + isSend + ", " + WALLET_SWITCH_CARD_IS_RIGHT + " = " + isRight + ", " + WALLET_SWITCH_CARD_TYPE + " = " + switchType);
    }

    /**
     * The SAK value is written in decimal through String.valueOf, so 32 becomes "32".
     */
    public void uploadSetSakEvent(String scene, int sak, boolean result) {
        HashMap<String, String> logMap = new HashMap<>();
        logMap.put("set_sak_scene", scene);
        logMap.put("set_sak_value", String.valueOf(sak));
        logMap.put("set_sak_result", String.valueOf(result));
        NfcRecorderFactory.getInstance().uploadEvent(NFC_SET_SAK_EVENT_ID, logMap, true);
        if (NfcService.DBG) Log.d(TAG, "[" + NFC_SET_SAK_EVENT_ID + "] logMap = " + logMap.toString());
    }

    /**
     * Sent under the real-time switch event ID, so these records sit alongside switch events and
     * are told apart only by their aid_type and aid_upload_time keys.
     */
    public void uploadAidUploadTimeEvent(String type, long uploadTime) {
        HashMap<String, String> logMap = new HashMap<>();
        logMap.put(AID_TYPE, type);
        logMap.put(AID_UPLOAD_TIME, String.valueOf(uploadTime));
        NfcRecorderFactory.getInstance().uploadEvent(NFC_REALTIME_SWITCH_CARD_EVENT, logMap, true);
        if (NfcService.DBG) Log.d(TAG, "[" + NFC_REALTIME_SWITCH_CARD_EVENT + "] " + AID_TYPE + " = " + type + ", " + AID_UPLOAD_TIME + " = " + uploadTime);
    }

    /**
     * Sent under the pre-switch event ID. The fixed FenceOperateEvent sub-ID separates these maps
     * from the pre-switch records sharing that ID.
     */
    public void uploadFenceOperateEvent(String fenceType, String operateType, String fenceId) {
        HashMap<String, String> logMap = new HashMap<>();
        logMap.put(OPERATE_FENCE_SUB_ID, "FenceOperateEvent");
        logMap.put(FENCE_TYPE, fenceType);
        logMap.put(OPERATE_TYPE, operateType);
        logMap.put(FENCE_ID, fenceId);
        NfcRecorderFactory.getInstance().uploadEvent(NFC_PRE_SWITCH_CARD_EVENT, logMap, true);
        if (NfcService.DBG) Log.d(TAG, "[" + NFC_PRE_SWITCH_CARD_EVENT + "] " + OPERATE_FENCE_SUB_ID + " = FenceOperateEvent, " + FENCE_TYPE + " = " + fenceType + ", " + OPERATE_TYPE + " = " + operateType + ", " + FENCE_ID + " = " + fenceId);
    }

    /**
     * The UID goes through NfcUtils.hideUid both in the uploaded map and in the debug line, so the
     * raw argument itself is never placed in either.
     */
    public void uploadSetDhParamEvent(String atqa, String sak, String uid, String scene) {
        HashMap<String, String> logMap = new HashMap<>();
        logMap.put(SET_DH_PARAM_SUB_ID, "SetDhParamEvent");
        logMap.put(SET_DH_ATQA, atqa);
        logMap.put(SET_DH_SAK, sak);
        logMap.put(SET_DH_UID, NfcUtils.hideUid(uid));
        logMap.put(SET_DH_SCENE, scene);
        NfcRecorderFactory.getInstance().uploadEvent(NFC_SET_SAK_EVENT_ID, logMap, true);
        if (NfcService.DBG) Log.d(TAG, "[" + NFC_SET_SAK_EVENT_ID + "] " + SET_DH_PARAM_SUB_ID + " = SetDhParamEvent, " + SET_DH_ATQA + " = " + atqa + ", " + SET_DH_SAK + " = " + sak + ", " + SET_DH_UID + " = " + NfcUtils.hideUid(uid) + ", " + SET_DH_SCENE + " = " + scene);
    }

    /**
     * Shares the set-SAK event ID and is marked with the fixed SetDh85ConfigEvent sub-ID. The
     * value and scene are stored as given.
     */
    public void uploadSetDh85ConfigEvent(String value, String scene) {
        HashMap<String, String> logMap = new HashMap<>();
        logMap.put(SET_DH_85_CONFIG_SUB_ID, "SetDh85ConfigEvent");
        logMap.put(SET_DH_85_CONFIG_VALUE, value);
        logMap.put(SET_DH_85_CONFIG_SCENE, scene);
        NfcRecorderFactory.getInstance().uploadEvent(NFC_SET_SAK_EVENT_ID, logMap, true);
        if (NfcService.DBG) Log.d(TAG, "[" + NFC_SET_SAK_EVENT_ID + "] " + SET_DH_85_CONFIG_SUB_ID + " = SetDh85ConfigEvent, " + SET_DH_85_CONFIG_VALUE + " = " + value + ", " + SET_DH_85_CONFIG_SCENE + " = " + scene);
    }
}
