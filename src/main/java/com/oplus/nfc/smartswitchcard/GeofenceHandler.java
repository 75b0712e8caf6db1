/*
 * Keeps circular geofences, each tied to a fingerprint id and an aid, in a list loaded from the
 * database and written back to it on every change. Once registered, a passive location listener
 * passes each fix to checkGeoFenceStatus, which marks each unpaused fence fenceIn or fenceOut by
 * comparing its distance to the fence radius. If any status flips, it runs smartSwitchCard and
 * asks for a delayed location request. smartSwitchCard uses Wi-Fi similarity, swipe-day counts and
 * the nearest access-card fingerprint to ask AidSwitchManager to pre-switch the wallet card, or to
 * switch back to a bus card when no fence is entered.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.records.switchcard.NfcSwitchCardRecorder;
import com.oplus.nfc.util.NfcUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class GeofenceHandler {

    /**
     * Radius at or below this makes a fence small, above it big; setUpGeofences builds small
     * fences of 300 or 500 and big ones of 1000, so this limit keeps the two kinds apart.
     */
    public static final int MAX_SMALL_GEOFENCE_RADIUS = 500;

    private static final String TAG = GeofenceHandler.class.getSimpleName();
    /**
     * Once the best access-card Wi-Fi similarity reaches this value, doSmartSwitchCard switches by
     * similarity and never looks at swipe days.
     */
    private static final double USE_WIFI_SIMILARITY_THRESHOLD = 0.7;
    /**
     * Distance in meters from the last geocoded fix that allows a new geocoding during daytime.
     */
    private static final int MIN_GENCODER_DISTANCE = 5000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms between daytime geocodings when the distance limit is not
     * reached.
     */
    private static final int MIN_GENCODER_TIME = 30 * 60 * 1000; // 30 min

    public final static String BIG_FENCE = "bigFence";
    public final static String SMALL_FENCE = "smallFence";
    public final static String ALL_FENCE = "allFence";

    private Context mContext;
    private OplusLocationManager mOplusLocationManager;
    private LocationManager mLocationManager;
    /**
     * Latest passive fix and its wall-clock time; smartSwitchCard does nothing while mLastLocation
     * is null.
     */
    protected Location mLastLocation = null;
    protected long mLastLocTime = 0;

    /**
     * Copy-on-write, so the for-each loops run over a snapshot while fences are added or removed;
     * the fence objects themselves are shared and changed in place.
     */
    private CopyOnWriteArrayList<LocalGeoFence> mGeofenceList = new CopyOnWriteArrayList<>();
    /**
     * Keeps registerPassiveLocationUpdate from registering the listener a second time.
     */
    private boolean mIsPassiveListenerRegistered = false;

    //for gencoder
    private Location mLastGencoderLocation = null;
    /**
     * Starts at 0, so on the first fix costTime is the whole epoch time and the time condition for
     * geocoding already passes.
     */
    private long mLastGencoderTime = 0;

    /**
     * Receives every passive fix on the main looper once registerPassiveLocationUpdate has run.
     */
    private LocationListener mPassiveListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Log.i(TAG, "onLocationChanged, acc = " + location.getAccuracy());
                ConcurrentHashMap<String, AidSwitchManager.NfcCard> busCardMap =
                    AidSwitchManager.getInstance().mBusCardMap;
                // Stays all zeros when nothing has been geocoded yet, so the distance test fails
                // and only the time test can trigger geocoding.
                float[] distanceResults = new float[3];
                if (mLastGencoderLocation != null) {
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        mLastGencoderLocation.getLatitude(), mLastGencoderLocation.getLongitude(),
                        distanceResults);
                }
                long costTime = System.currentTimeMillis() - mLastGencoderTime;
                boolean isTimeForGenCoder = false;
                // Example in daytime: 6,000 m from the last geocoded fix triggers it at once;
                // 2,000 m after 10 minutes does not; 2,000 m after 40 minutes does.
                if (NfcUtils.isDayTime() && (distanceResults[0] >= MIN_GENCODER_DISTANCE
                    || (costTime >= MIN_GENCODER_TIME))) {
                    isTimeForGenCoder = true;
                }
                // A missing "cityName" preference forces geocoding at any hour and with any number
                // of bus cards; otherwise at least two bus cards are needed.
                if ((busCardMap != null && busCardMap.size() >= 2 && isTimeForGenCoder)
                    || !mOplusLocationManager.mPrefs.contains("cityName")) {
                    mOplusLocationManager.mLocationRequestHandler.gencoderLocation(location);
                    mLastGencoderLocation = location;
                    mLastGencoderTime = System.currentTimeMillis();
                }

                // mLastLocation must be set before checkGeoFenceStatus, because a status change
                // there calls smartSwitchCard, which measures access fingerprints against this
                // location.
                mLastLocation = location;
                mLastLocTime = System.currentTimeMillis();
                checkGeoFenceStatus(location);
                mOplusLocationManager.mAlarm.updatePassiveLocationTime(mLastLocTime);
            }
        }
    };

    public GeofenceHandler(Context context, OplusLocationManager oplusLocationManager) {
        // When low-power fences are supported, the constructor returns without setting the
        // context, the managers or the fence list, so the list stays empty.
        if (OcsGeoFenceHandler.isSupportLowPowerFence() == 1) {
            return;
        }
        mContext = context;
        mOplusLocationManager = oplusLocationManager;
        mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Replaces the empty list created at declaration with the fences stored in the database.
        mGeofenceList = DatabaseImpl.getInstance().loadAllGeofences();
    }

    public void registerPassiveLocationUpdate() {
        // Either fine or coarse permission is enough; the method stops only when both are denied.
        if (mContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && mContext.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "current is not allow get location");
            return;
        }

        if (!mIsPassiveListenerRegistered) {
            // The flag is set only after a real registration, so a later call can try again once
            // the passive provider is enabled.
            if (mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                // Minimum time and distance of 0 deliver every passive fix.
                mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0,
                    mPassiveListener, Looper.getMainLooper());
                mIsPassiveListenerRegistered = true;
            }
        }
    }

    public void unregisterPassiveLocationUpdate() {
        if (mIsPassiveListenerRegistered) {
            mLocationManager.removeUpdates(mPassiveListener);
            mIsPassiveListenerRegistered = false;
        }
    }

    public void registerOcsGeoFenceBroadcast() {

    }

    public void unregisterOcsGeoFenceBroadcast() {

    }

    /*Reset all the fences*/
    public void restartGeofence() {
        // Status goes back to "" instead of a guess, so the resumed fences count as neither in nor
        // out until the next fix re-evaluates them.
        for (LocalGeoFence fence : mGeofenceList) {
            fence.mIsPaused = false;
            fence.mStatus = "";
            DatabaseImpl.getInstance().updateGeofence(fence);
        }
    }

    /*Pause all the fences*/
    public void pauseGeofence() {
        // Paused fences are skipped by checkGeoFenceStatus, and their empty status keeps them out
        // of every fenceIn query.
        for (LocalGeoFence fence : mGeofenceList) {
            fence.mIsPaused = true;
            fence.mStatus = "";
            DatabaseImpl.getInstance().updateGeofence(fence);
        }
    }

    /*build the big and small geofence for a fingerprint */
    public void setUpGeofences(OplusFingerprint fp, boolean isInFence) {
        // A fingerprint with no GPS gets no fences at all, and its ids keep their previous values.
        if (fp.getGps() == null) {
            return;
        }
        int smallFenceId = -1;
        int bigFenceId = -1;
        // The third GPS element picks the small fence size: 120 gives 300, 200 gives 500, and 400
        // gives no small fence, leaving smallFenceId at -1.
        double gpsAcc = fp.getGps()[2];
        if (gpsAcc <= 150) {
            smallFenceId = doSetUpGeofence(fp.getFpId(), fp.getGps(),
                300, fp.getAid(), isInFence);
            fp.setSmallGeofenceId(smallFenceId);
            String content = fp.getAid() + "_" + fp.getFpId() + "_" + smallFenceId;
            NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
                "GeoFence_small300", "add", content);
        } else if (gpsAcc <= 250) {
            smallFenceId = doSetUpGeofence(fp.getFpId(), fp.getGps(),
                500, fp.getAid(), isInFence);
            fp.setSmallGeofenceId(smallFenceId);
            String content = fp.getAid() + "_" + fp.getFpId() + "_" + smallFenceId;
            NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
                "GeoFence_small500", "add", content);
        }

        // The 1000 radius big fence is built for any fingerprint that has GPS, whatever its
        // accuracy.
        bigFenceId = doSetUpGeofence(fp.getFpId(), fp.getGps(),
            1000, fp.getAid(), isInFence);
        fp.setBigGeofenceId(bigFenceId);

        Log.i(TAG, "setUpGeoFences, " + fp.getAid() + "_" + fp.getFpId() + ", smallFenceId = "
            + smallFenceId + ", bigFenceId = " + bigFenceId);

        String content = fp.getAid() + "_" + fp.getFpId() + "_" + bigFenceId;
        NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
            "GeoFence_big", "add", content);
    }

    /**
     * The database insert gives the id, and the fence joins the in-memory list only after it has
     * that id. Without isInFence the status stays "" until the next fix.
     */
    private int doSetUpGeofence(int fpId, double[] gps, int radius, String aid, boolean isInFence) {
        LocalGeoFence fence = new LocalGeoFence(fpId, gps, radius, aid);
        if (isInFence) {
            fence.mStatus = "fenceIn";
        }
        fence.mId = DatabaseImpl.getInstance().addGeofence(fence);
        mGeofenceList.add(fence);
        return fence.mId;
    }

    /**
     * Every fence of the fingerprint, small and big, is given the same array reference as its new
     * center; radii stay as they are.
     */
    public void updateGeofenceCenter(int fpId, double[] centerGPS) {
        for (LocalGeoFence fence : mGeofenceList) {
            if (fpId == fence.mFpId) {
                fence.mGps = centerGPS;
                DatabaseImpl.getInstance().updateGeofence(fence);
            }
        }
    }

    /**
     * Returns big fences of the given aid that are currently entered; currentAid must not be null
     * because equals is called on it.
     */
    public List<LocalGeoFence> getBigGeofenceList(String currentAid) {
        List<LocalGeoFence> bigGeofenceList = mGeofenceList.stream()
            .filter(fence -> currentAid.equals(fence.mAid))
            .filter(fence -> fence.mRadius > MAX_SMALL_GEOFENCE_RADIUS)
            .filter(fence -> ("fenceIn".equals(fence.mStatus)))
            .collect(Collectors.toList());

        return bigGeofenceList;
    }

    /*Return whether the aid is in a geofence whose fingerprint gps is not from wallet*/
    public boolean isInGeofenceButNotFromWallet(String currentAid) {
        for (LocalGeoFence fence : mGeofenceList) {
            if (currentAid.equals(fence.mAid) && ("fenceIn".equals(fence.mStatus))) {
                OplusFingerprint fp = mOplusLocationManager.mAllCollectedFps.get(fence.mFpId);
                if (fp != null && !fp.isGpsFromWallet()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear search by database id; returns null when no fence has that id.
     */
    public LocalGeoFence getGeofenceById(int fenceId) {
        for (LocalGeoFence fence : mGeofenceList) {
            if (fence.mId == fenceId) {
                return fence;
            }
        }
        return null;
    }

    /*return the fence lists depend on type */
    public List<LocalGeoFence> getGeofenceIn(String type) {
        if (BIG_FENCE.equals(type)) {
            List<LocalGeoFence> bigGeofenceList = mGeofenceList.stream()
                .filter(fence -> "fenceIn".equals(fence.mStatus))
                .filter(fence -> fence.mRadius > MAX_SMALL_GEOFENCE_RADIUS)
                .collect(Collectors.toList());
            return bigGeofenceList;
        } else if (SMALL_FENCE.equals(type)) {
            List<LocalGeoFence> smallGeofenceList = mGeofenceList.stream()
                .filter(fence -> "fenceIn".equals(fence.mStatus))
                .filter(fence -> fence.mRadius <= MAX_SMALL_GEOFENCE_RADIUS)
                .collect(Collectors.toList());
            return smallGeofenceList;
        } else if (ALL_FENCE.equals(type)) {
            List<LocalGeoFence> validGeofenceList = mGeofenceList.stream()
                .filter(fence -> "fenceIn".equals(fence.mStatus))
                .collect(Collectors.toList());
            return validGeofenceList;
        } else if ("accesscard".equals(type)
            || "buscard".equals(type)) {
            // For card types, a fence is kept only if its fingerprint is still collected and has
            // that card type.
            List<LocalGeoFence> fenceList = mGeofenceList.stream()
                .filter(fence -> {
                    OplusFingerprint fp = mOplusLocationManager.mAllCollectedFps.get(fence.mFpId);
                    return "fenceIn".equals(fence.mStatus) && fp != null
                        && type.equals(fp.getCardType());
                })
                .collect(Collectors.toList());
            return fenceList;
        } else {
            List<LocalGeoFence> validGeofenceList = mGeofenceList.stream()
                .filter(fence -> "fenceIn".equals(fence.mStatus))
                .collect(Collectors.toList());
            return validGeofenceList;
        }
    }

    /**
     * Copies the fingerprint's aid and GPS into each of its fences; the radius is kept, so a fence
     * does not change size when the GPS accuracy changes.
     */
    public void updateGeofenceInfo(OplusFingerprint fp) {
        for (LocalGeoFence fence : mGeofenceList) {
            if (fp.getFpId() == fence.mFpId) {
                fence.mAid = fp.getAid();
                fence.mGps = fp.getGps();
                DatabaseImpl.getInstance().updateGeofence(fence);
            }
        }
    }

    public void removeGeofences(int fpId) {
        // Matching fences are gathered first, then each is removed from memory and the database
        // and logged with its own remove event.
        List<LocalGeoFence> tmpGeofenceList = mGeofenceList.stream()
            .filter(fence -> fpId == fence.mFpId)
            .collect(Collectors.toList());

        if (tmpGeofenceList.size() > 0) {
            for (LocalGeoFence geofence : tmpGeofenceList) {
                mGeofenceList.remove(geofence);
                DatabaseImpl.getInstance().removeGeofence(geofence.mId);
                String content = geofence.mAid + "_" + geofence.mFpId + "_" + geofence.mId;
                NfcSwitchCardRecorder.getInstance().uploadFenceOperateEvent(
                    "GeoFence", "remove", content);
            }
        }
    }

    /**
     * Uses the great-circle distance from the fence center. Example with radius 300: 299.5 m gives
     * fenceIn and 300.1 m gives fenceOut. Only a status change is written to the database, and it
     * sets hasChanged.
     */
    public void checkGeoFenceStatus(Location curLocation) {
        if (mGeofenceList.isEmpty()) return;
        float[] distance = new float[3];
        boolean hasChanged = false;
        for (LocalGeoFence fence : mGeofenceList) {
            if (fence.isPaused()) continue;
            Location.distanceBetween(fence.mGps[0], fence.mGps[1],
                curLocation.getLatitude(), curLocation.getLongitude(), distance);
            if (NfcService.DBG)
                Log.d(TAG, "checkGeoFenceDistance, " + fence.mAid
                    + "_" + fence.mFpId + "_" + fence.mId + ", radius = " + fence.mRadius
                    + ", distance = " + distance[0]);
            if (distance[0] <= fence.mRadius) {
                if (!"fenceIn".equals(fence.mStatus)) {
                    Log.i(TAG, "checkGeoFenceStatus, " + fence.mAid
                        + "_" + fence.mFpId + "_" + fence.mId + ", radius = " + fence.mRadius
                        + ", fenceIn");
                    fence.mStatus = "fenceIn";
                    DatabaseImpl.getInstance().updateGeofence(fence);
                    hasChanged = true;
                }
            } else if (distance[0] > fence.mRadius) {
                if (!"fenceOut".equals(fence.mStatus)) {
                    Log.i(TAG, "checkGeoFenceStatus, " + fence.mAid
                        + "_" + fence.mFpId + "_" + fence.mId + ", radius = " + fence.mRadius
                        + ", fenceOut");
                    fence.mStatus = "fenceOut";
                    DatabaseImpl.getInstance().updateGeofence(fence);
                    hasChanged = true;
                }
            }
        }
        // The switch and the delayed location request run once per fix, however many fences
        // changed.
        if (hasChanged) {
            smartSwitchCard("buscardAndaccesscard");
            mOplusLocationManager.sendDelayedMsgToRequestLoc("geo_fence", false);
        }
    }

    /**
     * Needs at least one collected fingerprint and a stored last location. Access-card
     * fingerprints with GPS are ordered by distance to that location, so the first one is the
     * nearest.
     */
    public void smartSwitchCard(String switchReason) {
        if (mOplusLocationManager.mAllCollectedFps.isEmpty()) return;

        if (mLastLocation == null) {
            Log.e(TAG, "smartSwitchCard, mLastValidLocation is null, do nothing.");
            return;
        }

        List<OplusFingerprint> accessFpList = mOplusLocationManager.mAllCollectedFps.values()
            .stream()
            .filter(fp -> fp.getCardType().equals("accesscard"))
            .filter(fp -> fp.getGps() != null)
            .collect(Collectors.toList());

        // The difference is cast to int, so fingerprints at 10.2 m and 10.8 m compare as equal
        // (-0.6 becomes 0). List.sort is stable, so such ties keep their collection order.
        accessFpList.sort((OplusFingerprint fp1, OplusFingerprint fp2) -> (int)
            (fp1.calDistance(mLastLocation.getLatitude(), mLastLocation.getLongitude())
                - fp2.calDistance(mLastLocation.getLatitude(), mLastLocation.getLongitude())));

        if (accessFpList.isEmpty()) {
            Log.e(TAG, "smartSwitchCard, valid geofence fingerprint is null,do nothing");
            return;
        }

        OplusFingerprint nearestFp = accessFpList.get(0);
        OplusFingerprint maxAccessSimiliarFp = null;
        OplusFingerprint maxSimiliarFp = null;
        // Maximums start at 0 and only grow with a strictly greater value, so a similarity of 0 is
        // never picked, ties keep the first fingerprint met, and the fingerprint stays null when
        // none is above 0.
        double maxAccessSimiliar = 0;
        double maxSimiliar = 0;
        for (OplusFingerprint fp : mOplusLocationManager.mAllCollectedFps.values()) {
            if (fp.getCardType().equals("accesscard") &&
                fp.getWifiSimilarity() > maxAccessSimiliar) {
                maxAccessSimiliar = fp.getWifiSimilarity();
                maxAccessSimiliarFp = fp;
            }
            if (fp.getWifiSimilarity() > maxSimiliar) {
                maxSimiliar = fp.getWifiSimilarity();
                maxSimiliarFp = fp;
            }
        }
        doSmartSwitchCard(switchReason, maxSimiliarFp, maxAccessSimiliar, maxAccessSimiliarFp, nearestFp);
    }

    private void doSmartSwitchCard(
        String switchReason, OplusFingerprint maxSimiliarFp,
        double maxAccessSimiliar, OplusFingerprint maxAccessSimiliarFp,
        OplusFingerprint nearestFp) {
        // Big fences are used only when no small fence is entered, so this list can hold big
        // fences despite its name.
        List<LocalGeoFence> inSmallFence = getGeofenceIn(SMALL_FENCE);
        if (inSmallFence.isEmpty()) {
            if (NfcService.DBG) Log.d(TAG, "doSmartSwitchCard, not in small geofence");
            inSmallFence = getGeofenceIn(BIG_FENCE);
        }

        if (!inSmallFence.isEmpty()) {
            // checkGeoFenceStatus passes "buscardAndaccesscard", so on fence changes a bus card
            // with the best overall similarity blocks any switch.
            if (maxSimiliarFp != null &&
                switchReason.contains("buscard") &&
                "buscard".equals(maxSimiliarFp.getCardType())) {
                Log.i(TAG, "in geofence, but max similar is buscard, do nothing.");
                return;
            }

            // Reaching 0.7 means the maximum rose above 0, so maxAccessSimiliarFp has been set.
            // Example: 0.75 switches by similarity; 0.6 goes on to swipe days.
            if (maxAccessSimiliar >= USE_WIFI_SIMILARITY_THRESHOLD) {
                Log.i(TAG, "in geofence, max accesscard similarity >= 0.7, " +
                    "pre switch to accesscard by similarity.");
                AidSwitchManager.getInstance().notifyWalletPreSmartSwitch(
                    maxAccessSimiliarFp.getAid(),
                    maxAccessSimiliarFp,
                    "in_geofence_by_similarity",
                    "", -1);
                return;
            }
            // When no fingerprint is found by swipe days, the method ends without a switch.
            OplusFingerprint maxSwipeFp = getMaxSwipeDayFp(inSmallFence, nearestFp);
            if (maxSwipeFp != null) {
                Log.i(TAG, "in geofence, accesscard max similar is small, " +
                    "pre switch by max swipe day.");
                AidSwitchManager.getInstance().notifyWalletPreSmartSwitch(
                    maxSwipeFp.getAid(),
                    maxSwipeFp,
                    "in_geofence_by_swipeday",
                    "", -1);
                return;
            }
        } else {
            // Outside every fence, the switch to a bus card happens only if the wallet holds bus
            // card aids and the current card is an access card.
            if (AidSwitchManager.getInstance().getWalletAidsByType("buscard").size() > 0
                && "accesscard".equals(
                    AidSwitchManager.getInstance().getCurrentCardType())) {
                Log.i(TAG, "NOT in geofence, and current card type is accesscard, pre switch to buscard.");
                AidSwitchManager.getInstance().notifySmartSwitchToBuscard("switchBySmartPre",
                    "not_in_geofence_to_buscard");
            }
        }
    }

    /**
     * Strictly more swipe days replace the pick; a tie hands it to nearestFp if its count is at
     * least the maximum. Example: two fences with 3 days and nearest with 5 gives nearest. If all
     * counts are 0, the first tie already returns nearestFp, even when it belongs to no entered
     * fence.
     */
    private OplusFingerprint getMaxSwipeDayFp(
        List<LocalGeoFence> inGeofenceList, OplusFingerprint nearestFp) {
        // find the fingerprint which has the max swipe day
        OplusFingerprint finalFingerprint = null;
        int maxSwipeDays = 0;
        for (LocalGeoFence fence : inGeofenceList) {
            OplusFingerprint fp = mOplusLocationManager.mAllCollectedFps.get(fence.mFpId);
            if (fp != null) {
                if (fp.getSwipeDay() > maxSwipeDays) {
                    maxSwipeDays = fp.getSwipeDay();
                    finalFingerprint = fp;
                } else if (fp.getSwipeDay() == maxSwipeDays) {
                    if (nearestFp.getSwipeDay() >= maxSwipeDays) {
                        maxSwipeDays = nearestFp.getSwipeDay();
                        finalFingerprint = nearestFp;
                    }
                }
            }
        }
        return finalFingerprint;
    }

    /* return the min distance fingerprint which not from wallet*/
	public OplusFingerprint getMinDistanceFpButNotFromWallet(String currentAid,
            LocationRequestHandler.LocationInfo locInfo) {
        OplusFingerprint minDisFp = null;
        float minDistance = -1;
        for (LocalGeoFence fence : mGeofenceList) {
            if (currentAid != null && currentAid.equals(fence.mAid) &&
                "fenceIn".equals(fence.mStatus)) {
                OplusFingerprint fp = mOplusLocationManager.mAllCollectedFps.get(fence.mFpId);
                if (fp != null && !fp.isGpsFromWallet()) {
                    if (locInfo != null) {
                        if (minDistance < 0 ||
                            (fp.calDistance(locInfo.mLatitude, locInfo.mLongitude) < minDistance)) {
                            minDistance = fp.calDistance(locInfo.mLatitude, locInfo.mLongitude);
                            minDisFp = fp;
                        }
                    } else {
                        return fp;
                    }
                }
            }
        }
        return minDisFp;
    }

    /*return all the aids which status is IN*/
    public Set<String> getFenceInAids() {
        Set<String> geofenceInAidSet = new HashSet<>();
        for (LocalGeoFence fence : mGeofenceList) {
            if ("fenceIn".equals(fence.mStatus)) {
                geofenceInAidSet.add(fence.mAid);
                if (NfcService.DBG) {
                    Log.d(TAG, "fence.mAid == " + fence.mAid);
                }
            }
        }
        return geofenceInAidSet;
    }

    /**
     * Counts fences in any status, paused ones included, and calls equals on aid, so aid must not
     * be null.
     */
    public boolean isAidHasGeoFence(String aid) {
        Set<String> aidSet = new HashSet<>();
        for (LocalGeoFence fence : mGeofenceList) {
            if (aid.equals(fence.mAid)) {
                return true;
            }
        }
        return false;
    }

    /*Geofence bound to a fingerprint*/
    public static class LocalGeoFence {
        int mId;
        int mFpId;
        double[] mGps;
        int mRadius;
        String mAid;
        String mStatus = ""; // IN or OUT
        boolean mIsPaused = false;
        int mErrorCode;

        /**
         * Used for new fences; mId stays 0 until doSetUpGeofence stores the database id.
         */
        public LocalGeoFence(int fpId, double[] gps, int radius, String aid) {
            mFpId = fpId;
            mGps = gps;
            mRadius = radius;
            mAid = aid;
        }

        /**
         * Rebuilds a stored fence with its saved id and status.
         */
        public LocalGeoFence(int geofenceId, int fpId, double[] gps, int radius,
                             String aid, String status) {
            mId = geofenceId;
            mFpId = fpId;
            mGps = gps;
            mRadius = radius;
            mAid = aid;
            mStatus = status;
        }

        public boolean isPaused() {
            return mIsPaused;
        }
    }

}
