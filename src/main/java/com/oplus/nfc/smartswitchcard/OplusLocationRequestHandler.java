/*
 * Collects GPS and network location fixes for a fixed window on a dedicated handler thread and
 * reports one position to the manager passed to the constructor. requestLocationInfoByType posts a
 * request, and getLocationInfoByType then tears down any earlier session, resets the shared state,
 * registers listeners and schedules a report message and a teardown message. Each fix is filtered
 * by checkLocation and sorted into an accurate list or a rough list, and getBestCenterLocationInfo
 * later reduces those lists to one result. A GNSS status callback judges indoor or outdoor from
 * signal strength and swaps the GPS and network listeners. The first fix of a session is
 * reverse-geocoded, and its locality is looked up in a city-code table read from an asset XML and
 * kept in SharedPreferences.
 */
package com.oplus.nfc.smartswitchcard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.android.nfc.NfcService;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OplusLocationRequestHandler {

    private static final String TAG = "OplusLocationRequestHandler";
    private static final boolean DBG = NfcService.DBG;

    /**
     * Set to null by removeLocationInfoRequest and fetched again by initCollectDoorLocation, so it
     * is only usable between those two calls.
     */
    private LocationManager mLocationManager;
    private TelephonyManager mTelephonyManager;
    private Context mContext;

    /**
     * Overwritten by each requestGpsOrNetworkUpdate call; after a session starts it holds
     * NETWORK_PROVIDER, because that provider is requested second. changeIndoorLocation requests
     * updates on this value.
     */
    private String locationProvider = LocationManager.GPS_PROVIDER;
    private Handler mHandler = null;
    /**
     * Handler message codes, handled in init; MSG_REQUEST_LOC_UPDATE carries the session kind in
     * arg1.
     */
    private static final int MSG_REQUEST_LOC_UPDATE = 1;
    private static final int MSG_REMOVE_LOC_UPDATE = 2;
    private static final int MSG_REPORT_INFO_DATA = 3;
    private static final int MSG_REPORT_TIMEOUT_CITYINFO = 4;
    /**
     * Means a GNSS callback registration is pending: initCollectDoorLocation sets it, and
     * registerGnssStatus clears it once the callback is registered.
     */
    private boolean mIsGnssStatusCallbackReg = false;
    /**
     * Track which listener currently has updates requested; changeIndoorLocation and
     * changeOutdoorLocation read them to avoid removing or adding a listener twice.
     */
    private boolean isRequestGpsLocation = false;
    private boolean isRequestNetworkLocation = false;
    private boolean isAllowGetLocation = false;

    private double mLastSendLocAcc = Double.MAX_VALUE;
    private List<Location> mRcvdLocations = new ArrayList<>();
    private boolean isRequestTimeout = false;
    /**
     * Counts fixes from both listeners since the session began; the fix that makes it 1 is sent to
     * the geocoder.
     */
    private int mRequestLocationCnt = 0;
    private int mCurSatellites = 0;
    private int mDoorState = 0;
    private int mUsedSatellites = 0;
    private int mOutUsedSatellites = 0;

    /**
     * Counts consecutive GNSS reports that look outdoor or indoor; a report that does not match
     * the condition sets the count back to 0.
     */
    private int mOutdoorSateliteCnt = 0;
    private int mIndoorSateliteCnt = 0;
    private long mLastSateliteRcvdTime = 0;
    private boolean mIsGpsEnabled = false;
    /**
     * 1800 * 1000 ms is 30 minutes; resetSatelliteStatusCounter uses one 120th of it, 15,000 ms.
     */
    private static final long INTERVAL_TIMES = 1800 * 1000;

    /**
     * Optional prefix for each line of the satellite text built in gnssCallback;
     * removeLocationInfoRequest sets it back to empty.
     */
    private String mDoorLocation = "";
    private String CHINA_CITY_CODE = "china_city_code.xml";
    private SharedPreferences mCityCodePrefs;
    private SharedPreferences.Editor mCityCodePrefsEditor;
    private static final String CITY_CODE = "cityCode";
    private static final String CITY_NAME = "cityName";
    private static final String MSG_CITY_CODE_INFO = "cityCodeInfo";
    private static final String PREVIOUS_CITY_CODE_TIME = "cityCode_time";
    /**
     * Session kinds for getLocationInfoByType; they arrive as the tryCount argument of
     * requestLocationInfoByType, carried in arg1.
     */
    private static final int GET_FINGER_LOCATION_INFO = 50;
    private static final int CHECK_LOCATION_INFO = 51;
    private static final int GENFENCE_EVENT_GET_LOCATION_INFO = 52;
    /**
     * Maps a city name to its code; loadConfig keeps the first code it reads for each name.
     */
    private HashMap<String,String> mcityMap = new HashMap<>();

    private OplusLocationManager moplusLocationManager = null;
    /**
     * Accepted GPS fixes with accuracy under 30 m go to the valid list. Every other accepted fix
     * goes to the invalid list: GPS fixes of 30 m or more and all network fixes.
     */
    private ArrayList<Location> mallLocationDataValid = new ArrayList<Location>();
    private ArrayList<Location> mallLocationDataInValid = new ArrayList<Location>();
    /**
     * Anchor for the jump check in checkLocation: the last accepted fix with accuracy under 30 m,
     * or null until one arrives.
     */
    private Location mpreviousLocation = null;
    private Location mlocation;
    /**
     * Number of fixes seen since the anchor was set; checkLocation allows 30 m of distance per fix
     * counted.
     */
    private int mpreviousLocationCount = 0;

    /**
     *监听GPS定位状态及信息
     */
    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        // Counts satellites whose Cn0 is above 15 dB-Hz and above 20 dB-Hz. It treats 5 or fewer
        // above 15 as an indoor sign and 8 or more above 20 as an outdoor sign. After 5 indoor
        // reports in a row it switches to network updates, and after 2 outdoor reports in a row it
        // switches to GPS updates.
        @SuppressLint("SimpleDateFormat")
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // A null status is logged and ignored, so the counters keep their values.
            if (status == null) {
                Log.e(TAG, "onSatelliteStatusChanged: satellites = 0");
                return;
            }

            int accurateCount = 0;
            int outstandardCount = 0;
            mCurSatellites = status.getSatelliteCount();
            String timetamp = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis()));
            StringBuffer infoString = new StringBuffer();
            if (!TextUtils.isEmpty(mDoorLocation)) {
                infoString.append(mDoorLocation + " ");
            }
            infoString.append(timetamp + " " + mCurSatellites + " Cn0");

            // A satellite above 20 dB-Hz counts toward both totals. For example, Cn0 values 12, 18
            // and 25 give accurateCount 2 and outstandardCount 1.
            for (int index = 0; index < mCurSatellites; index++) {
                if (status.getCn0DbHz(index) > 15.0F) {
                    accurateCount++;
                }
                if (status.getCn0DbHz(index) > 20.0F) {
                    outstandardCount++;
                }
                infoString.append(" " + status.getCn0DbHz(index));
            }
            Log.e(TAG, "onSatelliteStatusChanged: CN0 > 15 count:" + accurateCount
                    + ",CN0 > 20 count:" + outstandardCount);
            // Elevation and azimuth lines are added to the text only while GPS updates are
            // requested.
            if (isRequestGpsLocation) {
                infoString.append("\r\n");
                if (!TextUtils.isEmpty(mDoorLocation)) {
                    infoString.append(mDoorLocation + " ");
                }
                infoString.append(timetamp + " " + mCurSatellites + " ElevationDegrees");
                for (int index = 0; index < mCurSatellites; index++) {
                    infoString.append(" " + status.getElevationDegrees(index));
                }
                infoString.append("\r\n");
                if (!TextUtils.isEmpty(mDoorLocation)) {
                    infoString.append(mDoorLocation + " ");
                }
                infoString.append(timetamp + " " + mCurSatellites + " AzimuthDegrees");
                for (int index = 0; index < mCurSatellites; index++) {
                    infoString.append(" " + status.getAzimuthDegrees(index));
                }
                infoString.append("\r\n");
            }
            mUsedSatellites= accurateCount;
            mOutUsedSatellites = outstandardCount;
            // This must run before the counters are raised: if the previous report came more than
            // 15 s ago, both streaks restart from 0.
            resetSatelliteStatusCounter();
            // At most 5 satellites above 15 dB-Hz also means at most 5 above 20, so a single
            // report can never raise both counters.
            if (mUsedSatellites <= 5) {
                Log.e(TAG, "onSatelliteStatusChanged: status>>>indoor ++");
                inDoorCount();
            } else {
                mIndoorSateliteCnt = 0;
            }
            if (mOutUsedSatellites >= 8) {
                Log.e(TAG, "onSatelliteStatusChanged: status>>>outdoor ++");
                outDoorCount();
            } else {
                mOutdoorSateliteCnt = 0;
            }
            // The time is stored after the staleness check, so that check always compares against
            // the report before this one.
            mLastSateliteRcvdTime = System.currentTimeMillis();
            if (mDoorState == CURRENT_GPS_STATUS_INDOOR) {
                Log.e(TAG,"onSatelliteStatusChanged: current is indoor");
            } else if (mDoorState == CURRENT_GPS_STATUS_OUTDOOR) {
                Log.e(TAG,"onSatelliteStatusChanged: current is outdoor");
            } else {
                Log.e(TAG,"onSatelliteStatusChanged: current is unknown");
            }
            // inDoorCount post-increments, so the fifth weak report in a row brings the count to 5
            // and causes the switch. The indoor test runs first, and each branch fires only when
            // the state actually changes.
            if (mDoorState != CURRENT_GPS_STATUS_INDOOR && mIndoorSateliteCnt >= 5) {
                mDoorState = CURRENT_GPS_STATUS_INDOOR;
                Log.e(TAG, "onSatelliteStatusChanged: change is indoor");
                changeIndoorLocation();
            } else if (mDoorState != CURRENT_GPS_STATUS_OUTDOOR && mOutdoorSateliteCnt >= 2) {
                mDoorState = CURRENT_GPS_STATUS_OUTDOOR;
                mIndoorSateliteCnt = 0;
                Log.e(TAG, "onSatelliteStatusChanged: current outdoor");
                changeOutdoorLocation();
            }
        }
    };

    /**
     * mDoorState is 0 for unknown, and these two values mark indoor and outdoor.
     */
    private int CURRENT_GPS_STATUS_INDOOR = 2;
    private int CURRENT_GPS_STATUS_OUTDOOR = 3;
    /**
     * Set by the geocode listener when the looked-up city code differs from the stored one; the
     * timeout report copies it into the result.
     */
    private boolean mCityCodeIsChange = false;

    /**
     * Registers the provider-change receiver, reads the current GPS switch state, opens the
     * city-code preferences, starts the handler thread in init and loads the city table. The
     * handler must exist before any request is posted.
     */
    public OplusLocationRequestHandler(Context context, OplusLocationManager API) {
        mContext = context;
        moplusLocationManager = API;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mTelephonyManager = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // The receiver keeps mIsGpsEnabled current, and requestLocationInfoByType refuses to start
        // a session while it is false.
        mContext.registerReceiver(new GpsStatusReceiver(), intentFilter);
        isGpsEnabled(mContext);
        mCityCodePrefs = mContext.getSharedPreferences(MSG_CITY_CODE_INFO, Context.MODE_PRIVATE);
        mCityCodePrefsEditor = mCityCodePrefs.edit();
        init();
        loadConfig();
    }

    /**
     * 判断GPS是否开启，结果保存在 mIsGpsEnabled
     */
    public void isGpsEnabled(Context context) {
        // Stores the answer in mIsGpsEnabled instead of returning it; this class reads only that
        // field.
        LocationManager locationManager= (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mIsGpsEnabled= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Creates the thread that runs every session message, so starting, reporting and tearing down
     * a session all happen in order on one looper.
     */
    protected void init(){
        HandlerThread locationThread = new HandlerThread("oplus_nfc_location_request");
        locationThread.start();

        mHandler = new Handler(locationThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any what value other than the four codes throws IllegalStateException out of
                // handleMessage.
                switch (msg.what) {
                // arg1 is the session kind (50, 51 or 52) and arg2 is the requested time, narrowed
                // to int.
                case MSG_REQUEST_LOC_UPDATE:
                    getLocationInfoByType(msg.arg1, msg.arg2);
                    break;
                case MSG_REMOVE_LOC_UPDATE:
                    // mRequestType is cleared before teardown; this is what lets
                    // requestLocationInfoByType accept the kinds it blocks while a session is
                    // active.
                    mRequestType = "";
                    removeLocationInfoRequest();
                    break;
                case MSG_REPORT_INFO_DATA:
                    sendLocationBack();
                    break;
                case MSG_REPORT_TIMEOUT_CITYINFO:
                    Log.e(TAG, "MSG_REPORT_TIMEOUT_CITYINFO sendback location when timeout");
                    // Used by the check and geofence-event sessions. The result is stamped with
                    // the city-change flag and the stored city code before it is sent.
                    LocationInfo mlocationInfo = getBestCenterLocationInfo();
                    if (mlocationInfo != null) {
                        Log.e(TAG, "MSG_REPORT_TIMEOUT_CITYINFO sendback mlocationInfo is not null");
                        try {
                            mlocationInfo.setCityCodeIsChange(mCityCodeIsChange);
                            mlocationInfo.setCitycode(mCityCodePrefs.getString(CITY_CODE,""));
                            moplusLocationManager.sendLocationBack(mlocationInfo,mRequestType);
                            Log.e(TAG, "MSG_REPORT_TIMEOUT_CITYINFO sendback mlocationInfo is success");
                        } catch (Exception e) {
                            if (mlocationInfo != null) {
                                Log.e(TAG, "MSG_REPORT_TIMEOUT_CITYINFO sendback mlocationInfo is success");
                                moplusLocationManager.sendLocationBack(mlocationInfo,mRequestType);
                            }
                        }
                    } else {
                        Log.e(TAG, "timeout upload location inform");
                    }
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + msg.what);
                }
                super.handleMessage(msg);
            }
        };

        // Checked once, when the object is built; getLocationInfoByType checks the permission
        // again for each session.
        if (ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            isAllowGetLocation = false;
        } else {
            isAllowGetLocation = true;
        }
    }

    /**
     * Reads the asset as <rule cityname=... citycode=...> elements under the root element. If
     * anything fails, the error is logged and the map keeps whatever was added before the failure.
     * With an empty map, no geocoded locality matches.
     */
    private void loadConfig(){

        try (InputStream inputStream = mContext.getAssets().open(CHINA_CITY_CODE)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(inputStream);
            Element root = document.getDocumentElement();
            NodeList ruleList = root.getElementsByTagName("rule");
            int iSum = ruleList.getLength();
            for (int i = 0; i < iSum; i++) {
                Element rule = (Element)ruleList.item(i);
                String cityName = rule.getAttribute("cityname");
                String cityCode = rule.getAttribute("citycode");
                String _cityCode = mcityMap.get(cityName);
                // For a duplicate city name the first code read is kept.
                if(!mcityMap.containsKey(cityName)){
                    mcityMap.put(cityName,cityCode);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "parseXml failed, " + e.getLocalizedMessage());
        }

    }

    /**
     * Resets all per-session state and creates fresh listeners. It must run after
     * removeLocationInfoRequest, which sets mLocationManager to null; that is why the manager is
     * fetched again at the end.
     */
    private void initCollectDoorLocation(){
        Log.i(TAG, "initCollectDoorLocation");
        // Both request flags are set here, and the GNSS registration is marked pending for
        // registerGnssStatus.
        isRequestGpsLocation = true;
        mIsGnssStatusCallbackReg = true;
        mDoorState = 0;
        mRequestLocationCnt = 0;
        isRequestNetworkLocation = true;
        isRequestTimeout = false;
        mOutdoorSateliteCnt = 0;
        mIndoorSateliteCnt = 0;
        mRcvdLocations.clear();
        mLastSendLocAcc = Double.MAX_VALUE;
        mallLocationDataValid.clear();
        mallLocationDataInValid.clear();
        mpreviousLocation = null;
        mpreviousLocationCount = 0;
        mCityCodeIsChange = false;
        mStartCheckLocGetLoc = false;
        initGPSLocationListener();
        initNetworkLocationListener();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Mirror of initCollectDoorLocation: clears the session lists, counters and flags, and marks
     * no listener as requested.
     */
    private void removeCollectDoorLocation(){
        Log.i(TAG, "removeCollectDoorLocation ");
        isRequestGpsLocation = false;
        mIsGnssStatusCallbackReg = false;
        mDoorState = 0;
        mRequestLocationCnt = 0;
        isRequestNetworkLocation = false;
        isRequestTimeout = false;
        mOutdoorSateliteCnt = 0;
        mIndoorSateliteCnt = 0;
        mRcvdLocations.clear();
        mallLocationDataValid.clear();
        mallLocationDataInValid.clear();
        mpreviousLocation = null;
        mpreviousLocationCount = 0;
        mCityCodeIsChange = false;
        mStartCheckLocGetLoc = false;
        mLastSendLocAcc = 0.0;
    }

    /**
     * Stops both listeners and the GNSS callback, then resets the session state. Each listener is
     * set to null after removal, so calling this again skips that listener.
     */
    private void removeLocationInfoRequest(){
        Log.i(TAG,"removeLocationInfoRequest");
        mDoorLocation = "";
        if(mGpsLocationListener != null){
            mLocationManager.removeUpdates(mGpsLocationListener);
            mGpsLocationListener = null;
        }
        if(mNetworkLocationistener != null){
            mLocationManager.removeUpdates(mNetworkLocationistener);
            mNetworkLocationistener = null;
        }
        if(mLocationManager != null){
            mLocationManager.unregisterGnssStatusCallback(gnssCallback);
            mLocationManager = null;
        }
        removeCollectDoorLocation();
    }

    private LocationListener mGpsLocationListener = null;

    /**
     * Creates a new GPS listener; each session and each outdoor switch gets its own instance.
     */
    private void initGPSLocationListener(){
        mGpsLocationListener = new LocationListener(){
            @Override
            public void onLocationChanged(Location location) {
                mRequestLocationCnt++;
                if(mRequestLocationCnt == 1){
                    // Only the first fix of a session, from either listener, is geocoded.
                    gencoderLocation(location);
                }
                if(checkLocation(location)){

                    if(location.getAccuracy() < 30){
                        mallLocationDataValid.add(location);
                    } else {
                        Log.e(TAG,"GPS Location is rough location accuracy" + location.getAccuracy());
                        mallLocationDataInValid.add(location);
                    }
                    Log.e(TAG,"GPS Location is accuracy location");
                    // A checkGenfenceInfo session finishes early once 3 accepted fixes are stored.
                    // For example, the third accepted fix makes locationCount 3, which is greater
                    // than 2.
                    if(mRequestType.equals("checkGenfenceInfo")){
                        int locationCount = mallLocationDataInValid.size() + mallLocationDataValid.size();
                        if(locationCount > 2){
                            Log.e(TAG,"GPS Location checkGenfenceInfo is inval location locationCount" +
                                    String.valueOf(locationCount));
                            Log.e(TAG,"GPS checkGenfenceInfo requestTime  " + String.valueOf(
                                    System.currentTimeMillis() - mCheckLocationStartTime));
                            // A pending timeout report is replaced by one sent now. Teardown is
                            // posted 50 ms later so that the report reads the lists before they
                            // are cleared.
                            mHandler.removeMessages(MSG_REMOVE_LOC_UPDATE);
                            if(mHandler.hasMessages(MSG_REPORT_TIMEOUT_CITYINFO)) {
                                mHandler.removeMessages(MSG_REPORT_TIMEOUT_CITYINFO);
                                mHandler.sendMessage(Message.obtain(mHandler, MSG_REPORT_TIMEOUT_CITYINFO));
                            }
                            mHandler.sendMessageDelayed(
                                    Message.obtain(mHandler, MSG_REMOVE_LOC_UPDATE), 50L);
                        }
                    }
                } else {
                    Log.e(TAG, "GPS Location is invalid");
                }
            }
        };
    }

    private LocationListener mNetworkLocationistener = null;
    /**
     * Creates a new network listener, following the same steps as the GPS listener.
     */
    private void initNetworkLocationListener(){

        mNetworkLocationistener = new LocationListener(){
            @Override
            public void onLocationChanged(Location location) {
                mRequestLocationCnt++;
                if(mRequestLocationCnt == 1){
                    gencoderLocation(location);
                }
                if(checkLocation(location)){

                    Log.e(TAG, "Network Location is rough location accuracy" + location.getAccuracy());
                    // Every accepted network fix goes to the invalid list whatever its accuracy,
                    // so network fixes are used only when no accurate GPS fix exists.
                    mallLocationDataInValid.add(location);
                    Log.e(TAG, "Network Location is accuracy location");
                    if(mRequestType.equals("checkGenfenceInfo")){
                        int locationCount = mallLocationDataInValid.size() + mallLocationDataValid.size();
                        if(locationCount > 2){
                            Log.e(TAG,"Network Location checkGenfenceInfo is inval location locationCount" +
                                    String.valueOf(locationCount));
                            Log.e(TAG,"NetWork checkGenfenceInfo requestTime  " +
                                    String.valueOf(System.currentTimeMillis() - mCheckLocationStartTime));

                            mHandler.removeMessages(MSG_REMOVE_LOC_UPDATE);
                            if(mHandler.hasMessages(MSG_REPORT_TIMEOUT_CITYINFO)){
                                mHandler.removeMessages(MSG_REPORT_TIMEOUT_CITYINFO);
                                mHandler.sendMessage(Message.obtain(mHandler, MSG_REPORT_TIMEOUT_CITYINFO));
                            }
                            mHandler.sendMessageDelayed(
                                    Message.obtain(mHandler, MSG_REMOVE_LOC_UPDATE), 50L);
                        }
                    }

                } else {
                    Log.e(TAG, "Network Location is invalid");
                }
            }
        };
    }

    /**
     * Registers the GNSS callback only when initCollectDoorLocation marked a registration as
     * pending, then clears the mark so that a repeat call does not register again. A missing
     * permission returns with the mark still set. IllegalArgumentException is logged and
     * SecurityException is ignored.
     */
    public void registerGnssStatus() {

        if (mIsGnssStatusCallbackReg) {
            try {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    mLocationManager.registerGnssStatusCallback(gnssCallback, null);
                    mIsGnssStatusCallbackReg = false;
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "registerGnssStatus: IllegalArgumentException");
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Post-increment: returns the old count; callers ignore the result.
     */
    int inDoorCount(){
        return mIndoorSateliteCnt++;
    }
    int outDoorCount(){
        return mOutdoorSateliteCnt++;
    }

    /**
     * 室内网络定位 remove GPS update
     */
    public void changeIndoorLocation(){
        // Runs when gnssCallback decides the device is indoors. It drops GPS updates and requests
        // network-listener updates every 1000 ms with no minimum distance, unless network updates
        // are already flagged as requested.
        Log.e(TAG, "changeOutdoorLocation remove GPS request,add Network request");
        if(isRequestGpsLocation){
            mLocationManager.removeUpdates(mGpsLocationListener);
            mGpsLocationListener = null;
            isRequestGpsLocation = false;
            Log.e(TAG,"GPS Location is remove");
        }
        // Network updates are normally requested from the start of a session, so this branch runs
        // only after changeOutdoorLocation has removed them.
        if(!isRequestNetworkLocation){
            initNetworkLocationListener();
            if(mLocationManager != null && mNetworkLocationistener != null){
                mLocationManager.requestLocationUpdates(locationProvider, 1000,
                        0, mNetworkLocationistener);
                isRequestNetworkLocation = true;
                Log.e(TAG,"Network Location is request");
            }
        } else {
            Log.e(TAG,"Network Location is already");
        }
    }

    /**
     * 室外GPS定位 remove NetWork update
     */
    public void changeOutdoorLocation(){
        // Runs when gnssCallback decides the device is outdoors. It drops network updates and
        // requests GPS updates every 1000 ms, unless GPS updates are already flagged as requested.
        Log.e(TAG, "changeOutdoorLocation remove NetWork request,add GPS request");
        if(isRequestNetworkLocation){
            mLocationManager.removeUpdates(mNetworkLocationistener);
            mNetworkLocationistener = null;
            isRequestNetworkLocation = false;
            Log.e(TAG,"Network Location is remove");
        }
        if(!isRequestGpsLocation){
            initGPSLocationListener();
            if(mLocationManager != null && mGpsLocationListener != null){
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000,
                        0, mGpsLocationListener);
                isRequestGpsLocation = true;
                Log.e(TAG,"GPS Location is request");
            }
        } else {
            Log.e(TAG,"GPS Location is already");
        }
    }

    /**
     * Requests updates only when the provider appears in getProviders(true), the list of enabled
     * providers. If the provider is disabled or does not match a branch, nothing is requested and
     * the request flag keeps its earlier value.
     */
    private void requestGpsOrNetworkUpdate(long minTime, String provider) {
        if (mLocationManager != null) {
            locationProvider = provider;
            if (mLocationManager.
                    getProviders(true).contains(provider) && provider.equals(LocationManager.GPS_PROVIDER)
                    && mGpsLocationListener != null
            ) {
                mLocationManager.requestLocationUpdates(locationProvider, minTime,
                        0, mGpsLocationListener);
                isRequestGpsLocation = true;
            } else if (mLocationManager.getProviders(true).contains(provider) && provider.equals(LocationManager.NETWORK_PROVIDER)
                    && mGpsLocationListener != null) {
                mLocationManager.requestLocationUpdates(locationProvider, minTime,
                        0, mNetworkLocationistener);
                isRequestNetworkLocation = true;
            } else {
                Log.e(TAG, "requestGpsOrNetworkUpdate:" + provider + "is invalid");
            }
        }
    }

    private boolean mStartCheckLocGetLoc = false;
    Geocoder.GeocodeListener mGencoderListener = new Geocoder.GeocodeListener(){
        @Override
        public void onGeocode(List<Address> addressess) {

            // Handles each returned address whose locality is a key in mcityMap. When its code
            // differs from the stored one, it stores the code, the name and the current time, and
            // sets mCityCodeIsChange. When the code matches, it clears the flag. An unknown
            // locality leaves the flag as it was.
            for(int i=0; i < addressess.size(); i++){
                Address address = addressess.get(i);
                if(mcityMap.containsKey(address.getLocality())){
                    String addressname = address.getLocality();
                    String addressCode = mcityMap.get(address.getLocality());
                    String previousCityCode = mCityCodePrefs.getString(CITY_CODE,"");
                    Log.i(TAG, "previousCityCode>>>" + previousCityCode);
                    Log.i(TAG, "previousCityCode>>>" + addressCode);
                    if(!previousCityCode.equals(addressCode)){
                        Log.i(TAG, "city code is change");
                        final long currentTime = System.currentTimeMillis();
                        // Each put is committed on its own, synchronously, so the three values are
                        // written one after another.
                        mCityCodePrefsEditor.putString(CITY_CODE, addressCode).commit();
                        mCityCodePrefsEditor.putString(CITY_NAME, addressname).commit();
                        mCityCodePrefsEditor.putLong(PREVIOUS_CITY_CODE_TIME, currentTime).commit();
                        mCityCodeIsChange = true;
                    } else {
                        Log.i(TAG, "city code is not change");
                        mCityCodeIsChange = false;
                    }
                }else {
                    Log.e(TAG,"location already upload by cache");
                }
            }

        }
    };

    /**
     * Holds the caller's type string for the current session; it is cleared when the session is
     * torn down.
     */
    private String mRequestType = "";
    private boolean mIsGetCityInfo = false;

    /**
     * Uses the Geocoder listener form, with a Chinese locale for the address names, asking for at
     * most 1 result. The reply comes back later through mGencoderListener, so the city flag may be
     * set only after a report has gone out.
     */
    private void gencoderLocation(Location location) {
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            final Geocoder geocoder = new Geocoder(mContext , Locale.CHINESE);
            geocoder.getFromLocation(latitude,longitude,1,mGencoderListener);
            mlocation = location;
            mIsGetCityInfo = true;
        }
    }

    protected void requestLocationInfoByType(String type, int tryCount, long AvailableTime) {
        // While a FingerLocationInfo or GenfenceEventGetLocationInfo session is active, new
        // requests are dropped. Other types may restart a session that is already running.
        if (mRequestType.equals("FingerLocationInfo") ||
                mRequestType.equals("GenfenceEventGetLocationInfo")) {
            return;
        }

        // The type string is stored before the message is posted, so the listeners and reports of
        // the new session see it. tryCount becomes arg1 and selects the session kind.
        if(mIsGpsEnabled){
            mRequestType = type;
            mHandler.sendMessage(
                    Message.obtain(mHandler, MSG_REQUEST_LOC_UPDATE,tryCount,(int)AvailableTime));
        } else {
            Log.e(TAG,"requestLocationInfoByType gps is close");
        }
    }

    private long mCheckLocationStartTime = 0;

    /**
     * Each session kind restarts collection from scratch and removes any timers still pending from
     * an earlier session. The report is scheduled 0.5 to 1 s before teardown, so the lists still
     * hold that session's fixes when they are reduced.
     */
    public void getLocationInfoByType(int type,long requestTime) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "requestLocationInfoByType  getLocationInfoByType not allow get location");
            return;
        }
        switch (type) {
            // Finger session: the report goes out through sendLocationBack at 14 s and teardown
            // follows at 15 s.
            case GET_FINGER_LOCATION_INFO:
                Log.i(TAG,"getLocationInfoByType : GET_FINGER_LOCATION_INFO");
                removeLocationInfoRequest();
                initCollectDoorLocation();
                registerGnssStatus();
                requestGpsOrNetworkUpdate(1000L,
                                LocationManager.GPS_PROVIDER);
                requestGpsOrNetworkUpdate(1000L,
                                LocationManager.NETWORK_PROVIDER);
                mHandler.removeMessages(MSG_REMOVE_LOC_UPDATE);
                mHandler.removeMessages(MSG_REPORT_INFO_DATA);
                mHandler.removeMessages(MSG_REPORT_TIMEOUT_CITYINFO);
                mHandler.sendMessageDelayed(Message.obtain(mHandler,
                        MSG_REPORT_INFO_DATA), 14000L);
                mHandler.sendMessageDelayed(Message.obtain(mHandler,
                        MSG_REMOVE_LOC_UPDATE), 15000L);
                break;
            // Check session: the start time is only used to log how long an early finish took. The
            // timeout report comes at 14 s and teardown at 15 s, unless the listeners finish
            // early.
            case CHECK_LOCATION_INFO:
                Log.i(TAG,"getLocationInfoByType : CHECK_LOCATION_INFO");
                mCheckLocationStartTime = System.currentTimeMillis();
                removeLocationInfoRequest();
                initCollectDoorLocation();
                registerGnssStatus();
                requestGpsOrNetworkUpdate(1000L,
                        LocationManager.GPS_PROVIDER);
                requestGpsOrNetworkUpdate(1000L,
                        LocationManager.NETWORK_PROVIDER);
                mHandler.removeMessages(MSG_REMOVE_LOC_UPDATE);
                mHandler.removeMessages(MSG_REPORT_TIMEOUT_CITYINFO);
                mHandler.sendMessageDelayed(
                        Message.obtain(mHandler, MSG_REMOVE_LOC_UPDATE), 15000L);
                mHandler.sendMessageDelayed(Message.obtain(mHandler,
                        MSG_REPORT_TIMEOUT_CITYINFO), 14000L);
                break;
            // Geofence-event session: no GNSS callback is registered, so there is no indoor or
            // outdoor switching. The report comes at 4.5 s and teardown at 5 s.
            case GENFENCE_EVENT_GET_LOCATION_INFO:
                Log.e(TAG,"getLocationInfoByType : GENFENCE_EVENT_GET_LOCATION_INFO");
                removeLocationInfoRequest();
                initCollectDoorLocation();
                requestGpsOrNetworkUpdate(1000L,
                        LocationManager.GPS_PROVIDER);
                requestGpsOrNetworkUpdate(1000L,
                        LocationManager.NETWORK_PROVIDER);
                mHandler.removeMessages(MSG_REMOVE_LOC_UPDATE);
                mHandler.removeMessages(MSG_REPORT_TIMEOUT_CITYINFO);
                mHandler.sendMessageDelayed(
                        Message.obtain(mHandler, MSG_REMOVE_LOC_UPDATE), 5000L);
                mHandler.sendMessageDelayed(Message.obtain(mHandler,
                        MSG_REPORT_TIMEOUT_CITYINFO), 4500L);

                break;
            default:
                Log.e(TAG, "getLocationInfoByType: unknown type = " + type);
                break;
        }
    }

    /**
     * Sends the reduced position without a city code, then clears the lists and the anchor. Fixes
     * that arrive before teardown start a new average.
     */
    public void sendLocationBack(){
        LocationInfo mlocationInfo = getBestCenterLocationInfo();
        if (mlocationInfo != null) {
            moplusLocationManager.sendLocationBack(mlocationInfo, mRequestType);
            mallLocationDataValid.clear();
            mallLocationDataInValid.clear();
            mpreviousLocation = null;
            mpreviousLocationCount = 0;
        }
    }

    /**
     * Value sent back to the manager: one position with its accuracy, satellite counts, city
     * fields and a time that callers can set.
     */
    public static class LocationInfo {

        int type;
	    double latitude;
	    double longtitude;
        float accuracy;
        int mCurSatellites;
        int mUsedSatellites;
        int mOutUsedSatellites;
        String cityname = "";
        String citycode ="";
        String cellInfo;
        long mlocationCurrentTime = 0;
        private boolean cityCodeIsChange = false;

        /**
         * getBestCenterLocationInfo passes type 1, null city fields and -1 for each satellite
         * count.
         */
        LocationInfo(int type, double latitude, double longtitude, float accuracy, String cityname, String citycode,
                     int curSatellites,int usedSatellites,int outUsedSatellites,boolean cityCodeIsChange) {
            this.type = type;
            this.latitude = latitude;
            this.longtitude = longtitude;
            this.accuracy = accuracy;
            this.cityname = cityname;
            this.citycode = citycode;
            this.mCurSatellites = curSatellites;
            this.mUsedSatellites = usedSatellites;
            this.mOutUsedSatellites = outUsedSatellites;
            this.cityCodeIsChange = cityCodeIsChange;
        }

        public int getType() {
            return type;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongtitude() {
            return longtitude;
        }

        public float getAccuracy() {
            return accuracy;
        }

        public String getCellInfo(){ return cellInfo;}

        public int getCurSatellites() {
            return mCurSatellites;
        }

        public int getUsedSatellites() {
            return mUsedSatellites;
        }

        public int getOutUsedSatellites() {
            return mOutUsedSatellites;
        }

        public String getCityName(){
            return cityname;
        }

        public boolean getCityCodeIsChange(){
            return cityCodeIsChange;
        }

        public String getCityCode(){
            return citycode;
        }

        public void setLocationTime(long locationTime){
            mlocationCurrentTime = locationTime;
        }

        public long getLocationTime(){
            return mlocationCurrentTime;
        }

        public void setCitycode(String citycode) {
            this.citycode = citycode;
        }

        public void setCityCodeIsChange(boolean cityCodeIsChange) {
            this.cityCodeIsChange = cityCodeIsChange;
        }

        public void setLocation(double x,double y,float accuracy){
            latitude = x;
            longtitude = y;
            this.accuracy = accuracy;
        }
    }

    /**
     * Always returns a new object. If accurate fixes exist, it returns their mean latitude,
     * longitude and accuracy. Otherwise it returns the single rough fix with the smallest accuracy
     * value. With no fixes at all, it returns all zeros. For example, accurate fixes at (31.0,
     * 121.0, 10 m) and (31.2, 121.2, 20 m) give (31.1, 121.1, 15 m).
     */
    private LocationInfo getBestCenterLocationInfo(){
        double latitude = 0;
        double longtitude = 0;
        float accuracy = 0;
        Location bestLocation = null;
        Log.e(TAG, "getBestCenterLocationInfo get current location size: "
                + String.valueOf(mallLocationDataValid.size()));
        if(mallLocationDataValid.size() > 0 ){
            int locationCount = 0;
            for(int i =0; i< mallLocationDataValid.size();i++){
                Location itemLocation = mallLocationDataValid.get(i);
                longtitude = longtitude + itemLocation.getLongitude();
                latitude = latitude + itemLocation.getLatitude();
                accuracy += itemLocation.getAccuracy();
                locationCount++;
            }
            if(locationCount > 0){
                latitude = latitude / (double)locationCount;
                longtitude = longtitude / (double)locationCount;
                accuracy = accuracy / (float) locationCount;
            }
            Log.e(TAG,"best location com from the average location");

        } else if(mallLocationDataInValid.size() > 0 && mallLocationDataValid.size() <= 0){
            // The starting bound means a rough fix is chosen only if its accuracy is below 99999
            // m; otherwise the result stays at zero.
            float accurateMax = 99999.0f;
            for(int i =0; i<mallLocationDataInValid.size();i++){
                if(accurateMax > mallLocationDataInValid.get(i).getAccuracy()){
                    accurateMax = mallLocationDataInValid.get(i).getAccuracy();
                    bestLocation =mallLocationDataInValid.get(i);
                }
            }
            if(bestLocation != null){
                longtitude = bestLocation.getLongitude();
                latitude = bestLocation.getLatitude();
                accuracy = bestLocation.getAccuracy();
            }
            Log.e(TAG,"best location com from the max accuracy");
        }
        return new LocationInfo(1,latitude,longtitude,accuracy,null,
                null,-1,-1,-1,false);
    }

    /**
     * INTERVAL_TIMES / 120 is 1,800,000 / 120, which is 15,000 ms. A gap longer than that between
     * GNSS reports ends both streaks. Before the first report the stored time is 0, so nothing is
     * reset.
     */
    public void resetSatelliteStatusCounter() {
        if (mLastSateliteRcvdTime > 0
                && (System.currentTimeMillis() - mLastSateliteRcvdTime > INTERVAL_TIMES / 120)/*15s*/) {
            mIndoorSateliteCnt = 0;
            mOutdoorSateliteCnt = 0;
        }
    }

    /**
     * Index 0 of the array is the latitude and index 1 the longitude. Returns true when that point
     * is within 30 m of Constants.HOME_LAT and Constants.HOME_LONG.
     */
    public boolean isHomeOrWorkDoorCard(double[] homeOrWorkDoorLatLng) {
        float[] distanceResult = new float[3];
        Location.distanceBetween(homeOrWorkDoorLatLng[0], homeOrWorkDoorLatLng[1],
                Constants.HOME_LAT, Constants.HOME_LONG, distanceResult);
        if (distanceResult[0] <= 30.0) {
            Log.e(TAG, "isHomeOrWorkDoorCard");
            return true;
        }
        return false;
    }

    /**
     * Accepts a fix or rejects it as a jump. With no anchor, or an anchor whose accuracy is 0 or
     * less, every nonzero fix is accepted. Otherwise the fix must lie within 30 m times the number
     * of fixes seen since the anchor. An accepted fix with accuracy under 30 m becomes the new
     * anchor and sets the count back to 0.
     */
    private boolean checkLocation(Location location){

        double latitude = location.getLatitude();
        double longtitude = location.getLongitude();
        float[] distanceResult = new float[3];
        // A latitude or longitude of exactly 0.0 is treated as no fix; it still raises the count,
        // which widens the allowed distance for the next fix.
        if(latitude == 0.0 || longtitude == 0.0){
            Log.i(TAG,"location is invalid Location,and not use");
            mpreviousLocationCount++;
            return false;
        }else{
            if(mpreviousLocation != null && mpreviousLocation.getAccuracy() > 0){
                Log.i(TAG,"location accuracy is valid");
            }else{
                mpreviousLocationCount++;
                Log.i(TAG,"location distance is accurate location");
                if(location.getAccuracy() < 30){
                    Log.i(TAG,"get PreviousLocation distance is accurate location");
                    mpreviousLocation = location;
                    mpreviousLocationCount = 0;
                }
                return true;
            }

            Location.distanceBetween(latitude, longtitude, mpreviousLocation.getLatitude(),
                    mpreviousLocation.getLongitude(), distanceResult);
            // Right after a new anchor the count is 0, so the next fix passes only at zero
            // distance. A rejection raises the count to 1, allowing 30 m for the fix after that,
            // then 60 m, and so on.
            if(distanceResult[0] > mpreviousLocationCount * 30.0F) {
                Log.i(TAG,"location distance is a invalid location,and not use");
                mpreviousLocationCount++;
                return false;
            }
        }
        mpreviousLocationCount++;
        Log.i(TAG,"location distance is accurate location");
        if(location.getAccuracy() < 30){
            Log.i(TAG,"get PreviousLocation distance is accurate location");
            mpreviousLocation = location;
            mpreviousLocationCount = 0;
        }
        return true;
    }

    private class GpsStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any provider change re-reads the GPS switch state, so a session request made after
            // GPS is turned off is refused.
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                isGpsEnabled(context);
                Log.e(TAG,"GPS 开关状态更新 : " + (mIsGpsEnabled ? "开":"关"));
            }
        }
    }
}
