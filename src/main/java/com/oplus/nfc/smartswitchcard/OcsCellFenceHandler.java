/*
 * Keeps a set of cell-tower fences, one per collected card fingerprint, in sync across an
 * in-memory list, the database and the location service's fencing client, and uses their state to
 * choose a payment card ahead of a tap. Setup, restart and re-add go through doSetUpCellfence,
 * which registers the fence under its numeric id and asks for transitions to be broadcast back to
 * this app. The receiver maps each broadcast transition to a "fenceIn" or "fenceOut" status on the
 * matching fence and schedules one delayed status-change check. smartSwitchCard later reads those
 * statuses to suggest a bus card. The fencing client is static, so every instance and the static
 * capability check share it.
 */
package com.oplus.nfc.smartswitchcard;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.android.nfc.NfcService;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.records.switchcard.NfcSwitchCardRecorder;
import com.oplus.ocs.base.task.OnFailureListener;
import com.oplus.ocs.base.task.OnSuccessListener;
import com.oplus.ocs.location.LocationServices;
import com.oplus.ocs.location.enhance.CellFence;
import com.oplus.ocs.location.enhance.CellFenceStatusCodes;
import com.oplus.ocs.location.enhance.CellFencingEvent;
import com.oplus.ocs.location.enhance.CellFencingRequest;
import com.oplus.ocs.location.enhance.ICellFenceResultCallback;
import com.oplus.ocs.location.enhance.ICellFenceStatusCallback;
import com.oplus.ocs.location.enhance.NetFencingClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Acts as the fencing client's status callback: addCellFences passes this object, so expired
 * fences come back through onExpiredCellFence.
 */
public class OcsCellFenceHandler implements ICellFenceStatusCallback {
    private static final int CELLFENCE_SETUP_INTENT = 102;
    private Context mContext;
    private OplusLocationManager mOplusLocationManager;
    private TelephonyManager mTelephonyManager;
    /**
     * Copy-on-write, so iterators see a snapshot and the receiver can change statuses while other
     * methods loop over the list without a ConcurrentModificationException. The constructor
     * replaces this empty list with the database contents once a client exists.
     */
    private CopyOnWriteArrayList<LocalCellFence> mCellFenceList = new CopyOnWriteArrayList<>();
    /**
     * Created lazily by the constructor or by isSupportLowPowerFence, whichever runs first, and
     * then reused.
     */
    private static NetFencingClient sCellFencingClient;
    private static final String ACTION_REPORT_CELLFENCE = "com.oplus.ocs.location.ACTION_REPORT_CELLFENCE";
    private CellFenceBroadcastReceiver mReceiver;
    /**
     * Guards register and unregister so that each one takes effect only once per pairing, and a
     * second registration cannot leak a receiver.
     */
    private boolean mIsBroadcastRegister = false;
    public static final String FENCE_TYPE_CELL = "cellFence";
    /**
     * Overwritten on every setup call.
     */
    private PendingIntent mCellFenceIntent;
    private static final String TAG = OcsCellFenceHandler.class.getSimpleName();
    /**
     * Three states: -1 while the capability is unknown, 1 when it is supported and 0 when it is
     * not.
     */
    private static int sIsSupportLowPowerFence = -1;

    /**
     * One fence as stored in memory and in the database. mId is the fence's request id with the
     * client, mFpId links it to a fingerprint, and mStatus is "fenceIn", "fenceOut" or "" after a
     * reset.
     */
    public static class LocalCellFence {
        String mAid;
        List<CellInfo> mCellInfoList;
        int mErrorCode;
        int mFpId;
        int mId;
        boolean mIsPaused;
        String mStatus;
        long mCollectTime;
        int mSwipeDay;
        long mLastSwipeTime;

        public LocalCellFence(int id, int fpId, List<CellInfo> list, String aid, String status, boolean isPaused) {
            this.mId = id;
            this.mFpId = fpId;
            this.mCellInfoList = list;
            this.mAid = aid;
            this.mStatus = status;
            this.mIsPaused = isPaused;
        }

        public String getAid() {
            return this.mAid;
        }

        public void setSwipeDay(int swipeDay) {
            this.mSwipeDay = swipeDay;
        }

        /**
         * The calendar date is compared, in the default time zone. A previous swipe on the 3rd
         * and a new one on the 4th raise mSwipeDay by one; two swipes on the 3rd leave it
         * unchanged.
         */
        public void setLastSwipeTime(long lastSwipeTime) {
            int swipeDay;
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            // Until the first swipe, mLastSwipeTime holds the collection time from setCollectTime.
            // A swipe on the day of collection therefore leaves the day count at its starting
            // value.
            if (format.format(new Date(lastSwipeTime)).equals(format.format(new Date(this.mLastSwipeTime)))) {
                swipeDay = this.mSwipeDay;
            } else {
                swipeDay = this.mSwipeDay + 1;
            }
            this.mSwipeDay = swipeDay;
            this.mLastSwipeTime = lastSwipeTime;
        }

        /**
         * The collection time also seeds the last swipe time, so that the first setLastSwipeTime
         * call counts days from collection.
         */
        public void setCollectTime(long collectTime) {
            this.mCollectTime = collectTime;
            this.mLastSwipeTime = collectTime;
        }

        public boolean isPaused() {
            return this.mIsPaused;
        }
    }

    /**
     * Registered non-exported for the report action. The PendingIntent that the client fires
     * carries that action and this package.
     */
    public class CellFenceBroadcastReceiver extends BroadcastReceiver {
        public CellFenceBroadcastReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless smart switching is enabled and the low-power
            // capability is already known to be supported. While the capability check is still
            // pending (-1), events are dropped.
            if (AidSwitchManager.getInstance().getSmartSwitchCardEnabled() && 1 == OcsCellFenceHandler.isSupportLowPowerFence() && intent != null) {
                CellFencingEvent cellFencingEvent = CellFencingEvent.fromIntent(intent);
                int errorCode = cellFencingEvent.getErrorCode();
                int cellFenceTransition = cellFencingEvent.getCellFenceTransition();
                List<CellInfo> triggeringCellInfos = cellFencingEvent.getTriggeringCellInfos();
                List<CellFence> triggeringCellFences = cellFencingEvent.getTriggeringCellFences();
                if (triggeringCellFences == null) {
                    Log.i(OcsCellFenceHandler.TAG, "triggeringCellFences is null");
                    return;
                }
                // Only an error code other than -1 gets the detailed error-level log. Processing
                // goes on in both cases.
                if (-1 != errorCode) {
                    Log.e(OcsCellFenceHandler.TAG, "onReceive: cellFenceTransition = " + cellFenceTransition + ", errorCode = " + errorCode + ", triggeringCellInfos = " + triggeringCellInfos + ", triggeringCellFences = " + triggeringCellFences);
                }
                boolean checkFenceStatusChange = checkFenceStatusChange(cellFenceTransition, triggeringCellFences, errorCode);
                // If a status-change message is still pending, this is a second change inside the
                // delay window, so extra fence information is collected before the message is
                // pushed back.
                if (checkFenceStatusChange && OplusLocationManager.getInstance().mHandler != null && OplusLocationManager.getInstance().mHandler.hasMessages(OplusLocationManager.MSG_CELL_FENCE_STATUS_CHANGE)) {
                    AidSwitchManager.getInstance().collectMoreFenceOneTime("more_aid_cellFence");
                }
                if (checkFenceStatusChange) {
                    // Removing and re-sending the message debounces it: a burst of broadcasts
                    // within the delay gives a single status-change check, timed from the last
                    // one.
                    OplusLocationManager.getInstance().mHandler.removeMessages(OplusLocationManager.MSG_CELL_FENCE_STATUS_CHANGE);
                    OplusLocationManager.getInstance().mHandler.sendEmptyMessageDelayed(OplusLocationManager.MSG_CELL_FENCE_STATUS_CHANGE,
                            OplusLocationManager.DELAY_CHECK_PRE_SWITCH_BY_FENCE_CHANGE);
                }
            }
        }

        /**
         * Returns true if at least one triggering fence known locally had its status changed.
         * Fences with unknown ids are only logged.
         */
        private boolean checkFenceStatusChange(int cellFenceTransition, List<CellFence> triggeringCellFences, int errorCode) {
            String fenceInfo;
            boolean changed = false;
            for (CellFence cellFence : triggeringCellFences) {
                String curRequestId = cellFence.getRequestId();
                // The request id is the decimal string of mId, set in doSetUpCellfence. The lookup
                // goes through the location manager's handler instance, not through this outer
                // object.
                LocalCellFence cellFenceById = OplusLocationManager.getInstance().mCellFenceHandler.getCellFenceById(Integer.parseInt(curRequestId));
                if (cellFenceById != null) {
                    // The error code is recorded in memory only here. Only the status is written
                    // to the database below.
                    cellFenceById.mErrorCode = errorCode;
                    AidSwitchManager.NfcCard nfcCardByAid = AidSwitchManager.getInstance().getNfcCardByAid(cellFenceById.mAid);
                    if (nfcCardByAid != null) {
                        fenceInfo = nfcCardByAid.getDisplayName() + ", fence = " + nfcCardByAid.getAid() + "_" + cellFenceById.mFpId;
                    } else {
                        fenceInfo = "";
                    }
                } else {
                    fenceInfo = "";
                }
                // The codes match the masks in the log text: 1 enter, 2 exit, 4 dwell-in, 8
                // dwell-out, 16 error. Enter and exit always count as a change. Dwell counts only
                // when the status actually differs: a fence already "fenceIn" that gets a 4 stays
                // unchanged, but a 1 marks it changed.
                if (cellFenceTransition != 1) {
                    if (cellFenceTransition != 2) {
                        if (cellFenceTransition != 4) {
                            if (cellFenceTransition != 8) {
                                // An error transition is logged and leaves status and the change
                                // flag untouched.
                                if (cellFenceTransition == 16) {
                                    Log.i(OcsCellFenceHandler.TAG, "onReceive: CELLFENCE_TRANSITION_ERROR, " + fenceInfo + "_" + curRequestId);
                                }
                            } else {
                                Log.i(OcsCellFenceHandler.TAG, "onReceive: CELLFENCE_DWELL_OUT, " + fenceInfo + "_" + curRequestId);
                                if (cellFenceById != null) {
                                    String oldStatus = cellFenceById.mStatus;
                                    cellFenceById.mStatus = "fenceOut";
                                    DatabaseImpl.getInstance().updateCellFenceStatus(cellFenceById.mId, "fenceOut");
                                    if (!"fenceOut".equals(oldStatus)) {
                                        changed = true;
                                    }
                                }
                            }
                        } else {
                            Log.i(OcsCellFenceHandler.TAG, "onReceive: CELLFENCE_DWELL_IN, " + fenceInfo + "_" + curRequestId);
                            if (cellFenceById != null) {
                                String oldStatus = cellFenceById.mStatus;
                                cellFenceById.mStatus = "fenceIn";
                                DatabaseImpl.getInstance().updateCellFenceStatus(cellFenceById.mId, "fenceIn");
                                if (!"fenceIn".equals(oldStatus)) {
                                    changed = true;
                                }
                            }
                        }
                    } else {
                        Log.i(OcsCellFenceHandler.TAG, "onReceive: CELLFENCE_EXIT, " + fenceInfo + "_" + curRequestId);
                        if (cellFenceById != null) {
                            cellFenceById.mStatus = "fenceOut";
                            DatabaseImpl.getInstance().updateCellFenceStatus(cellFenceById.mId, "fenceOut");
                            changed = true;
                        }
                    }
                } else {
                    Log.i(OcsCellFenceHandler.TAG, "onReceive: CELLFENCE_ENTER, " + fenceInfo + "_" + curRequestId);
                    if (cellFenceById != null) {
                        cellFenceById.mStatus = "fenceIn";
                        DatabaseImpl.getInstance().updateCellFenceStatus(cellFenceById.mId, "fenceIn");
                        changed = true;
                    }
                }
            }
            return changed;
        }
    }

    /**
     * The fence list is loaded from the database only when a client was obtained. Otherwise the
     * handler keeps an empty list and every query answers "not in fence".
     */
    public OcsCellFenceHandler(Context context, OplusLocationManager oplusLocationManager) {
        this.mContext = context;
        this.mOplusLocationManager = oplusLocationManager;
        this.mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Prepares a looper for the calling thread only if it has none, before the client is first
        // obtained.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        if (sCellFencingClient == null) {
            sCellFencingClient = LocationServices.getNetFencingClient(this.mContext);
        }
        if (sCellFencingClient == null) {
            Log.e(TAG, "CellFencingClient initialize fail!");
        } else {
            this.mCellFenceList = DatabaseImpl.getInstance().loadAllCellFences();
        }
    }

    public void registerCellFenceBroadcast() {
        if (!this.mIsBroadcastRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_REPORT_CELLFENCE);
            this.mReceiver = new CellFenceBroadcastReceiver();
            // Not exported, so the receiver accepts only broadcasts that the platform allows from
            // this app or the system, such as the one the PendingIntent sends.
            this.mContext.registerReceiver(this.mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            this.mIsBroadcastRegister = true;
        }
    }

    public void unregisterCellFenceBroadcast() {
        if (this.mIsBroadcastRegister) {
            this.mContext.unregisterReceiver(this.mReceiver);
            this.mIsBroadcastRegister = false;
        }
    }

    /**
     * Returns the cached value straight away. On the first call it fires an asynchronous capacity
     * query and returns -1, because the listeners run later.
     */
    public static int isSupportLowPowerFence() {
        int supported = sIsSupportLowPowerFence;
        if (-1 != supported) {
            return supported;
        }
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        if (sCellFencingClient == null) {
            sCellFencingClient = LocationServices.getNetFencingClient(OplusNfcInjector.getInstance().getContext());
        }
        if (sCellFencingClient != null) {
            sCellFencingClient.getIdFenceCapacity().addOnSuccessListener(new OnSuccessListener<Integer>() {
                public void onSuccess(Integer capacity) {
                    Log.i(OcsCellFenceHandler.TAG, "getIdFenceCapacity, onSuccess = " + capacity);
                    // Bit 2 of the capacity decides support: a capacity of 3 gives 3 & 2 = 2,
                    // which means supported, and a capacity of 1 gives 0, which means not. A
                    // negative capacity or a failure leaves the value at -1, so the next call
                    // queries again. A known result then re-runs the smart-switch initialisation,
                    // which can now see the capability.
                    if (capacity >= 0) {
                        if ((capacity & 2) > 0) {
                            OcsCellFenceHandler.sIsSupportLowPowerFence = 1;
                        } else {
                            OcsCellFenceHandler.sIsSupportLowPowerFence = 0;
                        }
                        NfcSwitchCardDispatcher.getInstance().checkInitSmartSwitchCard();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override // com.oplus.ocs.base.task.OnFailureListener
                public void onFailure(Exception e) {
                    Log.e(OcsCellFenceHandler.TAG, "getIdFenceCapacity, onFailure");
                }
            });
        } else {
            Log.e(TAG, "getIdFenceCapacity, cellFencingClient is null");
        }
        return sIsSupportLowPowerFence;
    }

    /**
     * Undoes pauseCellfence. Each fence is unpaused and its status cleared before it is
     * re-registered, so it stays out of any "fenceIn" query until a new transition arrives.
     */
    public void restartCellFence() {
        Iterator<LocalCellFence> it = this.mCellFenceList.iterator();
        while (it.hasNext()) {
            LocalCellFence next = it.next();
            next.mIsPaused = false;
            next.mStatus = "";
            DatabaseImpl.getInstance().updateCellFence(next);
            doSetUpCellfence(next.mId, next.mCellInfoList);
            NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent("CellFence", "restart", next.mAid + "_" + next.mFpId + "_" + next.mId);
        }
    }

    public void reAddFencesWhileGpsEnabled() {
        // Only fences stored with error code 1007 are re-added, and they are read from the
        // database rather than from the in-memory list. Their error code is reset to -1 before
        // saving and re-registering.
        List<LocalCellFence> loadCellFencesByErrorCode = DatabaseImpl.getInstance().loadCellFencesByErrorCode(1007);
        Iterator<LocalCellFence> it = loadCellFencesByErrorCode.iterator();
        while (it.hasNext()) {
            LocalCellFence next = it.next();
            next.mIsPaused = false;
            next.mStatus = "";
            next.mErrorCode = -1;
            if (NfcService.DBG) {
                Log.d(TAG, "reAddFencesWhileGpsEnabled, " + next.mAid + "_" + next.mFpId + "_" + next.mId);
            }
            DatabaseImpl.getInstance().updateCellFence(next);
            doSetUpCellfence(next.mId, next.mCellInfoList);
            NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent("CellFence", "reAdd", next.mAid + "_" + next.mFpId + "_" + next.mId);
        }
    }

    /**
     * Every fence is marked paused and its status cleared in memory and in the database, and then
     * all of them are removed from the client in one call. The fences stay in the list so that
     * restartCellFence can register them again. The result callback and onExpiredCellFence skip
     * paused fences.
     */
    public void pauseCellfence() {
        List cellFenceIdList = new ArrayList();
        Iterator<LocalCellFence> it = this.mCellFenceList.iterator();
        while (it.hasNext()) {
            LocalCellFence next = it.next();
            next.mIsPaused = true;
            next.mStatus = "";
            DatabaseImpl.getInstance().updateCellFence(next);
            cellFenceIdList.add(String.valueOf(next.mId));
        }
        if (!cellFenceIdList.isEmpty()) {
            Log.i(TAG, "pauseCellfence : cellFenceIdList = " + cellFenceIdList.size());
            sCellFencingClient.removeCellFences(cellFenceIdList);
            removeCellFenceRecorder(cellFenceIdList, "pause");
        }
    }

    public void setUpCellFence(int id, OplusFingerprint oplusFingerprint, List<CellInfo> list) {
        // A fence needs at least one cell. A null or empty list is rejected before anything is
        // stored.
        if (list == null || list.isEmpty()) {
            Log.e(TAG, "setUpCellFence fail");
            return;
        }
        LocalCellFence localCellFence = new LocalCellFence(id, oplusFingerprint.getFpId(), list, oplusFingerprint.getAid(), "", false);
        // A new fence starts at swipe day 1, with both collection time and last swipe time set to
        // now.
        localCellFence.setSwipeDay(1);
        localCellFence.setCollectTime(System.currentTimeMillis());
        this.mCellFenceList.add(localCellFence);
        DatabaseImpl.getInstance().addCellFence(localCellFence);
        Log.i(TAG, "setUpCellFence, " + localCellFence.mAid + "_" + localCellFence.mFpId + "_" + id + ", cellInfo size = " + list.size());
        // The fence is stored in memory and in the database before it is registered, so the result
        // callback can find it by id.
        doSetUpCellfence(id, list);
        NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent("CellFence", "add", localCellFence.mAid + "_" + localCellFence.mFpId + "_" + id);
    }

    public void doSetUpCellfence(int id, List<CellInfo> list) {
        CellFence.Builder fenceBuilder = new CellFence.Builder();
        fenceBuilder.setCellInfo(list);
        fenceBuilder.setRequestId(String.valueOf(id));
        // 15 is 1 | 2 | 4 | 8, which asks for enter, exit, dwell-in and dwell-out: every
        // transition the receiver maps to a status.
        fenceBuilder.setTransitionTypes(15);
        CellFence cellFence = fenceBuilder.build();
        CellFencingRequest.Builder requestBuilder = new CellFencingRequest.Builder();
        requestBuilder.setInitialTrigger(15);
        requestBuilder.addCellFence(cellFence);
        CellFencingRequest request = requestBuilder.build();
        Intent intent = new Intent().setPackage(this.mContext.getPackageName());
        intent.setAction(ACTION_REPORT_CELLFENCE);
        // The same request code and the same intent give a matching PendingIntent on every call,
        // so all fences report through one broadcast target. Being mutable, it lets the sender
        // fill in the intent when it fires it.
        this.mCellFenceIntent = PendingIntent.getBroadcast(this.mContext, CELLFENCE_SETUP_INTENT, intent, PendingIntent.FLAG_MUTABLE);
        try {
            // The callback is set on the shared client before each add, replacing any earlier one.
            // It stores the reported error code on the matching fence unless that fence is paused.
            // A fence id of "null" is skipped.
            sCellFencingClient.setResultCallback(new ICellFenceResultCallback() {
                @Override // com.oplus.ocs.location.enhance.ICellFenceResultCallback
                public void onResult(List<CellFence> list, int errorCode, String fenceId) {
                    String statusCodeString = CellFenceStatusCodes.getStatusCodeString(errorCode);
                    if (!"null".equals(fenceId)) {
                        Log.e(OcsCellFenceHandler.TAG, "doSetUpCellfences, onResult : fenceId = " + fenceId + ", errorCode = " + errorCode + ", statusCodeString = " + statusCodeString);
                        LocalCellFence cellFenceById = OcsCellFenceHandler.this.getCellFenceById(Integer.parseInt(fenceId));
                        if (cellFenceById != null && !cellFenceById.isPaused()) {
                            cellFenceById.mErrorCode = errorCode;
                            DatabaseImpl.getInstance().updateCellFence(cellFenceById);
                        }
                    }
                }
            });
            // Any exception from the client is logged and swallowed. The fence stays in memory and
            // in the database, but it is not registered.
            sCellFencingClient.addCellFences(request, this.mCellFenceIntent, this);
        } catch (Exception e) {
            Log.e(TAG, "doSetUpCellfence error, " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns an empty list both when no cells are reported and when none of them is registered.
     * Otherwise the full list comes back, neighbour cells included.
     */
    public List<CellInfo> getAllCellInfos() {
        List<CellInfo> allCellInfo = this.mTelephonyManager.getAllCellInfo();
        if (allCellInfo == null || allCellInfo.isEmpty()) {
            Log.i(TAG, "getAllCellInfos is null");
            return new ArrayList();
        } else if (allCellInfo.stream().noneMatch(CellInfo::isRegistered)) {
            Log.i(TAG, "getAllCellInfos no registered cell !!");
            return new ArrayList();
        } else {
            Log.i(TAG, "getAllCellInfos, size = " + allCellInfo.size());
            return allCellInfo;
        }
    }

    public boolean isInCellFence(final String aid) {
        // True if any fence for this AID is currently "fenceIn". An AID with no fences gives
        // false.
        return !this.mCellFenceList.stream()
                .filter(fence -> aid.equals(fence.mAid))
                .filter(fence -> "fenceIn".equals(fence.mStatus))
                .collect(Collectors.toList()).isEmpty();
    }

    /**
     * The parameter is matched against the fingerprint id, not the fence id.
     */
    public boolean isInCellFence(final int id) {
        return !this.mCellFenceList.stream()
                .filter(fence -> id == fence.mFpId)
                .filter(fence -> "fenceIn".equals(fence.mStatus))
                .collect(Collectors.toList()).isEmpty();
    }

    public String getCellFenceStatusById(int id) {
        Iterator<LocalCellFence> it = this.mCellFenceList.iterator();
        while (it.hasNext()) {
            LocalCellFence next = it.next();
            if (id == next.mId) {
                return next.mStatus;
            }
        }
        // An unknown id gives "", the same value as a fence whose status was cleared.
        return "";
    }

    /**
     * Any flag other than the two named ones, null included, falls through to the bus-card branch.
     */
    public List<LocalCellFence> getCellFenceIn(final String currentCardFlag) {
        List<LocalCellFence> fences = new ArrayList<>();
        if ("buscardAndaccesscard".equals(currentCardFlag)) {
            fences = this.mCellFenceList.stream()
                    .filter(fence -> "fenceIn".equals(fence.mStatus))
                    .collect(Collectors.toList());
        } else if ("accesscard".equals(currentCardFlag)) {
            // Access cards are recognised by this AID prefix; everything else counts as a bus card.
            fences = this.mCellFenceList.stream()
                    .filter(fence -> fence.mAid.startsWith("A0000003964D344D1061707056434D0"))
                    .filter(fence -> "fenceIn".equals(fence.mStatus))
                    .collect(Collectors.toList());
        } else {
            fences = this.mCellFenceList.stream()
                    .filter(fence -> !fence.mAid.startsWith("A0000003964D344D1061707056434D0"))
                    .filter(fence -> "fenceIn".equals(fence.mStatus))
                    .collect(Collectors.toList());
        }
        return fences;
    }

    /**
     * Only the first fence with this id is removed from the database and from the client. The
     * change is recorded while the fence is still in the list, because removeCellFenceRecorder
     * looks fences up by id. Only then is it dropped from memory.
     */
    public void removeCellFenceById(int id) {
        ArrayList removeIds = new ArrayList();
        Iterator<LocalCellFence> it = this.mCellFenceList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            LocalCellFence next = it.next();
            if (id == next.mId) {
                DatabaseImpl.getInstance().removeCellFenceById(next.mId);
                removeIds.add(String.valueOf(id));
                break;
            }
        }
        if (sCellFencingClient != null && !removeIds.isEmpty()) {
            Log.i(TAG, "removeCellFences: removeIds = " + removeIds);
            sCellFencingClient.removeCellFences(removeIds);
            removeCellFenceRecorder(removeIds, "remove");
        }
        this.mCellFenceList.remove(getCellFenceById(id));
    }

    /**
     * Matching fences are collected first, so the recorder can still look them up before removeAll
     * drops them from the list.
     */
    public void removeCellFencesByFpId(final int fpId) {
        List<LocalCellFence> fences = this.mCellFenceList.stream()
                .filter(fence -> fpId == fence.mFpId)
                .collect(Collectors.toList());
        ArrayList removeIds = new ArrayList();
        if (fences.size() > 0) {
            Iterator<LocalCellFence> it = fences.iterator();
            while (it.hasNext()) {
                LocalCellFence localCellFence = it.next();
                DatabaseImpl.getInstance().removeCellFencesByFpId(localCellFence.mFpId);
                removeIds.add(String.valueOf(localCellFence.mId));
            }
        }
        if (sCellFencingClient != null && !removeIds.isEmpty()) {
            Log.i(TAG, "removeCellFences: removeIds = " + removeIds);
            sCellFencingClient.removeCellFences(removeIds);
            removeCellFenceRecorder(removeIds, "remove");
        }
        this.mCellFenceList.removeAll(fences);
    }

    public List<LocalCellFence> getCellFencesByFpId(int fpId) {
        ArrayList fences = new ArrayList();
        Iterator<LocalCellFence> it = this.mCellFenceList.iterator();
        while (it.hasNext()) {
            LocalCellFence next = it.next();
            if (next.mFpId == fpId) {
                fences.add(next);
            }
        }
        return fences;
    }

    /**
     * Returns the first fence with this id, or null when there is none. Many callers rely on the
     * null case for ids reported by the client.
     */
    public LocalCellFence getCellFenceById(int id) {
        Iterator<LocalCellFence> it = this.mCellFenceList.iterator();
        while (it.hasNext()) {
            LocalCellFence next = it.next();
            if (next.mId == id) {
                return next;
            }
        }
        return null;
    }

    /**
     * Returns the fingerprint of the first "fenceIn" fence for the AID, read from the
     * collected-fingerprint map by fpId. The result is null when no such fence exists or the map
     * has no entry.
     */
    public OplusFingerprint getFpInCellFence(String aid) {
        Iterator<LocalCellFence> it = this.mCellFenceList.iterator();
        while (it.hasNext()) {
            LocalCellFence next = it.next();
            if (aid.equals(next.mAid) && "fenceIn".equals(next.mStatus)) {
                return this.mOplusLocationManager.mAllCollectedFps.get(next.mFpId);
            }
        }
        return null;
    }

    public void smartSwitchCard(String currentCardFlag) {
        List<LocalCellFence> cellFenceIn;
        // Nothing happens unless fingerprints exist and at least one fence of the requested card
        // kind is "fenceIn".
        if (!this.mOplusLocationManager.mAllCollectedFps.isEmpty() && !(cellFenceIn = getCellFenceIn(currentCardFlag)).isEmpty()) {
            // Being inside any Wi-Fi fence at the same time takes precedence: only extra
            // information is collected and no card is suggested.
            if (this.mOplusLocationManager.mOcsWifiFenceHandler.isInWifiFenceByCardType("buscardAndaccesscard")) {
                Log.i(TAG, "in cellfence, but also in wififence, do nothing.");
                AidSwitchManager.getInstance().collectMoreFenceInfo("[wifiFence,cellFence]");
            } else if (cellFenceIn.stream().map(LocalCellFence::getAid).collect(Collectors.toSet()).size() != 1) {
                AidSwitchManager.getInstance().collectMoreFenceInfo("[cellFence,cellFence]");
            } else {
                // With a single AID, the first fence's fingerprint stands for all of them.
                OplusFingerprint oplusFingerprint = this.mOplusLocationManager.mAllCollectedFps.get(cellFenceIn.get(0).mFpId);
                if (oplusFingerprint != null) {
                    if ("buscard".equals(oplusFingerprint.getCardType())) {
                        String lastSwipeBusAid = AidSwitchManager.getInstance().getLastSwipeBusAid();
                        // A bus card is suggested only if no bus card has been swiped yet or the
                        // last one swiped is this same AID.
                        if (lastSwipeBusAid == null || lastSwipeBusAid.equals(oplusFingerprint.getAid())) {
                            AidSwitchManager.getInstance().notifyWalletPreSmartSwitch(oplusFingerprint.getAid(), oplusFingerprint, "only_one_in_cellfence", "cellFence", cellFenceIn.get(0).mId);
                            AidSwitchManager.getInstance().collectCellPreSwitchInfo(oplusFingerprint.getAid(), "buscard");
                        } else {
                            Log.i(TAG, "smartSwitchCard, has only one aid, and it's buscard but not the last swipe buscard, return");
                        }
                    } else if ("accesscard".equals(oplusFingerprint.getCardType())) {
                        Log.i(TAG, "smartSwitchCard, has only one aid, but it's accesscard, NOT pre to switch aid = " + oplusFingerprint.getAid());
                        AidSwitchManager.getInstance().collectCellPreSwitchInfo(oplusFingerprint.getAid(), "accesscard");
                    }
                }
            }
        }
    }

    @Override
    public void onExpiredCellFence(String fenceId) {
        Log.i(TAG, "onExpiredCellFence : " + fenceId);
        LocalCellFence cellFenceById = getCellFenceById(Integer.parseInt(fenceId));
        if (cellFenceById != null && !cellFenceById.isPaused()) {
            doSetUpCellfence(cellFenceById.mId, cellFenceById.mCellInfoList);
            NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent("CellFence", "expire", cellFenceById.mAid + "_" + cellFenceById.mFpId + "_" + fenceId);
        }
    }

    /**
     * Records one event per id that is still in the list. Callers must therefore run it before
     * they remove the fences from memory.
     */
    private void removeCellFenceRecorder(List<String> fenceIds, String operation) {
        for (String fenceId : fenceIds) {
            LocalCellFence cellFenceById = getCellFenceById(Integer.parseInt(fenceId));
            if (cellFenceById != null) {
                NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent("CellFence", operation, cellFenceById.mAid + "_" + cellFenceById.mFpId + "_" + cellFenceById.mId);
            }
        }
    }
}
