/*
 * Keeps circular geofences for NFC smart card switching registered with an OCS `GeofencingClient`,
 * stores their rows in `CardAndFenceDatabaseImpl`, and picks a card to switch to from the fence
 * states and the stored location fingerprints. `restart()` must build `mGeofenceIntent` before
 * fences are loaded from the table, because every add request gives that intent as the delivery
 * target. `pause()` removes the live fences and cancels that intent. Fence ids that fail or expire
 * are queued in `mNeedSetUpFenceIds` and announced by a debounced message 503 on the static
 * `sHandler`, which comes from the location manager. The nested receiver turns enter and exit
 * broadcasts into message 504 and a delayed message 500 on the same handler, and it needs a
 * constructed instance to have set `sHandler` first.
 */
package com.oplus.nfc.smartswitchcard;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.android.nfc.NfcService;
import com.oplus.nfc.log.NciParser;
import com.oplus.ocs.location.Geofence;
import com.oplus.ocs.location.GeofenceStatusCodes;
import com.oplus.ocs.location.GeofencingClient;
import com.oplus.ocs.location.GeofencingEvent;
import com.oplus.ocs.location.GeofencingRequest;
import com.oplus.ocs.location.IGeofenceResultCallback;
import com.oplus.ocs.location.IGeofenceStatusCallback;
import com.oplus.ocs.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Implements the status callback so that `this` can be passed to every `addGeofences` call;
 * `onExpiredGeofence` is where that callback reaches this class.
 */
public class OplusGeoFenceHandler implements IGeofenceStatusCallback {
    private static final String TAG = OplusGeoFenceHandler.class.getSimpleName();
    private static final boolean DBG = NfcService.DBG;

    /**
     * Debounce delay in ms for message 503. Each new queued id cancels the pending message and
     * posts it again, so a burst of ids leads to one re-setup one second after the last id.
     */
    private static final long SETUP_FENCE_INTERVAL = 1000;
    /**
     * 30 days in ms. `30*24*60*60` is computed as an int, 2,592,000, and the `1000L` makes the
     * final product the long 2,592,000,000, which is above the int maximum of 2,147,483,647.
     */
    private static final long FENCE_EXPIRATION_DURATION = 30 * 24 * 60 * 60 * 1000L;
    private static final int NOTIFICATION_TYPE = 1000;
    /**
     * Request code of the report `PendingIntent`. `pause()` and `restart()` must use the same
     * code, component, action and flags so that `getBroadcast` resolves to one shared intent and
     * `cancel()` affects the one that fences were registered with.
     */
    private static final int BROADCAST_TYPE = Constants.OUTHOME;

    /**
     * Value `getLastFenceId()` is compared with in `isFenceDatabaseEmpty()`. `setUpGeoFenceByGps`
     * parses and increments it, so "-1" gives the first new id "0".
     */
    public static final String INVALID_FENCE_ID = "-1";
    /**
     * Fence status codes. They are written to the fence table and sent as `arg1` of messages 504
     * and 500. `isDoorActiveByGeofence` tests against the literal 1, which is the same value as
     * `FENCE_IN`.
     */
    public static final int FENCE_INIT = 0;
    public static final int FENCE_IN = 1;
    public static final int FENCE_OUT = 2;

    private Geofence.Builder mGeofenceBuilder = new Geofence.Builder();
    private OplusFingerprint mUpdatedGpsLoc = null;
    /**
     * Request ids waiting to be registered again. The result callback and `onExpiredGeofence` fill
     * it, and `setUpExpiredFences` drains it.
     */
    private List<String> mNeedSetUpFenceIds = new ArrayList<>();
    private Context mContext;
    /**
     * Assigned only in `restart()`. Fences added before the first `restart()` are given whatever
     * this holds at that point, initially null.
     */
    private PendingIntent mGeofenceIntent;
    private GeofencingClient mGeofencingClient;
    private OplusLocationManager mLocMgr;
    private OplusFingerprintDatabase mDatabase;
    private OplusLocationRequestHandler mLocReqHandler;
    /**
     * Static so that the static `GeofenceBroadcastReceiver` can post to it. Each constructor call
     * overwrites it, so the most recently built instance's handler wins.
     */
    private static Handler sHandler;

    public OplusGeoFenceHandler(Context context, OplusLocationManager locationManager,
                                OplusWifiHandler wifiHandler, OplusFingerprintDatabase db,
                                OplusLocationRequestHandler locReqHandler) {
        mContext = context;
        mLocMgr = locationManager;
        // Must be set before any geofence broadcast or client callback arrives, because those
        // paths use `sHandler` without a null check.
        sHandler = mLocMgr.getHandler();
        mDatabase = db;
        mLocReqHandler = locReqHandler;

        // The instance builder gets enter|exit transitions (3) here, while `createGeoFence` builds
        // its own fences with transitions 7.
        mGeofencingClient = LocationServices.getGeofencingClient(mContext);
        // transition types: enter | exit
        mGeofenceBuilder.setExpirationDuration(FENCE_EXPIRATION_DURATION)
                .setNotificationResponsiveness(NOTIFICATION_TYPE)
                .setTransitionTypes(3);

        // A failure to register the result callback is only logged. The object is still built, but
        // failed add results will then not be queued for another setup.
        try {
            mGeofencingClient.setResultCallback(new IGeofenceResultCallback() {
                @Override
                public void onResult(List<Geofence> list, int statusCode,
                                     String requestIds) {
                    String statusCodeString = GeofenceStatusCodes.getStatusCodeString(statusCode);
                    Log.e(TAG, "onResult: id : " + requestIds + ", errorCode : " + statusCode
                            + ", statusCodeString : " + statusCodeString);

                    // The client reports the literal string "null" when there is no specific fence
                    // id, and that case is not queued.
                    if (!"null".equals(requestIds)) {
                        mNeedSetUpFenceIds.add(requestIds);
                        // Removing the pending 503 and posting it again restarts the one-second
                        // timer. For example, three results 400 ms apart give a single 503 one
                        // second after the third.
                        if (sHandler.hasMessages(503)) {
                            sHandler.removeMessages(503);
                        }
                        sHandler.sendEmptyMessageDelayed(503, SETUP_FENCE_INTERVAL);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "setResultCallback : " + e.getLocalizedMessage());
        }
    }

    /**
     * Search radius in metres for fingerprints in `doSmartSwitchCard`. The log divides it by 1000
     * to print "2km".
     */
    private static final int FINGERPRINT_RADIUS = 2000;     //2km

    /**
     * Load GeoFence config from db
     */
    public void loadGeoFenceFromDb() {
        // Passes null instead of the id list that `setUpExpiredFences` uses.
        List<Geofence> fences = CardAndFenceDatabaseImpl.getInstance().getFenceBuilders(null);
        Log.i(TAG, "loadGeoFenceFromDb, fences size : " + fences.size());
        if (fences.size() == 0)
            return;

        // `update` is false because these rows already exist in the table, so the null aid is
        // never written.
        setUpGeoFences(fences, null, false);
    }

    public void setUpExpiredFences() {
        // Must run after ids are queued. Ids stay queued when the table lookup returns nothing.
        Log.i(TAG, "setUpExpiredFences, fences size : " + mNeedSetUpFenceIds.size());
        if (mNeedSetUpFenceIds.isEmpty())
            return;

        List<Geofence> fences = CardAndFenceDatabaseImpl.getInstance().getFenceBuilders(mNeedSetUpFenceIds);
        if (fences.isEmpty())
            return;
        setUpGeoFences(fences, null, false);
        // The queue is cleared even when `setUpGeoFences` returned false because the feature is
        // disabled, so those ids are dropped in that case.
        mNeedSetUpFenceIds.clear();
    }

    /**
     * `locFp` holds [latitude, longitude, radius]. The third value is cast to float and used as
     * the fence radius.
     */
    public void setUpGeoFenceByGps(double[] locFp, boolean update) {
        if (!AidSwitchManager.getInstance().getSmartSwitchCardEnabled()) {
            Log.e(TAG, "setUpGeoFenceByGps getSmartSwitchCardEnabled false, directly return");
            return;
        }
        // The next id is the last stored id plus one: "41" gives "42" and "-1" gives "0". A last
        // id that is not numeric makes `parseInt` throw out of this method.
        int currRequestId = Integer.parseInt(CardAndFenceDatabaseImpl.getInstance().getLastFenceId());
        Geofence geofence = createGeoFence(String.valueOf(++currRequestId),
                locFp[0], locFp[1], (float)locFp[2]);
        GeofencingRequest.Builder request = new GeofencingRequest.Builder();
        request.setInitialTrigger(3);
        request.setFenceType(0);
        request.addGeofence(geofence);
        // Registers with `this` as the status callback. Success or failure is reported later
        // through the result callback, not here.
        mGeofencingClient.addGeofences(request.build(), mGeofenceIntent, this);
        // Without `update` the fence is registered with the client but not stored, so
        // `loadGeoFenceFromDb` will not restore it after a pause.
        if (update) {
            CardAndFenceDatabaseImpl.getInstance().setGeoFenceToTable(geofence.getRequestId(),
                    AidSwitchManager.getInstance().getCurrentAid(),
                    geofence.getLatitude(), geofence.getLongitude(),
                    geofence.getRadius(), FENCE_INIT);
        }
    }

    /**
     * Set up the GeoFences
     */
    public boolean setUpGeoFences(List<Geofence> fences, String aid, boolean update) {
        if (!AidSwitchManager.getInstance().getSmartSwitchCardEnabled()) {
            Log.e(TAG, "setUpGeoFences getSmartSwitchCardEnabled false, directly return");
            return false;
        }
        GeofencingRequest.Builder request = new GeofencingRequest.Builder();
        request.setInitialTrigger(3);
        request.setFenceType(0);
        // All fences go in one request, and the table rows are written afterwards with the same
        // `aid` for each fence.
        request.addGeofences(fences);
        mGeofencingClient.addGeofences(request.build(), mGeofenceIntent, this);

        for (Geofence geofence : fences) {
            Log.i(TAG, "setUpGeoFences, request id = "
                    + geofence.getRequestId()
                    + ", radius = " + geofence.getRadius());

            if (update) {
                CardAndFenceDatabaseImpl.getInstance().setGeoFenceToTable(geofence.getRequestId(),
                        aid, geofence.getLatitude(), geofence.getLongitude(),
                        geofence.getRadius(), FENCE_INIT);
            }
        }
        return true;
    }

    /**
     * Uses a new builder for each call so that the request id and region do not carry over between
     * fences. Transitions 7 is enter|exit|dwell, per the note below.
     */
    public static Geofence createGeoFence(String requestId, double latitude, double longitude, float radius) {
        Geofence.Builder builder = new Geofence.Builder();
        // transition types: enter | exit | dwell
        builder.setExpirationDuration(FENCE_EXPIRATION_DURATION)
                .setNotificationResponsiveness(NOTIFICATION_TYPE)
                .setTransitionTypes(7)
                .setRequestId(requestId)
                .setCircularRegion(latitude, longitude, radius);
        return builder.build();
    }

    /**
     * Pause oplus smart switch card nfc service
     */
    public void pause() {
        pauseGeoFences();

        Intent intent = new Intent(mContext, GeofenceBroadcastReceiver.class);
        intent.setAction(GeofenceBroadcastReceiver.ACTION_REPORT_GEOFENCE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
                BROADCAST_TYPE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        pendingIntent.cancel();
    }

    /**
     * Resume oplus smart switch card nfc service
     */
    public void restart() {
        Intent intent = new Intent(mContext, GeofenceBroadcastReceiver.class);
        intent.setAction(GeofenceBroadcastReceiver.ACTION_REPORT_GEOFENCE);
        mGeofenceIntent = PendingIntent.getBroadcast(mContext,
                BROADCAST_TYPE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        restartGeoFences();
    }

    /**
     * Asks the fence table whether any fence for `aid` has status `FENCE_IN`.
     * `doSmartSwitchCardAccordingWifi` passes null.
     */
    public boolean hasFenceIn(String aid) {
        return CardAndFenceDatabaseImpl.getInstance().hasFenceStatus(aid, FENCE_IN);
    }

    public boolean isFenceDatabaseEmpty() {
        // True only when the table reports the sentinel "-1" as the last fence id.
        return CardAndFenceDatabaseImpl.getInstance().getLastFenceId().equals(INVALID_FENCE_ID);
    }

    public void pauseGeoFences() {
        Log.i(TAG, "pauseGeoFences.");
        // Ids come from the client, not the table. The statuses are reset to `FENCE_INIT` so that
        // a stale `FENCE_IN` does not make `hasFenceIn` true while paused. A null or empty list
        // does nothing.
        List<String> fences = mGeofencingClient.getGeofenceIds();
        if (fences != null && fences.size() > 0) {
            mGeofencingClient.removeGeofences(mGeofencingClient.getGeofenceIds());
            for (String requestId : fences) {
                CardAndFenceDatabaseImpl.getInstance()
                        .updateFenceStatus(requestId, FENCE_INIT);
            }
        }
    }

    public void updateFenceCardId(String formerCardId, String currentCardId) {
        CardAndFenceDatabaseImpl.getInstance()
                .updateFenceCardId(formerCardId, currentCardId);
    }

    public void restartGeoFences() {
        Log.i(TAG, "restartGeoFences.");
        loadGeoFenceFromDb();
    }

    public void removeGeoFences(List<String> requestIds, boolean update) {
        for (String requestId : requestIds) {
            Log.i(TAG, "removeGeoFences, request id = " + requestId
                    + ", update to database : " + update);
        }
        // Fences are always unregistered from the client, and their table rows are deleted only
        // when `update` is true.
        mGeofencingClient.removeGeofences(requestIds);
        if (update) {
            CardAndFenceDatabaseImpl.getInstance().removeGeoFencesFromTable(requestIds);
        }
    }

    public void removeGeoFencesSingle(OplusFingerprint fp) {
        Log.i(TAG, "removeGeoFencesSingle, when finger is error");
        if (fp.getGeoFenceIds().size() == 0) {
            return;
        }
        // Converts each integer fence id to the string request id used at registration, and also
        // deletes the rows from the table.
        removeGeoFences(fp.getGeoFenceIds().stream().map(fence -> String.valueOf(fence.getFenceId())).collect(Collectors.toList()), true);
    }

    /**
     * Do smart switch card service
     */
    public void doSmartSwitchCard() {
        Log.i(TAG, "doSmartSwitchCard.");
        if (!AidSwitchManager.getInstance().getSmartSwitchCardEnabled()) {
            Log.e(TAG, "doSmartSwitchCard getSmartSwitchCardEnabled false, directly return.");
            return;
        }

        OplusLocationRequestHandler.LocationInfo currLoc = OplusLocationManager.getInstance().getLastKnownLocation();
        if (currLoc == null) {
            Log.e(TAG, "doSmartSwitchCard, getLastKnownLocation is null, return.");
            return;
        }

        // Same [latitude, longitude, accuracy] layout that the location manager's fingerprint
        // queries take.
        double[] locFp = new double[]{currLoc.getLatitude(),
                currLoc.getLongtitude(), currLoc.getAccuracy()};
        if (OplusLocationManager.getInstance().getFingerprintNum(locFp, FINGERPRINT_RADIUS) <= 0) {
            Log.i(TAG, "no fingerprints in " + (FINGERPRINT_RADIUS / 1000) + "km, switch to bus card by location.");
            AidSwitchManager.getInstance().notifyWalletSwitchToCardByLocation(
                    currLoc.getCityCode(), 1,
                    "no_fingerprints_in_2km");
            return;
        }

        List<OplusFingerprint> fps = OplusLocationManager.getInstance().getAllFingerprint(locFp, FINGERPRINT_RADIUS);
        List<OplusFingerprint> bigFenceFps = fps.stream().filter(fp -> fp.getOuterFenceStatus() == FENCE_IN)
                .collect(Collectors.toList());
        if (bigFenceFps.size() <= 0) {
            Log.i(TAG, "all not in big fences, switch to bus card by location.");
            AidSwitchManager.getInstance().notifyWalletSwitchToCardByLocation(
                    currLoc.getCityCode(), 1,
                    "all_not_in_big_fences");
            return;
        }

        // Filtered from the full `fps` list, not from `bigFenceFps`, so the inner status alone
        // decides this branch.
        List<OplusFingerprint> smallFenceFps = fps.stream().filter(fp -> fp.getInnerFenceStatus() == FENCE_IN)
                .collect(Collectors.toList());
        if (smallFenceFps.size() > 0) {
            OplusFingerprint fp = findMaxWifiSimilarity(smallFenceFps);
            double wifiSimilarity = fp.getWifiSimilarity()[1];
            Log.i(TAG, "is in small fences, find max wifi similarity's aid = "
                    + fp.getAid() + ", wifi similarity = " + wifiSimilarity);
            AidSwitchManager.getInstance().notifyWalletSwitchToCardByFinger(fp,
                    1, "max_wifi_similarity");
        } else {
            // `bigFenceFps` is known to be non-empty here because of the earlier return, and
            // `findMinCenterDistance` needs at least one element.
            OplusFingerprint fp = findMinCenterDistance(bigFenceFps, currLoc);
            Log.i(TAG, "not in small fences, find min distance's aid = " + fp.getAid());
            AidSwitchManager.getInstance().notifyWalletSwitchToCardByFinger(fp,
                    1, "min_center_distance");
        }
    }

    /**
     * Same flow as `doSmartSwitchCard()`, except for the case where the device is inside an outer
     * fence but no inner fence. There, a `status` of `FENCE_OUT` switches by city code instead of
     * picking the nearest fingerprint.
     */
    public void doSmartSwitchCard(int status) {
        Log.i(TAG, "doSmartSwitchCard.");
        if (!AidSwitchManager.getInstance().getSmartSwitchCardEnabled()) {
            Log.e(TAG, "doSmartSwitchCard getSmartSwitchCardEnabled false, directly return.");
            return;
        }

        OplusLocationRequestHandler.LocationInfo currLoc = OplusLocationManager.getInstance().getLastKnownLocation();
        if (currLoc == null) {
            Log.e(TAG, "doSmartSwitchCard, getLastKnownLocation is null, return.");
            return;
        }

        double[] locFp = new double[]{currLoc.getLatitude(),
                currLoc.getLongtitude(), currLoc.getAccuracy()};
        if (OplusLocationManager.getInstance().getFingerprintNum(locFp, FINGERPRINT_RADIUS) <= 0) {
            Log.i(TAG, "no fingerprints in " + (FINGERPRINT_RADIUS / 1000) + "km, switch to bus card by location.");
            AidSwitchManager.getInstance().notifyWalletSwitchToCardByLocation(
                    currLoc.getCityCode(), 1,
                    "no_fingerprints_in_2km");
            return;
        }

        List<OplusFingerprint> fps = OplusLocationManager.getInstance().getAllFingerprint(locFp, FINGERPRINT_RADIUS);
        List<OplusFingerprint> bigFenceFps = fps.stream().filter(fp -> fp.getOuterFenceStatus() == FENCE_IN)
                .collect(Collectors.toList());
        if (bigFenceFps.size() <= 0) {
            Log.i(TAG, "all not in big fences, switch to bus card by location.");
            AidSwitchManager.getInstance().notifyWalletSwitchToCardByLocation(
                    currLoc.getCityCode(), 1,
                    "all_not_in_big_fences");
            return;
        }

        List<OplusFingerprint> smallFenceFps = fps.stream().filter(fp -> fp.getInnerFenceStatus() == FENCE_IN)
                .collect(Collectors.toList());
        if (smallFenceFps.size() > 0) {
            OplusFingerprint fp = findMaxWifiSimilarity(smallFenceFps);
            double wifiSimilarity = fp.getWifiSimilarity()[1];
            Log.i(TAG, "is in small fences, find max wifi similarity's aid = "
                    + fp.getAid() + ", wifi similarity = " + wifiSimilarity);
            AidSwitchManager.getInstance().notifyWalletSwitchToCardByFinger(fp,
                    1, "max_wifi_similarity");
        } else {
            // For example, with two outer-fence fingerprints, no inner-fence fingerprint and
            // `status` 2, the switch goes by location and reuses the reason
            // "all_not_in_big_fences".
            if(status == FENCE_OUT) {
                Log.i(TAG, "exit small fence, switch to bus card by location");
                AidSwitchManager.getInstance().notifyWalletSwitchToCardByLocation(
                        currLoc.getCityCode(), 1,
                        "all_not_in_big_fences");
            } else {
                OplusFingerprint fp = findMinCenterDistance(bigFenceFps, currLoc);
                Log.i(TAG, "into a big fence and not in small fences, find min distance's aid = " + fp.getAid());
                AidSwitchManager.getInstance().notifyWalletSwitchToCardByFinger(fp,
                        1, "min_center_distance");
            }
        }
    }

    protected void doSmartSwitchCardAccordingWifi() {
        AidSwitchManager aidSwMgr = AidSwitchManager.getInstance();
        int currSwitchType = aidSwMgr.getSwitchType();
        long currTime = System.currentTimeMillis();
        // Skips when the current switch type is 0 or 2 and it was set less than 60,000 ms ago. Set
        // 45 s ago it returns here; set 61 s ago it continues.
        if ((currSwitchType == 0
                || currSwitchType == 2)
                && currTime - aidSwMgr.mSwitchTypeTime < 60 * 1000) {
            return;
        }

        // Needs some fence in the table to be `FENCE_IN`. Candidates are then the collected
        // fingerprints that report `isGpsFenceIn()`.
        if (hasFenceIn(null)) {
            List<OplusFingerprint> fingerprints = new ArrayList<>();
            for (OplusFingerprint fingerprint : OplusLocationManager.getInstance().mAllCollectedFp.values()) {
                if (fingerprint.isGpsFenceIn()) {
                    fingerprints.add(fingerprint);
                }
            }

            if (fingerprints.size() > 0) {
                OplusFingerprint bestFp = findMaxWifiSimilarity(fingerprints);
                // Strictly greater than 0.70, so a best similarity of exactly 0.70 switches
                // nothing.
                if (bestFp.getWifiSimilarity()[1] > 0.70) {
                    Log.i(TAG, "switch card when at Genfence,according wifi similarity,switch cardID:" + bestFp.getAid());
                    AidSwitchManager.getInstance().notifyWalletSwitchToCardByFinger(
                            bestFp, 1,
                            "max_wifi_similarity");
                }
            }
        }
    }

    /**
     * Linear scan for the smallest distance from the current location. The list must be non-empty
     * because element 0 seeds the minimum, and on ties the earliest fingerprint is kept.
     */
    private OplusFingerprint findMinCenterDistance(List<OplusFingerprint> fps, OplusLocationRequestHandler.LocationInfo currLoc) {
        int index = 0;
        float minDistance = fps.get(index).getGpsFpDistance(currLoc.getLatitude(), currLoc.getLongtitude());
        for (int i = 1; i < fps.size(); i++) {
            float distance = fps.get(i).getGpsFpDistance(currLoc.getLatitude(), currLoc.getLongtitude());
            if (distance < minDistance) {
                index = i;
                minDistance = distance;
            }
        }

        return fps.get(index);
    }

    /**
     * Compares element [1] of each similarity array. The strict comparison keeps the earliest on
     * ties, so [0.5, 0.8, 0.8] returns index 1. The list must be non-empty.
     */
    private OplusFingerprint findMaxWifiSimilarity(List<OplusFingerprint> fps) {
        int index = 0;
        double maxSimilarity = fps.get(index).getWifiSimilarity()[1];
        for (int i = 1; i < fps.size(); i++) {
            double similarity = fps.get(i).getWifiSimilarity()[1];
            if (similarity > maxSimilarity) {
                index = i;
                maxSimilarity = similarity;
            }
        }
        return fps.get(index);
    }

    /**
     * 12,000 ms, stored as the GPS cost time of a fingerprint that `matchOldGpsLocation`
     * refreshes.
     */
    private static final long GPS_DETECT_DURA = 12 * 1000;

    @Override
    public void onExpiredGeofence(String requestId) {
        Log.i(TAG, "onExpiredGeofence: " + requestId);
        // The aid and card lookup only feed the log. Queuing below happens whether or not a card
        // is found.
        String aid = CardAndFenceDatabaseImpl.getInstance().getCardAidByFenceId(requestId);
        AidSwitchManager.NfcCard knownCard = AidSwitchManager.getInstance().getNfcCardByAid(aid);
        if (knownCard != null) {
            Log.i(TAG, "onExpiredGeofence -- card aid = " + aid + ", display name = " + knownCard.getDisplayName());
        }

        // Uses the same debounced 503 path as the result callback, so expired ids are registered
        // again in a batch.
        mNeedSetUpFenceIds.add(requestId);
        if (sHandler.hasMessages(503)) {
            sHandler.removeMessages(503);
        }
        sHandler.sendEmptyMessageDelayed(503, SETUP_FENCE_INTERVAL);
    }

    /**
     * Returns access-card fingerprints that are not removed and lie within `distance` metres of
     * the last known location. With no location the list is empty.
     */
    public List<OplusFingerprint> getGpsInFingerprint(Map<String, OplusFingerprint> allCollectedFp, float distance) {
        OplusLocationRequestHandler.LocationInfo currLoc = mLocMgr.getLastKnownLocation();
        List<OplusFingerprint> inFps = new ArrayList<>();

        if (currLoc == null)
            return inFps;

        double currLat = currLoc.latitude;
        double currLon = currLoc.longtitude;
        for (OplusFingerprint fingerprint : allCollectedFp.values()) {
            if (!fingerprint.isLocRemoved() && fingerprint.getCardType() == Constants.TYPE_ACCESS_CARD) {
                double[] fp = fingerprint.getGpsFp();
                // Only positive latitude and longitude count, so an unset (0, 0) location is
                // skipped, and so is any negative coordinate.
                if (fp[0] > 0 && fp[1] > 0) {
                    float[] results = new float[3];
                    // `results[0]` receives the distance in metres. The array has length 3 so it
                    // can also hold the bearings.
                    Location.distanceBetween(fp[0], fp[1], currLat, currLon, results);
                    if (results[0] <= distance) {
                        inFps.add(fingerprint);
                    }
                }
            }
        }
        return inFps;
    }

    /**
     * Never returns null. The first pass wants a matching access card whose fence is active or
     * whose connected AP matches. The second pass wants a matching indoor-swipe fingerprint. If
     * neither finds one, an empty `OplusFingerprint` comes back. An empty `aid` fails both passes.
     */
    public OplusFingerprint getLocOfActiveDoor(Map<String, OplusFingerprint> allCollectedFp, String aid, String wifiInfo) {
        Log.d(TAG, "getLocOfActiveDoor: aid = " + aid);
        for (OplusFingerprint fingerprint : allCollectedFp.values()) {
            Log.d(TAG, "getLocOfActiveDoor: old fp aid = " + fingerprint.getAid() + "connected ap = " + wifiInfo
                    + "isDoorActiveByGeofence = loc ap = " + fingerprint.getConnectedApList() + isDoorActiveByGeofence(fingerprint));
            if (!fingerprint.isLocRemoved() && fingerprint.getCardType() == Constants.TYPE_ACCESS_CARD
                    && !TextUtils.isEmpty(aid)
                    && (isDoorActiveByGeofence(fingerprint)
                    || mLocMgr.hasSameConnectedAp(wifiInfo, aid))
                    && aid.equalsIgnoreCase(fingerprint.getAid())) {
                Log.d(TAG, "getLocOfActiveDoor: return aid = " + fingerprint.getAid());
                return fingerprint;
            }
        }
        for (OplusFingerprint fingerprint2 : allCollectedFp.values()) {
            if (!fingerprint2.isLocRemoved() && fingerprint2.getCardType() == Constants.TYPE_ACCESS_CARD
                    && !TextUtils.isEmpty(aid) && fingerprint2.isIndoorSwipeCard()
                    && aid.equalsIgnoreCase(fingerprint2.getAid())) {
                Log.d(TAG, "getLocOfActiveDoor: got an indoor swiping fingerprint, locIndex:" + fingerprint2.getLocIndex());
                return fingerprint2;
            }
        }
        return new OplusFingerprint();
    }

    /**
     * True when any fence of the fingerprint has one of the exact radii 100, 300, 500 or 1000 and
     * status 1. A fence of any other radius is ignored even when it is inside.
     */
    private boolean isDoorActiveByGeofence(OplusFingerprint fp) {
        for (GeoFenceStatus fence : fp.getGeoFenceIds()) {
            if ((fence.radius == 100 || fence.radius == 300
                    || fence.radius == 500 || fence.radius == 1000)
                    && (fence.status == 1)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAidMatchedWithOldLocByGps(double[] currLoc, Map<String, OplusFingerprint> allCollectedFp,
                                               String aid, float distance) {
        // A null location or a non-positive latitude gives false. NaN also fails the `> 0` test.
        if (currLoc == null || !(currLoc[0] > 0))
            return false;

        // Stays at `Float.MAX_VALUE` when no fingerprint matches `aid`, so the result is then
        // false for any ordinary `distance`. For example, matches at 25 m and 80 m with `distance`
        // 30 give true.
        float minDistance = Float.MAX_VALUE;
        for (OplusFingerprint fingerprint : allCollectedFp.values()) {
            Log.d(TAG, "isAidMatchedWithOldLocByGps: allCollectedFp = " + allCollectedFp.values());
            if (!fingerprint.isLocRemoved()
                    && fingerprint.getCardType() == Constants.TYPE_ACCESS_CARD
                    && fingerprint.getAid().equalsIgnoreCase(aid)) {
                double[] fp = fingerprint.getGpsFp();
                if (fp[0] > 0 && fp[1] > 0) {
                    float[] results = new float[3];
                    Location.distanceBetween(fp[0], fp[1],
                            currLoc[0], currLoc[1], results);
                    if (results[0] < minDistance) {
                        minDistance = results[0];
                    }
                }
            }

        }
        Log.d(TAG, "isAidMatchedWithOldLocByGps: the mini distance = " + minDistance + " m");
        return minDistance <= distance;
    }

    /**
     * The first fingerprint that matches on aid (ignoring case), lies within 30 m, has a stored
     * accuracy no better than the current one, and is at least `LOCATION_UPDATE_TIME` old gets its
     * fences moved to the current point and its record rewritten. `aid` must not be null once any
     * stored fingerprint has an aid.
     */
    public boolean matchOldGpsLocation(OplusLocationRequestHandler.LocationInfo currLoc, Map<String, OplusFingerprint> allCollectedFp,
                                       String aid, int swipeCardSource) {
        Log.d(TAG, "matchOldGpsLoc: swipe card aid = " + aid);
        for (OplusFingerprint fingerprint : allCollectedFp.values()) {
            Log.d(TAG, "matchOldGpsLoc: loc aid = " + fingerprint.getAid());
            // match an old GPS location fingerprint
            if (!fingerprint.isLocRemoved() && !TextUtils.isEmpty(fingerprint.getAid())) {
                float[] distance = new float[3];
                Location.distanceBetween(currLoc.getLatitude(), currLoc.getLongtitude(),
                        fingerprint.getGpsFp()[0], fingerprint.getGpsFp()[1],
                        distance);

                Log.d(TAG, "matchOldGpsLoc: old loc and swipe card distance = " + distance[0]);
                // For example, at 20 m with current accuracy 15 against a stored 25, the
                // fingerprint matches; with current accuracy 40 it does not.
                if (aid.equalsIgnoreCase(fingerprint.getAid())
                        && distance[0] <= 30.0F
                        && currLoc.getAccuracy() <= fingerprint.getGpsFp()[2]
                        && System.currentTimeMillis() - fingerprint.getLastUpdateTime() >= Constants.LOCATION_UPDATE_TIME) {
                    Log.d(TAG, "matchOldGpsLoc: is similar with old Gps Fp, and AID is same, update it.");
                    // update the fence center
                    updateGeofenceCenter(fingerprint, new double[]{currLoc.getLatitude(),
                            currLoc.getLongtitude(), currLoc.getAccuracy()});
                    fingerprint.setCollectTimestamp(System.currentTimeMillis());
                    fingerprint.setGpsCostTime(GPS_DETECT_DURA);
                    // The old record is removed before it is rewritten at the same location index.
                    // If the write throws, the removal stands and true is still returned.
                    mDatabase.removeFingerprint(fingerprint);
                    try {
                        mDatabase.writeLocationPrefs(fingerprint.getLocIndex(), fingerprint, Constants.TYPE_ACCESS_CARD);
                    } catch (Throwable e) {
                        Log.e(TAG, "matchOldGpsLocation Throwable : " + e.getLocalizedMessage());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves a fingerprint's fences to `swipePoint`. It reads and deletes the stored id map under
     * the key "aid_locIndex", unregisters and deletes the old fences, sets the new centre, asks
     * the location manager for new fences, and stores their id-to-radius map under the same key.
     */
    public void updateGeofenceCenter(OplusFingerprint fingerprint, double[] swipePoint) {

        Log.d(TAG, "updateGeofenceCenter");
        // first delete this geofence
        if (fingerprint.getGeoFenceIds().size() != 0) {
            // Read before the delete on the next line, because these ids are what gets pruned from
            // the fingerprint's in-memory list afterwards.
            Map<Integer, Double> fenceIds = mDatabase.readFenceIds(fingerprint.getAid() + "_" + fingerprint.getLocIndex());
            mDatabase.deleteFenceIds(fingerprint.getAid() + "_" + fingerprint.getLocIndex());
            // All listed fences are removed from the client and the table, but the in-memory list
            // loses only the ids that were found in the stored map.
            removeGeoFences(fingerprint.getGeoFenceIds().stream().map(fence -> String.valueOf(fence.getFenceId())).collect(Collectors.toList()), true);
            Log.d(TAG, "delete old delete before fence GeoFenceStatusList size = " + fingerprint.getGeoFenceIds().size());
            if (fenceIds != null && fenceIds.size() != 0) {
                for (Map.Entry<Integer, Double> entry : fenceIds.entrySet()) {
                    fingerprint.removeGeoFenceIds(entry.getKey().intValue());
                    Log.d(TAG, "delete old fence id");
                }
            }
            Log.d(TAG, "delete old delete after fence GeoFenceStatusList size = " + fingerprint.getGeoFenceIds().size());
        }
        // The centre must be set before `setUpNfcFences` runs so that the new fences are built
        // around the swipe point.
        fingerprint.setGpsFp(swipePoint);
        OplusLocationManager.getInstance().setUpNfcFences(fingerprint);
        Log.d(TAG, " updated loc fenceid size " + String.valueOf(fingerprint.getGeoFenceIds().size()));
        // get new fenceid
        Map<Integer, Double> fenceIds = new HashMap<>();
        for (int i = 0; i < fingerprint.getGeoFenceIds().size(); i++) {
            // Keyed by fence id, so a repeated id keeps only its last radius.
            fenceIds.put(fingerprint.getGeoFenceIds().get(i).id,
                    fingerprint.getGeoFenceIds().get(i).radius);
        }
        // save this swipe fence.
        try {
            // A failed save is only logged, and the new fences stay registered without a stored id
            // map.
            mDatabase.addFenceIds(fenceIds, fingerprint.getAid() + "_" + fingerprint.getLocIndex());
            Log.d(TAG, "handleCollectAndSaveFp: record fence to pref success.");
        } catch (Throwable e) {
            Log.d(TAG, "handleCollectAndSaveFp: record fence id failed.");
        }
    }

    /**
     * True when any non-removed fingerprint with door type `INHOME` and positive coordinates lies
     * strictly under 500 m from `oldGpsFp`, so 499 m gives true and 500 m gives false. A null or
     * non-positive input gives false.
     */
    public boolean isCloseToWorkOrHomeDoorCard(double[] oldGpsFp, Map<String, OplusFingerprint> allCollectedFp) {
        if (oldGpsFp == null || oldGpsFp[0] <= 0) {
            return false;
        }

        for (OplusFingerprint fingerprint : allCollectedFp.values()) {
            // match an GPS fingerprint
            if (!fingerprint.isLocRemoved() && fingerprint.getDoorType() == Constants.INHOME) {
                double[] fp = fingerprint.getGpsFp();
                if (fp[0] > 0 && fp[1] > 0) {
                    float[] distance = new float[3];
                    Location.distanceBetween(fp[0], fp[1],
                            oldGpsFp[0], oldGpsFp[1],
                            distance);
                    if (distance[0] < 500) {
                        Log.d(TAG, "isCloseToWorkOrHomeDoorCard: is too close to home or work door");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Handles reports sent through the `PendingIntent` that `restart()` builds. For each
     * triggering fence it posts 504 at once, stores the new status, and schedules message 500 five
     * seconds later.
     */
    public static class GeofenceBroadcastReceiver extends BroadcastReceiver {

        public static final String ACTION_REPORT_GEOFENCE = "com.oplus.ocs.location.ACTION_REPORT_GEOFENCE";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and any other action, because the report intent carries only
            // `ACTION_REPORT_GEOFENCE`.
            if (intent == null || !ACTION_REPORT_GEOFENCE.equals(intent.getAction())) {
                return;
            }
            Log.i(TAG, "onReceive: intent:" + intent);

            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            int errorCode = geofencingEvent.getErrorCode();
            int transactionType = geofencingEvent.getGeofenceTransition();
            Location location = geofencingEvent.getTriggeringLocation();
            List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
            // A null fence list returns without work, and an empty list makes the loop do nothing.
            if (geofences == null) {
                Log.i(TAG, "triggeringGeofences null");
                return;
            }
            for (Geofence geofence : geofences) {
                String requestId = geofence.getRequestId();

                String aid = CardAndFenceDatabaseImpl.getInstance().getCardAidByFenceId(requestId);
                AidSwitchManager.NfcCard knownCard = AidSwitchManager.getInstance().getNfcCardByAid(aid);
                if (knownCard != null) {
                    Log.i(TAG, "receive ACTION_REPORT_GEOFENCE -- card aid = " + aid + ", display name = " + knownCard.getDisplayName());
                }

                // Fresh messages are built for each fence because a sent `Message` must not be
                // reused. `fenceRockMsg` is sent only when the exit-any-fence property is true.
                Message rockMsg = new Message();
                Message fenceRockMsg = new Message();
                switch (transactionType) {
                    case 1: // enter
                        Log.i(TAG, "onReceive: GEOFENCE_TRANSITION_ENTER -- requestId = " + requestId);
                        // Message 504 carries the request id in `obj` and the new status in
                        // `arg1`, and it is posted before the status row is written.
                        rockMsg.what = 504;
                        rockMsg.obj = geofence.getRequestId();
                        rockMsg.arg1 = FENCE_IN;
                        sHandler.sendMessage(rockMsg);
                        CardAndFenceDatabaseImpl.getInstance().updateFenceStatus(geofence.getRequestId(), FENCE_IN);

                        // Removing the pending 500 before posting it again means several
                        // transitions in one broadcast lead to a single 500, five seconds after
                        // the last fence is handled.
                        if (sHandler.hasMessages(500)) {
                            sHandler.removeMessages(500);
                        }

                        // Refreshes GPS and Wi-Fi data before the delayed 500 is handled.
                        OplusLocationManager.getInstance().mOplusAlarmCheckLocation.getCurrentGpsAndWifiInfo();

                        // With the property on and a transaction amount of 0, no 500 is posted for
                        // this enter, and any pending 500 has already been removed. The exit
                        // branch has no such check.
                        if (SystemProperties.getBoolean("ro.oplus.nfc.exit_any_fence_switch_to_bus", false)
                                && NciParser.getInstance().getTransAmount() == 0) {
                            Log.i(TAG, "is taking the subway, haven't out of the station, ignore FENCE event");
                        } else {
                            if( !SystemProperties.getBoolean("ro.oplus.nfc.exit_any_fence_switch_to_bus", false)) {
                                // This plain 500 carries `arg1` 0, which is `FENCE_INIT`. Only the
                                // property-enabled path sets `arg1` to `FENCE_IN` or `FENCE_OUT`.
                                sHandler.sendEmptyMessageDelayed(500, 5000);
                            } else {
                                fenceRockMsg.what = 500;
                                fenceRockMsg.arg1 = FENCE_IN;
                                sHandler.sendMessageDelayed(fenceRockMsg, 5000);
                            }
                        }
                        break;
                    case 2: // exit
                        Log.i(TAG, "onReceive: GEOFENCE_TRANSITION_EXIT -- requestId = " + requestId);
                        rockMsg.what = 504;
                        rockMsg.obj = geofence.getRequestId();
                        rockMsg.arg1 = FENCE_OUT;

                        sHandler.sendMessage(rockMsg);
                        // The status row becomes `FENCE_OUT`, so `hasFenceIn` and
                        // `isDoorActiveByGeofence` stop treating this fence as entered.
                        CardAndFenceDatabaseImpl.getInstance().updateFenceStatus(geofence.getRequestId(), FENCE_OUT);

                        if (sHandler.hasMessages(500)) {
                            sHandler.removeMessages(500);
                        }

                        OplusLocationManager.getInstance().mOplusAlarmCheckLocation.getCurrentGpsAndWifiInfo();
                        if (!SystemProperties.getBoolean("ro.oplus.nfc.exit_any_fence_switch_to_bus", false)) {
                            sHandler.sendEmptyMessageDelayed(500, 5000);
                        } else {
                            fenceRockMsg.what = 500;
                            fenceRockMsg.arg1 = FENCE_OUT;
                            sHandler.sendMessageDelayed(fenceRockMsg, 5000);
                        }
                        break;
                    case 8: // error
                        // Error transitions are only logged: no status change and no message.
                        Log.i(TAG, "onReceive: GEOFENCE_TRANSITION_ERROR -- requestId = " + requestId);
                        break;
                    default:
                }
            }
        }
    }
}
