/*
 * A singleton that decides whether the NFC emulation should switch to another wallet card in real
 * time, and to which one. It bases this on the AIDs a reader selects and on stored location and
 * fence data. Timing values come from the REALTIME_SWITCH_CARD feature: init() loads them once and
 * registers a receiver that reloads them when the "rus_completed" broadcast arrives. The switch
 * methods first reset AidSwitchManager's destination AID and mRtSwitchCardInfo, then ask
 * AidSwitchManager to notify the wallet, and flag the map when a broadcast was sent.
 */
package com.oplus.nfc.smartswitchcard;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcService;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.rfevents.NfcRfEventStateMachine;
import com.oplus.nfc.util.NfcUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RealTimeSwitchCardManager {
    public static final String ACTION_USER_SWITCH_CARD = "com.nfc.action.UPDATE_SMART_CARD_MANAGER" ; // 用户选择卡片
    /**
     * Matched with startsWith to recognise a single access card AID, and with contains to find one
     * inside a super card AID.
     */
    public static final String ACCESSCARD_AID_INDEX = "A0000003964D344D1061707056434D";
    public static final String T_UNION_AID_INDEX = "A00000063201010";
    public static final String PPSE_AID = "325041592E5359532E4444463031";

    /**
     * Timing constants in milliseconds; for example 2 * 60 * 1000 gives 120000 ms.
     */
    public static final int RT_SWITCH_CARD_INTERVAL = 5 * 1000;
    public static final long PRE_SWITCH_CARD_INTERVAL = 2 * 60 * 1000;
    public static final int AFTER_USER_SWITCH_WAITING_TIME = 10 * 1000;

    /**
     * Extra wait added by getWaitDefaultCardSwipeTime when the stored city code is in
     * CITY_OF_STR_POLLING_WAIT_MORE_TIME.
     */
    public static final int WAIT_DEFAULT_CARD_SWIPE_MORE_TIME = 200;
    public static final int SET_SAK20_AFTER_SWIPE_CARD_TIME = 3 * 1000;
    public static final int SET_SAK_GET_AID_INTERVAL = 50;
    public static final int WAIT_RECOVERY_ABF_TIME = 20;
    public static final int SWIPE_DAY_THRESHOLD = 1;
    public static final int DISTANCE_IN_SAME_LOCATION = 2000;

    /**
     * Basis tags stored under "rt_switch_card_basis" in mRtSwitchCardInfo and passed on to
     * AidSwitchManager to record why a switch was requested.
     */
    public static final String BASIS_SET_SAK_AID = "match_sak_aid";
    public static final String BASIS_DIRECT_AID = "match_aid";
    public static final String BASIS_CITYCODE = "basis_citycode";
    public static final String BASIS_MATCHED_PROFILE = "match_profile";
    public static final String BASIS_MORE_WIFI_SCAN_AID = "more_wifi_scan_aid";
    public static final String BASIS_LAST_ACTIVE_ACCESSCARD = "last_active_accesscard";
    public static final String BASIS_ONLY_ONE_ACCESSCARD = "only_one_accesscard";
    public static final String BASIS_WIFI_SCAN = "wifi_scan";
    public static final String BASIS_NO_MATCH_PROFILE = "no_match_profile";
    public static final String BASIS_NO_RT_SWITCH_CARD = "no_rt_switch_card";

    public static final String TAG = "RealTimeSwitchCardManager";
    private Context mContext;

    public static final String ACCESS_CARD = "accesscard";
    public static final String BUS_CARD = "buscard";
    private static final String ACTION_SWITCH_DEFAULT_CARD = "switch_to_default_aid";
    /**
     * Values passed to NfcUtils.setSak by init: 0x20 when the default card at boot is an access
     * card, 0x08 when the setting has to be reset.
     */
    public static final int SAK08 = 0x08;
    public static final int SAK20 = 0x20;
    public static final String KEY_CARD_TYPE = "cardType";

    /**
     * Minimum gap between the log lines of isSmartSwitchCardEnabled, so frequent calls log at most
     * once per 200 ms.
     */
    private static final int WAIT_TIME_PRINT_LOG = 200;

    public static final String WALLET_CONSUME_ACTIVITY = "com.nearme.wallet.nfc.ui.NfcConsumeActivity";

    // 全局广播
    public static final String ACTION_ENTER_WALLET_SWIPE_PAGE = "com.nfc.action.ENTER_SWIPE_PAGE";

    // 城市码
    private SharedPreferences mCityCodePrefs;
    private static final String OPLUS_WALLET_PACKAGE = "com.finshell.wallet";

    private static final String CITY_CODE_INFO = "cityCodeInfo";
    private static final String CITY_CODE = "cityCode";

    private static final String EXTRA_NOTIFY_REASON = "notify_reason";
    private static final String EXTRA_ACTIVE_AID = "aid";

    /**
     * Timing values in milliseconds that stay 0 until the feature supplies them through
     * loadDefaultParam or loadRusFeatureConfig.
     */
    private static int sWaitDefaultCardSwipeTime = 0;
    private static int sSakGetAidWaitingTime = 0;
    /**
     * Neither loader writes this value, so getWaitUserSwitchCardTime keeps returning 20 * 1000 =
     * 20000 ms.
     */
    private static int sWaitUserSwitchCardTime = 20 * 1000;
    private static int sDefaultWaitRtSwitchTime = 0;

    private LocationManager mLocationManager;
    /**
     * Minimum gap between geocoding requests made by the passive listener: 30 * 60 * 1000 =
     * 1800000 ms.
     */
    private static final long GENCODER_LOCATION_INTERVAL = 30 * 60 * 1000;

    /**
     * Private so that only the holder class builds the instance; the context comes from the
     * injector and the location service is looked up once.
     */
    private RealTimeSwitchCardManager() {
        mContext = OplusNfcInjector.getInstance().getContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Holder idiom: class initialization creates the instance on the first getInstance call and
     * guarantees a single construction across threads.
     */
    private static class RealTimeSwitchCardManagerHolder {
        static final RealTimeSwitchCardManager REAL_TIME_SWITCH_CARD_MANAGER = new RealTimeSwitchCardManager();
    }

    public static RealTimeSwitchCardManager getInstance() {
        return RealTimeSwitchCardManagerHolder.REAL_TIME_SWITCH_CARD_MANAGER;
    }

    /**
     * Returns the wait before falling back to the default card. As a side effect it registers the
     * passive location listener, but only when smart switching is off, at least one bus card is
     * known, the passive provider is enabled and a location permission is granted.
     */
    public int getWaitDefaultCardSwipeTime() {
        ConcurrentHashMap<String, AidSwitchManager.NfcCard> mapTapCard = AidSwitchManager
                .getInstance().mBusCardMap;
        // The registered flag stops the same listener being registered twice; nothing in this
        // class clears it, so after one registration the listener stays registered.
        if (!mStrPassiveListenerRegistered && !isSmartSwitchCardEnabled() && mapTapCard != null && mapTapCard.size() >= 1) {
            if (mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                        || mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) {
                    // Zero minimum time and distance deliver every passive fix on the main looper;
                    // the listener itself limits geocoding to once per 30 minutes.
                    mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                            0, 0.0f, mStrPassiveListener, Looper.getMainLooper());
                    mStrPassiveListenerRegistered = true;
                } else {
                    Log.e(TAG, "current is not allow get location.");
                }
            }
        }
        String cityCode = OplusLocationManager.getInstance().mPrefs.getString(CITY_CODE, "");
        if (CITY_OF_STR_POLLING_WAIT_MORE_TIME.contains(cityCode)) {
            if (NfcService.DBG) {
                Log.d(TAG, "getWaitDefaultCardSwipeTime +" + WAIT_DEFAULT_CARD_SWIPE_MORE_TIME + "ms.");
            }
            // Example: with default_card_waiting_time set to 300, a listed city gets 300 + 200 =
            // 500 ms, and any other city gets 300.
            return sWaitDefaultCardSwipeTime + WAIT_DEFAULT_CARD_SWIPE_MORE_TIME;
        }
        return sWaitDefaultCardSwipeTime;
    }

    public static int getDefaultRtSwitchWaitTime() {
        return sDefaultWaitRtSwitchTime;
    }

    /**
     * Compared with the city code stored in the location manager's preferences; this list
     * lengthens the default-card wait.
     */
    public static final List<String> CITY_OF_STR_POLLING_WAIT_MORE_TIME = List.of(
        "023" // 重庆市
    );

    /**
     * A stored city code found here makes isCityOfDisableStr return true.
     */
    public static final List<String> CITY_OF_STR_DISABLED = List.of(
        "0574" // 宁波市
    );

    /** @return True if the current city code is in the disabled city list. */
    public boolean isCityOfDisableStr() {
        String cityCode = OplusLocationManager.getInstance().mPrefs.getString(CITY_CODE, "");
        if (CITY_OF_STR_DISABLED.contains(cityCode)) {
            if (NfcService.DBG) {
                Log.d(TAG, "isCityOfDisableStr -- curCityCode=" + cityCode);
            }
            return true;
        }
        return false;
    }

    public static int getSakGetAidWaitingTime() {
        return sSakGetAidWaitingTime;
    }

    public static int getWaitUserSwitchCardTime() {
        return sWaitUserSwitchCardTime;
    }

    /**
     * Call this before relying on the timing getters: it loads the feature values and registers
     * the reload receiver, which only accepts senders holding WRITE_SECURE_SETTINGS.
     */
    public void init() {
        loadDefaultParam();
        IntentFilter filter = new IntentFilter("com.nfc.action.rus_completed");
        mContext.registerReceiver(mReceiver, filter, Manifest.permission.WRITE_SECURE_SETTINGS,
                null, Context.RECEIVER_EXPORTED);
        // mCityCodePrefs stays null until this line runs.
        mCityCodePrefs = mContext.getSharedPreferences(CITY_CODE_INFO, Context.MODE_PRIVATE);
        // When the super card mode is enabled, the boot-time SAK adjustment is skipped entirely.
        if (!NfcUtils.isEnableSuperCard()) {
            // SAK can be raised to 0x20 only under all of these conditions: the feature is
            // supported, smart switching is on, the wallet holds more than access cards, and the
            // consume activity is not in the foreground. Beyond that, the global "sak20" setting
            // must read "yes" and the current AID must start with the access card prefix.
            if (NfcUtils.isSupportSetSak20Feature() && isSmartSwitchCardEnabled()
                    && !AidSwitchManager.getInstance().isOnlyHasAccesscard()
                    && !NfcUtils.isForeground(WALLET_CONSUME_ACTIVITY)) {
                String curAid = AidSwitchManager.getInstance().getCurrentAid();
                if ("yes".equals(Settings.Global.getString(mContext.getContentResolver(), "sak20"))) {
                    if (curAid != null && curAid.startsWith(ACCESSCARD_AID_INDEX)) { // 开机时默认钱包时：若是门禁卡，则sak更新为0x20
                        Log.i(TAG, "rt switch manager init, default card is accesscard, set sak to 20");
                        NfcUtils.setSak(true, SAK20, "init");
                    }
                }
            } else {
                // Otherwise a "yes" sak20 setting is put back to 0x08, unless the RF state machine
                // reports a profile match.
                if ("yes".equals(Settings.Global.getString(mContext.getContentResolver(), "sak20"))
                        && !NfcRfEventStateMachine.getInstance().getProfileMatchResult()) {
                    Log.i(TAG, "rt switch manager init, set sak to 08");
                    NfcUtils.setSak(false, SAK08, "init");
                }
            }
        }
    }

    /**
     * With the feature missing or disabled, the statics are left untouched. Because each parsed
     * value is assigned at once, a NumberFormatException keeps the earlier ones. For example, a
     * bad rt_switchcard_wait_time still leaves the first two times updated.
     */
    private void loadDefaultParam() {
        NfcFeature feature = NfcFeatureManager.getInstance().getFeature("REALTIME_SWITCH_CARD");
        if (feature == null || !feature.isEnable()) {
            Log.i(TAG, "REALTIME_SWITCH_CARD Feature is null or disable");
            return;
        }
        try {
            sWaitDefaultCardSwipeTime = Integer.parseInt(feature.getProperty("default_card_waiting_time"));
            sSakGetAidWaitingTime = Integer.parseInt(feature.getProperty("sak_get_aid_waiting_time"));
            sDefaultWaitRtSwitchTime = Integer.parseInt(feature.getProperty("rt_switchcard_wait_time"));
            if (NfcService.DBG) {
                Log.d(TAG, "loadDefaultParam, sWaitDefaultCardSwipeTime == " + sWaitDefaultCardSwipeTime
                        + ",sSakGetAidWaitingTime == " + sSakGetAidWaitingTime
                        + ",sDefaultWaitRtSwitchTime == " + sDefaultWaitRtSwitchTime);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "loadDefaultParam property failed, " + e.getLocalizedMessage());
        }
    }

    /**
     * All three values are parsed into locals before any static is written, so a parse failure
     * changes nothing. A missing or disabled feature, unlike in loadDefaultParam, resets all three
     * times to 0.
     */
    private void loadRusFeatureConfig() {
        int defaultCardWaitingTime = 0;
        int sakGetAidWaitingTime = 0;
        int rtSwitchCardWaitTime = 0;
        NfcFeature feature = NfcFeatureManager.getInstance().getFeature("REALTIME_SWITCH_CARD");
        if (feature != null && feature.isEnable()) {
            try {
                defaultCardWaitingTime = Integer.parseInt(feature.getProperty("default_card_waiting_time"));
                sakGetAidWaitingTime = Integer.parseInt(feature.getProperty("sak_get_aid_waiting_time"));
                rtSwitchCardWaitTime = Integer.parseInt(feature.getProperty("rt_switchcard_wait_time"));
                if (defaultCardWaitingTime != sWaitDefaultCardSwipeTime || sakGetAidWaitingTime != sSakGetAidWaitingTime
                        || rtSwitchCardWaitTime != sDefaultWaitRtSwitchTime) {
                    sWaitDefaultCardSwipeTime = defaultCardWaitingTime;
                    sSakGetAidWaitingTime = sakGetAidWaitingTime;
                    sDefaultWaitRtSwitchTime = rtSwitchCardWaitTime;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "REALTIME_SWITCH_CARD RUS property failed, use default value." + "\n"
                        + e.getLocalizedMessage());
            }
            if (NfcService.DBG) {
                Log.d(TAG, "sWaitDefaultCardSwipeTime : " + sWaitDefaultCardSwipeTime
                        + ", sSakGetAidWaitingTime : " + sSakGetAidWaitingTime
                        + ", sDefaultWaitRtSwitchTime :" + sDefaultWaitRtSwitchTime);
            }

        } else {
            Log.i(TAG, "REALTIME_SWITCH_CARD feature disabled, set times to 0");
            sWaitDefaultCardSwipeTime = 0;
            sSakGetAidWaitingTime = 0;
            sDefaultWaitRtSwitchTime = 0;
        }
    }

    /**
     * No scheduler is given at registration, so reloads run on the main thread.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NfcService.DBG) {
                Log.d(TAG, "onReceive action:" + action);
            }

            if ("com.nfc.action.rus_completed".equals(action)) { // RUS配置完成全局广播
                loadRusFeatureConfig();
            }
        }
    };

    /**
     * Tries a car key, campus or eID AID first, then falls back to a city-code based switch to a
     * bus card when the wallet holds at least one. It returns AidSwitchManager's result, or null
     * when no bus card exists; isDirectAid only changes the debug log.
     */
    public String realTimeSwitchCardBaseUploadedAid(Set<String> sapData, boolean isDirectAid) {
        // The isContain call must come first because it stores the matched AID in
        // mCarCampusEidAid, which the next checks read.
        if (isContainCarCampusEidAid(sapData) && mCarCampusEidAid != null && !mCarCampusEidAid.isEmpty()) {
            Log.i(TAG, "rt switch to car_campus_eid key, aid == " + mCarCampusEidAid);
            String result = getInstance().notifyWalletSwitchCard(mCarCampusEidAid, "direct_car_campus_eid_aid");
            // The stored AID is cleared after use, and on the else path too, so a match from this
            // call cannot carry over into a later one.
            mCarCampusEidAid = "";
            return result;
        } else {
            mCarCampusEidAid = "";
        }
        List<String> activateBusCardList = AidSwitchManager.getInstance()
                .getWalletAidsByType(RealTimeSwitchCardManager.BUS_CARD);
        if (!activateBusCardList.isEmpty()) {
            if (NfcService.DBG) {
                Log.d(TAG, "directAid === " + (isDirectAid ? BASIS_DIRECT_AID : BASIS_SET_SAK_AID));
            }
            AidSwitchManager.getInstance().reSetRtSwitchCardDesAid();
            clearRtSwitchCardInfo();
            // The destination is recorded as null because AidSwitchManager picks the bus card
            // itself from the city-code basis.
            mRtSwitchCardInfo.put("rt_default_card_aid", AidSwitchManager.getInstance().getCurrentAid());
            mRtSwitchCardInfo.put("rt_destination_card_aid", null);
            mRtSwitchCardInfo.put("rt_switch_card_basis", RealTimeSwitchCardManager.BASIS_CITYCODE);
            String result = AidSwitchManager.getInstance().notifySmartSwitchToBuscard(
                    "switchByRealtime", RealTimeSwitchCardManager.BASIS_CITYCODE);
            // A non-null result means a broadcast went to the wallet, so the flag is recorded for
            // readers of getRtSwitchCardInfo.
            if (result != null) {
                mRtSwitchCardInfo.put("is_nfc_send_broadcast_to_wallet", Boolean.toString(true));
            }
            return result;
        }
        Log.i(TAG, "no buscard, do not switch.");
        return null;
    }

    /**
     * Only a "delete" of an access card AID has an effect: the card's UID entries are removed from
     * both the UidProfileConfig and LxdebugProfileConfig stores. aid must be non-null when type is
     * "delete".
     */
    public void notifyCardChange(String aid, String type) {
        if ("delete".equals(type)) {
            if (aid.startsWith(ACCESSCARD_AID_INDEX)) {
                StrProfileSave strProfileSave = new StrProfileSave(mContext);
                LxdebugProfileSave lxdebugProfileSave = new LxdebugProfileSave(mContext);
                // An AID with no known card deletes nothing; otherwise the card is looked up a
                // second time to read its UID.
                if(AidSwitchManager.getInstance().getNfcCardByAid(aid)!=null) {
                    String uid = AidSwitchManager.getInstance().getNfcCardByAid(aid).getUid();
                    HashMap<String, String> profileStr = strProfileSave.readProfile("UidProfileConfig");
                    strProfileSave.deleteUidProfile(uid, profileStr);

                    HashMap<String, String> profileStrDebug = lxdebugProfileSave.readProfile("LxdebugProfileConfig");
                    lxdebugProfileSave.deleteUidProfile(uid, profileStrDebug);
                }
            }
        }
    }

    /**
     * The info map is reset and filled with the current AID, target and basis before any early
     * return, so even a skipped switch leaves a record of the attempt.
     */
    public String notifyWalletSwitchCard(String targetAid, String basis) {
        AidSwitchManager.getInstance().reSetRtSwitchCardDesAid();
        clearRtSwitchCardInfo();
        mRtSwitchCardInfo.put("rt_default_card_aid", AidSwitchManager.getInstance().getCurrentAid());
        mRtSwitchCardInfo.put("rt_destination_card_aid", targetAid);
        mRtSwitchCardInfo.put("rt_switch_card_basis", basis);
        Log.i(TAG, "currentAid === " + AidSwitchManager.getInstance().getCurrentAid());
        // No switch is made for a null target, the "no_rt_aid" marker, or a target equal to the
        // more-wifi-scan basis tag.
        if (targetAid == null || targetAid.equals("no_rt_aid")
                || targetAid.equals(BASIS_MORE_WIFI_SCAN_AID)) {
            return null;
        }
        // A super card AID joins several AIDs with "_", so a target that is one of them needs no
        // switch.
        if (List.of(AidSwitchManager.getInstance().getCurrentAid().split("_")).contains(targetAid)) {
            return null;
        }
        String result = AidSwitchManager.getInstance().notifyWalletSwitchToCardByAid(
                targetAid, null, "switchByRealtime",
                basis, "", -1);
        StringBuilder builder = new StringBuilder();
        builder.append("notifyWalletSwitchCard, ");
        builder.append("targetAid").append(" = ").append(targetAid);
        builder.append(", ").append("basis").append(" = ").append(basis);
        if (result != null) {
            mRtSwitchCardInfo.put("is_nfc_send_broadcast_to_wallet", Boolean.toString(true));
        }
        Log.i(TAG, builder.toString());
        return result;
    }

    /**
     * True only when three things hold: the smart switch setting is on, the REALTIME_SWITCH_CARD
     * feature is enabled, and the chip is an SN100-or-later or TMS chip. The setting comes from
     * NfcUtils, unless every one of the three low-power fence handlers reports a value other than
     * -1, in which case AidSwitchManager's value is used.
     */
    public boolean isSmartSwitchCardEnabled() {
        long currentTime = System.currentTimeMillis();
        boolean enable = NfcUtils.isSupportSmartSwitchCard();
        if (-1 != OcsGeoFenceHandler.isSupportLowPowerFence()
                && -1 != OcsWifiFenceHandler.isSupportLowPowerFence()
                && -1 != OcsCellFenceHandler.isSupportLowPowerFence()) {
            enable = AidSwitchManager.getInstance().getSmartSwitchCardEnabled();
        }

        // mLastTime starts at -1, so the first call always logs; later calls log only after 200 ms
        // have passed.
        if (mLastTime + WAIT_TIME_PRINT_LOG < currentTime) {
            Log.i(TAG, "smart switch card 3.0, getSmartSwitchCardEnabled() == " + enable);
            mLastTime = System.currentTimeMillis();
        }

        boolean isFeatureEnable = false;
        NfcFeature feature = NfcFeatureManager.getInstance().getFeature("REALTIME_SWITCH_CARD");
        if (feature != null && feature.isEnable()) {
            isFeatureEnable = true;
        }

        return enable && isFeatureEnable && (NfcChipManager.isSN100ChipAbove() || NfcChipManager.isTmsChip());
    }

    /**
     * Shared record of the latest real-time switch attempt, keyed by "rt_default_card_aid",
     * "rt_destination_card_aid", "rt_switch_card_basis" and "is_nfc_send_broadcast_to_wallet".
     * getRtSwitchCardInfo returns this same map, so callers see later changes.
     */
    private HashMap<String, String> mRtSwitchCardInfo = new HashMap<>();

    private long mLastTime = -1;

    public HashMap<String, String> getRtSwitchCardInfo() {
        return mRtSwitchCardInfo;
    }

    public void clearRtSwitchCardInfo() {
        mRtSwitchCardInfo.clear();
    }

    /**
     * Fixed AIDs accepted as bus cards by isContainKnownAid and isContainFixedAid, even when the
     * wallet's bus card list does not contain them.
     */
    public static final List<String> MOC_BUSCARD_AIDS = List.of(
            "535A542E57414C4C45542E454E56", "5041592E535A54", "D156000015B9ABB9B2D3A6D3C3",
            "D156000015CCECB8AECDA8BFA8", "4351515041592E5359533331",
            "A0000053425748544B", "A0000053425A5A4854",
            "A0000000032300869807010000000000",
            "A0000000033150869807010000000000",
            "A0000000033610869807010000000000",
            "A00000004644574F50504F53484149",
            "315041592E5359532E44444630310791",
            "6A682ECAD0C3F1BFA8",
            "315041592E5359532E44444630310591",
            "A00000000386980701"
    );

    /**
     * True if any selected AID is a wallet bus card AID, starts with T_UNION_AID_INDEX, equals
     * PPSE_AID, or is listed in MOC_BUSCARD_AIDS. When the wallet holds no bus card it returns
     * false without looking at sapData.
     */
    public boolean isContainKnownAid(Set<String> sapData) {
        boolean result = false;
        List<String> buscardAids = AidSwitchManager
                .getInstance().getWalletAidsByType(RealTimeSwitchCardManager.BUS_CARD);
        if (!buscardAids.isEmpty()) {
            for (String aid : sapData) {
                if (buscardAids.contains(aid)) {
                    result = true;
                    break;
                }
                if (aid != null && (aid.startsWith(T_UNION_AID_INDEX) || aid.equals(PPSE_AID) ||
                        MOC_BUSCARD_AIDS.contains(aid))) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Extra AIDs treated as T_UNION besides the prefix; isTUnionAid and isContainFixedAid check
     * them, isContainKnownAid does not.
     */
    public static final List<String> OTHER_T_UNION_AIDS = List.of(
            "315041592E5359532E4444463033",
            "A000000003869807004580",
            "5A4A422E5359532E4444463031",
            "A0000000033180869807010000000000",
            "A0000000032660869807010000000000",
            "A0000000031500869807010000000000",
            "5943542E555345525800022058100000"
    );

    public boolean isTUnionAid(String aid) {
        return aid != null && (aid.startsWith(T_UNION_AID_INDEX) || OTHER_T_UNION_AIDS.contains(aid));
    }

    /**
     * Written as a side effect of isContainCarCampusEidAid and read, then cleared, by
     * realTimeSwitchCardBaseUploadedAid.
     */
    private String mCarCampusEidAid = "";
    /**
     * Holds every CAR_KEY_AIDS entry except the second one, plus the single CAMPUS_AIDS and
     * EID_AIDS entries.
     */
    public static final List<String> CAR_KEY_CAMPUS_EID_AIDS = List.of(
            "A000000809434343444B417631",
            "425944494B425944494B010101020001",
            "A000000836444E5A444B010101020001",
            "A0000008364D2D52444B010101020001",
            "A000000836432D50444B010101020001",
            "F00000004943434F41444B412021",
            "53594E4A4F4E4553",
            "A000000003454944"
    );

    /**
     * Returns on the first match in the set's iteration order, and that match is the AID
     * remembered in mCarCampusEidAid.
     */
    public boolean isContainCarCampusEidAid(Set<String> sapData) {
        for (String aid : sapData) {
            if (CAR_KEY_CAMPUS_EID_AIDS.contains(aid)) {
                mCarCampusEidAid = aid;
                return true;
            }
        }
        return false;
    }

    public static final List<String> CAR_KEY_AIDS = List.of(
            "A000000809434343444B417631",
            "A000000809434343444B467631",
            "425944494B425944494B010101020001",
            "A000000836444E5A444B010101020001",
            "A0000008364D2D52444B010101020001",
            "A000000836432D50444B010101020001",
            "F00000004943434F41444B412021"
    );

    public boolean isContainCarAid(Set<String> sapData) {
        for (String aid : sapData) {
            if (CAR_KEY_AIDS.contains(aid)) {
                return true;
            }
        }
        return false;
    }

    public static final List<String> CAMPUS_AIDS = List.of(
            "53594E4A4F4E4553"
    );

    public boolean isContainCampusAid(Set<String> sapData) {
        for (String aid : sapData) {
            if (CAMPUS_AIDS.contains(aid)) {
                return true;
            }
        }
        return false;
    }

    public static final List<String> EID_AIDS = List.of(
            "A000000003454944"
    );

    public boolean isContainEidAid(Set<String> sapData) {
        for (String aid : sapData) {
            if (EID_AIDS.contains(aid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Broader than isContainKnownAid: it also accepts OTHER_T_UNION_AIDS and car, campus or eID
     * AIDs, and it checks the fixed lists even when the wallet holds no bus card. A null or empty
     * set gives false.
     */
    public boolean isContainFixedAid(Set<String> sapData) {
        if (sapData == null || sapData.isEmpty()) {
            return false;
        }
        List<String> buscardAids = AidSwitchManager
                .getInstance().getWalletAidsByType(RealTimeSwitchCardManager.BUS_CARD);
        for (String aid : sapData) {
            if (!buscardAids.isEmpty()) {
                if (buscardAids.contains(aid)) {
                    return true;
                }
            }
            if (aid.startsWith(T_UNION_AID_INDEX) || OTHER_T_UNION_AIDS.contains(aid) ||
                    aid.equals(PPSE_AID) || MOC_BUSCARD_AIDS.contains(aid) ||
                    CAR_KEY_CAMPUS_EID_AIDS.contains(aid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty set unless the wifi fence handler reports exactly 1 and the location
     * manager holds a handler; otherwise it returns the handler's in-fence AIDs.
     */
    public Set<String> getWifiFenceAids() {
        Set<String> wifiFenceAids = new HashSet<>();
        if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            if (NfcService.DBG) {
                Log.d(TAG, "support ocsgeofence");
            }
            if (OplusLocationManager.getInstance().mOcsWifiFenceHandler != null) {
                wifiFenceAids = OplusLocationManager.getInstance().mOcsWifiFenceHandler.getFenceInAids();
            }
        } else {
            if (NfcService.DBG) {
                Log.d(TAG, "not support ocsgeofence");
            }
        }
        return wifiFenceAids;
    }

    /**
     * Returns null when the location manager holds no wifi fence handler.
     */
    public OplusFingerprint getFpInWifiFenceByAid(String aid) {
        OplusFingerprint fp = null;
        if (OplusLocationManager.getInstance().mOcsWifiFenceHandler != null) {
            fp = OplusLocationManager.getInstance().mOcsWifiFenceHandler.getFpInWifiFence(aid);
        }
        return fp;
    }

    /**
     * A single-AID card qualifies when it has the access card prefix or is a car, campus or eID
     * AID. A super card qualifies when it contains one of these and the AIDs the dispatcher keeps
     * until saving include none that isContainKnownAid treats as a bus card.
     */
    public boolean shouldSaveProfile() {
        String curAid = AidSwitchManager.getInstance().getCurrentAid();
        if (curAid == null) {
            return false;
        }
        if (!AidSwitchManager.isSuperCard(curAid)) {
            if (curAid.startsWith(ACCESSCARD_AID_INDEX)
                    || CAR_KEY_CAMPUS_EID_AIDS.contains(curAid)) {
                return true;
            }
        } else if (curAid.contains(ACCESSCARD_AID_INDEX) || getSwipeCarCampusEidAid(curAid) != null) {
            if (!RealTimeSwitchCardManager.getInstance().isContainKnownAid(
                    NfcSwitchCardDispatcher.getInstance().getAidSetKeepUntilSave())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For a super card, every part of the "_"-joined AID is compared with each listed AID. If
     * several parts match, the one whose list entry comes last wins; for example P_Q, with only Q
     * listed, yields Q. Any other AID is returned only if it is listed itself.
     */
    public static String getSwipeCarCampusEidAid(String aid) {
        String result = null;
        if (AidSwitchManager.isSuperCard(aid)) {
            for (String carAid : CAR_KEY_CAMPUS_EID_AIDS) {
                List<String> profileAidList = Arrays.stream(aid.split("_")).toList();
                for (String name : profileAidList) {
                    if (carAid.equals(name)) {
                        result = name;
                    }
                }
            }
            return result;
        } else if (CAR_KEY_CAMPUS_EID_AIDS.contains(aid)) {
            return aid;
        }
        return null;
    }

    /**
     * Ignores null fixes and anything within 30 minutes of the last accepted one; because the
     * stored time starts at -1, the first non-null fix always passes.
     */
    private LocationListener mStrPassiveListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (null == location
                    || System.currentTimeMillis() - mCurrentLocationChangedTime
                    < GENCODER_LOCATION_INTERVAL) {
                if (NfcService.DBG) {
                    Log.d(TAG, "<30min, no gencoderLocation.");
                }
                return;
            }
            // The time is stored before geocoding, so even if gencoderLocation throws, the next
            // attempt still waits the full interval.
            mCurrentLocationChangedTime = System.currentTimeMillis();
            OplusLocationManager.getInstance().mLocationRequestHandler.gencoderLocation(location);
        }
    };

    /**
     * Set to true in getWaitDefaultCardSwipeTime once the listener is registered;
     * mCurrentLocationChangedTime holds the last accepted fix time for the listener's throttle.
     */
    private boolean mStrPassiveListenerRegistered = false;
    private long mCurrentLocationChangedTime = -1;
}
