package com.oplus.nfc.smartswitchcard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcChipDeviceImpl;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.records.switchcard.NfcSwitchCardRecorder;
import com.oplus.nfc.util.CplcUtils;
import com.oplus.nfc.util.NciParser;
import com.oplus.nfc.util.NfcUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * What the smart switch card feature knows about the wallet, and its way of asking the wallet to
 * switch card.
 *
 * It keeps the wallet's cards by type (persisted in DatabaseImpl's card table), the current and the
 * previous default card, how and when the card was last switched, the user's smart switch setting
 * and the bus station state. It asks the wallet to switch (pre-switches from the fence handlers,
 * real-time switches from RealTimeSwitchCardManager), takes a snapshot at a swipe's first field-on,
 * posts OplusLocationManager's swipe messages, and fills the pre-switch record that
 * NfcSwitchCardRecorder uploads.
 *
 * From the wallet it reads Settings.Global "aid" and "cardType" (the default card), the DH
 * parameters in Settings.Global, and the broadcast com.nfc.action.UPDATE_SMART_CARD_MANAGER with
 * "user_switch" (the user picked the card). The wallet's cards are the rows of DatabaseImpl's card
 * table and the user's setting is kept in the preferences; both are read as they stand. Switch
 * requests go to the wallet as the broadcast switch_to_default_aid with the target "aid" and the
 * switch type as "notify_reason".
 */
public class AidSwitchManager {
    private static final String TAG = "AidSwitchManager";

    private static final String PREFS_NAME = "smart_switch_card";
    private static final String PREF_SWITCH_TYPE = "switchType";
    private static final String PREF_SWITCH_CARD_TIME = "switchCardTime";
    private static final String PREF_SMART_SWITCH_CARD_ENABLED = "smartSwitchCardEnabled";
    private static final String PREF_CURRENT_AID = "currentAid";
    private static final String PREF_LAST_CARD_AID = "lastCardAid";
    private static final String PREF_LAST_SWIPE_BUS_AID = "lastSwipeBusAid";

    private static final String PERMISSION_SAFE = "com.oplus.permission.safe.CONNECTIVITY";
    private static final String EXTRA_USER_SWITCH = "user_switch";

    private static final String WALLET_PACKAGE = "com.finshell.wallet";
    private static final String ACTION_SWITCH_DEFAULT_CARD = "switch_to_default_aid";
    private static final String EXTRA_NOTIFY_REASON = "notify_reason";
    private static final String EXTRA_ACTIVE_AID = "aid";

    private static final String ACTION_CHECK_SWIPE_RESULT_ALARM = "com.nfc.action.CHECK_SWIPE_RESULT_ALARM";

    private static final String SWITCH_BY_USER = "switchByUser";
    private static final String SWITCH_BY_SMART_PRE = "switchBySmartPre";
    private static final String BUS_STATION_IN = "busStationIn";
    private static final String BUS_STATION_OUT = "busStationOut";

    private static AidSwitchManager sInstance;

    private final Context mContext;
    private final AlarmManager mAlarmManager;
    /**
     * Shared with OplusLocationManager (city, swipe time slots), the recorders and the restore
     * plugin; this class keeps the switch type and time, the setting and the card history in it.
     */
    public SharedPreferences mPrefs;
    public SharedPreferences.Editor mPrefsEditor;

    /**
     * The wallet's cards by aid, one map per kind: access cards, bus cards, car keys ("carcard",
     * "ccccard") and all other types. The maps are filled in place, never replaced.
     */
    private final ConcurrentHashMap<String, NfcCard> mAccessCardMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, NfcCard> mBusCardMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, NfcCard> mCarCardMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, NfcCard> mOtherCardMap = new ConcurrentHashMap<>();

    /**
     * Taken at the first field-on of a swipe, that is one with no MSG_FIELD_ON pending, and kept
     * until the swipe's MSG_FIELD_ON is handled. OplusLocationManager refines the fence fields
     * after the first Wi-Fi scan.
     */
    public long mFirstOnSwipeTime = 0;
    public long mFirstOnElapsedTime = 0;
    public String mFirstOnAid = "";
    public OplusFingerprint mFirstOnActiveFp = null;
    public String mFirstOnActiveFenceType = OplusLocationManager.DEFAULT_ACTIVE_FENCE_TYPE;
    public int mFirstOnActiveFenceId = OplusLocationManager.DEFAULT_ACTIVE_FENCE_ID;
    public String mFirstOnActiveFenceStatus = "";
    public double mFirstOnActiveFenceSimilarity = 0;

    public long mLastBusStationOutTime = 0;
    /**
     * Time of the last pre-switch decision; 0 before the first.
     */
    public long mPreSwitchTime = 0;

    private String mBusStationStatus = BUS_STATION_OUT;
    private String mCurrentAid;
    private String mLastCardAid;
    private String mRtSwitchCardDesAid = null;
    /**
     * 1 after a car key transaction, until the bus card recorder has reported it.
     */
    private int mCarResult = 0;
    private final HashMap<String, String> mRecordInfo = new HashMap<>();
    /**
     * The obj of the pending MSG_FIELD_ON, which the swipe result alarm posts again.
     */
    private String[] mFieldOnInfo = null;
    private PendingIntent mSwipeResultAlarmIntent = null;
    private boolean mIsInit = false;

    private AidSwitchManager() {
        mContext = OplusNfcInjector.getInstance().getContext();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mPrefsEditor = mPrefs.edit();
        mCurrentAid = mPrefs.getString(PREF_CURRENT_AID, null);
        mLastCardAid = mPrefs.getString(PREF_LAST_CARD_AID, null);
    }

    public static synchronized AidSwitchManager getInstance() {
        if (sInstance == null) {
            sInstance = new AidSwitchManager();
        }
        return sInstance;
    }

    /**
     * Runs once, after OplusLocationManager.init: wallet updates, transaction events and field-ons
     * are handled from here on.
     */
    public void init() {
        Log.i(TAG, "init");
        // loadCardsFromTable reads every card for a type it does not filter by.
        for (NfcCard card : DatabaseImpl.getInstance().loadCardsFromTable(null).values()) {
            getCardMap(card.mCardType).put(card.mAid, card);
            addRestoredFingerprints(card);
        }
        DatabaseImpl.getInstance().integrateSharedPrefsIfOTA(mPrefs, mPrefsEditor);
        mContext.registerReceiver(mWalletReceiver,
                new IntentFilter(RealTimeSwitchCardManager.ACTION_USER_SWITCH_CARD), PERMISSION_SAFE,
                null, Context.RECEIVER_EXPORTED);
        mContext.registerReceiverAsUser(mSwipeResultAlarmReceiver, UserHandle.ALL,
                new IntentFilter(ACTION_CHECK_SWIPE_RESULT_ALARM), null, null, Context.RECEIVER_NOT_EXPORTED);
        NfcStackEventDispatcher.getInstance().registerNfcStackObserver(new NfcStackEventDispatcher.INfcStackCallback() {
            @Override
            public void onNfcTransactionEvent(byte[] aid, byte[] data, String evtSrc) {
                // Handled on the location thread, after the stack has parsed the data into
                // NciParser.
                OplusLocationManager.getInstance().mHandler.post(() -> handleTransaction(aid, data));
            }
        });
        mIsInit = true;
    }

    /**
     * Adds the fingerprints a phone-moving restore keeps for the card (keyed by uid for an access
     * card, by aid otherwise), as the card's own, and drops their keys.
     */
    private void addRestoredFingerprints(NfcCard card) {
        String key = "restore_" + ("accesscard".equals(card.mCardType) ? card.getUid() : card.mAid);
        for (String fpId : mPrefs.getString(key + "_fpIds", "").split(",")) {
            OplusFingerprint fp = new Gson().fromJson(mPrefs.getString(key + "_" + fpId, null), OplusFingerprint.class);
            if (fp != null) {
                fp.setAid(card.mAid);
                OplusLocationManager.getInstance().addMoveInFingerprint(fp);
            }
            mPrefsEditor.remove(key + "_" + fpId);
        }
        mPrefsEditor.remove(key + "_fpIds").apply();
    }

    public static boolean isSuperCard(String aid) {
        // A super card joins the aids of its cards with "_".
        return aid != null && aid.contains("_");
    }

    /**
     * The car key, campus or eID aid among a super card's aids, or null.
     */
    public static String getCCCCardAid(String superCardAid) {
        for (String aid : superCardAid.split("_")) {
            if (RealTimeSwitchCardManager.CAR_KEY_CAMPUS_EID_AIDS.contains(aid)) {
                return aid;
            }
        }
        return null;
    }

    /**
     * The access card aid among a super card's aids, or null.
     */
    public String getAccessCardAid(String superCardAid) {
        for (String aid : superCardAid.split("_")) {
            if (aid.startsWith(RealTimeSwitchCardManager.ACCESSCARD_AID_INDEX)) {
                return aid;
            }
        }
        return null;
    }

    /**
     * The aid among a super card's aids that is a bus card of the wallet, or null.
     */
    public String getBusCardAid(String superCardAid) {
        for (String aid : superCardAid.split("_")) {
            if (mBusCardMap.containsKey(aid)) {
                return aid;
            }
        }
        return null;
    }

    /**
     * The wallet's default card as the wallet wrote it. A change since the last call makes the
     * previous one the last card.
     */
    public synchronized String getCurrentAid() {
        String aid = Settings.Global.getString(mContext.getContentResolver(), "aid");
        if (!Objects.equals(aid, mCurrentAid)) {
            mLastCardAid = mCurrentAid;
            mCurrentAid = aid;
            mPrefsEditor.putString(PREF_LAST_CARD_AID, mLastCardAid);
            mPrefsEditor.putString(PREF_CURRENT_AID, mCurrentAid);
            mPrefsEditor.apply();
        }
        return mCurrentAid;
    }

    public synchronized String getLastCardAid() {
        getCurrentAid();
        return mLastCardAid;
    }

    public String getCurrentCardType() {
        return Settings.Global.getString(mContext.getContentResolver(), "cardType");
    }

    public boolean getSmartSwitchCardEnabled() {
        return mPrefs.getBoolean(PREF_SMART_SWITCH_CARD_ENABLED, false);
    }

    /**
     * "switchByUser", "switchBySmartPre" or "switchByRealtime" for the last switch, "" before any.
     */
    public String getSwitchType() {
        return mPrefs.getString(PREF_SWITCH_TYPE, "");
    }

    public long getSwitchCardTime() {
        return mPrefs.getLong(PREF_SWITCH_CARD_TIME, 0);
    }

    public String getLastSwipeBusAid() {
        return mPrefs.getString(PREF_LAST_SWIPE_BUS_AID, null);
    }

    public NfcCard getNfcCardByAid(String aid) {
        if (aid == null) {
            return null;
        }
        for (Map<String, NfcCard> cards : List.of(mAccessCardMap, mBusCardMap, mCarCardMap, mOtherCardMap)) {
            NfcCard card = cards.get(aid);
            if (card != null) {
                return card;
            }
        }
        return null;
    }

    public NfcCard getNfcCardByAid(String aid, String cardType) {
        NfcCard card = aid == null ? null : getCardMap(cardType).get(aid);
        return card != null && cardType.equals(card.mCardType) ? card : null;
    }

    public NfcCard getNfcCardByUid(String uid) {
        List<NfcCard> cards = getNfcCardsByUid(uid);
        return cards.isEmpty() ? null : cards.get(0);
    }

    public List<NfcCard> getNfcCardsByUid(String uid) {
        List<NfcCard> cards = new ArrayList<>();
        for (Map<String, NfcCard> cardMap : List.of(mAccessCardMap, mBusCardMap, mCarCardMap, mOtherCardMap)) {
            for (NfcCard card : cardMap.values()) {
                if (uid != null && uid.equals(card.mUid)) {
                    cards.add(card);
                }
            }
        }
        return cards;
    }

    /**
     * The wallet's active cards of a type.
     */
    public List<NfcCard> getWalletCardsByType(String cardType) {
        return getCardMap(cardType).values().stream()
                .filter(card -> cardType.equals(card.mCardType) && card.mIsActive)
                .collect(Collectors.toList());
    }

    public List<String> getWalletAidsByType(String cardType) {
        return getWalletCardsByType(cardType).stream().map(NfcCard::getAid).collect(Collectors.toList());
    }

    /**
     * Every access card aid of the wallet, active or not.
     */
    public List<String> getOnlyAccessCardAid() {
        return new ArrayList<>(mAccessCardMap.keySet());
    }

    /**
     * True when the wallet's active cards are access cards only, and there is at least one.
     */
    public boolean isOnlyHasAccesscard() {
        if (getWalletAidsByType("accesscard").isEmpty()) {
            return false;
        }
        for (Map<String, NfcCard> cardMap : List.of(mBusCardMap, mCarCardMap, mOtherCardMap)) {
            for (NfcCard card : cardMap.values()) {
                if (card.mIsActive) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Metres from the location to the nearest address the wallet set for the access card, or -1
     * without a location, card or address.
     */
    public int getAccessCardDistanceFromWalletGps(String aid, Location location) {
        NfcCard card = getNfcCardByAid(aid, "accesscard");
        if (location == null || card == null || card.mGps == null || card.mGps.isEmpty()) {
            return -1;
        }
        float minDistance = -1;
        float[] results = new float[3];
        for (double[] gps : card.mGps) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), gps[0], gps[1], results);
            if (minDistance < 0 || results[0] < minDistance) {
                minDistance = results[0];
            }
        }
        return (int) minDistance;
    }

    public boolean isWalletSuperCardEnabled() {
        return NfcUtils.isSupportSuperCard() && NfcUtils.isEnableSuperCard();
    }

    /**
     * True when the wallet emulates the card on the device host, that is when it has stored the
     * DH UID.
     */
    public boolean isUsingDH() {
        return !TextUtils.isEmpty(Settings.Global.getString(mContext.getContentResolver(), "set_uid_value"));
    }

    /**
     * Enabling NFC clears the controller's DH configuration; the wallet's stored ATQA, SAK and UID
     * are applied again, and the 85 config only when the controller accepts them.
     */
    public void setDhParametersWhenNfcEnabled() {
        if (!isUsingDH()) {
            return;
        }
        String atqa = Settings.Global.getString(mContext.getContentResolver(), "set_atqa_value");
        String sak = Settings.Global.getString(mContext.getContentResolver(), "set_sak_value");
        String uid = Settings.Global.getString(mContext.getContentResolver(), "set_uid_value");
        byte[] atqaBytes = CplcUtils.toByteArray(atqa);
        byte[] sakBytes = CplcUtils.toByteArray(sak);
        byte[] uidBytes = CplcUtils.toByteArray(uid);
        if (atqaBytes == null || sakBytes == null || uidBytes == null) {
            Log.e(TAG, "setDhParametersWhenNfcEnabled, DH parameters incomplete");
            return;
        }
        NfcChipDeviceImpl chipDevice = NfcChipDeviceImpl.getInstance();
        boolean result = chipDevice.doSetDHAtqaSakUid(true, atqaBytes, sakBytes, uidBytes);
        NfcSwitchCardRecorder.getInstance().uploadSetDhParamEvent(atqa, sak, uid, "nfc_enabled_isUsingDH");
        if (result) {
            chipDevice.doSetDH85Config(true);
            NfcSwitchCardRecorder.getInstance().uploadSetDh85ConfigEvent("true", "nfc_enabled_isUsingDH");
        }
    }

    /**
     * Pre-switch decided by a fence or Wi-Fi handler: the fingerprint and fence become the location
     * manager's active ones, and the wallet is asked for the card unless it is current already.
     */
    public String notifyWalletPreSmartSwitch(String aid, OplusFingerprint fp, String basis, String fenceType, int fenceId) {
        return notifyWalletSwitchToCardByAid(aid, fp, SWITCH_BY_SMART_PRE, basis, fenceType, fenceId);
    }

    /**
     * Asks the wallet for the bus card of the current city (the city code the location handler
     * stored), else for the last swiped bus card, else for the first active one.
     *
     * @return the aid asked for, or null when no request was sent
     */
    public String notifySmartSwitchToBuscard(String switchType, String basis) {
        List<NfcCard> busCards = getWalletCardsByType("buscard");
        if (busCards.isEmpty()) {
            Log.i(TAG, "notifySmartSwitchToBuscard, no buscard in wallet, basis = " + basis);
            return null;
        }
        String cityCode = mPrefs.getString(LocationRequestHandler.CITY_CODE, "");
        String lastSwipeBusAid = getLastSwipeBusAid();
        NfcCard target = null;
        for (NfcCard card : busCards) {
            if (!cityCode.isEmpty() && cityCode.equals(card.mCityCode)) {
                target = card;
                break;
            }
            if (target == null && card.mAid.equals(lastSwipeBusAid)) {
                target = card;
            }
        }
        if (target == null) {
            target = busCards.get(0);
        }
        mRtSwitchCardDesAid = target.mAid;
        return notifyWalletSwitchToCardByAid(target.mAid, null, switchType, basis, "", OplusLocationManager.DEFAULT_ACTIVE_FENCE_ID);
    }

    /**
     * Sends the switch request to the wallet when smart switch card is enabled, the card is in the
     * wallet and is not current (a super card counts as current for each of its aids). With a
     * fingerprint, it and the fence become the location manager's active ones. A pre-switch
     * decision is recorded whether or not a request follows.
     *
     * @return targetAid when the request was sent, else null
     */
    public String notifyWalletSwitchToCardByAid(String targetAid, OplusFingerprint fp, String switchType,
                                                String basis, String fenceType, int fenceId) {
        if (!getSmartSwitchCardEnabled()) {
            Log.i(TAG, "smart switch card disabled, no switch to " + targetAid);
            return null;
        }
        OplusLocationManager locationManager = OplusLocationManager.getInstance();
        if (fp != null) {
            locationManager.mLocationActiveFp = fp;
            locationManager.mActiveFenceType = fenceType;
            locationManager.mActiveFenceId = fenceId;
        }
        String currentAid = getCurrentAid();
        if (SWITCH_BY_SMART_PRE.equals(switchType)) {
            collectPreSwitchInfo(targetAid, fp, basis, currentAid);
        }
        if (getNfcCardByAid(targetAid) == null) {
            Log.i(TAG, "switch target " + targetAid + " is not in wallet, basis = " + basis);
            return null;
        }
        if (currentAid != null && List.of(currentAid.split("_")).contains(targetAid)) {
            Log.i(TAG, "switch target " + targetAid + " is current already, basis = " + basis);
            return null;
        }
        Intent intent = new Intent(ACTION_SWITCH_DEFAULT_CARD).setPackage(WALLET_PACKAGE);
        intent.putExtra(EXTRA_ACTIVE_AID, targetAid);
        intent.putExtra(EXTRA_NOTIFY_REASON, switchType);
        mContext.sendBroadcastAsUser(intent, UserHandle.CURRENT);
        recordSwitch(switchType);
        Log.i(TAG, "notify wallet switch to " + targetAid + ", " + switchType + ", basis = " + basis);
        return targetAid;
    }

    private void collectPreSwitchInfo(String targetAid, OplusFingerprint fp, String basis, String currentAid) {
        OplusLocationManager locationManager = OplusLocationManager.getInstance();
        mPreSwitchTime = System.currentTimeMillis();
        mRecordInfo.put(NfcSwitchCardRecorder.PRE_SWITCH_CARD_BASIS, basis);
        mRecordInfo.put(NfcSwitchCardRecorder.PRE_DESTINATION_CARD_AID, targetAid);
        mRecordInfo.put(NfcSwitchCardRecorder.PRE_DEFAULT_CARD_AID, currentAid);
        mRecordInfo.put(NfcSwitchCardRecorder.PRE_SCREEN_STATE, locationManager.mAlarm.getScreenState());
        mRecordInfo.put(NfcSwitchCardRecorder.PRE_DEEPTHINKER_ENABLED,
                String.valueOf(locationManager.mDeepthinkerHandler.isSwitchEnabled()));
        if (fp != null) {
            mRecordInfo.put(NfcSwitchCardRecorder.PRE_SWITCH_CARD_FINGERPRINT, fp.getAid() + "_" + fp.getFpId());
            mRecordInfo.put(NfcSwitchCardRecorder.PRE_SWITCH_CARD_MAX_WIFI_SIMILARITY, String.valueOf(fp.getWifiSimilarity()));
        }
    }

    private void recordSwitch(String switchType) {
        mPrefsEditor.putString(PREF_SWITCH_TYPE, switchType);
        mPrefsEditor.putLong(PREF_SWITCH_CARD_TIME, System.currentTimeMillis());
        mPrefsEditor.apply();
    }

    public void reSetRtSwitchCardDesAid() {
        mRtSwitchCardDesAid = null;
    }

    public String getRtSwitchCardDesAid() {
        return mRtSwitchCardDesAid;
    }

    /**
     * Called at every field-on. Once smart switch card is initialised and enabled, the endpoint
     * reader is checked a second after the first field-on of a burst, and onFieldOn follows unless
     * the reader is a security booth or a phone.
     */
    public void onRemoteFieldActivated() {
        if (!mIsInit || !getSmartSwitchCardEnabled()) {
            return;
        }
        Handler handler = OplusLocationManager.getInstance().mHandler;
        if (!handler.hasMessages(OplusLocationManager.MSG_CHECK_ENDPOINT_READER)) {
            handler.sendEmptyMessageDelayed(OplusLocationManager.MSG_CHECK_ENDPOINT_READER,
                    OplusLocationManager.DELAY_CHECK_ENDPOINT_READER_TIME);
        }
    }

    /**
     * A swipe at a reader. The first field-on of a swipe takes the snapshot and starts the
     * location and Wi-Fi collection; each field-on posts MSG_FIELD_ON anew with the card now
     * current, to be handled DELAY_CHECK_SWIPE_RESULT_TIME after the last one. An alarm backs the
     * message up, because handler delays stop in deep sleep.
     */
    public void onFieldOn() {
        OplusLocationManager locationManager = OplusLocationManager.getInstance();
        Handler handler = locationManager.mHandler;
        long now = System.currentTimeMillis();
        String aid = getCurrentAid();
        if (!handler.hasMessages(OplusLocationManager.MSG_FIELD_ON)) {
            mFirstOnSwipeTime = now;
            mFirstOnElapsedTime = SystemClock.elapsedRealtime();
            mFirstOnAid = aid == null ? "" : aid;
            mFirstOnActiveFp = locationManager.mLocationActiveFp;
            mFirstOnActiveFenceType = locationManager.mActiveFenceType;
            mFirstOnActiveFenceId = locationManager.mActiveFenceId;
            mFirstOnActiveFenceStatus = getActiveFenceStatus(locationManager);
            mFirstOnActiveFenceSimilarity = mFirstOnActiveFp != null ? mFirstOnActiveFp.getWifiSimilarity() : 0;
            long lastLocTime = locationManager.mLocationRequestHandler.getLastValidLocTime();
            if (lastLocTime > 0) {
                mRecordInfo.put(NfcSwitchCardRecorder.PRE_GPS_LOCATION_INTERVAL_NOPRE,
                        String.valueOf((now - lastLocTime) / (60 * 1000)));
            }
            Log.i(TAG, "first field on, aid = " + mFirstOnAid + ", active fence = "
                    + mFirstOnActiveFenceType + "_" + mFirstOnActiveFenceId);
            locationManager.handleFieldOnToCheckLocation();
        }
        handler.removeMessages(OplusLocationManager.MSG_FIELD_ON);
        mFieldOnInfo = new String[] {aid, getCurrentCardType(), getSwitchType()};
        Message msg = handler.obtainMessage(OplusLocationManager.MSG_FIELD_ON, mFieldOnInfo);
        handler.sendMessageDelayed(msg, OplusLocationManager.DELAY_CHECK_SWIPE_RESULT_TIME);
        cancelCheckSwipeResultAlarm();
        Intent intent = new Intent(ACTION_CHECK_SWIPE_RESULT_ALARM).setPackage("com.android.nfc");
        mSwipeResultAlarmIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                now + OplusLocationManager.DELAY_CHECK_SWIPE_RESULT_TIME, mSwipeResultAlarmIntent);
    }

    private static String getActiveFenceStatus(OplusLocationManager locationManager) {
        if ("wifiFence".equals(locationManager.mActiveFenceType) && locationManager.mOcsWifiFenceHandler != null) {
            OcsWifiFenceHandler.LocalWifiFence fence =
                    locationManager.mOcsWifiFenceHandler.getWifiFenceById(locationManager.mActiveFenceId);
            return fence != null ? fence.mStatus : "";
        }
        if ("cellFence".equals(locationManager.mActiveFenceType) && locationManager.mCellFenceHandler != null) {
            OcsCellFenceHandler.LocalCellFence fence =
                    locationManager.mCellFenceHandler.getCellFenceById(locationManager.mActiveFenceId);
            return fence != null ? fence.mStatus : "";
        }
        return "";
    }

    public void cancelCheckSwipeResultAlarm() {
        if (mSwipeResultAlarmIntent != null) {
            mAlarmManager.cancel(mSwipeResultAlarmIntent);
            mSwipeResultAlarmIntent = null;
        }
    }

    private final BroadcastReceiver mSwipeResultAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Handler handler = OplusLocationManager.getInstance().mHandler;
            if (handler.hasMessages(OplusLocationManager.MSG_FIELD_ON)) {
                Log.i(TAG, "swipe result alarm, handle MSG_FIELD_ON now");
                handler.removeMessages(OplusLocationManager.MSG_FIELD_ON);
                handler.obtainMessage(OplusLocationManager.MSG_FIELD_ON, mFieldOnInfo).sendToTarget();
            }
        }
    };

    public void setBusStationStatus(String status) {
        Log.i(TAG, "bus station status " + mBusStationStatus + " -> " + status);
        mBusStationStatus = status;
    }

    /**
     * True after a bus card entered a station (a transaction of amount 0) until it leaves again or
     * DELAY_CHECK_BUS_STATION_OUT passes.
     */
    public boolean isInBusStationNotOut() {
        return BUS_STATION_IN.equals(mBusStationStatus);
    }

    /**
     * A card transaction: the location manager checks car key data, a parsed amount marks the swipe
     * as a payment for the dispatcher, a car key transaction counts as a car result, and a bus card
     * transaction is a station entry (amount 0) or exit, handled once the Wi-Fi scan is in.
     */
    private void handleTransaction(byte[] aidBytes, byte[] data) {
        String aid = CplcUtils.toHexString(aidBytes);
        OplusLocationManager locationManager = OplusLocationManager.getInstance();
        locationManager.onTransactionEvent(aid, data);
        int amount = getTransAmount();
        if (amount != -1) {
            NfcSwitchCardDispatcher.getInstance().setTransactionAmount(amount);
        }
        if (RealTimeSwitchCardManager.CAR_KEY_AIDS.contains(aid)) {
            mCarResult = 1;
        }
        if (!mBusCardMap.containsKey(aid)) {
            return;
        }
        mPrefsEditor.putString(PREF_LAST_SWIPE_BUS_AID, aid);
        mPrefsEditor.apply();
        if (!getSmartSwitchCardEnabled()) {
            return;
        }
        Handler handler = locationManager.mHandler;
        handler.removeMessages(OplusLocationManager.MSG_BUS_STATION_OUT_TIMEOUT);
        String status;
        if (amount == 0) {
            status = BUS_STATION_IN;
            handler.sendEmptyMessageDelayed(OplusLocationManager.MSG_BUS_STATION_OUT_TIMEOUT,
                    OplusLocationManager.DELAY_CHECK_BUS_STATION_OUT);
        } else {
            status = BUS_STATION_OUT;
            mLastBusStationOutTime = System.currentTimeMillis();
        }
        setBusStationStatus(status);
        handler.removeMessages(OplusLocationManager.MSG_BUS_STATION_IN_OUT);
        Message msg = handler.obtainMessage(OplusLocationManager.MSG_BUS_STATION_IN_OUT,
                new String[] {aid, getSwitchType(), status});
        handler.sendMessageDelayed(msg, OplusLocationManager.DELAY_CHECK_WIFI_SCAN_TIME);
    }

    /**
     * The amount the stack parsed from the last transactions, -1 when none.
     */
    public int getTransAmount() {
        return (int) NciParser.getInstance().getTransAmount();
    }

    public void clearTransAmount() {
        NciParser.getInstance().clearTransAmount();
    }

    public int getCarResult() {
        return mCarResult;
    }

    public void clearCarResult() {
        mCarResult = 0;
    }

    /**
     * The live pre-switch record, which NfcSwitchCardRecorder completes, uploads and clears.
     */
    public HashMap<String, String> getRecordInfo() {
        return mRecordInfo;
    }

    public void clearRecordInfo() {
        mRecordInfo.clear();
    }

    public void collectMoreFenceOneTime(String fences) {
        mRecordInfo.put(NfcSwitchCardRecorder.NFC_SWITCH_CARD_MORE_FENCES_ONE_TIME, fences);
    }

    public void collectMoreFenceInfo(String fences) {
        mRecordInfo.put(NfcSwitchCardRecorder.NFC_SWITCH_CARD_MORE_FENCES, fences);
    }

    public void collectLowPowerInitTime(boolean isInit, long initTimeSeconds) {
        mRecordInfo.put(NfcSwitchCardRecorder.NFC_LOW_POWER_IS_INIT, String.valueOf(isInit));
        mRecordInfo.put(NfcSwitchCardRecorder.NFC_LOW_POWER_INIT_TIME, String.valueOf(initTimeSeconds));
    }

    /**
     * The switch time is kept in epoch milliseconds; the recorder turns it into minutes.
     */
    public void collectCellPreSwitchInfo(String aid, String cardType) {
        mRecordInfo.put(NfcSwitchCardRecorder.PRE_CELLFENCE_DES_AID, aid);
        mRecordInfo.put(NfcSwitchCardRecorder.PRE_CELLFENCE_DES_CARDTYPE, cardType);
        mRecordInfo.put(NfcSwitchCardRecorder.PRE_CELLFENCE_SWITCH_TIME, String.valueOf(System.currentTimeMillis()));
    }

    private final BroadcastReceiver mWalletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(EXTRA_USER_SWITCH, false)) {
                recordSwitch(SWITCH_BY_USER);
            }
        }
    };

    private ConcurrentHashMap<String, NfcCard> getCardMap(String cardType) {
        if ("accesscard".equals(cardType)) {
            return mAccessCardMap;
        } else if ("buscard".equals(cardType)) {
            return mBusCardMap;
        } else if ("carcard".equals(cardType) || "ccccard".equals(cardType)) {
            return mCarCardMap;
        }
        return mOtherCardMap;
    }

    /**
     * One wallet card, as the wallet describes it and the card table stores it.
     */
    public static class NfcCard {
        String mAid;
        String mUid;
        String mCardType;
        String mDisplayName;
        String mSak;
        String mAtqa;
        String mCityCode;
        boolean mIsMoveIn;
        boolean mIsActive;
        /**
         * Addresses the user set in the wallet, each [latitude, longitude, accuracy].
         */
        List<double[]> mGps;
        int mEncryptMask;
        int mIsEncrypted;
        int mIsAllEncrypted;
        int mIsDecrypted;

        public NfcCard(String aid, String uid, String cardType, String displayName, String sak, String cityCode) {
            mAid = aid;
            mUid = uid;
            mCardType = cardType;
            mDisplayName = displayName;
            mSak = sak;
            mCityCode = cityCode;
        }

        public String getAid() {
            return mAid;
        }

        public String getUid() {
            return mUid;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public String getSak() {
            return mSak;
        }

        public String getAtqa() {
            return mAtqa;
        }

        /**
         * The card for the card info event, without uid or addresses.
         */
        public String toRecordString() {
            return "aid=" + mAid + ",cardType=" + mCardType + ",cityCode=" + mCityCode
                    + ",isMoveIn=" + mIsMoveIn + ",isActive=" + mIsActive + ",isEncrypted=" + mIsEncrypted;
        }

        @Override
        public String toString() {
            return "NfcCard{aid=" + mAid + ", uid=" + NfcUtils.hideUid(mUid) + ", cardType=" + mCardType
                    + ", displayName=" + mDisplayName + ", sak=" + mSak + ", atqa=" + mAtqa
                    + ", cityCode=" + mCityCode + ", isMoveIn=" + mIsMoveIn + ", isActive=" + mIsActive
                    + ", gps count=" + (mGps == null ? 0 : mGps.size()) + ", encryptMask=" + mEncryptMask
                    + ", isEncrypted=" + mIsEncrypted + ", isAllEncrypted=" + mIsAllEncrypted
                    + ", isDecrypted=" + mIsDecrypted + "}";
        }
    }
}
