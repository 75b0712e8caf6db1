/*
 * Gets short-lived location fixes for smart card switching and turns them into a center point that
 * other code reads back. Callers ask by request type or by scene, and the class starts network
 * and/or GPS updates through one shared listener. Each fix is screened and kept in a precise or
 * imprecise list, and handleGetCenterAndReportLoc reduces those lists to one LocationInfo. Scene
 * requests are limited by a per-scene timestamp history and a not-allowed-until map. Their
 * follow-ups are chained as handler message 13 while the screen is on, or as an exact wake-up
 * alarm whose broadcast re-enters requestLocationByScene while it is off. Separately, a city-code
 * table from an asset XML lets reverse-geocoded localities update the stored city preferences and
 * can trigger a bus-card switch.
 */
package com.oplus.nfc.smartswitchcard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcThreadPoolManager;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.records.switchcard.RequestFrequencyRecorder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LocationRequestHandler {
    private static final String TAG = LocationRequestHandler.class.getSimpleName();
    /**
     * 60 * 60 * 1000 is computed as an int (3,600,000) and then multiplied by 2L, giving 7,200,000
     * ms (two hours) as a long; hasSimilarFpByLocation uses it as the minimum age before a stored
     * fingerprint center may be refreshed.
     */
    private static final long LOCATION_UPDATE_TIME = 60 * 60 * 1000 * 2L;

    private OplusLocationManager mOplusLocationManager;
    private Handler mHandler;
    private Context mContext;
    /**
     * Follow-up scene requests still to run. A new scene sets it to 5 (short distance) or 4 (long
     * distance), and each follow-up with a null scene decrements it first.
     */
    protected int mRequestBySceneLeftCount = 0;

    // only for location, set it when request location, and clear when report location/removeRequest
    private boolean mIsGpsEnabled;
    /**
     * Set to true once requestLocationUpdates has been called for either provider, and cleared by
     * initLocationParams. Alarm, scene and collect-fp requests read it to avoid stacking a second
     * network request.
     */
    private boolean mIsRequestLocation = false;
    private static final int THOUSAND = 1000;
    /**
     * Radius for picking stored fingerprints near the geofence handler's last location; it is
     * compared with values from OplusFingerprint.calDistance, as SHORT_DIS_THRESHOLD is.
     */
    private static final int NEAR_DISTANCE = 2000;
    private static final String CITY_CODE_FILE_NAME = "china_city_code.xml";
    public static final String CITY_NAME = "cityName";
    public static final String CITY_CODE = "cityCode";
    private static final String UPDATE_CITY_CODE_TIME = "updateCityCodeTime";
    /**
     * Locality name to city code, filled on a pool thread by loadCityCode, so lookups made before
     * loading ends find nothing. A duplicate name keeps the code that appears last in the file.
     */
    private HashMap<String, String> mCityCodeMap = new HashMap<>();

    /**
     * Anchor for the jump check in checkLocationValid: the most recent accepted fix whose accuracy
     * was at most VALID_ACCURACY.
     */
    private Location mPreviousLocation = null;
    public static final float VALID_ACCURACY = 30.0f;
    public static final int REQUEST_TYPE_COLLECT_FP = 1;
    public static final int REQUEST_TYPE_ALARM = 2;
    public static final int REQUEST_TYPE_OTHER_SCENE = 3;
    private int mRequestType = 0;
    /**
     * Fixes seen since the anchor was last set, whether accepted or rejected; each one widens the
     * allowed jump by VALID_ACCURACY.
     */
    private int mPreviousLocCount = 0;
    private static final int LOCATION_COUNT_FOR_CHECK_LOCATION = 2;
    /**
     * Accepted fixes are split by accuracy: at most VALID_ACCURACY goes into the valid list,
     * anything else into the invalid list; getBestCenterLocationInfo prefers the valid list.
     */
    private List<Location> mAllValidLocations = new ArrayList<>();
    private List<Location> mAllInvalidLocations = new ArrayList<>();
    private LocationListener mLocationListener = null;
    private static final long DELAY_CHECK_ADD_GPS_REQUEST = 2 * 1000;
    private static final long DELAY_CHECK_LOCATION_TIMEOUT_10S = 10 * 1000;
    private static final long DELAY_CHECK_LOCATION_TIMEOUT_8S = 8 * 1000;
    private long mLastValidLocTime = 0;
    /**
     * Last non-null center from handleGetCenterAndReportLoc, together with its time in
     * mLastValidLocTime; both stay unset until the first center exists.
     */
    private LocationInfo mLastValidLocation = null;

    /**
     * Last non-null scene passed to requestLocationByScene. Follow-ups arrive with a null scene,
     * and they use this value both for checkScene and for the bus-station short-distance rule.
     */
    private String mRequestScene = null;

    /**
     * The short-distance branch is chosen when the nearest candidate fingerprint is within this
     * distance, or when the current scene is bus_station_out.
     */
    private static final int SHORT_DIS_THRESHOLD = 300;
    private static final int SHORT_DIS_REQUEST_COUNT = 6;
    private static final long SHORT_DIS_NEXT_REQUEST_INTERVAL = 30 * 1000L;//30s
    private static final int LONG_DIS_REQUEST_COUNT = 5;
    private static final long LONG_DIS_NEXT_REQUEST_INTERVAL = 2 * 60 * 1000L;//2min
    private static final long SCENE_LONG_DIS_CHECK_INTERVAL = 25 * 60 * 1000L;//25min
    private static final int SCENE_REQUEST_LONG_DIS_MAX_COUNT = 2;//two times request far distance then it is not allowed request
    private static final long SCENE_SHORT_DIS_CHECK_INTERVAL = 10 * 60 * 1000L;//10min
    private static final int SCENE_REQUEST_SHORT_DIS_MAX_COUNT = 3;//three times request short distance then it is not allowed request
    private static final long SCENE_REQUEST_NEXT_ALLOW_TIME = 20 * 60 * 1000L;//if too many request for scene, then after 20min can request
    private static final long LOCATION_VALID_INTERVAL = 10 * 60 * 1000L;

    /**
     * Scene to timestamps of every doRequestNetworkLocAndWifi call made with that scene; entries
     * are only appended, and counts are taken over the last 10 and 25 minutes.
     */
    private Map<String, List<Long>> mSceneTimeMap = new HashMap<>();
    /**
     * Scene to the earliest wall-clock time a new request for it is accepted again; set for
     * SCENE_REQUEST_NEXT_ALLOW_TIME (20 min) after the scene is requested too often.
     */
    private Map<String, Long> mNotAllowScene = new HashMap<>();

    public static final String SCENE_BUS_STATION_OUT = "bus_station_out";
    public static final String SCENE_EXIT_ELEVATOR = "exit_elevator";
    public static final String SCENE_FIELD_ON = "field_on";
    public static final String SCENE_GEOFENCE = "geo_fence";
    public static final String SCENE_CELLFENCE = "cell_fence";
    public static final String SCENE_WIFI_FENCE = "wifi_fence";
    public static final String SCENE_SWITCH_CARD = "switch_card";
    public static final String SCENE_WIFI_CONNECT = "wifi_connect";
    /**
     * The outstanding location alarm, if any. Every getBroadcast here uses request code 0 and the
     * same action and package, so with FLAG_UPDATE_CURRENT the later call replaces the extras of
     * the earlier one rather than creating a second alarm target.
     */
    private PendingIntent mPendingIntent;
    private AlarmManager mAlarmManager;
    private static final String ACTION_LOC_ALARM = "com.nfc.action.LOC_REQUEST_ALARM";
    private static final String EXTRA_SCENE = "extraScene";
    /**
     * Set only by onScreenStateChange. Until the first call it is null, which
     * doRequestNetworkLocAndWifi treats as screen off, so follow-ups go through the alarm.
     */
    private String mScreenState;

    /**
     * Runs on every providers-changed broadcast. When low-power fences are supported, GPS is on
     * and smart switching is enabled, both fence handlers re-add their fences, even when the GPS
     * state itself did not change.
     */
    private BroadcastReceiver mGpsStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGpsEnabled != mIsGpsEnabled) {
                mIsGpsEnabled = isGpsEnabled;
                Log.i(TAG, "gps status changed : " + mIsGpsEnabled);
            }

            if ((1 == OcsGeoFenceHandler.isSupportLowPowerFence()) && isGpsEnabled) {
                boolean isAidSwitchOK = AidSwitchManager.getInstance().getSmartSwitchCardEnabled();
                if (isAidSwitchOK) {
                    ((OcsGeoFenceHandler) mOplusLocationManager.mGeofenceHandler).reAddFencesWhileGpsEnabled();
                    mOplusLocationManager.mCellFenceHandler.reAddFencesWhileGpsEnabled();
                }
            }
        }
    };

    private LocationManager mLocationManager;

    /**
     * The handler is borrowed from the manager, so the manager's mHandler must already be set. GPS
     * state is read after the receiver is registered, and the listener is created before any
     * request can use it. City codes load asynchronously.
     */
    public LocationRequestHandler(Context context, OplusLocationManager oplusLocationManager) {
        mContext = context;
        mOplusLocationManager = oplusLocationManager;
        mHandler = oplusLocationManager.mHandler;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mContext.registerReceiver(mGpsStatusReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), Context.RECEIVER_EXPORTED);
        mIsGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        initLocationListener();
        loadCityCode();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mContext.registerReceiverAsUser(mAlarmReceiver, UserHandle.ALL, new IntentFilter(ACTION_LOC_ALARM), null, null, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * One listener serves both providers; updates are delivered on the main looper (see
     * requestGpsOrNetworkUpdate), and every fix goes through checkLocationAndReport.
     */
    private void initLocationListener() {
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (NfcService.DBG) {
                    Log.d(TAG, "onLocationChanged, acc = " + location.getAccuracy());
                }
                checkLocationAndReport(location);
            }
        };
    }

    /**
     * Reads every "rule" element of the asset and maps its cityname attribute to its citycode
     * attribute. A parse or I/O error is only logged, leaving the map empty or holding whatever
     * was added before the failure.
     */
    private void loadCityCode() {
        NfcThreadPoolManager.getInstance().execute("loadCityCode", new Runnable() {
            @Override
            public void run() {
                try (InputStream ins = mContext.getAssets().open(CITY_CODE_FILE_NAME)) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = dbf.newDocumentBuilder();
                    Document doc = builder.parse(ins);
                    Element root = doc.getDocumentElement();
                    NodeList books = root.getElementsByTagName("rule");
                    int size = books.getLength();
                    for (int i = 0; i < size; i++ ) {
                        Element cityNode = (Element) books.item(i);
                        String name = cityNode.getAttribute("cityname");
                        String code = cityNode.getAttribute("citycode");
                        mCityCodeMap.put(name, code);
                    }
                } catch (ParserConfigurationException e) {
                    Log.e(TAG, "loadCityCode, ParserConfigurationException : " + e.getLocalizedMessage());
                } catch (IOException e) {
                    Log.e(TAG, "loadCityCode, IOException : " + e.getLocalizedMessage());
                } catch (SAXException e) {
                    Log.e(TAG, "loadCityCode, SAXException : " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Immutable-in-practice snapshot of a center: latitude, longitude and accuracy in the units
     * Location.getAccuracy returns.
     */
    static class LocationInfo {
        double mLatitude;
        double mLongitude;
        double mAccuracy;

        LocationInfo(double lat, double lng, double acc) {
            mLatitude = lat;
            mLongitude = lng;
            mAccuracy = acc;
        }
    }

    /**
     * Only REQUEST_TYPE_ALARM and REQUEST_TYPE_COLLECT_FP are handled; any other type does
     * nothing. The alarm path adds a network request only when none is active, keeps the already
     * collected fixes, queues message 10 after 2 s and the timeout message 11 after 10 s. The
     * collect path is refused only while another collect request is active, so it can take over an
     * alarm request. It clears the lists and asks for GPS and network with the same 10 s timeout.
     */
    public void requestLocationByType(int reqType) {
        if (!mIsGpsEnabled) {
            Log.e(TAG, "requestLocationByType, but gps not enabled.");
            return;
        }

        if (REQUEST_TYPE_ALARM == reqType) {
            if (mIsRequestLocation) {
                Log.i(TAG, "is requesting location, not check again by alarm.");
                return;
            }
            // mRequestType must be set before updates start, because checkLocationAndReport reads
            // it to decide whether to end early.
            mRequestType = reqType;
            requestGpsOrNetworkUpdate(LocationManager.NETWORK_PROVIDER);

            //remove delayed messsage, and start a new
            mHandler.removeMessages(10);
            mHandler.sendEmptyMessageDelayed(10, DELAY_CHECK_ADD_GPS_REQUEST);

            // 11: location timeout check
            mHandler.removeMessages(11);
            mHandler.sendEmptyMessageDelayed(11, DELAY_CHECK_LOCATION_TIMEOUT_10S);
        } else if (REQUEST_TYPE_COLLECT_FP == reqType) {
            if (REQUEST_TYPE_COLLECT_FP == mRequestType && mIsRequestLocation) {
                Log.i(TAG, "is requesting by collecting fp, not request again by collecting fp.");
                return;
            }
            mRequestType = reqType;
            // Clears the previous fixes and mIsRequestLocation before re-registering, so this
            // fingerprint's center is built only from fixes of this request.
            initLocationParams();
            requestGpsOrNetworkUpdate(LocationManager.GPS_PROVIDER);
            requestGpsOrNetworkUpdate(LocationManager.NETWORK_PROVIDER);
            mHandler.removeMessages(11);
            mHandler.sendEmptyMessageDelayed(11, DELAY_CHECK_LOCATION_TIMEOUT_10S);
        }
    }

    /**
     * Entry point for callers and for the alarm receiver; a null scene means a follow-up of the
     * scene stored in mRequestScene. Requests are dropped while GPS is off or the device is
     * reported still.
     */
    public void requestLocationByScene(int reqType, String scene) {
        if (NfcService.DBG) {
            Log.d(TAG, "requestLocationByScene, scene = " + scene + ", mRequestScene = " + mRequestScene + ", mRequestBySceneLeftCount = " + mRequestBySceneLeftCount);
        }

        if (!mIsGpsEnabled) {
            Log.e(TAG, "requestLocationByScene, but gps not enabled.");
            return;
        }

        if (mOplusLocationManager.mDeepthinkerHandler.isStill()) {
            // no request while the device is still
            return;
        }

        mRequestType = reqType;
        // A new scene is ignored while an older one still has follow-ups, message 13 is queued and
        // the geofence handler's last fix is at most 150 s old ((2 * 60 + 30) * 1000 ms).
        long now = System.currentTimeMillis();

        // 13: pending scene request message
        if (scene != null && mRequestBySceneLeftCount > 0
                && mHandler.hasMessages(13)
                && (now - mOplusLocationManager.mGeofenceHandler.mLastLocTime) <= (2 * 60 + 30) * 1000L) {
            Log.i(TAG, "old scene " + mRequestScene + " has left count to request ...");
            return;
        }

        // Stored before the rate check, so a scene that is then rejected as too frequent still
        // becomes mRequestScene.
        if (scene != null) {
            mRequestScene = scene;
        }

        // Only a new scene is checked against its block time; follow-ups with a null scene skip
        // this test.
        if (scene != null && null != mNotAllowScene.get(scene)) {
            if (now < mNotAllowScene.get(scene)) {
                Log.e(TAG, "requestLocationByScene, scene = " + scene + " too frequently!");
                return;
            }
        }

        // Candidates are fingerprints with a GPS center within NEAR_DISTANCE of the last geofence
        // location whose AID differs from the current one. Without a last location the list stays
        // empty.
        Location lastLocation = mOplusLocationManager.mGeofenceHandler.mLastLocation;

        List<OplusFingerprint> oldLocationFp = new ArrayList<>();
        if (null != lastLocation) {
            oldLocationFp = mOplusLocationManager.mAllCollectedFps.values().stream()
                    .filter(oplusFp -> oplusFp.getGps() != null)
                    .filter(oplusFp -> oplusFp.calDistance(lastLocation.getLatitude(), lastLocation.getLongitude()) <= NEAR_DISTANCE)
                    .filter(oplusFp -> !oplusFp.getAid().equals(AidSwitchManager.getInstance().getCurrentAid()))
                    .collect(Collectors.toList());
            // Sorted nearest first, so element 0 gives the minimum distance used by
            // requestBySceneAccordingFpDis.
            oldLocationFp.sort(((o1, o2) -> (int)(o1.calDistance(lastLocation.getLatitude(), lastLocation.getLongitude())
                    - o2.calDistance(lastLocation.getLatitude(), lastLocation.getLongitude()))));
        }

        requestBySceneAccordingFpDis(reqType, scene, oldLocationFp);
    }

    /**
     * With no last location or no candidates, minDistance stays at the 999999 sentinel and the
     * long-distance branch runs. Short distance: a new scene sets the count to 5, and follow-ups
     * take it to 4, 3, 2, 1, 0. Each of those calls requests, so there are six requests 30 s
     * apart. The call that reaches 0 schedules nothing further, and the next follow-up would reach
     * -1 and do nothing. Long distance gives five requests 2 min apart, but only if checkScene
     * allows the scene.
     */
    private void requestBySceneAccordingFpDis(int reqType, String scene, List<OplusFingerprint> oldLocationFp) {
        //check left frequency by location and scene,
        // then check frequency by scene whether more than specific times in short distance or long distance

        Location lastLocation = mOplusLocationManager.mGeofenceHandler.mLastLocation;

        double minDistance = 999999;
        if (null != lastLocation && !oldLocationFp.isEmpty()) {
            minDistance = oldLocationFp.get(0).calDistance(lastLocation.getLatitude(), lastLocation.getLongitude());
        }

        if (minDistance <= SHORT_DIS_THRESHOLD || SCENE_BUS_STATION_OUT.equals(mRequestScene)) {
            //left request for short distance
            if (scene != null) {
                mRequestBySceneLeftCount = SHORT_DIS_REQUEST_COUNT - 1;
            } else {
                mRequestBySceneLeftCount--;
            }
            if (mRequestBySceneLeftCount >= 0) {
                doRequestNetworkLocAndWifi(reqType, scene, SHORT_DIS_NEXT_REQUEST_INTERVAL);
                Log.i(TAG, "requestLocationByScene, scene = " + scene + ", mRequestScene = " + mRequestScene + ", check network loc and wifi left " + mRequestBySceneLeftCount + " times, for every 30s.");
            }
        } else {
            if (checkScene(scene, oldLocationFp.isEmpty())) {
                //left request for long distance
                if (scene != null) {
                    mRequestBySceneLeftCount = LONG_DIS_REQUEST_COUNT - 1;
                } else {
                    mRequestBySceneLeftCount--;
                }
                if (mRequestBySceneLeftCount >= 0) {
                    doRequestNetworkLocAndWifi(reqType, scene, LONG_DIS_NEXT_REQUEST_INTERVAL);
                    Log.i(TAG, "requestLocationByScene, scene = " + scene + ", mRequestScene = " + mRequestScene + ", check network loc and wifi for " + mRequestBySceneLeftCount + " times, for every 2min.");
                }
            }
        }
    }

    /**
     * Unlike requestLocationByScene, the nearby fingerprints here are not filtered by AID. With no
     * last location every scene is allowed.
     */
    public boolean checkScene(String scene) {
        Location lastLocation = mOplusLocationManager.mGeofenceHandler.mLastLocation;
        if (null != lastLocation) {
            List<OplusFingerprint> oldLocationFp = mOplusLocationManager.mAllCollectedFps.values().stream()
                    .filter(oplusFp -> oplusFp.getGps() != null)
                    .filter(oplusFp -> oplusFp.calDistance(lastLocation.getLatitude(), lastLocation.getLongitude()) <= NEAR_DISTANCE)
                    .collect(Collectors.toList());
            return checkScene(scene, oldLocationFp.isEmpty());
        }

        return true;
    }

    /**
     * The scenes wifi_connect, exit_elevator and field_on are refused when no stored fingerprint
     * is near; a null scene is judged as mRequestScene.
     */
    private boolean checkScene(String scene, boolean unNear) {
        if (scene == null) {
            scene = mRequestScene;
        }

        if ((SCENE_WIFI_CONNECT.equals(scene) || SCENE_EXIT_ELEVATOR.equals(scene) ||
                SCENE_FIELD_ON.equals(scene)) && unNear) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts a network request with an 8 s timeout only if none is active, and always starts a
     * Wi-Fi scan. It then schedules the next follow-up and records the scene's timestamp for rate
     * limiting.
     */
    private void doRequestNetworkLocAndWifi(int reqType, String scene, long delay) {
        long now = System.currentTimeMillis();
        if (!mIsRequestLocation) {
            if (NfcService.DBG) {
                Log.d(TAG, "doRequestNetworkLocAndWifi, requestGpsOrNetworkUpdate NETWORK.");
            }
            mRequestType = reqType;
            requestGpsOrNetworkUpdate(LocationManager.NETWORK_PROVIDER);
            mHandler.removeMessages(11);
            mHandler.sendEmptyMessageDelayed(11, DELAY_CHECK_LOCATION_TIMEOUT_8S);
        }

        mOplusLocationManager.mWifiHandler.startScan(3, false);

        // Screen on: the next follow-up is message 13 after the given delay. It is not scheduled
        // once a follow-up has brought the count to 0.
        if ("SCREEN_ON".equals(mScreenState)) {
            if (scene != null || mRequestBySceneLeftCount > 0) {
                mHandler.removeMessages(13);
                mHandler.sendEmptyMessageDelayed(13, delay);
            }
        } else {
            // Screen off with no follow-ups left: the alarm is cancelled. Otherwise an alarm fires
            // after the delay. Its intent carries no scene extra, so the receiver passes a null
            // scene and the call is treated as a follow-up.
            if (scene == null && mRequestBySceneLeftCount <= 0) {
                if (null != mPendingIntent) {
                    mAlarmManager.cancel(mPendingIntent);
                    mPendingIntent = null;
                }
            } else {
                Intent intent = new Intent(ACTION_LOC_ALARM);
                intent.setPackage("com.android.nfc");
                mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + delay, mPendingIntent);
            }
        }

        // check scene
        if (scene != null) {
            // The first request for a scene only starts its history, so it can never trigger the
            // block.
            List<Long> sceneTimeList = mSceneTimeMap.get(scene);
            if (null == sceneTimeList) {
                sceneTimeList = new ArrayList<>();
                sceneTimeList.add(now);
                mSceneTimeMap.put(scene, sceneTimeList);
                if (NfcService.DBG) {
                    Log.d(TAG, "doRequestNetworkLocAndWifi add timeStamp for " + scene);
                }
            } else {
                sceneTimeList.add(System.currentTimeMillis());
                mSceneTimeMap.put(scene, sceneTimeList);

                // The current request is already in the list, so the windows count it. Example:
                // requests at t = 0 and t = 12 min put two entries in the 25-minute window, so the
                // scene is blocked until t = 32 min.
                List<Long> shortTimeCount = sceneTimeList.stream()
                        .filter(time -> time > (now - SCENE_SHORT_DIS_CHECK_INTERVAL))
                        .collect(Collectors.toList());

                List<Long> longTimeCount = sceneTimeList.stream()
                        .filter(time -> time > (now - SCENE_LONG_DIS_CHECK_INTERVAL))
                        .collect(Collectors.toList());

                if ((shortTimeCount.size() >= SCENE_REQUEST_SHORT_DIS_MAX_COUNT) ||
                        (longTimeCount.size() >= SCENE_REQUEST_LONG_DIS_MAX_COUNT)) {
                    Log.i(TAG, "doRequestNetworkLocAndWifi, scene = " + scene + " too frequently!");
                    mNotAllowScene.put(scene, now + SCENE_REQUEST_NEXT_ALLOW_TIME);
                }
            }
        }
    }

    /**
     * Keeps an existing alarm unless forceDelay is set. Otherwise it cancels that alarm and
     * schedules a new one 30 s ahead carrying the scene, which the receiver then handles as a new
     * scene request.
     */
    public void sendDelayedAlarmToRequestLoc(String scene, boolean forceDelay) {
        if (null != mPendingIntent) {
            if (!forceDelay) {
                Log.i(TAG, "has delayed scene request on way ... do not start a new one");
                return;
            } else {
                mAlarmManager.cancel(mPendingIntent);
            }
        }

        Intent intent = new Intent(ACTION_LOC_ALARM);
        intent.setPackage("com.android.nfc");
        intent.putExtra(EXTRA_SCENE, scene);
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SHORT_DIS_NEXT_REQUEST_INTERVAL, mPendingIntent);
    }

    /**
     * Registered for all users and not exported; the scene extra is null for follow-up alarms,
     * which makes requestLocationByScene decrement the remaining count.
     */
    private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String scene = intent.getStringExtra(EXTRA_SCENE);
            requestLocationByScene(REQUEST_TYPE_OTHER_SCENE, scene);
        }
    };

    /**
     * The state is always recorded, but pending work is only moved between alarm and handler when
     * low-power fences are not supported. The handoff delay is DELAY_CHECK_ADD_GPS_REQUEST * 15 =
     * 30,000 ms in both directions.
     */
    public void onScreenStateChange(String screenState) {
        mScreenState = screenState;
        if (1 == OcsGeoFenceHandler.isSupportLowPowerFence()) {
            return;
        }

        if ("SCREEN_ON".equals(screenState)) {
            // cancel alarm, add geofence_request_msg
            if (null != mPendingIntent) {
                // The scene is read back from the scheduled intent. If it has none, the pending
                // work becomes message 13 (follow-up); if it has one, it becomes message 12 with
                // the scene as obj, also saved in mSceneStayInMsg.
                Intent intent = mPendingIntent.getIntent();
                Message msg = new Message();
                String scene = null;
                if (null != intent) {
                    scene = intent.getStringExtra(EXTRA_SCENE);
                }
                if (scene == null) {
                    msg.what = 13;
                } else {
                    msg.what = 12;// need check for a scene
                }

                if (NfcService.DBG) {
                    Log.d(TAG, "onScreenStateChange ON, scene = " + scene + ", msg.what = " + msg.what);
                }
                msg.obj = scene;
                mOplusLocationManager.mSceneStayInMsg = scene;
                mAlarmManager.cancel(mPendingIntent);
                mPendingIntent = null;

                // remove all messages then send new message
                mHandler.removeMessages(13);
                mHandler.removeMessages(12);
                mHandler.sendMessageDelayed(msg, DELAY_CHECK_ADD_GPS_REQUEST * 15);
            }
        } else {
            // remove message, and send alarm
            String scene = null;
            // On screen off, a queued follow-up message 13 with count left wins over message 12.
            // Message 12's scene comes from mSceneStayInMsg and becomes the alarm's extra, and 13
            // gives a null extra. If neither is queued, i stays -1 and nothing moves.
            int i = -1;
            if (mHandler.hasMessages(13)
                    && mRequestBySceneLeftCount > 0) {
                i = 13;
            } else if (mHandler.hasMessages(12)) {
                i = 12;
                scene = mOplusLocationManager.mSceneStayInMsg;
            }

            if (NfcService.DBG) {
                Log.d(TAG, "onScreenStateChange OFF, scene = " + scene + ", i = " + i);
            }

            if (i >= 0) {
                if (null != mPendingIntent) {
                    mAlarmManager.cancel(mPendingIntent);
                }

                Intent intent = new Intent(ACTION_LOC_ALARM);
                intent.setPackage("com.android.nfc");
                intent.putExtra(EXTRA_SCENE, scene);

                mHandler.removeMessages(i);
                mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY_CHECK_ADD_GPS_REQUEST * 15, mPendingIntent);
            }
        }
    }

    /**
     * Requests only providers that are currently enabled and only with fine or coarse permission,
     * otherwise it just logs. Both providers use a 1000 ms minimum interval and 0 m minimum
     * distance. Only GPS requests are counted by RequestFrequencyRecorder.
     */
    public void requestGpsOrNetworkUpdate(String provider) {
        List<String> providerList = mLocationManager.getProviders(true);
        if (!providerList.contains(provider)) {
            Log.e(TAG, "requestGpsOrNetworkUpdate : " + provider + " is invalid");
            return;
        }
        if ((mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
            Log.e(TAG, "current is not allow get location");
            return;
        }

        if (NfcService.DBG) {
            Log.d(TAG, "requestGpsOrNetworkUpdate, requestType = " + provider);
        }
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener, Looper.getMainLooper());
            mIsRequestLocation = true;
            RequestFrequencyRecorder.getInstance().requestCountAndUpload(LocationManager.GPS_PROVIDER, mOplusLocationManager.mAlarm.getScreenState());
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mLocationListener, Looper.getMainLooper());
            mIsRequestLocation = true;
        }
    }

    /**
     * The center is remembered with its time only when one exists. When isOneFp is true, updates
     * stop and the lists are cleared. Otherwise collection continues and later calls average over
     * more fixes.
     */
    public LocationInfo handleGetCenterAndReportLoc(boolean isOneFp) {
        LocationInfo validLocation = getBestCenterLocationInfo();
        if (null != validLocation) {
            mLastValidLocTime = System.currentTimeMillis();
            mLastValidLocation = validLocation;
        }

        if (isOneFp) {
            mRequestType = 0;
            removeAndInitLocationRequest();
        }
        return validLocation;
    }

    public LocationInfo getLastValidLocation() {
        return mLastValidLocation;
    }

    /**
     * Returns {latitude, longitude, accuracy} of the last center, or null before any center was
     * produced.
     */
    public double[] getLastLocationInfo() {
        if (null != mLastValidLocation) {
            return new double[] {
                    mLastValidLocation.mLatitude,
                    mLastValidLocation.mLongitude,
                    mLastValidLocation.mAccuracy};
        } else {
            return null;
        }
    }

    public long getLastValidLocTime() {
        return mLastValidLocTime;
    }

    /**
     * Checks every stored fingerprint with a non-wallet GPS center; Location.distanceBetween gives
     * metres, so a match is within 30 m with the same AID. aid must not be null once such a
     * fingerprint exists. A match whose stored accuracy (gps[2]) is no better than the new center
     * and which was last updated at least two hours ago is moved to the new center in memory,
     * geofence and database. The last match in iteration order is returned.
     */
    public OplusFingerprint hasSimilarFpByLocation(LocationInfo center, String aid) {
        long currentTime = System.currentTimeMillis();
        if (center == null) {
            return null;
        }

        OplusFingerprint similarFingerprint = null;
        for (OplusFingerprint fp : mOplusLocationManager.mAllCollectedFps.values()) {
            if (fp.getGps() != null && !fp.isGpsFromWallet()) {
                float[] results = new float[3];
                Location.distanceBetween(center.mLatitude, center.mLongitude, fp.getGps()[0],
                        fp.getGps()[1], results);
                float distance = results[0];
                // filter fp by center dis and aid
                if (distance <= VALID_ACCURACY && aid.equals(fp.getAid())) {
                    // find older fp
                    if (center.mAccuracy <= fp.getGps()[2] && (System.currentTimeMillis() - fp.getLastUpdateTime()) >= LOCATION_UPDATE_TIME) {
                        Log.i(TAG, "hasSimilarFpByLocation, is similar with old gps Fp, and AID is same, update it.");
                        // center
                        double[] locationInfo = new double[] { center.mLatitude, center.mLongitude, center.mAccuracy };
                        fp.setGps(locationInfo);
                        int fpId = fp.getFpId();
                        mOplusLocationManager.mGeofenceHandler.updateGeofenceCenter(fpId, locationInfo);
                        fp.setLastUpdateTime(currentTime);
                        DatabaseImpl.getInstance().updateFpGpsCenter(fpId, locationInfo);
                        DatabaseImpl.getInstance().updateLastTime(fp);
                    }
                    similarFingerprint = fp;
                }
            }
        }

        return similarFingerprint;
    }

    /**
     * Resets collection state only; it does not unregister the listener, so a caller that also
     * needs updates stopped uses removeAndInitLocationRequest.
     */
    private void initLocationParams() {
        mAllValidLocations.clear();
        mAllInvalidLocations.clear();
        mPreviousLocation = null;
        mPreviousLocCount = 0;
        mIsRequestLocation = false;
    }

    private void removeAndInitLocationRequest() {
        if (mIsRequestLocation) {
            mLocationManager.removeUpdates(mLocationListener);
            mIsRequestLocation = false;
        }
        initLocationParams();
    }

    /**
     * Fixes rejected by checkLocationValid are discarded. For alarm and other-scene requests, two
     * precise fixes replace a pending timeout message 11 with an immediate one, so the result is
     * handled early. Collect-fp requests always wait for the timeout.
     */
    private void checkLocationAndReport(Location location) {
        if (checkLocationValid(location)) {
            if (location.getAccuracy() <= VALID_ACCURACY) {
                mAllValidLocations.add(location);
            } else {
                mAllInvalidLocations.add(location);
            }

            if ((REQUEST_TYPE_ALARM == mRequestType ||
                    REQUEST_TYPE_OTHER_SCENE == mRequestType) &&
                    mIsRequestLocation && mAllValidLocations.size() >= LOCATION_COUNT_FOR_CHECK_LOCATION) {
                Log.i(TAG, "checkLocationAndReport done, valid count = " + mAllValidLocations.size());
                // enough valid locations, fire the pending timeout check now
                if (mHandler.hasMessages(11)) {
                    mHandler.removeMessages(11);
                    mHandler.sendEmptyMessage(11);
                }
            }
        }
    }

    /**
     * Uses the asynchronous Geocoder call with a Chinese locale and at most one result; the answer
     * arrives in mGencoderListener.
     */
    public void gencoderLocation(Location location) {
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            Geocoder gc = new Geocoder(mContext, Locale.CHINESE);
            gc.getFromLocation(latitude, longitude, 1, mGencoderListener);
        }
    }

    /**
     * For each address whose locality is in the city table, the code is compared with the stored
     * one. On a change, code, name and update time are each committed, and the bus card is
     * re-chosen if smart switching is enabled. Unknown localities are ignored.
     */
    private Geocoder.GeocodeListener mGencoderListener = new Geocoder.GeocodeListener() {
        @SuppressLint("Override")
        @Override
        public void onGeocode(List<Address> addresses) {
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (mCityCodeMap.containsKey(address.getLocality())) {
                    String oldCityName = mOplusLocationManager.mPrefs.getString(CITY_NAME, "");
                    String cityName = address.getLocality();
                    String cityCode = mCityCodeMap.get(address.getLocality());
                    String currentCode = mOplusLocationManager.mPrefs.getString(CITY_CODE, "");
                    if (!currentCode.equals(cityCode)) {
                        Log.i(TAG, "city code changed, from " + currentCode + " to " + cityCode +
                                ", city name from " + oldCityName + " to " + cityName);
                        long now = System.currentTimeMillis();
                        mOplusLocationManager.mPrefsEditor.putString(CITY_CODE,
                                cityCode).commit();
                        mOplusLocationManager.mPrefsEditor.putString(CITY_NAME,
                                cityName).commit();
                        mOplusLocationManager.mPrefsEditor.putLong(UPDATE_CITY_CODE_TIME, now).commit();
                        if (RealTimeSwitchCardManager.getInstance().isSmartSwitchCardEnabled()) {
                            Log.i(TAG, "city code changed, change bus card by city code.");
                            AidSwitchManager.getInstance().notifySmartSwitchToBuscard("switchBySmartPre", "city_changed");
                        }
                    } else {
                        Log.i(TAG, "city code NOT changed.");
                    }
                }
            }
        }
    };

    /**
     * Precise fixes are averaged: mean latitude, longitude and accuracy, with accuracy rounded to
     * three decimals. Example: accuracies 10 and 15.5555 give 12.77775, round(12777.75) = 12778,
     * so 12.778. Without precise fixes the imprecise fix with the smallest accuracy is used, and
     * with no fixes the result is null.
     */
    private LocationInfo getBestCenterLocationInfo() {
        if (mAllValidLocations.size() > 0) {
            double latitude = 0.0;
            double longitude = 0.0;
            float accuracy = 0.0f;
            for (int i = 0; i < mAllValidLocations.size(); i++) {
                Location location = mAllValidLocations.get(i);
                latitude += location.getLatitude();
                longitude += location.getLongitude();
                accuracy += location.getAccuracy();
            }

            latitude = latitude / mAllValidLocations.size();
            longitude = longitude / mAllValidLocations.size();
            accuracy = accuracy / mAllValidLocations.size();
            // cut 3 digital
            accuracy = (float) Math.round(accuracy * THOUSAND) / THOUSAND;

            if (NfcService.DBG) {
                Log.d(TAG, "getBestCenterLocationInfo, mAllValidLocations.size = " + mAllValidLocations.size() + ", accuracy = " + accuracy);
            }

            return new LocationInfo(latitude, longitude, accuracy);
        } else if (mAllInvalidLocations.size() > 0) {
            // Sentinel larger than any expected accuracy, so the first imprecise fix always
            // replaces it.
            float minAccuracy = 999999;
            double latitude = 0.0;
            double longitude = 0.0;
            for (int i = 0; i < mAllInvalidLocations.size(); i++) {
                if (mAllInvalidLocations.get(i).getAccuracy() < minAccuracy) {
                    minAccuracy = mAllInvalidLocations.get(i).getAccuracy();
                    latitude = mAllInvalidLocations.get(i).getLatitude();
                    longitude = mAllInvalidLocations.get(i).getLongitude();
                }
            }
            minAccuracy = (float) Math.round(minAccuracy * THOUSAND) / THOUSAND;

            if (NfcService.DBG) {
                Log.d(TAG, "getBestCenterLocationInfo, mAllInvalidLocations.size = " + mAllInvalidLocations.size() + ", accuracy = " + minAccuracy);
            }

            return new LocationInfo(latitude, longitude, minAccuracy);
        } else {
            return null;
        }
    }

    /**
     * Only positive latitude and longitude are accepted. With an anchor whose accuracy is
     * positive, a fix farther from it than 30 m times the count is rejected. Example: count 2
     * allows up to 60 m. Every fix increments the count, and a fix with accuracy of at most 30
     * becomes the new anchor and resets the count to 0. Without an anchor any positive fix passes.
     */
    private boolean checkLocationValid(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        if (latitude <= 0 || longitude <= 0) {
            Log.i(TAG, "location is invalid, not use");
            mPreviousLocCount++;
            return false;
        }

        float[] results = new float[3];
        if (null != mPreviousLocation && mPreviousLocation.getAccuracy() > 0) {
            Location.distanceBetween(latitude, longitude, mPreviousLocation.getLatitude(),
                    mPreviousLocation.getLongitude(), results);

            float distance = results[0];

            if (distance > VALID_ACCURACY * mPreviousLocCount) {
                mPreviousLocCount++;
                return false;
            }
        }

        mPreviousLocCount++;
        if (location.getAccuracy() <= VALID_ACCURACY) {
            mPreviousLocation = location;
            mPreviousLocCount = 0;
        }
        return true;
    }
}
