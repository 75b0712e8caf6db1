/*
 * Keeps the device's Wi-Fi fences in a copy-on-write list, one LocalWifiFence per fence id, each
 * tied to a card AID and a fingerprint id. The list is loaded from DatabaseImpl, and status
 * changes are written back to it. Fences are registered with the OCS NetFencingClient, which a
 * static field shares. Registration goes through doSetUpWifiFence, which points every fence at one
 * broadcast PendingIntent. WifiFenceBroadcastReceiver turns the resulting transition events into
 * "fenceIn" or "fenceOut" status and a similarity value on the matching fence, then posts a
 * delayed status-change message to OplusLocationManager. The query methods and smartSwitchCard
 * read those statuses to pick a card to pre-switch, falling back to the cell-fence handler when no
 * Wi-Fi fence is entered; registerWifiFenceBroadcast must run before any transition can reach the
 * list.
 */
package com.oplus.nfc.smartswitchcard;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.nfc.NfcService;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.records.switchcard.NfcSwitchCardRecorder;
import com.oplus.ocs.base.task.OnFailureListener;
import com.oplus.ocs.base.task.OnSuccessListener;
import com.oplus.ocs.location.LocationServices;
import com.oplus.ocs.location.enhance.IWifiFenceResultCallback;
import com.oplus.ocs.location.enhance.IWifiFenceStatusCallback;
import com.oplus.ocs.location.enhance.NetFencingClient;
import com.oplus.ocs.location.enhance.WifiFence;
import com.oplus.ocs.location.enhance.WifiFenceStatusCodes;
import com.oplus.ocs.location.enhance.WifiFencingEvent;
import com.oplus.ocs.location.enhance.WifiFencingRequest;
import com.oplus.ocs.location.enhance.WifiInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The handler itself is passed as the status callback in every addWifiFences call, so service
 * notifications such as expiry come back to this instance.
 */
public class OcsWifiFenceHandler implements IWifiFenceStatusCallback {
    private static final String TAG = OcsWifiFenceHandler.class.getSimpleName();

    private Context mContext;
    private OplusLocationManager mLocationManager;

    /**
     * Shared by every instance and by the static isSupportLowPowerFence, and created lazily from
     * whichever context first needs it; when LocationServices returns none, the constructor leaves
     * the fence list empty.
     */
    private static NetFencingClient sWifiFencingClient;
    /**
     * Cached capability: -1 until a getIdFenceCapacity query succeeds with a non-negative value,
     * then 1 when bit 0 of the capacity is set and 0 otherwise.
     */
    private static int sIsSupportLowPowerFence = -1;

    /**
     * Width in milliseconds of the window after the first swipe in which getFenceInAids reports
     * entered fences.
     */
    private static final int MAX_WIFI_SCAN_TIME = 3000;
    /**
     * Fixed request code; with the same code and the same package-bound Intent, every
     * PendingIntent.getBroadcast call matches one PendingIntent, so all fences report through a
     * single broadcast.
     */
    private static final int WIFIFENCE_SETUP_INTENT = 102;
    private static final String ACTION_REPORT_WIFIFENCE = "com.oplus.ocs.location.ACTION_REPORT_WIFIFENCE";
    /**
     * Upper bound on access points registered per fence; filterWifiInfosForFence cuts the merged
     * fingerprint list down to this many.
     */
    private static final int MAX_AP_NUM_NEED = 32;
    public static final String FENCE_TYPE_WIFI = "wifiFence";

    public static final int HIGH_FRE_SCAN_INTERVAL = 30000;
    public static final int HIGH_FRE_SCAN_DURATION = 900000;
    private static final int HIGH_FRE_SCAN_EXIT_ELEVATOR_INTERVAL = 2000;
    private static final int HIGH_FRE_SCAN_EXIT_ELEVATOR_DURATION = 10000;

    /**
     * Minimum gap between two duration-0 requests in setWifiScanInterval.
     */
    private static final int FIELD_ACTIVE_SCAN_INTERVAL = 30 * 1000;

    /**
     * Set from outside through setReceiveFenceTime and compared with the first swipe time in
     * getFenceInAids.
     */
    private long mReceiveFenceTime;
    private PendingIntent mWifiFenceIntent;
    /**
     * Raised by the receiver when a fence status really changed; exposed to callers through
     * getWifiFenceStatusChanged and setWifiFenceStatus.
     */
    private boolean mIsWifiFenceStatusChanged = false;
    /**
     * Guards register and unregister so repeated calls neither register the receiver twice nor
     * unregister one that is not registered.
     */
    private boolean mIsBroadcastRegister = false;
    private WifiFenceBroadcastReceiver mReceiver;
    /**
     * Starts at 0, so the first duration-0 request always passes the 30 s check.
     */
    private long mLastFieldActiveScanTime;
    private long mLastSceneScanTime;
    /**
     * Copy-on-write, so every loop below runs over a snapshot while fences are added or removed;
     * the constructor replaces this empty list with the database contents once a client exists.
     */
    private CopyOnWriteArrayList<LocalWifiFence> mWifiFenceList = new CopyOnWriteArrayList<>();

    public OcsWifiFenceHandler(Context context, OplusLocationManager oplusLocationManager) {
        mContext = context;
        mLocationManager = oplusLocationManager;
        // Prepares a Looper on the calling thread when it has none, before the OCS client is
        // obtained.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        if (sWifiFencingClient == null) {
            sWifiFencingClient = LocationServices.getNetFencingClient(mContext);
        }
        // Without a client the handler keeps an empty fence list and never loads the stored
        // fences.
        if (sWifiFencingClient == null) {
            Log.e(TAG, "WifiFencingClient initialize fail");
            return;
        }
        mWifiFenceList = DatabaseImpl.getInstance().loadAllOcsWififences();
    }

    public void registerWifiFenceBroadcast() {
        if (!mIsBroadcastRegister) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_REPORT_WIFIFENCE);
            mReceiver = new WifiFenceBroadcastReceiver();
            // Not exported, so only broadcasts from this app or the system reach the receiver; the
            // PendingIntent built in doSetUpWifiFence targets this package with the same action.
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            mIsBroadcastRegister = true;
        }
    }

    public void unregisterWifiFenceBroadcast() {
        if (mIsBroadcastRegister) {
            mContext.unregisterReceiver(mReceiver);
            mIsBroadcastRegister = false;
        }
    }

    /**
     * Returns the cached value at once when it is known. On a cold cache it starts an asynchronous
     * getIdFenceCapacity query and returns -1, so the first caller sees -1 and only later calls
     * see 1 or 0. Each call made while the value is still -1 starts another query.
     */
    public static int isSupportLowPowerFence() {
        if (-1 != sIsSupportLowPowerFence) {
            return sIsSupportLowPowerFence;
        }

        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        if (sWifiFencingClient == null) {
            sWifiFencingClient = LocationServices.getNetFencingClient(OplusNfcInjector.getInstance().getContext());
        }
        if (sWifiFencingClient != null) {
            sWifiFencingClient.getIdFenceCapacity()
                    .addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object result) {
                            onSuccess((Integer) result);
                        }

                        public void onSuccess(Integer capacity) {
                            Log.i(TAG, "getIdFenceCapacity, onSuccess = " + capacity);
                            // Negative capacities and failures leave the cache at -1, so the next
                            // call queries again. Example: capacity 3 has bit 0 set and caches 1;
                            // capacity 2 caches 0.
                            if (capacity >= 0) {
                                if ((capacity & 0x1) > 0) {
                                    sIsSupportLowPowerFence = 1;
                                } else {
                                    sIsSupportLowPowerFence = 0;
                                }
                                // Notifies the dispatcher after every successful query so its
                                // smart switch card setup runs against the now known value.
                                NfcSwitchCardDispatcher.getInstance().checkInitSmartSwitchCard();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exc) {
                            Log.e(TAG, "getIdFenceCapacity, onFailure");
                        }
                    });
        } else {
            Log.e(TAG, "getIdFenceCapacity, wifiFencingClient is null");
        }
        return sIsSupportLowPowerFence;
    }

    /**
     * Reverses pauseWifiFence: each fence is unpaused, its status is cleared to "" and persisted,
     * and then it is registered again. Everything runs inside one try, so an exception on one
     * fence skips all fences after it in the list.
     */
    public void restartWifiFence() {
        try {
            for (LocalWifiFence wifiFence : mWifiFenceList) {
                wifiFence.mIsPaused = false;
                wifiFence.mStatus = "";
                DatabaseImpl.getInstance().updateOcsWifiFence(wifiFence);
                doSetUpWifiFence(wifiFence.mId, wifiFence.mWifiInfoList);
                String fenceName = wifiFence.mAid + "_" + wifiFence.mFpId + "_" + wifiFence.mId;
                NfcSwitchCardRecorder.getInstance()
                        .uploadFenceOperateEvent("WifiFence", "restart", fenceName);
            }
        } catch (Exception e) {
            Log.e(TAG, "restartWifiFence  accurs exception, " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds a one-fence request whose request id is the decimal fence id, which the receiver and
     * the callbacks parse back with Integer.parseInt. A null or empty AP list returns without
     * registering anything.
     */
    public void doSetUpWifiFence(int fenceId, List<WifiInfo> wifiInfos) {
        if (wifiInfos == null || wifiInfos.isEmpty()) {
            return;
        }
        WifiFence.Builder fenceBuilder = new WifiFence.Builder();
        fenceBuilder.setWifiInfo(wifiInfos);
        fenceBuilder.setRequestId(String.valueOf(fenceId));
        fenceBuilder.setTransitionTypes(15);
        WifiFence wifiFence = fenceBuilder.build();
        WifiFencingRequest.Builder requestBuilder = new WifiFencingRequest.Builder();
        requestBuilder.setInitialTrigger(15);
        requestBuilder.addWifiFence(wifiFence);
        WifiFencingRequest request = requestBuilder.build();
        Intent intent = new Intent().setPackage(mContext.getPackageName());
        intent.setAction(ACTION_REPORT_WIFIFENCE);
        // FLAG_MUTABLE lets the sender add extras to the broadcast; the receiver decodes the event
        // from the delivered Intent.
        mWifiFenceIntent = PendingIntent.getBroadcast(mContext, WIFIFENCE_SETUP_INTENT, intent, PendingIntent.FLAG_MUTABLE);
        try {
            sWifiFencingClient
                    .setResultCallback(new IWifiFenceResultCallback() {
                        public void onResult(List<WifiFence> list, int errorCode, String fenceId) {
                            String statusCodeString = WifiFenceStatusCodes.getStatusCodeString(errorCode);
                            // A result whose fence id is the text "null" is ignored. Every other
                            // result, whatever its error code, re-registers that fence and records
                            // an "add" event, unless the fence is gone from the list or paused.
                            if (!"null".equals(fenceId)) {
                                Log.e(TAG, "doSetUpWifiFence, onResult : fenceId = " + fenceId + ", errorCode = " + errorCode
                                        + ", statusCodeString = " + statusCodeString);
                                LocalWifiFence wifiFenceById = getWifiFenceById(Integer.parseInt(fenceId));
                                if (wifiFenceById != null &&
                                        !wifiFenceById.isPaused()) {
                                    doSetUpWifiFence(wifiFenceById.mId, wifiFenceById.mWifiInfoList);
                                    String fenceName = wifiFenceById.mAid + "_" + wifiFenceById.mFpId
                                            + "_" + wifiFenceById.mId;
                                    NfcSwitchCardRecorder.getInstance()
                                            .uploadFenceOperateEvent("WifiFence", "add", fenceName);
                                }
                            }
                        }
                    });
            // Exceptions from setting the callback or adding the fence are logged and swallowed,
            // so callers cannot tell whether registration happened.
            sWifiFencingClient.addWifiFences(request, mWifiFenceIntent, this);
        } catch (Exception e) {
            Log.e(TAG, "doSetUpWifiFence error, " + e.getLocalizedMessage());
        }
    }

    /**
     * Marks every fence paused with an empty status, in memory and in the database, then removes
     * all their ids from the fencing service in one call. The fences stay in mWifiFenceList, which
     * restartWifiFence iterates; the paused flag stops the result callback and onExpiredWifiFence
     * from adding them back.
     */
    public void pauseWifiFence() {
        List<String> wifiFenceIdList = new ArrayList<>();
        for (LocalWifiFence wifiFence : mWifiFenceList) {
            wifiFence.mIsPaused = true;
            wifiFence.mStatus = "";
            DatabaseImpl.getInstance().updateOcsWifiFence(wifiFence);
            wifiFenceIdList.add(String.valueOf(wifiFence.mId));
        }
        if (!wifiFenceIdList.isEmpty()) {
            try {
                Log.i(TAG, "pauseWifiFence : wifiFenceIdList = " + wifiFenceIdList.size());
                sWifiFencingClient.removeWifiFences(wifiFenceIdList);
                // Records one "pause" event per id; the lookups succeed because nothing was taken
                // out of the list.
                removeWifiFenceRecorder(wifiFenceIdList, "pause");
            } catch (Exception e) {
                Log.e(TAG, "pauseWifiFence error, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Merges the access points of all fingerprints keyed by BSSID, so a BSSID seen in several
     * fingerprints appears once, holding the WifiInfo from the last fingerprint that had it.
     * Example: fingerprints [A1, B] and [A2, C] sharing BSSID A give three entries with A2 kept.
     * The order comes from HashMap iteration, not from the input, and the non-empty result from
     * Stream.toList is unmodifiable.
     */
    public static List<WifiInfo> getAllUnionInfos(List<WifiFingerprint> allfiles) {
        Map<String, WifiInfo> wifiMap = new HashMap<String, WifiInfo>();
        if (allfiles.isEmpty()) {
            return new ArrayList<WifiInfo>();
        }
        for (WifiFingerprint fp : allfiles) {
            for (WifiInfo wifi : fp.getWifiInfoList()) {
                wifiMap.put(wifi.getBssid(), wifi);
            }
        }
        if (wifiMap.isEmpty()) {
            return new ArrayList<>();
        }
        return wifiMap.values().stream().toList();
    }

    /**
     * Caps the merged list at MAX_AP_NUM_NEED. Example: 40 distinct BSSIDs give count = min(40,
     * 32) = 32 and a view of the first 32 in map order, while 5 BSSIDs are returned whole. An
     * empty merge yields a new empty list.
     */
    public static List<WifiInfo> filterWifiInfosForFence(List<WifiFingerprint> fenceFiles) {
        int count;
        List<WifiInfo> wifiInfos = getAllUnionInfos(fenceFiles);
        if (wifiInfos.size() < 1) {
            Log.e(TAG, "filterWifiInfosForFence fail, has no WifiInfo");
            return new ArrayList<WifiInfo>();
        } else {
            count = Math.min(wifiInfos.size(), MAX_AP_NUM_NEED);
        }
        if (wifiInfos.size() > count) {
            wifiInfos = wifiInfos.subList(0, count);
        }
        return wifiInfos;
    }

    /**
     * Only the isCollectedOnDevice == true path creates a fence; otherwise the call only logs. The
     * fence is added to memory and the database before registration, so the result callback can
     * find it by id.
     */
    public void setUpWifiFence(int fenceId, OplusFingerprint oplusFingerprint, List<WifiFingerprint> wifiFingerprints, boolean isCollectedOnDevice) {
        // An empty AP list stops the call before anything is stored or registered.
        List<WifiInfo> filterWifiInfosForFence = filterWifiInfosForFence(wifiFingerprints);
        if (filterWifiInfosForFence.isEmpty()) {
            Log.i(TAG, "setUpWifiFence fail");
            return;
        }
        if (isCollectedOnDevice) {
            // New fences start unpaused with an empty status, similarity 0.0 and one swipe day.
            LocalWifiFence wifiFence = new LocalWifiFence(fenceId, oplusFingerprint.getFpId(), filterWifiInfosForFence, oplusFingerprint.getAid(), "", false);
            wifiFence.setWifiSimilarity(0.0);
            wifiFence.setSwipeDay(1);
            wifiFence.setCollectTime(System.currentTimeMillis());
            mWifiFenceList.add(wifiFence);
            DatabaseImpl.getInstance().addOcsWifiFence(wifiFence);
            Log.i(TAG, "setUpWifiFence, " + wifiFence.mAid + "_" + wifiFence.mFpId + "_"
                    + fenceId + ", ap size = " + filterWifiInfosForFence.size());
            doSetUpWifiFence(fenceId, filterWifiInfosForFence);
            String fenceName = wifiFence.mAid + "_" + wifiFence.mFpId + "_" + fenceId;
            NfcSwitchCardRecorder.getInstance()
                    .uploadFenceOperateEvent("WifiFence", "add", fenceName);
        } else {
            Log.e(TAG, "迁入卡的指纹还没有处理！！！");
        }
    }

    /**
     * True when any fence for this AID has status "fenceIn"; paused and restarted fences hold ""
     * and never match. The aid must be non-null because equals is called on it.
     */
    public boolean isInWifiFenceByAid(String aid) {
        return !mWifiFenceList.stream()
                .filter(l -> aid.equals(l.mAid))
                .filter(l -> "fenceIn".equals(l.mStatus))
                .collect(Collectors.toList()).isEmpty();
    }

    /**
     * Collects the ids of all entered fences of the fingerprint; smartSwitchCard stores this list
     * as the active fence ids.
     */
    public ArrayList<Integer> getAllInWifiFenceIdByFpId(int fpId) {
        List<LocalWifiFence> fencesIn = mWifiFenceList.stream()
                .filter(l -> l.mFpId == fpId)
                .filter(l -> "fenceIn".equals(l.mStatus))
                .collect(Collectors.toList());
        ArrayList<Integer> fenceIds = new ArrayList<>();
        for (LocalWifiFence localWifiFence : fencesIn) {
            fenceIds.add(localWifiFence.mId);
        }
        return fenceIds;
    }

    /**
     * Reports whether a fence of any other AID is entered. As a side effect, it asks
     * OplusLocationManager to remove the fingerprint of every fence whose AID no longer maps to a
     * card in AidSwitchManager. The loop runs over a snapshot, so removals made through removeFp
     * do not disturb it, and such fences never count as entered. The loop does not stop at the
     * first hit, so the cleanup reaches every stale fence.
     */
    public boolean isInWifiFenceExceptAid(String aid) {
        boolean inWifiFence = false;
        for (LocalWifiFence wifiFence : mWifiFenceList) {
            AidSwitchManager.NfcCard card = AidSwitchManager.getInstance().getNfcCardByAid(wifiFence.mAid);
            if (card != null) {
                if ("fenceIn".equals(wifiFence.mStatus) && !aid.equals(wifiFence.mAid)) {
                    inWifiFence = true;
                }
            } else {
                Log.e(TAG, "isInWifiFenceExceptAid, card is null, removeFp " + wifiFence.mAid + "_" + wifiFence.mFpId);
                OplusFingerprint oplusFingerprint = mLocationManager.mAllCollectedFps.get(wifiFence.mFpId);
                mLocationManager.removeFp(oplusFingerprint, null);
            }
        }
        return inWifiFence;
    }

    /**
     * "accesscard" matches AIDs starting with the fixed prefix and "buscard" matches every other
     * AID; any other value, null included, matches all entered fences.
     */
    public boolean isInWifiFenceByCardType(String cardType) {
        if ("accesscard".equals(cardType)) {
            return !mWifiFenceList.stream()
                    .filter(l -> l.mAid.startsWith("A0000003964D344D1061707056434D0"))
                    .filter(l -> "fenceIn".equals(l.mStatus))
                    .collect(Collectors.toList()).isEmpty();
        } else if ("buscard".equals(cardType)) {
            return !mWifiFenceList.stream()
                    .filter(l -> !l.mAid.startsWith("A0000003964D344D1061707056434D0"))
                    .filter(l -> "fenceIn".equals(l.mStatus))
                    .collect(Collectors.toList()).isEmpty();
        }
        return !mWifiFenceList.stream()
                .filter(l -> "fenceIn".equals(l.mStatus))
                .collect(Collectors.toList()).isEmpty();
    }

    public boolean isInWifiFenceByFpId(int fpId) {
        return !mWifiFenceList.stream()
                .filter(l -> l.mFpId == fpId)
                .filter(l -> "fenceIn".equals(l.mStatus))
                .collect(Collectors.toList()).isEmpty();
    }

    /**
     * Returns the status of the first fence with this id, or "" when none has it, which is also
     * the status of new, paused and restarted fences.
     */
    public String getWifiFenceStatusById(int id) {
        for (LocalWifiFence wifiFence : mWifiFenceList) {
            if (id == wifiFence.mId) {
                return wifiFence.mStatus;
            }
        }
        return "";
    }

    /**
     * Unlike isInWifiFenceByCardType, any flag other than the two named ones selects the
     * non-prefixed AIDs. The flag must be non-null because equals is called on it, and the result
     * is always a new list.
     */
    public List<LocalWifiFence> getOcsWifiFenceIn(String currentCardFlag) {
        List<LocalWifiFence> wifiFenceIn = new ArrayList<>();
        if (currentCardFlag.equals("buscardAndaccesscard")) {
            wifiFenceIn = mWifiFenceList.stream()
                    .filter(l -> "fenceIn".equals(l.mStatus))
                    .collect(Collectors.toList());
        } else if ("accesscard".equals(currentCardFlag)) {
            wifiFenceIn = mWifiFenceList.stream()
                    .filter(l -> l.mAid.startsWith("A0000003964D344D1061707056434D0"))
                    .filter(l -> "fenceIn".equals(l.mStatus))
                    .collect(Collectors.toList());
        } else {
            wifiFenceIn = mWifiFenceList.stream()
                    .filter(l -> !l.mAid.startsWith("A0000003964D344D1061707056434D0"))
                    .filter(l -> "fenceIn".equals(l.mStatus))
                    .collect(Collectors.toList());
        }
        return wifiFenceIn;
    }

    /**
     * Fence ids are treated as unique, so the loop stops at the first match. The fence leaves the
     * list only after its remove event is recorded.
     */
    public void removeWifiFencesById(int id) {
        List<String> wifiFencesId = new ArrayList<>();
        LocalWifiFence removedFence = null;
        for (LocalWifiFence wifiFence : mWifiFenceList) {
            if (id == wifiFence.mId) {
                removedFence = wifiFence;
                DatabaseImpl.getInstance().removeWifiFenceById(wifiFence.mId);
                wifiFencesId.add(String.valueOf(id));
                break;
            }
        }
        // With an unknown id or a null client nothing is sent to the service; a found fence is
        // still dropped from the database and from memory.
        if (sWifiFencingClient != null && !wifiFencesId.isEmpty()) {
            Log.i(TAG, "removeWifiFences: removeIds = " + wifiFencesId);
            sWifiFencingClient.removeWifiFences(wifiFencesId);
            removeWifiFenceRecorder(wifiFencesId, "remove");
        }
        if (removedFence != null) {
            mWifiFenceList.remove(removedFence);
        }
    }

    /**
     * Removes every fence of the fingerprint from the database, the fencing service and memory, in
     * that order. The events are recorded before removeAll, so removeWifiFenceRecorder can still
     * resolve each id. An unknown fingerprint id changes nothing.
     */
    public void removeWifiFencesByFpId(int fpId) {
        List<LocalWifiFence> fences = mWifiFenceList.stream()
                .filter(l -> fpId == l.mFpId)
                .collect(Collectors.toList());
        List<String> wifiFencesId = new ArrayList<>();
        if (fences.size() > 0) {
            for (LocalWifiFence wifiFence : fences) {
                DatabaseImpl.getInstance().removeWifiFencesByFpId(wifiFence.mFpId);
                wifiFencesId.add(String.valueOf(wifiFence.mId));
            }
        }
        if (sWifiFencingClient != null && !wifiFencesId.isEmpty()) {
            Log.i(TAG, "removeWifiFences: removeIds = " + wifiFencesId);
            sWifiFencingClient.removeWifiFences(wifiFencesId);
            removeWifiFenceRecorder(wifiFencesId, "remove");
        }
        mWifiFenceList.removeAll(fences);
    }

    /**
     * Returns a new list of all fences of the fingerprint in list order, whatever their status.
     */
    public List<LocalWifiFence> getWifiFencesByFpId(int fpId) {
        List<LocalWifiFence> fences = new ArrayList<>();
        for (LocalWifiFence l : mWifiFenceList) {
            if (l.mFpId == fpId) {
                fences.add(l);
            }
        }
        return fences;
    }

    /**
     * Linear search that returns the first fence with the id, or null; the receiver, the callbacks
     * and the recorder all resolve fence ids through it.
     */
    public LocalWifiFence getWifiFenceById(int id) {
        for (LocalWifiFence l : mWifiFenceList) {
            if (l.mId == id) {
                return l;
            }
        }
        return null;
    }

    /**
     * Returns the collected fingerprint behind the first entered fence of this AID, or null when
     * no fence of that AID is entered.
     */
    public OplusFingerprint getFpInWifiFence(String aid) {
        for (LocalWifiFence wifiFence : mWifiFenceList) {
            if (aid.equals(wifiFence.mAid) && "fenceIn".equals(wifiFence.mStatus)) {
                return mLocationManager.mAllCollectedFps.get(wifiFence.mFpId);
            }
        }
        return null;
    }

    /**
     * Chooses one entered fence and asks AidSwitchManager to pre-switch the wallet to its card.
     * With fences of several AIDs, the highest-similarity fence wins, unless an entered fence
     * belongs to the last swiped bus card, which then takes precedence. With a single AID, the
     * first fence is used. With no entered Wi-Fi fence, the decision passes to the cell-fence
     * handler.
     */
    public void smartSwitchCard() {
        LocalWifiFence wifiFence = null;
        List<LocalWifiFence> ocsWifiFenceIn = getOcsWifiFenceIn("buscardAndaccesscard");
        if (ocsWifiFenceIn == null) {
            return;
        }
        if (!ocsWifiFenceIn.isEmpty()) {
            if (!hasOnlyOneAid(ocsWifiFenceIn)) {
                AidSwitchManager.getInstance().collectMoreFenceInfo("[wifiFence,wifiFence]");
                if (NfcService.DBG) {
                    Log.d(TAG, "has more aid in wifi fence");
                }
                wifiFence = getMaxWifiSimilarityFence(ocsWifiFenceIn);
                String lastSwipeBusAid = AidSwitchManager.getInstance().getLastSwipeBusAid();
                // The first entered fence whose AID equals the last swiped bus AID overrides the
                // similarity choice.
                Iterator<LocalWifiFence> it = ocsWifiFenceIn.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    LocalWifiFence fenceIn = it.next();
                    if (lastSwipeBusAid != null &&
                            lastSwipeBusAid.equals(fenceIn.mAid)) {
                        Log.i(TAG, "last swipe bus aid is in wifi fence, set the buscard wifi fence as maxWifiFence.");
                        wifiFence = fenceIn;
                        break;
                    }
                }
                if (wifiFence != null) {
                    Log.i(TAG, "wifi fence switch card as the max similarity in wifi fence.");
                    OplusFingerprint oplusFingerprint = mLocationManager.mAllCollectedFps.get(wifiFence.mFpId);
                    if (oplusFingerprint != null) {
                        // This check can only reject when the last swiped bus card has no entered
                        // fence. Example: entered fences for bus card B1 (similarity 0.9) and
                        // access card A (0.5), with last swiped bus card B2, make B1 win on
                        // similarity, mismatch B2, and nothing is switched. When no bus card has
                        // been swiped yet, the winner is used as is.
                        if ("buscard".equals(oplusFingerprint.getCardType()) && lastSwipeBusAid != null) {
                            if (lastSwipeBusAid != null &&
                                    !lastSwipeBusAid.equals(oplusFingerprint.getAid())) {
                                Log.i(TAG, "the buscard in maxWifiFence is not the last swipe buscard, " + "do not pre switch to buscard, return.");
                                return;
                            }
                        }
                        AidSwitchManager.getInstance()
                                .notifyWalletPreSmartSwitch(wifiFence.mAid, oplusFingerprint,
                                        "max_similarity_in_wififence", "wifiFence", wifiFence.mId);
                        // Every entered fence of the chosen fingerprint becomes active, not only
                        // the winning one.
                        OplusLocationManager.getInstance().mActiveAllFenceIds = getAllInWifiFenceIdByFpId(wifiFence.mFpId);
                        return;
                    }
                    return;
                }
                return;
            }
            if (NfcService.DBG) {
                Log.d(TAG, "has one aid in wifi fence");
            }
            // All entered fences share one AID here but may come from different fingerprints; only
            // the first fence's fingerprint and id are used, and a missing fingerprint means no
            // switch.
            OplusFingerprint oplusFingerprint = mLocationManager.mAllCollectedFps.get(ocsWifiFenceIn.get(0).mFpId);
            if (oplusFingerprint != null) {
                if ("buscard".equals(oplusFingerprint.getCardType())) {
                    String lastSwipeBusAid = AidSwitchManager.getInstance().getLastSwipeBusAid();
                    if (lastSwipeBusAid != null &&
                            !lastSwipeBusAid.equals(oplusFingerprint.getAid())) {
                        Log.i(TAG, "the buscard in wifi fence is not the last swipe buscard, do not pre switch to buscard, return.");
                        return;
                    }
                }
                AidSwitchManager.getInstance().notifyWalletPreSmartSwitch(ocsWifiFenceIn.get(0).mAid,
                        oplusFingerprint, "only_one_in_wififence", "wifiFence", ocsWifiFenceIn.get(0).mId);
                OplusLocationManager.getInstance().mActiveAllFenceIds = getAllInWifiFenceIdByFpId(ocsWifiFenceIn.get(0).mFpId);
            }
        } else if (1 == OcsCellFenceHandler.isSupportLowPowerFence()) {
            mLocationManager.mCellFenceHandler.smartSwitchCard("buscardAndaccesscard");
        }
    }

    /**
     * Needs a non-empty list, as fences.get(0) is read. Returns true when every fence carries the
     * first fence's AID: three fences of one AID give true, and one differing AID gives false.
     */
    private boolean hasOnlyOneAid(List<LocalWifiFence> fences) {
        if (fences.size() == 1) {
            return true;
        }
        String aid = fences.get(0).mAid;
        Iterator<LocalWifiFence> it = fences.iterator();
        while (it.hasNext()) {
            LocalWifiFence wifiFence = it.next();
            if (!aid.equals(wifiFence.mAid)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the fence with the strictly greatest similarity; ties keep the earliest fence, and
     * null or empty input gives null. maxFence lags candidate by one step but is refreshed on the
     * final pass before the loop exits, so the last update is returned. Example: similarities 0.4,
     * 0.7, 0.7 return the second fence.
     */
    private LocalWifiFence getMaxWifiSimilarityFence(List<LocalWifiFence> ocsWifiFenceIn) {
        LocalWifiFence maxFence;
        if (ocsWifiFenceIn == null || ocsWifiFenceIn.size() < 1 ||
                ocsWifiFenceIn.size() < 1) {
            return null;
        }
        double wifiSimilarity = ocsWifiFenceIn.get(0).getWifiSimilarity();
        LocalWifiFence candidate = ocsWifiFenceIn.get(0);
        Iterator<LocalWifiFence> it = ocsWifiFenceIn.iterator();
        while (true) {
            maxFence = candidate;
            if (!it.hasNext()) {
                break;
            }
            LocalWifiFence wifiFence = it.next();
            if (wifiFence.getWifiSimilarity() > wifiSimilarity) {
                wifiSimilarity = wifiFence.getWifiSimilarity();
                candidate = wifiFence;
            }
        }
        return maxFence;
    }

    /**
     * A duration of 0 sends a (0, 0) request at most once per FIELD_ACTIVE_SCAN_INTERVAL and
     * silently drops calls inside that window. Example: after a request that goes out, a call 20 s
     * later is dropped and one 31 s later goes through. Any non-zero duration is forwarded every
     * time without throttling.
     */
    public void setWifiScanInterval(String scene, int interval, int duration) {
        long currentTimeMillis = System.currentTimeMillis();
        if (sWifiFencingClient == null) {
            Log.e(TAG, "setWifiScanInterval, wifiFencingClient is null");
            return;
        }
        if (duration == 0) {
            if (currentTimeMillis - mLastFieldActiveScanTime > FIELD_ACTIVE_SCAN_INTERVAL) {
                if (NfcService.DBG) {
                    Log.d(TAG, "enter setWifiScanInterval, scene = " +
                        scene + ", interval = " + interval + ", duration = " + duration);
                }
                sWifiFencingClient.setWifiScanInterval(0, 0);
                mLastFieldActiveScanTime = currentTimeMillis;
                return;
            }
            return;
        }
        if (NfcService.DBG) {
            Log.d(TAG, "enter setWifiScanInterval, scene = " + scene + ", interval = " +
            interval + ", duration = " + duration);
        }
        // The exit_elevator scene ignores the given values and scans every 2000 ms for 10000 ms,
        // five scans in all.
        if ("exit_elevator" .equals(scene)) {
            if (NfcService.DBG) {
                Log.d(TAG, "exit elevator, scan per 2s scan 5 times");
            }
            sWifiFencingClient.setWifiScanInterval(HIGH_FRE_SCAN_EXIT_ELEVATOR_INTERVAL, HIGH_FRE_SCAN_EXIT_ELEVATOR_DURATION);
        } else {
            sWifiFencingClient.setWifiScanInterval(interval, duration);
        }
        mLastSceneScanTime = currentTimeMillis;
    }

    /**
     * Re-registers a fence the service reports as expired, using its stored AP list, and records
     * an "expire" event; unknown or paused fences are left alone. fenceId must parse as an
     * integer.
     */
    public void onExpiredWifiFence(String fenceId) {
        Log.i(TAG, "onExpiredWifiFence : " + fenceId);
        LocalWifiFence wifiFenceById = getWifiFenceById(Integer.parseInt(fenceId));
        if (wifiFenceById != null &&
                !wifiFenceById.isPaused()) {
            doSetUpWifiFence(wifiFenceById.mId, wifiFenceById.mWifiInfoList);
            String fenceName = wifiFenceById.mAid + "_" + wifiFenceById.mFpId + "_" + fenceId;
            NfcSwitchCardRecorder.getInstance()
                    .uploadFenceOperateEvent("WifiFence", "expire", fenceName);
        }
    }

    /**
     * Returns the AIDs of entered fences only when the last fence event came strictly after the
     * first swipe and less than MAX_WIFI_SCAN_TIME later; otherwise the set is empty. Example: a
     * first swipe at 10 000 ms and an event at 11 500 ms give a 1 500 ms gap, so the AIDs are
     * returned, while an event at 13 000 ms or 9 000 ms gives an empty set. Duplicate AIDs
     * collapse in the set.
     */
    public Set<String> getFenceInAids() {
        Set<String> set = new HashSet<>();
        if (mReceiveFenceTime - AidSwitchManager.getInstance().mFirstOnSwipeTime <= 0 || mReceiveFenceTime - AidSwitchManager.getInstance().mFirstOnSwipeTime >= MAX_WIFI_SCAN_TIME) {
            return set;
        }
        for (LocalWifiFence localWifiFence : mWifiFenceList) {
            if ("fenceIn".equals(localWifiFence.mStatus)) {
                set.add(localWifiFence.mAid);
                if (NfcService.DBG) {
                    Log.d("RealTimeSwitchCardManager", "fence.mAid == " + localWifiFence.mAid);
                }
            }
        }
        return set;
    }

    public void setReceiveFenceTime(long time) {
        mReceiveFenceTime = time;
    }

    public boolean getWifiFenceStatusChanged() {
        return mIsWifiFenceStatusChanged;
    }

    public void setWifiFenceStatus(boolean wifiFenceStatusChanged) {
        mIsWifiFenceStatusChanged = wifiFenceStatusChanged;
    }

    /**
     * Records one event per id for fences still in the list, so callers run it before removing
     * fences from memory; ids without a fence are skipped.
     */
    private void removeWifiFenceRecorder(List<String> fenceIds, String operation) {
        for (String fenceId : fenceIds) {
            LocalWifiFence localWifiFence = getWifiFenceById(Integer.parseInt(fenceId));
            if (localWifiFence != null) {
                String fenceName = localWifiFence.mAid + "_" + localWifiFence.mFpId + "_" + localWifiFence.mId;
                NfcSwitchCardRecorder.getInstance()
                        .uploadFenceOperateEvent("WifiFence", operation, fenceName);
            }
        }
    }

    /**
     * Handles the shared fence broadcast. Although it is an inner class, it reaches the handler
     * through OplusLocationManager.getInstance().mOcsWifiFenceHandler rather than through the
     * enclosing instance.
     */
    public class WifiFenceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events are dropped when smart switching is off or the capability is not 1; the
            // capability call may start its asynchronous query here.
            if (AidSwitchManager.getInstance().getSmartSwitchCardEnabled()) {
                if (1 == OcsWifiFenceHandler.isSupportLowPowerFence() && intent != null) {
                    WifiFencingEvent wifiFencingEvent = WifiFencingEvent.fromIntent(intent);
                    int errorCode = wifiFencingEvent.getErrorCode();
                    int wifiFenceTransition = wifiFencingEvent.getWifiFenceTransition();
                    double wifiFenceSimilarity = wifiFencingEvent.getWifiFenceSimilarity();
                    List triggeringWifiInfos = wifiFencingEvent.getTriggeringWifiInfos();
                    List triggeringWifiFences = wifiFencingEvent.getTriggeringWifiFences();
                    if (triggeringWifiFences == null) {
                        Log.e(TAG, "triggeringWifiFences is null");
                        return;
                    }
                    // Error codes other than -1 only add a detailed log line; the event is
                    // processed either way.
                    if (-1 != errorCode) {
                        Log.e(TAG, "onReceive: wifiFenceTransition = " + wifiFenceTransition + ", errorCode = " + errorCode + ", triggeringWifiInfos = " + triggeringWifiInfos + ", wifiSimilarity = " + wifiFenceSimilarity + ",  triggeringWifiFences = " + triggeringWifiFences);
                    }
                    boolean checkFenceStatusChange = checkFenceStatusChange(wifiFenceTransition, wifiFenceSimilarity, triggeringWifiFences);
                    if (checkFenceStatusChange && OplusLocationManager.getInstance().mOcsWifiFenceHandler != null) {
                        OplusLocationManager.getInstance().mOcsWifiFenceHandler.setWifiFenceStatus(true);
                    }
                    // A status change that lands while an earlier status-change message is still
                    // pending also asks AidSwitchManager to collect more fence data once.
                    if (checkFenceStatusChange && OplusLocationManager.getInstance().mHandler != null && OplusLocationManager.getInstance().mHandler.hasMessages(OplusLocationManager.MSG_WIFI_FENCE_STATUS_CHANGE)) {
                        AidSwitchManager.getInstance().collectMoreFenceOneTime("more_aid_wifiFence");
                    }
                    // Debounce: the pending message is dropped and a new one is posted after
                    // DELAY_CHECK_PRE_SWITCH_BY_FENCE_CHANGE, so a burst of events produces one
                    // check after the last of them, whether or not anything changed.
                    OplusLocationManager.getInstance().mHandler.removeMessages(OplusLocationManager.MSG_WIFI_FENCE_STATUS_CHANGE);
                    OplusLocationManager.getInstance().mHandler.sendEmptyMessageDelayed(OplusLocationManager.MSG_WIFI_FENCE_STATUS_CHANGE,
                            OplusLocationManager.DELAY_CHECK_PRE_SWITCH_BY_FENCE_CHANGE);
                }
            }
        }

        /**
         * Applies one transition to every triggering fence and returns whether any state changed.
         * Enter (1) and exit (2) set "fenceIn" or "fenceOut" and always count as a change for a
         * known fence. Dwell in (4) and dwell out (8) count only when the status differs. Error
         * (16) is only logged, and other values are skipped. The event similarity is stored on
         * every known fence, but it is persisted only together with a status.
         */
        private boolean checkFenceStatusChange(int transition, double similarity, List<WifiFence> fences) {
            boolean changed = false;
            for (WifiFence wifiFence : fences) {
                String requestId = wifiFence.getRequestId();
                LocalWifiFence wifiFenceById = OplusLocationManager.getInstance().mOcsWifiFenceHandler.getWifiFenceById(Integer.parseInt(requestId));
                String fenceInfo = "";
                if (wifiFenceById != null) {
                    AidSwitchManager.NfcCard nfcCardByAid = AidSwitchManager.getInstance().getNfcCardByAid(wifiFenceById.mAid);
                    if (nfcCardByAid != null) {
                        // fenceInfo stays empty when the fence or its card is unknown, which only
                        // affects the log text.
                        fenceInfo = nfcCardByAid.getDisplayName() + ", fence = " + nfcCardByAid.getAid() + "_" + wifiFenceById.mFpId;
                    }
                    wifiFenceById.mWifiSimilarity = similarity;
                }
                if (transition != 1) {
                    if (transition != 2) {
                        if (transition != 4) {
                            if (transition != 8) {
                                if (transition != 16) {
                                    continue;
                                } else {
                                    Log.e(TAG, "onReceive: WIFIFENCE_TRANSITION_ERROR, " + fenceInfo + "_" + requestId);
                                    continue;
                                }
                            } else {
                                Log.i(TAG, "onReceive: WIFIFENCE_DWELL_OUT, " + fenceInfo + "_" + requestId + ", wifiSimilarity = " + similarity);
                                if (wifiFenceById != null) {
                                    if (!"fenceOut".equals(wifiFenceById.mStatus)) {
                                        changed = true;
                                    }
                                    wifiFenceById.mStatus = "fenceOut";
                                    DatabaseImpl.getInstance().updateWifiFenceStatus(wifiFenceById.mId, "fenceOut", similarity);
                                }
                                continue;
                            }
                        } else {
                            Log.i(TAG, "onReceive: WIFIFENCE_DWELL_IN, " + fenceInfo + "_" + requestId + ", wifiSimilarity = " + similarity);
                            if (wifiFenceById != null) {
                                if (!"fenceIn".equals(wifiFenceById.mStatus)) {
                                    changed = true;
                                }
                                wifiFenceById.mStatus = "fenceIn";
                                DatabaseImpl.getInstance().updateWifiFenceStatus(wifiFenceById.mId, "fenceIn", similarity);
                            }
                            continue;
                        }
                    } else {
                        Log.i(TAG, "onReceive: WIFIFENCE_EXIT, " + fenceInfo + "_" + requestId + ", wifiSimilarity = " + similarity);
                        if (wifiFenceById == null) {
                            continue;
                        } else {
                            wifiFenceById.mStatus = "fenceOut";
                            DatabaseImpl.getInstance().updateWifiFenceStatus(wifiFenceById.mId, "fenceOut", similarity);
                        }
                    }
                } else {
                    Log.i(TAG, "onReceive: WIFIFENCE_ENTER, " + fenceInfo + "_" + requestId + ", wifiSimilarity = " + similarity);
                    if (wifiFenceById == null) {
                        continue;
                    } else {
                        wifiFenceById.mStatus = "fenceIn";
                        DatabaseImpl.getInstance().updateWifiFenceStatus(wifiFenceById.mId, "fenceIn", similarity);
                    }
                }
                // Reached only by the enter and exit branches; every other branch continues before
                // it.
                changed = true;
            }
            return changed;
        }
    }

    /**
     * In-memory form of a stored fence; its package-private fields are written directly by the
     * handler and the receiver, and mStatus holds "fenceIn", "fenceOut" or "".
     */
    public static class LocalWifiFence {
        long mCollectTime;
        String mAid;
        int mFpId;
        int mId;
        long mLastSwipeTime;
        boolean mIsPaused;
        List<WifiInfo> mWifiInfoList;
        double mWifiSimilarity = 0.0d;
        /**
         * Number of distinct calendar days with a swipe; setUpWifiFence starts it at 1.
         */
        int mSwipeDay;
        String mStatus;

        /**
         * Leaves the similarity at 0.0, the swipe day at 0 and both timestamps at 0 until the
         * setters run.
         */
        public LocalWifiFence(int id, int fpId, List<WifiInfo> infos, String aid, String status, boolean isPaused) {
            mId = id;
            mFpId = fpId;
            mWifiInfoList = infos;
            mAid = aid;
            mStatus = status;
            mIsPaused = isPaused;
        }

        public String getAid() {
            return mAid;
        }

        public void setSwipeDay(int day) {
            mSwipeDay = day;
        }

        /**
         * Adds a swipe day when the calendar date in the default time zone differs from the last
         * swipe. For example, a swipe on the 5th followed by one on the 6th adds a day.
         */
        public void setLastSwipeTime(long time) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            if (!simpleDateFormat.format(new Date(time)).equals(simpleDateFormat.format(new Date(mLastSwipeTime)))) {
                mSwipeDay++;
            }
            mLastSwipeTime = time;
        }

        /**
         * Also seeds the last swipe time, so a setLastSwipeTime call on the same calendar day adds
         * no swipe day.
         */
        public void setCollectTime(long time) {
            mCollectTime = time;
            mLastSwipeTime = time;
        }

        public boolean isPaused() {
            return mIsPaused;
        }

        public void setWifiSimilarity(double similarity) {
            mWifiSimilarity = similarity;
        }

        public double getWifiSimilarity() {
            return mWifiSimilarity;
        }

    }
}
