/*
 * Collects tap-to-share telemetry in two ways. One-shot reports (the share result and two
 * abnormal-state flags) each build a fresh map and upload it at once. Session steps instead
 * accumulate in the shared map mTapIosMap between entering and leaving share mode. Enabling share
 * mode stamps the session start; later steps record the milliseconds since that start, and several
 * also keep their own absolute timestamp. When share mode is disabled, or the field-off path runs,
 * these stamps are compared to derive a result and an endpoint type. The whole map is then
 * uploaded once and the per-session state is reset.
 */
package com.oplus.nfc.records;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.smartswitchcard.OplusLocationManager;
import com.oplus.nfc.util.NfcUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class NfcTapToShareRecorder {

    private static final String TAG = "NfcTapToShareRecorder";

    private static NfcTapToShareRecorder sInstance = null;

    private static final String USER_ACTION_REQUEST_TAP_TO_SHARE = "nfcTapToShareEventID";

    public static final String TYPE_A_MODE = "type_a_mode";
    public static final String FELICA_MODE = "felica_mode";

    private static final String TAP_TO_SHARE_RESULT = "tap_to_share_result";
    private static final String TAP_TO_SHARE_USING_TIME = "tap_to_share_using_time";
    private static final String COMMUNICATION_TYPE = "communication_type";
    private static final String COMMUNICATION_SUCCESS = "success";
    private static final String COMMUNICATION_FAIL = "fail";
    private static final String ACCESS_CARD_TYPE_F_ABNORMALLY_CLOSED = "access_card_type_f_abnormally_close";
    private static final String LISTEN_TECH_MASK_ABNORMAL = "listen_tech_mask_abnormal";

    private static final String DURATION_OF_SHARE_MODE = "duration_of_share_mode";
    private static final String TAP_IOS_IN_SHARE_MODE = "tap_ios_in_share_mode";
    private static final String TAP_IOS_OUT_SHARE_MODE = "tap_ios_out_share_mode";
    private static final String TAP_IOS_HAVE_ON = "tap_ios_have_on";
    private static final String TAP_IOS_HAVE_LPCD = "tap_ios_have_lpcd";
    private static final String TAP_IOS_HAVE_STR = "tap_ios_have_str";
    private static final String TAP_IOS_HAVE_VAS = "tap_ios_have_vas";
    private static final String TAP_IOS_HAVE_REQS_OPLUS = "tap_ios_have_reqs_oplus";
    private static final String TAP_IOS_OPEN_ABFV_POLLING = "tap_ios_open_abfv_polling";
    private static final String TAP_IOS_OPEN_V_POLLING = "tap_ios_open_v_polling";
    private static final String TAP_IOS_SEND_NDEF_DATA = "tap_ios_send_ndef_data";
    private static final String TAP_IOS_DISABLE_POLLING = "tap_ios_disable_polling";
    private static final String TAP_IOS_RECEIVE_OPPO_AID = "tap_ios_receive_oppo_aid";
    private static final String TAP_IOS_RECEIVE_NDEF_AID = "tap_ios_receive_ndef_aid";
    private static final String TAP_IOS_FIELDOFF_ONESECOND = "tap_ios_fieldoff_onesecond";
    private static final String TAP_IOS_TIMEOUT = "tap_ios_timeout";
    private static final String TAP_IOS_RESULT = "tap_ios_result";
    private static final String TAP_IOS_READ_ENDPOINT_TYPE = "tap_read_endpoint_type";
    private static final String TAP_IOS_READ_ENDPOINT_ISIOS = "ios";
    private static final String TAP_IOS_READ_ENDPOINT_ISPHONE = "phone";
    private static final String TAP_IOS_READ_ENDPOINT_ISTAG = "unknow_tag";
    private static final String TAP_IOS_READ_ENDPOINT_ISUNKNOW = "unknow_polling_device";
    /**
     * Shortest RF-on span in milliseconds that counts as real. An off arriving sooner than this
     * after an on rolls that on back.
     */
    private static final int TAP_IOS_ON_DURATION_TIME_MS = 9;

    /**
     * All stamps are epoch milliseconds from System.currentTimeMillis. Zero means the step has not
     * happened since the last clear, and the comparisons rely on 0 being earlier than any real
     * time.
     */
    private long mLastTapIosOnTime = 0;
    private long mTapIosInEnableShareModeTime = 0;
    private long mTapIosStartShareTime = 0;
    private long mTapIosOutEnableShareModeTime = 0;
    private long mTapIosOnTime = 0;
    private long mValidLastTapIosOnTime = 0;
    private long mTapIosOffTime = 0;
    private long mTapIosDetectVasTime = 0;
    private long mTapIosDetectReqsOplusTime = 0;
    private long mTapIosSendNdefDataTime = 0;
    private long mTapIosDisablePollingTime = 0;
    private long mTapTosDetectOppoAidTime = 0;
    private long mTapTosDetectNdefAidTime = 0;


    /**
     * Throttle window for logging on events: 5000 ms.
     */
    private int mOnEventIntervalTime = 5 *1000;

    /**
     * Session map shared by every tapWithIos step. A later put under the same key replaces the
     * earlier value, so only the latest occurrence of each step reaches the upload.
     */
    private HashMap<String, String> mTapIosMap = new HashMap<String, String>();


    public NfcTapToShareRecorder () {
        mTapIosOnTime = 0;
        mTapIosDetectVasTime = 0;
        mTapIosDetectReqsOplusTime = 0;
        mTapIosSendNdefDataTime = 0;
        mTapTosDetectOppoAidTime = 0;
        mTapTosDetectNdefAidTime = 0;
    }

    public static synchronized NfcTapToShareRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new NfcTapToShareRecorder();
        }
        return sInstance;
    }

    /**
     * upLoad event
     * @param success whether the share succeeded
     * @param communicationType type of the communication
     */
    public void upLoadEvent(boolean success, String communicationType) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH");

        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TAP_TO_SHARE_RESULT, success ? COMMUNICATION_SUCCESS : COMMUNICATION_FAIL);
        map.put(COMMUNICATION_TYPE, communicationType);
        map.put(TAP_TO_SHARE_USING_TIME, sdf.format(date));

        if (NfcUtils.isRegionCN()) {
            String cityName = OplusLocationManager.getInstance().getCityName();
            map.put("swipe_city", cityName);
        }

        doUploadEvent(map);
    }

    /**
     * Throttles on events, yet always updates mTapIosOnTime so the result logic still sees the
     * newest on. For example, with the last logged on at 10000 and a new on at 13000, 15000 <
     * 13000 is false, so nothing is logged. A new on at 16000 would be logged.
     */
    public void tapWithIosUpLoadOnEvent() {
        mTapIosOnTime = System.currentTimeMillis();
        if (mLastTapIosOnTime + mOnEventIntervalTime < mTapIosOnTime) {
            // If share mode was never enabled, the start stamp is 0, so this value is the raw
            // epoch time rather than an elapsed time.
            long usingtime = System.currentTimeMillis() - mTapIosInEnableShareModeTime;
            tapWithIosUploadEvent(TAP_IOS_HAVE_ON, String.valueOf(usingtime));
            mLastTapIosOnTime = mTapIosOnTime;
        }
    }

    /**
     * Filters short RF pulses. If the off arrives within 9 ms of the on, the on stamp is rolled
     * back to the last on that lasted long enough (0 if there was none), so a blip cannot count as
     * an on. Otherwise this on becomes the new valid reference. For example, on at 1000 and off at
     * 1005 gives 1009 > 1005, so the stamp is rolled back.
     */
    public void tapWithIosUpLoadOffEvent() {
        mTapIosOffTime = System.currentTimeMillis();
        if (mTapIosOnTime + TAP_IOS_ON_DURATION_TIME_MS > mTapIosOffTime) {
            if (NfcService.DBG) {
                long onTime = mTapIosOffTime - mTapIosOnTime;
                Log.d(TAG, "tapWithIosUpLoadOffEvent filed on too short, OnTime = " + onTime);
            }
            mTapIosOnTime = mValidLastTapIosOnTime;
        } else {
            mValidLastTapIosOnTime = mTapIosOnTime;
        }
    }

    public void tapWithIosUpLoadLpcdEvent() {
        long usingtime = System.currentTimeMillis() - mTapIosInEnableShareModeTime;
        tapWithIosUploadEvent(TAP_IOS_HAVE_LPCD, String.valueOf(usingtime));
    }

    public void tapWithIosUpLoadStrEvent() {
        long usingtime = System.currentTimeMillis() - mTapIosInEnableShareModeTime;
        tapWithIosUploadEvent(TAP_IOS_HAVE_STR, String.valueOf(usingtime));
    }

    /**
     * Besides logging the elapsed time, this keeps the absolute detection time. resultUploadEvent
     * and readEndpointTypeUploadEvent compare that time against the other stamps, as they do for
     * the other steps that store one.
     */
    public void tapWithIosUpLoadVasEvent() {
        long usingtime = System.currentTimeMillis() - mTapIosInEnableShareModeTime;
        tapWithIosUploadEvent(TAP_IOS_HAVE_VAS, String.valueOf(usingtime));
        mTapIosDetectVasTime = System.currentTimeMillis();
    }

    public void tapWithIosUpLoadReqsOplusEvent() {
        long usingtime = System.currentTimeMillis() - mTapIosInEnableShareModeTime;
        tapWithIosUploadEvent(TAP_IOS_HAVE_REQS_OPLUS, String.valueOf(usingtime));
        mTapIosDetectReqsOplusTime = System.currentTimeMillis();
    }

    public void tapWithIosUpLoadOpenAbfvPollingEvent() {
        long usingtime = System.currentTimeMillis() - mTapIosInEnableShareModeTime;
        tapWithIosUploadEvent(TAP_IOS_OPEN_ABFV_POLLING, String.valueOf(usingtime));
    }

    public void tapWithIosUpLoadOpenVPollingEvent() {
        long usingtime = System.currentTimeMillis() - mTapIosInEnableShareModeTime;
        tapWithIosUploadEvent(TAP_IOS_OPEN_V_POLLING, String.valueOf(usingtime));
    }

    public void tapWithIosUpLoadSendNdefDataEvent() {
        long usingtime = System.currentTimeMillis() - mTapIosInEnableShareModeTime;
        tapWithIosUploadEvent(TAP_IOS_SEND_NDEF_DATA, String.valueOf(usingtime));
        mTapIosSendNdefDataTime = System.currentTimeMillis();
    }

    /**
     * The disable-polling stamp is the pivot for readEndpointTypeUploadEvent. It is cleared per
     * session, so an endpoint type is reported only for sessions in which this step ran.
     */
    public void tapWithIosUpLoadDisablePollingEvent() {
        long usingtime = System.currentTimeMillis() - mTapIosInEnableShareModeTime;
        tapWithIosUploadEvent(TAP_IOS_DISABLE_POLLING, String.valueOf(usingtime));
        mTapIosDisablePollingTime = System.currentTimeMillis();
    }

    public void tapWithIosUpLoadReceiveOppoAidEvent() {
        long usingtime = System.currentTimeMillis() - mTapIosInEnableShareModeTime;
        tapWithIosUploadEvent(TAP_IOS_RECEIVE_OPPO_AID, String.valueOf(usingtime));
        mTapTosDetectOppoAidTime = System.currentTimeMillis();
    }

    public void tapWithIosUpLoadReceiveNdefAidEvent() {
        long usingtime = System.currentTimeMillis() - mTapIosInEnableShareModeTime;
        tapWithIosUploadEvent(TAP_IOS_RECEIVE_NDEF_AID, String.valueOf(usingtime));
        mTapTosDetectNdefAidTime = System.currentTimeMillis();
    }

    /**
     * Opens a session. The outcome is logged first, then both start stamps are taken, so later
     * steps measure from here. The map is not cleared here, so entries added before enabling stay
     * in the upload.
     */
    public void tapWithIosUpLoadEnableShareModeEvent(boolean success) {
        tapWithIosUploadEvent(TAP_IOS_IN_SHARE_MODE, success ? COMMUNICATION_SUCCESS : COMMUNICATION_FAIL);
        mTapIosInEnableShareModeTime = System.currentTimeMillis();
        mTapIosStartShareTime = System.currentTimeMillis();
    }

    /**
     * Closes a session. The duration is whole seconds, truncated: 12700 ms gives "12". The result
     * logic then runs, and the map is uploaded and reset.
     */
    public void tapWithIosUpLoadDisableShareModeEvent(boolean success) {
        tapWithIosUploadEvent(TAP_IOS_OUT_SHARE_MODE, success ? COMMUNICATION_SUCCESS : COMMUNICATION_FAIL);
        mTapIosOutEnableShareModeTime = System.currentTimeMillis();

        long usingtime = (mTapIosOutEnableShareModeTime - mTapIosInEnableShareModeTime) / 1000;
        tapWithIosUploadEvent(DURATION_OF_SHARE_MODE, String.valueOf(usingtime));
        tapWithIosOutShareModeResultUploadEvent();
    }

    /**
     * Only stores into the session map; nothing is sent until one of the two result paths calls
     * doUploadEvent. The city entry is rewritten on every call, so the last lookup wins.
     */
    public void tapWithIosUploadEvent(String event, String usingtime) {
        mTapIosMap.put(event, usingtime);
        if (NfcUtils.isRegionCN()) {
            String cityName = OplusLocationManager.getInstance().getCityName();
            mTapIosMap.put("swipe_city", cityName);
        }
    }

    /**
     * Classifies the reader by which step came strictly after polling was disabled, checked in
     * this order: a later VAS detection means ios, otherwise a later NDEF send means phone,
     * otherwise a later RF on means an unknown polling device, and otherwise a tag. For example,
     * disable at 2000, VAS at 0 and NDEF send at 2500 gives phone.
     */
    public void readEndpointTypeUploadEvent() {
        if (mTapIosDisablePollingTime == 0) {
            return;
        }
        if (mTapIosDisablePollingTime < mTapIosDetectVasTime) {
            tapWithIosUploadEvent(TAP_IOS_READ_ENDPOINT_TYPE, TAP_IOS_READ_ENDPOINT_ISIOS);
        } else if (mTapIosDisablePollingTime < mTapIosSendNdefDataTime) {
            tapWithIosUploadEvent(TAP_IOS_READ_ENDPOINT_TYPE, TAP_IOS_READ_ENDPOINT_ISPHONE);
        } else if (mTapIosDisablePollingTime < mTapIosOnTime) {
            tapWithIosUploadEvent(TAP_IOS_READ_ENDPOINT_TYPE, TAP_IOS_READ_ENDPOINT_ISUNKNOW);
        } else {
            tapWithIosUploadEvent(TAP_IOS_READ_ENDPOINT_TYPE, TAP_IOS_READ_ENDPOINT_ISTAG);
        }
    }

    /**
     * Writes a result only when RF came on after share mode started. If VAS was seen, success also
     * needs an NDEF send. Without VAS, a decision is made only when no REQS-oplus came after the
     * start, an NDEF AID did, and no OPPO AID did; an NDEF send then gives success and its absence
     * gives fail. In every other case no result key is set.
     */
    public void resultUploadEvent() {
        //onrf shoud be later than enablesharemode
        if (mTapIosOnTime > mTapIosInEnableShareModeTime) {
            //have vas, ndef
            if (mTapIosDetectVasTime > mTapIosInEnableShareModeTime) {
                if (mTapIosSendNdefDataTime > mTapIosInEnableShareModeTime) {
                    tapWithIosUploadEvent(TAP_IOS_RESULT, COMMUNICATION_SUCCESS);
                } else {
                    tapWithIosUploadEvent(TAP_IOS_RESULT, COMMUNICATION_FAIL);
                }
            } else {  //have not vas, have ndef aid, have not oppo aid
                if (mTapIosInEnableShareModeTime > mTapIosDetectReqsOplusTime ) {  //no reqs oplus
                    if (mTapTosDetectNdefAidTime > mTapIosInEnableShareModeTime) {
                        if (mTapIosSendNdefDataTime > mTapIosInEnableShareModeTime) {
                            if (mTapTosDetectOppoAidTime < mTapIosInEnableShareModeTime) {
                                tapWithIosUploadEvent(TAP_IOS_RESULT, COMMUNICATION_SUCCESS);
                            }
                        } else {
                            if (mTapTosDetectOppoAidTime < mTapIosInEnableShareModeTime) {
                                tapWithIosUploadEvent(TAP_IOS_RESULT, COMMUNICATION_FAIL);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The result logic runs only when the session lasted more than 1000 ms. With an RF on since
     * the start, the stamp comparison decides the result. Without one, a session of more than
     * 15000 ms since the start stamp is marked as a timeout. Shorter sessions get no result key,
     * but the endpoint type is still added, the map is uploaded, and then it is cleared.
     */
    public void tapWithIosOutShareModeResultUploadEvent() {
        long timeIn1s = mTapIosOutEnableShareModeTime - mTapIosInEnableShareModeTime;
        if (timeIn1s > 1000) {   //1s
            if (mTapIosOnTime > mTapIosInEnableShareModeTime) {    //have onrf event
                resultUploadEvent();
            } else if (mTapIosOutEnableShareModeTime - mTapIosStartShareTime > 15000) {   //15s
                tapWithIosUploadEvent(TAP_IOS_RESULT, TAP_IOS_TIMEOUT);
            }
        }
        //upLoad
        readEndpointTypeUploadEvent();
        doUploadEvent(mTapIosMap);
        //clear values
        tapWithIosClearEvent();
    }

    /**
     * Field-off path. If share mode is still on (entered after the last exit) and more than a
     * second has passed, it records the elapsed milliseconds and a result. In every case it then
     * uploads and clears. The start stamp moves to now, so a later timeout check counts from this
     * upload, while the enable stamp is kept and later steps still measure from the original
     * enable.
     */
    public void tapWithIosFieldOffOneSecondResultUploadEvent() {
        //share mode enabled since the last disable
        if (mTapIosInEnableShareModeTime > mTapIosOutEnableShareModeTime) {
            long timeInms = System.currentTimeMillis() - mTapIosInEnableShareModeTime;
            if (timeInms > 1000) {
                tapWithIosUploadEvent(TAP_IOS_FIELDOFF_ONESECOND, String.valueOf(timeInms));

                resultUploadEvent();
            }

        }

        //upLoad
        readEndpointTypeUploadEvent();
        doUploadEvent(mTapIosMap);

        //clear values
        tapWithIosClearEvent();
        mTapIosStartShareTime = System.currentTimeMillis();
    }

    /**
     * Resets the map and the per-step stamps, but keeps the enter and exit stamps, the start stamp
     * and mLastTapIosOnTime. As a result, the on-event throttle and the elapsed-time base carry
     * across uploads.
     */
    public void tapWithIosClearEvent() {
        mTapIosMap.clear();
        mTapIosOnTime = 0;
        mTapIosDetectVasTime = 0;
        mTapIosDetectReqsOplusTime = 0;
        mTapIosSendNdefDataTime = 0;
        mTapIosDisablePollingTime = 0;
        mTapTosDetectOppoAidTime = 0;
        mTapTosDetectNdefAidTime = 0;
        mTapIosOffTime = 0;
        mValidLastTapIosOnTime = 0;
    }

    /**
     * One-shot flag events use their own map and bypass the session map, so they go out
     * immediately and are not affected by a clear.
     */
    public void upLoadTypeFCardEmulationAbnormallyCloseEvent() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(ACCESS_CARD_TYPE_F_ABNORMALLY_CLOSED, "yes");

        doUploadEvent(map);
    }

    public void upLoadListenTechMaskAbnormalEvent() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(LISTEN_TECH_MASK_ABNORMAL, "yes");

        doUploadEvent(map);
    }

    /**
     * Common upload step for every map in this class: it sends under the fixed event ID and logs
     * the map in debug builds. Callers that pass the session map clear it right after this
     * returns.
     */
    public void doUploadEvent(HashMap<String, String> map) {
        NfcRecorderFactory.getInstance().uploadEvent(USER_ACTION_REQUEST_TAP_TO_SHARE, map, true);
        if (NfcService.DBG) {
            Log.d(TAG, "[" + USER_ACTION_REQUEST_TAP_TO_SHARE + "] logMap = " + map.toString());
        }

    }
}
