/*
 * Keeps circular location fences for collected card fingerprints in a list that is mirrored to a
 * database. It registers them with the geofencing client and turns the client's enter, exit and
 * dwell broadcasts into fence statuses, and those statuses drive smart card switching.
 * setUpGeofences creates fences and doSetUpGeofence hands each one to the client under its
 * database id. GeofenceBroadcastReceiver maps reports back to local fences by that id and marks
 * them fenceIn or fenceOut, which smartSwitchCard and the lookup methods then read together with
 * the fingerprints held by the location manager. A separate passive location listener calls
 * gencoderLocation and records the last known location.
 */
package com.oplus.nfc.smartswitchcard;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.android.nfc.NfcService;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.records.switchcard.NfcSwitchCardRecorder;
import com.oplus.nfc.util.NfcUtils;
import com.oplus.ocs.base.task.OnFailureListener;
import com.oplus.ocs.base.task.OnSuccessListener;
import com.oplus.ocs.location.Geofence;
import com.oplus.ocs.location.GeofenceStatusCodes;
import com.oplus.ocs.location.GeofencingClient;
import com.oplus.ocs.location.GeofencingEvent;
import com.oplus.ocs.location.GeofencingRequest;
import com.oplus.ocs.location.IGeofenceResultCallback;
import com.oplus.ocs.location.IGeofenceStatusCallback;
import com.oplus.ocs.location.LocationServices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Passed as the status callback in addGeofences, so the geofencing client reports status back to
 * this instance.
 */
public class OcsGeoFenceHandler extends GeofenceHandler implements IGeofenceStatusCallback {
    private static final String TAG = OcsGeoFenceHandler.class.getSimpleName();
    /**
     * Values for the cached sIsSupportLowPowerFence; -1 means the client's capacity has not been
     * learned yet.
     */
    public static final int NOT_INIT_LOW_POWER_FENCE = -1;
    public static final int NOT_SUPPORT_LOW_POWER_FENCE = 0;
    public static final int IS_SUPPORT_LOW_POWER_FENCE = 1;

    /**
     * Fences with a radius up to this value count as small in getGeofenceIn and larger ones count
     * as big; setUpGeofences only creates radii of 300, 500 and 1000, so only 1000 is big.
     */
    public static final int MAX_SMALL_GEOFENCE_RADIUS = 500;

    public static final String ACTION_REPORT_GEOFENCE = "com.oplus.ocs.location.ACTION_REPORT_GEOFENCE";
    public static final String ALL_FENCE = "allFence";
    public static final String BIG_FENCE = "bigFence";
    public static final String SMALL_FENCE = "smallFence";

    /**
     * In-memory copy of the fences, replaced from the database in the constructor. Because it is
     * copy-on-write, the loops below iterate over a snapshot while fences are added or removed.
     */
    private CopyOnWriteArrayList<LocalGeoFence> mGeofenceList = new CopyOnWriteArrayList<>();

    private OplusLocationManager mOplusLocationManager;


    private Context mContext;

    /**
     * Static, so it is shared by every instance and by the static isSupportLowPowerFence; each
     * method checks it for null before use, except doSetUpGeofence.
     */
    private static GeofencingClient sGeofencingClient;

    /**
     * Static cache of the capacity query; it stays -1 until the client's success listener reports
     * a non-negative status.
     */
    private static int sIsSupportLowPowerFence = NOT_INIT_LOW_POWER_FENCE;

    /**
     * Overwritten on each doSetUpGeofence; it always uses the same request code and action, so
     * every fence reports through one broadcast PendingIntent.
     */
    private PendingIntent mGeofenceIntent;

    private GeofenceBroadcastReceiver mReceiver;

    private LocationManager mLocationManager;

    /**
     * Guards requestLocationUpdates and removeUpdates so the passive listener is added or removed
     * at most once.
     */
    private boolean mIsPassiveListenerRegistered = false;

    /**
     * Guards registerReceiver and unregisterReceiver against double calls.
     */
    private boolean mIsBroadcastRegister = false;

    private static final int GEOFENCE_SETUP_INTENT = 102;

    /**
     * Distance in metres the device must move since the last gencoderLocation call before it is
     * called again.
     */
    private static final int MIN_GENCODER_DISTANCE = 5000;

    /**
     * 1800000 ms is 30 minutes, the other trigger for calling gencoderLocation again.
     */
    private static final int MIN_GENCODER_TIME = 1800000;

    /**
     * Location and time of the last gencoderLocation call, compared in mPassiveListener.
     */
    private Location mLastGencoderLocation = null;

    private long mLastGencoderTime = 0;

    public OcsGeoFenceHandler(Context context, OplusLocationManager manager) {
        super(context, manager);
        mContext = context;
        mOplusLocationManager = manager;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Makes sure the calling thread has a Looper before the geofencing client is created.
        if (null == Looper.myLooper()) {
            Looper.prepare();
        }
        // The client is created only once per process and then reused by later instances.
        if (null == sGeofencingClient) {
            sGeofencingClient = LocationServices.getGeofencingClient(mContext);
        }
        if (null == sGeofencingClient) {
            Log.e(TAG, "GeofencingClient initialize fail!");
            // On failure mGeofenceList keeps its empty initial list, because the database load
            // below is skipped.
            return;
        }

        mGeofenceList = DatabaseImpl.getInstance().loadAllGeofences();
    }

    @Override
    public void registerOcsGeoFenceBroadcast() {
        // registerReceiver is not exported, so only broadcasts from inside the app, such as the
        // package-scoped PendingIntent built in doSetUpGeofence, reach the receiver.
        if (!mIsBroadcastRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_REPORT_GEOFENCE);
            mReceiver = new GeofenceBroadcastReceiver();

            mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

            mIsBroadcastRegister = true;
        }
    }

    @Override
    public void unregisterOcsGeoFenceBroadcast() {
        if (mIsBroadcastRegister) {
            mContext.unregisterReceiver(mReceiver);
            mIsBroadcastRegister = false;
        }
    }

    /**
     * Returns the cached capacity state. If it is still unknown, this starts a capacity query and
     * returns the current cache value, which stays NOT_INIT_LOW_POWER_FENCE unless the success
     * listener has already run. The receiver calls this on every broadcast, so an unknown state
     * gets queried again each time.
     */
    public static int isSupportLowPowerFence() {
        if (NOT_INIT_LOW_POWER_FENCE != sIsSupportLowPowerFence) {
            return sIsSupportLowPowerFence;
        }

        if (null == Looper.myLooper()) {
            Looper.prepare();
        }

        // Uses the app context from the injector because this static path may run before any
        // instance has created the client.
        if (null == sGeofencingClient) {
            sGeofencingClient = LocationServices.getGeofencingClient(
                    OplusNfcInjector.getInstance().getContext());
        }
        if (null != sGeofencingClient) {
            sGeofencingClient.getGeofenceCapacity().
                    addOnSuccessListener(new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer status) {
                            Log.i(TAG, "getGeofenceCapacity, onSuccess = " + status);
                            // A negative status leaves the cache at -1, so a later call queries
                            // again.
                            if (status >= 0) {
                                // bit 2 of the capacity marks low power fence support
                                if ((status & 2) > 0) {
                                    sIsSupportLowPowerFence = IS_SUPPORT_LOW_POWER_FENCE;
                                } else {
                                    sIsSupportLowPowerFence = NOT_SUPPORT_LOW_POWER_FENCE;
                                }
                                // Once the capability is known, the dispatcher gets another chance
                                // to initialise smart switching.
                                NfcSwitchCardDispatcher.getInstance().checkInitSmartSwitchCard();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(TAG, "getGeofenceCapacity, onFailure");
                        }
                    });
        } else {
            Log.e(TAG, "getGeofenceCapacity, geofencingClient is null");
        }

        return sIsSupportLowPowerFence;
    }

    @Override
    public void registerPassiveLocationUpdate() {
        // Either fine or coarse location permission is enough; the method returns only when both
        // are denied.
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && mContext.checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "current is not allow get location");
            return;
        }

        // Interval and distance of 0 deliver every passive fix to mPassiveListener on the main
        // looper.
        if (!mIsPassiveListenerRegistered && mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0,
                    mPassiveListener, Looper.getMainLooper());
            mIsPassiveListenerRegistered = true;
        }
    }

    @Override
    public void unregisterPassiveLocationUpdate() {
        if (mIsPassiveListenerRegistered) {
            mLocationManager.removeUpdates(mPassiveListener);
            mIsPassiveListenerRegistered = false;
        }
    }

    @Override
    public void restartGeofence() {
        // Clears the pause flag and stored status of each known fence, persists them, and
        // registers each one with the client again under its existing id.
        for (LocalGeoFence localGeoFence : mGeofenceList) {
            localGeoFence.mIsPaused = false;
            localGeoFence.mStatus = "";
            DatabaseImpl.getInstance().updateGeofence(localGeoFence);
            doSetUpGeofence(localGeoFence.mId, localGeoFence.mGps, localGeoFence.mRadius);

            String sceneName = localGeoFence.mAid + "_" + localGeoFence.mFpId + "_" +
                    localGeoFence.mId;
            NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
                    "OcsGeoFence", "restart", sceneName);
        }
    }

    public void reAddFencesWhileGpsEnabled() {
        // fences that failed with error code 1007 are set up again
        List<LocalGeoFence> list = DatabaseImpl.getInstance().loadGeofencesByErrorCode(1007);
        for (LocalGeoFence localGeoFence : list) {
            localGeoFence.mIsPaused = false;
            localGeoFence.mStatus = "";
            localGeoFence.mErrorCode = -1;
            if (NfcService.DBG) {
                Log.d(TAG, "reAddFencesWhileGpsEnabled, " + localGeoFence.mAid +
                        "_" + localGeoFence.mFpId + "_" + localGeoFence.mId);
            }
            DatabaseImpl.getInstance().updateGeofence(localGeoFence);
            doSetUpGeofence(localGeoFence.mId, localGeoFence.mGps, localGeoFence.mRadius);

            String sceneName = localGeoFence.mAid + "_" + localGeoFence.mFpId + "_" +
                    localGeoFence.mId;
            NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
                    "OcsGeoFence", "reAdd", sceneName);
        }
    }

    @Override
    public void pauseGeofence() {
        // Fences are marked paused before they are removed from the client, so a late onResult or
        // onExpiredGeofence for them makes no change.
        for (LocalGeoFence localGeoFence : mGeofenceList) {
            localGeoFence.mIsPaused = true;
            localGeoFence.mStatus = "";
            DatabaseImpl.getInstance().updateGeofence(localGeoFence);
        }

        if (null == sGeofencingClient) {
            return;
        }
        // Removes every id the client currently holds, not only ids in mGeofenceList; the recorder
        // then logs only the ids it finds locally.
        List<String> removeIds = sGeofencingClient.getGeofenceIds();
        if (null == removeIds || removeIds.isEmpty()) {
            return;
        }

        try {
            sGeofencingClient.removeGeofences(removeIds);
            removeOcsGeoFenceRecorder(removeIds, "pause");
        } catch (Exception e) {
            Log.e(TAG, "Exception：" + e.getLocalizedMessage());
            return;
        }
    }

    @Override
    public void setUpGeofences(OplusFingerprint fp, boolean isScreenOff) {
        // getGps() must have at least three elements: latitude, longitude, and a third value that
        // picks the small radius.
        if (null == fp.getGps()) {
            return;
        }
        int block = -1;
        int smallRadius = -1;
        int bigRadius = 1000;

        // Example: a third value of 120 gives a 300 m small fence, 200 gives 500 m, and 300 gives
        // no small fence. A 1000 m big fence is always added.
        if (fp.getGps()[2] <= 250) {
            if (fp.getGps()[2] <= 150) {
                smallRadius = 300;
            } else {
                smallRadius = MAX_SMALL_GEOFENCE_RADIUS;
            }
        }

        if (-1 != smallRadius) {
            // The database assigns the fence id, and the same id becomes the client request id and
            // the fingerprint's small fence id.
            block = DatabaseImpl.getInstance().addGeofence(fp.getFpId(),
                    fp.getGps(), smallRadius, fp.getAid(), false);
            fp.setSmallGeofenceId(block);

            LocalGeoFence localGeoFence = new LocalGeoFence(fp.getFpId(), fp.getGps(), smallRadius, fp.getAid());
            localGeoFence.mId = block;
            mGeofenceList.add(localGeoFence);

            doSetUpGeofence(block, fp.getGps(), smallRadius);
            String sceneName = localGeoFence.mAid + "_" + localGeoFence.mFpId + "_" +
                    block;
            NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
                    "OcsGeoFence_small", "add", sceneName);
        }

        // The big fence is created for every fingerprint with GPS, whether or not a small fence
        // was made; block stays -1 in the log when there is none.
        int bigBlock = DatabaseImpl.getInstance().addGeofence(fp.getFpId(), fp.getGps(),
                bigRadius, fp.getAid(), false);
        fp.setBigGeofenceId(bigBlock);
        LocalGeoFence localGeoFence = new LocalGeoFence(fp.getFpId(), fp.getGps(), bigRadius, fp.getAid());
        localGeoFence.mId = bigBlock;
        mGeofenceList.add(localGeoFence);

        doSetUpGeofence(bigBlock, fp.getGps(), bigRadius);
        Log.i(TAG, "setUpGeoFences, " + fp.getAid() + "_" + fp.getFpId() +
                ", smallFenceId = " + block + ", bigFenceId = " + bigBlock);
        String sceneName = localGeoFence.mAid + "_" + localGeoFence.mFpId + "_" +
                bigBlock;
        NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
                "OcsGeoFence_big", "add", sceneName);
    }

    /**
     * Builds a one-fence request whose request id is the decimal fence id; callbacks and
     * broadcasts turn it back into a local fence with Integer.parseInt.
     */
    private void doSetUpGeofence(int fenceId, double[] gps, int r) {
        Geofence.Builder builder = new Geofence.Builder();
        // gps[0] and gps[1] are passed as latitude and longitude of the circle centre, with r as
        // the radius in metres.
        builder.setCircularRegion(gps[0], gps[1], r);
        // enter | exit | dwell
        builder.setTransitionTypes(7);
        builder.setRequestId(String.valueOf(fenceId));
        Geofence geofence = builder.build();

        GeofencingRequest.Builder requestBuilder = new GeofencingRequest.Builder();
        requestBuilder.setInitialTrigger(7);
        requestBuilder.setCoordinateType(2);
        requestBuilder.addGeofence(geofence);
        GeofencingRequest geofenceRequest = requestBuilder.build();

        Intent intent = new Intent().setPackage(mContext.getPackageName());
        intent.setAction(ACTION_REPORT_GEOFENCE);
        // FLAG_MUTABLE lets the client fill in the transition details that
        // GeofencingEvent.fromIntent later reads.
        mGeofenceIntent = PendingIntent.getBroadcast(mContext,
                GEOFENCE_SETUP_INTENT, intent, PendingIntent.FLAG_MUTABLE);

        try {
            // The result callback is set on the shared client on every call, so the latest one
            // replaces any earlier one; it looks fences up by id and does not depend on this
            // particular request.
            sGeofencingClient.setResultCallback(new IGeofenceResultCallback() {
                @Override
                public void onResult(List<Geofence> list, int errorCode, String fenceId) {
                    String statusCodeString = GeofenceStatusCodes.getStatusCodeString(errorCode);
                    // A fenceId equal to the string "null" means no specific fence was named, so
                    // nothing is looked up or stored.
                    if (!"null".equals(fenceId)) {
                        Log.e(TAG, "addGeoFenceToClient, onResult : fenceId = " + fenceId +
                                ", errorCode = " + errorCode +
                                ", statusCodeString = " + statusCodeString);
                        LocalGeoFence localGeoFence = getGeofenceById(Integer.parseInt(fenceId));
                        // Paused fences keep their stored error code, so results arriving after
                        // pauseGeofence do not overwrite it.
                        if (null != localGeoFence && !localGeoFence.isPaused()) {
                            localGeoFence.mErrorCode = errorCode;
                            DatabaseImpl.getInstance().updateGeofence(localGeoFence);
                        }
                    }
                }
            });
            // Any exception from the client is logged and swallowed, and the local and database
            // entries remain even if the client never receives the fence.
            sGeofencingClient.addGeofences(geofenceRequest, mGeofenceIntent, this);
        } catch (Exception e) {
            Log.e(TAG, "addGeoFenceToClient error, " + e.getLocalizedMessage());
        }
    }

    @Override
    public void updateGeofenceCenter(int fpId, double[] gps) {
        // Moves the centre of every fence of this fingerprint, both small and big, and keeps each
        // radius; re-adding under the same id updates the client's copy.
        for (LocalGeoFence localGeoFence : mGeofenceList) {
            if (fpId == localGeoFence.mFpId) {
                localGeoFence.mGps = gps;
                DatabaseImpl.getInstance().updateGeofence(localGeoFence);
                doSetUpGeofence(localGeoFence.mId, localGeoFence.mGps, localGeoFence.mRadius);

                String sceneName = localGeoFence.mAid + "_" + localGeoFence.mFpId + "_" +
                        localGeoFence.mId;
                NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
                        "OcsGeoFence", "update", sceneName);
            }
        }
    }

    @Override
    public boolean isInGeofenceButNotFromWallet(String aid) {
        // True when any fence for this aid is currently fenceIn and its fingerprint's GPS did not
        // come from the wallet.
        for (LocalGeoFence localGeoFence : mGeofenceList) {
            if (aid.equals(localGeoFence.mAid) &&
                    "fenceIn".equals(localGeoFence.mStatus)) {
                OplusFingerprint fp = mOplusLocationManager.mAllCollectedFps.get(
                        localGeoFence.mFpId);
                if (null != fp && !fp.isGpsFromWallet()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public LocalGeoFence getGeofenceById(int id) {
        for (LocalGeoFence localGeoFence : mGeofenceList) {
            if (localGeoFence.mId == id) {
                return localGeoFence;
            }
        }
        return null;
    }

    @Override
    public List<LocalGeoFence> getGeofenceIn(String fenceSize) {
        List<LocalGeoFence> list = null;
        // Every branch assigns a new list, so the result is never null. Unknown size strings
        // behave like ALL_FENCE.
        if (BIG_FENCE.equals(fenceSize)) {
                    list = mGeofenceList.stream().filter(geo ->
                            "fenceIn".equals(geo.mStatus) && geo.mRadius > MAX_SMALL_GEOFENCE_RADIUS).
                            collect(Collectors.toList());
                } else if (SMALL_FENCE.equals(fenceSize)) {
                    list = mGeofenceList.stream().filter(geo ->
                            "fenceIn".equals(geo.mStatus) && geo.mRadius <= MAX_SMALL_GEOFENCE_RADIUS).
                            collect(Collectors.toList());
                } else if (ALL_FENCE.equals(fenceSize)){
                    list = mGeofenceList.stream().filter(geo ->
                            "fenceIn".equals(geo.mStatus)).collect(Collectors.toList());
                } else if ("accesscard".equals(fenceSize) ||
                        "buscard".equals(fenceSize)) {
                            // For the card-type filters, a fence counts only if its fingerprint is
                            // still in mAllCollectedFps and has that card type.
                            list = mGeofenceList.stream().filter(geo ->
                                    "fenceIn".equals(geo.mStatus)).
                                    filter(geo -> {
                                        OplusFingerprint fp = mOplusLocationManager
                                                .mAllCollectedFps.get(geo.mFpId);
                                        if (null != fp && fenceSize.equals(fp.getCardType())) {
                                            return true;
                                        }
                                        return false;
                                    }).collect(Collectors.toList());
                } else {
                    list = mGeofenceList.stream().filter(geo ->
                            "fenceIn".equals(geo.mStatus)).collect(Collectors.toList());
                }

        return list;
    }

    @Override
    public void updateGeofenceInfo(OplusFingerprint newFp) {
        // Copies the new aid and GPS into every fence of the same fingerprint, persists them, and
        // re-registers each fence at its new centre.
        if (null != newFp) {
            for (LocalGeoFence localGeoFence : mGeofenceList) {
                if (newFp.getFpId() == localGeoFence.mFpId) {
                    localGeoFence.mAid = newFp.getAid();
                    localGeoFence.mGps = newFp.getGps();
                    DatabaseImpl.getInstance().updateGeofence(localGeoFence);

                    doSetUpGeofence(localGeoFence.mId, localGeoFence.mGps, localGeoFence.mRadius);

                    String sceneName = localGeoFence.mAid + "_" + localGeoFence.mFpId + "_" +
                            localGeoFence.mId;
                    NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
                            "OcsGeoFence", "update", sceneName);
                }
            }
        }
    }

    @Override
    public void removeGeofences(int fpId) {
        // Collects every fence of this fingerprint first, so the small and big fences are removed
        // together.
        List<LocalGeoFence> list = mGeofenceList.stream().filter(fence -> {
            if (fpId == fence.mFpId) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        List<String> removeIds = new ArrayList<>();
        if (list.size() > 0) {
            for (LocalGeoFence localGeoFence : list) {
                // Local and database entries are dropped before the client is touched, so they are
                // gone even if the client call below fails or is skipped.
                mGeofenceList.remove(localGeoFence);
                DatabaseImpl.getInstance().removeGeofence(localGeoFence.mId);

                removeIds.add(String.valueOf(localGeoFence.mId));
            }
        }

        // Nothing is sent to the client when it is missing or when the fingerprint had no fences.
        if (null == sGeofencingClient || removeIds.isEmpty()) {
            return;
        } else {
            Log.i(TAG, "removeGeofences: removeIds = " + removeIds);
            List<String> gfIdList = sGeofencingClient.getGeofenceIds();
            // The client removal runs only when the client still holds every one of these ids;
            // otherwise none are removed from the client.
            if (gfIdList.containsAll(removeIds)) {
               try {
                   sGeofencingClient.removeGeofences(removeIds);
                   for (LocalGeoFence localGeoFence : list) {
                       String sceneName = localGeoFence.mAid + "_" + localGeoFence.mFpId + "_" +
                               localGeoFence.mId;
                       NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
                               "OcsGeoFence", "remove", sceneName);
                   }
               } catch (Exception e) {
                   Log.e(TAG, "Exception：" + e.getLocalizedMessage());
                   return;
               }
            }
        }
    }

    @Override
    public void smartSwitchCard(String direction) {
        // Without collected fingerprints no fence can be matched to a card, so nothing is
        // switched.
        if (mOplusLocationManager.mAllCollectedFps.isEmpty()) {
            return;
        }
        // Small fences take priority; big fences are checked only when no small fence is currently
        // fenceIn.
        List<LocalGeoFence> localGeoFences = getGeofenceIn(SMALL_FENCE);
        if (localGeoFences.isEmpty()) {
            if (NfcService.DBG) {
                Log.d(TAG, "doSmartSwitchCard, not in small geofence");
            }
            localGeoFences = getGeofenceIn(BIG_FENCE);
        }
        if (!localGeoFences.isEmpty()) {
            // While a wifi fence is also active, no geofence switch is made; instead, any
            // accesscard wifi fence whose aid has geofences but none of the active ones is set up
            // again.
            if (mOplusLocationManager.mOcsWifiFenceHandler.isInWifiFenceByCardType(
                    "buscardAndaccesscard")) {
                Log.i(TAG, "in geofence, but also in wififence, do nothing or resetup wifi fence");

                // double check whether wifi fence not in geofence
                List<OcsWifiFenceHandler.LocalWifiFence> list = mOplusLocationManager.mOcsWifiFenceHandler.
                        getOcsWifiFenceIn("accesscard");
                // Aids of the active geofences, used to find wifi fences whose card is not among
                // them.
                Set<String> aids = new HashSet<>();
                for (LocalGeoFence localGeoFence : localGeoFences) {
                    aids.add(localGeoFence.mAid);
                }
                for (OcsWifiFenceHandler.LocalWifiFence localWifiFence : list) {
                     if (isAidHasGeoFence(localWifiFence.getAid()) &&
                             !aids.contains(localWifiFence.getAid())) {
                        mOplusLocationManager.mOcsWifiFenceHandler.doSetUpWifiFence(
                                localWifiFence.mId, localWifiFence.mWifiInfoList);
                         Log.i(TAG, "WiFi fence not in geofence, re setup wifi fence. ID: " +
                                 localWifiFence.mId);
                    }
                }
            } else {
                // Otherwise the fingerprint with the most swipe days among the active fences is
                // sent to the wallet as a pre-switch.
                OplusFingerprint fpInMaxSwip = getMaxSwipeDayFp(localGeoFences);
                if (null != fpInMaxSwip) {
                    Log.i(TAG, "in geofence, accesscard max similar is small, pre switch by max swipe day.");

                    AidSwitchManager.getInstance().notifyWalletPreSmartSwitch(
                            fpInMaxSwip.getAid(), fpInMaxSwip,
                            "in_geofence_by_swipeday", "", -1);
                }
            }
        } else {
            // Outside all fences, if the wallet has at least one bus card and the current card is
            // an access card, a pre-switch to the bus card is requested.
            int ret = AidSwitchManager.getInstance().getWalletAidsByType(
                    "buscard").size();
            if (ret > 0) {
                String curCardType = AidSwitchManager.getInstance().getCurrentCardType();
                if ("accesscard".equals(curCardType)) {
                    Log.i(TAG, "NOT in geofence, and current card type is accesscard, pre switch to buscard.");
                    AidSwitchManager.getInstance().notifySmartSwitchToBuscard(
                            "switchBySmartPre", "not_in_geofence_to_buscard");
                }
            }
        }
    }

    /**
     * Picks the fingerprint with the largest swipe day count; on a tie the first fence in the list
     * wins.
     */
    private OplusFingerprint getMaxSwipeDayFp(List<LocalGeoFence> infoList) {
        int maxValue = -1;
        int fpIDInMax = -1;
        for (LocalGeoFence fence : infoList) {
            OplusFingerprint fp = mOplusLocationManager.mAllCollectedFps.get(fence.mFpId);
            if (null != fp && fp.getSwipeDay() > maxValue) {
                maxValue = fp.getSwipeDay();
                fpIDInMax = fence.mFpId;
            }
        }

        // If no fence had a collected fingerprint, fpIDInMax stays -1 and that key is looked up
        // instead.
        return mOplusLocationManager.mAllCollectedFps.get(fpIDInMax);
    }

    @Override
    public OplusFingerprint getMinDistanceFpButNotFromWallet(String onlyIsGeofenceInAid,
                                                             LocationRequestHandler.LocationInfo locationFromDataBase) {
        OplusFingerprint fpSelected = null;
        // A value of -1 marks that no distance has been recorded yet, so the first matching
        // fingerprint always sets it.
        float distanceMin = -1;
        for (LocalGeoFence localGeoFence : mGeofenceList) {
            if (onlyIsGeofenceInAid.equals(localGeoFence.mAid) &&
                    "fenceIn".equals(localGeoFence.mStatus)) {
                OplusFingerprint fp = mOplusLocationManager.mAllCollectedFps.get(
                        localGeoFence.mFpId);
                if (null != fp && !fp.isGpsFromWallet()) {
                    // With a reference location, the closest matching fingerprint is chosen,
                    // measured by calDistance.
                    if (null != locationFromDataBase) {
                        if (distanceMin < 0 || fp.calDistance(locationFromDataBase.mLatitude,
                                locationFromDataBase.mLongitude) < distanceMin) {
                            distanceMin = fp.calDistance(locationFromDataBase.mLatitude,
                                    locationFromDataBase.mLongitude);
                            fpSelected = fp;
                        }
                    } else {
                        // With no reference location, the first matching fingerprint in list order
                        // is returned.
                        return fp;
                    }
                }
            }
        }

        return fpSelected;
    }

    @Override
    public void onExpiredGeofence(String reqId) {
        Log.i(TAG, "onExpiredGeofence: " + reqId);
        // reqId is the decimal fence id; a paused or unknown fence is not re-added.
        LocalGeoFence localGeoFence = getGeofenceById(Integer.parseInt(reqId));
        if (null == localGeoFence || localGeoFence.isPaused()) {
            return;
        }

        // set up the expired geofence again
        doSetUpGeofence(localGeoFence.mId, localGeoFence.mGps, localGeoFence.mRadius);

        String sceneName = localGeoFence.mAid + "_" + localGeoFence.mFpId + "_" +
                localGeoFence.mId;
        NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
                "OcsGeoFence", "expire", sceneName);
    }

    /**
     * Ids missing from mGeofenceList are skipped, so only fences still known locally are recorded.
     */
    private void removeOcsGeoFenceRecorder(List<String> removedIds, String operateType) {
        for (String id : removedIds) {
            LocalGeoFence localGeoFence = getGeofenceById(Integer.parseInt(id));
            if (null == localGeoFence) {
                continue;
            }
            String sceneName = localGeoFence.mAid + "_" + localGeoFence.mFpId + "_" +
                    localGeoFence.mId;
            NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
                    "OcsGeoFence", operateType, sceneName);
        }
    }

    /**
     * 获取在GeoFence里面的aids
     * @return 在GeoFence里面的aids
     */
    @Override
    public Set<String> getFenceInAids() {
        // An aid with both a small and a big fence inside appears only once.
        Set<String> set = new HashSet<>();

        for (LocalGeoFence localGeoFence : mGeofenceList) {
            if ("fenceIn".equals(localGeoFence.mStatus)) {
                set.add(localGeoFence.mAid);
                if (NfcService.DBG) {
                    Log.d(TAG, "fence.mAid == " + localGeoFence.mAid);
                }
            }
        }

        return set;
    }

    @Override
    public boolean isAidHasGeoFence(String aid) {
        // True as soon as any fence, whatever its status, belongs to this aid.
        for (LocalGeoFence fence : mGeofenceList) {
            if (NfcService.DBG) {
                Log.d(TAG, "fence.mAid == " + fence.mAid);
            }
            if (aid.equals(fence.mAid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inner class so it can call the static capability check; it reads fences through
     * OplusLocationManager's handler rather than this instance.
     */
    public class GeofenceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while smart switching is off, and fence statuses stay as they
            // were.
            if (!AidSwitchManager.getInstance().getSmartSwitchCardEnabled()) {
                return;
            }

            // Broadcasts are also ignored until the client is known to support low power fences;
            // an unknown state starts a new capability query.
            if (IS_SUPPORT_LOW_POWER_FENCE != isSupportLowPowerFence()) {
                return;
            }

            if (null != intent) {
                GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
                int geofenceTransition = geofencingEvent.getGeofenceTransition();
                int errorCode = geofencingEvent.getErrorCode();
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                // A missing fence list means there is nothing to update, so the broadcast is
                // dropped.
                if (null == triggeringGeofences) {
                    Log.e(TAG, "triggeringGeofences is null");
                    return;
                }

                // -1 means no error, so only broadcasts that carry an error code are logged here.
                if (-1 != errorCode) {
                    Log.e(TAG, "onReceive: geofenceTransition = " + geofenceTransition +
                            ", errorCode = " + errorCode +
                            ", triggeringGeofences = " + triggeringGeofences);
                }

                boolean needReset = checkFenceStatusChange(geofenceTransition,
                        triggeringGeofences, errorCode);
                // If message 18 is still pending when another change arrives,
                // collectMoreFenceOneTime is called before the message is rescheduled.
                if (needReset && null != OplusLocationManager.getInstance().mHandler
                        && OplusLocationManager.getInstance().mHandler.
                        hasMessages(18)) {
                    AidSwitchManager.getInstance().collectMoreFenceOneTime(
                            "more_aid_geoFence");
                }
                // Removing and re-posting message 18 with a 100 ms delay merges a burst of fence
                // broadcasts into one handler run.
                if (needReset) {
                    OplusLocationManager.getInstance().mHandler.removeMessages(18);
                    OplusLocationManager.getInstance().mHandler.sendEmptyMessageDelayed(
                            18, 100L);
                }
            }
        }

        /**
         * Updates the status of the triggered fences.
         * @return true when the status of any fence changed
         */
        private boolean checkFenceStatusChange(int transition, List<Geofence> triggeringGeofences,
                                       int errorCode) {
            // Applies one transition to each triggering fence and reports whether any stored
            // status changed.
            boolean isChange = false;
            for (Geofence geofence : triggeringGeofences) {
                String fenceId = geofence.getRequestId();
                LocalGeoFence localGeoFence = OplusLocationManager.getInstance()
                        .mGeofenceHandler.getGeofenceById(Integer.parseInt(fenceId));
                String fenceSize = "";
                if (null != localGeoFence) {
                    // The error code is copied before the switch but is written to the database
                    // only in the enter, exit and dwell cases.
                    localGeoFence.mErrorCode = errorCode;
                    AidSwitchManager.NfcCard nfcCard = AidSwitchManager.getInstance().
                            getNfcCardByAid(localGeoFence.mAid);
                    // fenceSize is only a log label built from the card's name, the radius and the
                    // aid with the fingerprint id; it is empty when the fence or card is unknown.
                    if (null != nfcCard) {
                        fenceSize = nfcCard.getDisplayName() + ", radius = " +
                                localGeoFence.mRadius + ", fence = " + nfcCard.getAid() + "_" +
                                localGeoFence.mFpId;
                    } else {
                        fenceSize = "";
                    }
                }
                // Enter and exit always count as a change, dwell counts only when the fence was
                // not already fenceIn, and error leaves the status alone.
                switch (transition) {
                    case 1: // enter
                        Log.i(TAG, "onReceive: GEOFENCE_ENTER, " + fenceSize + "_" + fenceId);
                        if (null != localGeoFence) {
                            localGeoFence.mStatus = "fenceIn";
                            DatabaseImpl.getInstance().updateGeofence(localGeoFence);
                            isChange = true;
                        }
                        break;
                    case 2: // exit
                        Log.i(TAG, "onReceive: GEOFENCE_EXIT, " + fenceSize + "_" + fenceId);
                        if (null != localGeoFence) {
                            localGeoFence.mStatus = "fenceOut";
                            DatabaseImpl.getInstance().updateGeofence(localGeoFence);
                            isChange = true;
                        }
                        break;
                    case 4: // dwell
                        Log.i(TAG, "onReceive: GEOFENCE_DWELL, " + fenceSize + "_" + fenceId);
                        if (null != localGeoFence) {
                            if (!"fenceIn".equals(localGeoFence.mStatus)) {
                                isChange = true;
                            }
                            localGeoFence.mStatus = "fenceIn";
                            DatabaseImpl.getInstance().updateGeofence(localGeoFence);
                        }
                        break;
                    case 8: // error
                        Log.i(TAG, "onReceive: GEOFENCE_TRANSITION_ERROR, " + fenceSize + "_" + fenceId);
                        break;
                }
            }
            return isChange;
        }
    }

    /**
     * Each fix either calls gencoderLocation or not, and in both cases it becomes the handler's
     * last known location.
     */
    private LocationListener mPassiveListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (null != location) {
                if (NfcService.DBG) {
                    Log.d(TAG, "onLocationChanged, acc = " + location.getAccuracy());
                }

                ConcurrentHashMap<String, AidSwitchManager.NfcCard> busCards =
                        AidSwitchManager.getInstance().mBusCardMap;

                float[] ret = new float[3];
                // Before the first gencoderLocation call the distance stays 0, but the elapsed
                // time since 0 is huge, so the time rule passes.
                if (null != mLastGencoderLocation) {
                    Location.distanceBetween(location.getLatitude(),
                            location.getLongitude(), mLastGencoderLocation.getLatitude(),
                            mLastGencoderLocation.getLongitude(), ret);
                }
                long tm = System.currentTimeMillis() - mLastGencoderTime;
                boolean timeCondition = false;
                // Example: moving 6000 m after 10 minutes passes, and moving 100 m after 40
                // minutes also passes; either rule is enough.
                if (ret[0] >= MIN_GENCODER_DISTANCE || tm >= MIN_GENCODER_TIME) {
                    timeCondition = true;
                }
                // Both rules are ignored outside the hours NfcUtils.isDayTime accepts.
                timeCondition = timeCondition && NfcUtils.isDayTime();

                // gencoderLocation runs when the distance or time rule passes and at least two bus
                // cards exist, or at any time while no cityName preference is stored.
                if ((timeCondition && null != busCards && busCards.size() >= 2) ||
                        !mOplusLocationManager.mPrefs.contains("cityName")) {
                    mOplusLocationManager.mLocationRequestHandler.gencoderLocation(location);
                    mLastGencoderLocation = location;
                    mLastGencoderTime = System.currentTimeMillis();
                }

                // Updated for every non-null fix, whether or not gencoderLocation ran.
                mLastLocation = location;
                mLastLocTime = System.currentTimeMillis();
            }
        }
    };
}
