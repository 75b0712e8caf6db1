/*
 * Builds one telemetry event per NFC reader/writer tag session and uploads it as a map once the
 * next tag is detected. onTagDisconnect stamps the current RwEvent with the end time, tag, caller
 * package and protocol. The following onTagDetect classifies that event as success or failure,
 * labels long reads and repeated reads of the same UID, then uploads it, except for rapid PTC
 * re-taps. Meanwhile analysisCmd inspects each command/response hex pair to mark bank cards and to
 * follow the multi-step china-id read through shared flags and a byte counter. Whether any of this
 * runs depends on the "RW_RECORD" feature, which is re-read when the RUS-completed broadcast
 * arrives.
 */
package com.oplus.nfc.records.rw;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.Tag;
import android.os.Binder;

import com.android.nfc.DeviceHost;
import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.dispatch.NfcDispatchManager;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.smartswitchcard.OplusLocationManager;
import com.oplus.nfc.util.NfcFoldingModeUtils;
import com.oplus.nfc.util.NfcUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Singleton whose fields form one shared, unsynchronized state machine: mNewRwEvent is the session
 * being filled, and the flags below track china-id progress across analysisCmd calls.
 */
public class NfcRwRecorder {
    private static final String TAG = "NfcRwRecorder";
    public static final String USER_ACTION_RW_ERROR_EVENT = "nfcRwErrorEventID";
    public static final String TAG_TYPE_PTC = "ptcdiscovery";

    public static final String KEY_DISPATCH_TIME = "dispatch_time";
    public static final String KEY_DISPATCH_RESULT = "dispatch_result";
    public static final String KEY_DISPATCH_FAIL_REASON = "dispatch_fail_reason";
    public static final String KEY_DISPATCH_PROGRESS = "dispatch_progress";
    public static final String KEY_DISPATCH_CARD_TYPE = "dispatch_card_type";
    public static final String KEY_RW_PACKAGE_NAME = "packageName";
    public static final String KEY_RW_METHOD = "method";
    public static final String KEY_RW_RESULT = "result";
    public static final String KEY_RW_TIME = "time";
    /**
     * Distinct bits, so nfcDispatchEventTracker can OR them; for example SHOW then ONCLICK gives
     * 0x1 | 0x4 = 5.
     */
    public static final int DISPATCH_PROGRESS_SHOW = 0x1;
    public static final int DISPATCH_PROGRESS_ONCREATE = 0x2;
    public static final int DISPATCH_PROGRESS_ONCLICK = 0x4;
    /**
     * Millisecond and count defaults, kept in the m-prefixed fields below until syncFeature
     * replaces them from feature properties.
     */
    private static final long DEFAULT_READ_CARD_TIME = 6000;
    private static final long DEFAULT_CONTINUE_TIME = 10000;
    private static final long DEFAULT_PTC_CONTINUE_TIME = 2000;
    private static final int DEFAULT_READ_TIMES = 3;
    private long mDefaultReadCardTime = DEFAULT_READ_CARD_TIME;
    private long mDefaultContinueTime = DEFAULT_CONTINUE_TIME;
    private int mDefaultReadTimes = DEFAULT_READ_TIMES;
    private long mDefaultPtcContinueTime = DEFAULT_PTC_CONTINUE_TIME;
    /**
     * Length of the current streak of reads of the same UID; 1 means the current read alone.
     */
    private int mReadTimes = 1;
    /**
     * Wall-clock time of the last onTagDisconnect; -1 until the first one.
     */
    private long mEndTime = -1;
    private RwEvent mNewRwEvent = new RwEvent();

    /**
     * Once set, analysisCmd stops feeding china-id commands to analysisChinaIDCmd until
     * onTagDetect clears it.
     */
    private boolean mHasGetDataError = false;
    /**
     * Becomes true only when a final china-id file has been read in full; onTagDetect uses it to
     * decide success.
     */
    private boolean mReadChinaIdResult = false;
    private boolean mFlagSelect6002File = false;
    private boolean mFlagSelect6011Or6017File = false;
    private boolean mFlagSelect6012Or6018File = false;
    private boolean mFlagSelect6013Or6019File = false;
    private boolean mFlagSelect6021File = false;
    /**
     * Running total of bytes requested by read-file commands for the currently selected file,
     * compared against the LENGTH_* totals.
     */
    private int mReadByteLength = 0;
    private final String METHOD_LONG_TIME = "READ_FOR_LONG_TIME";
    private final String METHOD_TIMES = "CONTINUE_READ_SAME_TAG";
    private boolean mIsFeatureEnable;

    private static final String CMD_ATTRIB = "1d0000000000080108";
    private static final String CMD_GET_CHINAID_UID = "0036000008";
    private static final String CMD_SELECT_6002_FILE = "00a40000026002";
    private static final String CMD_SELECT_6011_FILE = "00a40000026011";
    private static final String CMD_SELECT_6012_FILE = "00a40000026012";
    private static final String CMD_SELECT_6013_FILE = "00a40000026013";
    private static final String CMD_SELECT_6017_FILE = "00a40000026017";
    private static final String CMD_SELECT_6018_FILE = "00a40000026018";
    private static final String CMD_SELECT_6019_FILE = "00a40000026019";
    private static final String CMD_SELECT_6021_FILE = "00a40000026021";
    private static final String CMD_INTERNAL_AUTH_PREFIX = "008800520af000";
    private static final String CMD_GET_8_BYTE_RANDOM = "0084000008";
    private static final String CMD_EXTERNAL_AUTH_PREFIX = "008200520af001";
    private static final String CMD_READ_FILE_PREFIX = "80b0";

    private static final String CMD_SELECT_BANK_CARD_AID = "00a4040008a0000003330101";

    private static final String RSP_ATTRIB = "6d0000";
    private static final String RSP_SUCCESS = "900000";

    private static final String ERROR_EXTERNAL_AUTH_NETWORK_PROBLEM = "698600";
    private static final String READ_CHINA_ID = "read_china_id";
    private static final String STR_CHINA_ID = "CHINA_ID";
    private static final String ERROR_ATTRIB = "error_attrib";
    private static final String ERROR_GET_CHINA_ID_UID = "error_get_china_id_uid";
    private static final String ERROR_SELECT_6002_FILE = "error_select_6002_file";
    private static final String ERROR_INTERNAL_AUTH = "error_internal_auth";
    private static final String ERROR_GET_8_BYTE_RANDOM = "error_get_8_byte_random";
    private static final String ERROR_EXTERNAL_AUTH = "error_external_auth";
    private static final String ERROR_NETWORK_OR_APP = "error_network_or_app";
    private static final String ERROR_SELECT_6011_OR_6017_FILE = "error_select_6011_or_6017_file";
    private static final String ERROR_SELECT_6012_OR_6018_FILE = "error_select_6012_or_6018_file";
    private static final String ERROR_SELECT_6013_OR_6019_FILE = "error_select_6013_or_6019_file";
    private static final String ERROR_SELECT_6021_FILE = "error_select_6021_file";
    private static final String ERROR_GET_CHINA_ID_DATA_INFO = "error_get_china_id_data_info";
    /**
     * Expected byte totals per selected file; the 6011/6017 file completes at either of two
     * totals.
     */
    private static final int LENGTH_6002_DATA = 32;
    private static final int LENGTH_6011_OR_6017_DATA = 214;
    private static final int LENGTH_6011_OR_6017_DATA2 = 320;
    private static final int LENGTH_6012_OR_6018_DATA = 256;
    private static final int LENGTH_6013_OR_6019_DATA = 1024;
    private static final int LENGTH_6021_DATA = 1024;
    private static final int LENGTH_SUFFIX = 6;
    private static final String PKG_LAUNCHER = "com.android.launcher";

    /**
     * Hour-granularity timestamp format shared by every RwEvent.toMap call.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH");
    private static NfcRwRecorder sInstance = null;

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls still create
     * a single recorder.
     */
    public static synchronized NfcRwRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new NfcRwRecorder();
        }
        return sInstance;
    }

    /**
     * The receiver only accepts broadcasts from senders holding WRITE_SECURE_SETTINGS; syncFeature
     * then loads the initial enable state and limits.
     */
    public NfcRwRecorder() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nfc.action.rus_completed");
        OplusNfcInjector.getInstance().getContext().registerReceiver(mReceiver,
                filter, "android.permission.WRITE_SECURE_SETTINGS", null,
                Context.RECEIVER_EXPORTED);
        syncFeature();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.nfc.action.rus_completed".equals(intent.getAction())) {
                Log.i(TAG, "onRusUpdate");
                syncFeature();
            }
        }
    };

    /**
     * A missing or disabled feature turns off onTagDetect, onTagDisconnect, onRwError,
     * nfcDispatchEventTracker and analysisCmd, which all return early on mIsFeatureEnable. All
     * four properties are parsed before any field is assigned, so a missing or unparsable property
     * keeps every previous value while the feature stays enabled.
     */
    private void syncFeature() {
        NfcFeature feature = NfcFeatureManager.getInstance().getFeature("RW_RECORD");
        if (feature == null || !feature.isEnable()) {
            mIsFeatureEnable = false;
            Log.i(TAG, "RW_RECORD feature disabled");
            return;
        }
        mIsFeatureEnable = true;
        try {
            long readCardTime = Long.parseLong(feature.getProperty("read_card_time"));
            long continueTime = Long.parseLong(feature.getProperty("continue_time"));
            int readTimes = Integer.parseInt(feature.getProperty("read_times"));
            long ptcContinueTime = Long.parseLong(feature.getProperty("ptc_continue_time"));
            if (readCardTime != mDefaultReadCardTime || continueTime != mDefaultContinueTime
                    || readTimes != mDefaultReadTimes || ptcContinueTime != mDefaultPtcContinueTime) {
                mDefaultReadCardTime = readCardTime;
                mDefaultContinueTime = continueTime;
                mDefaultReadTimes = readTimes;
                mDefaultPtcContinueTime = ptcContinueTime;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "RW_RECORD parse property failed, use default value.\n" + e.getLocalizedMessage());
        }
        Log.i(TAG, "read_card_time : " + mDefaultReadCardTime
                + ", continue_time : " + mDefaultContinueTime
                + ", read_times : " + mDefaultReadTimes
                + ", mDefaultPtcContinueTime : " + mDefaultPtcContinueTime);
    }

    /**
     * A detection closes the previous session. mMethod stays empty until onTagDisconnect sets it,
     * so a detection without a prior disconnect just restarts the pending event with a fresh start
     * time and uploads nothing.
     */
    public void onTagDetect(DeviceHost.TagEndpoint tagEndpoint) {
        if (!mIsFeatureEnable) {
            return;
        }
        if ("".equals(mNewRwEvent.mMethod)) { // record first detected time
            mNewRwEvent = new RwEvent();
            mNewRwEvent.mTime = System.currentTimeMillis();
            return;
        }
        RwEvent eventToUpload = mNewRwEvent;
        mNewRwEvent = new RwEvent();
        mNewRwEvent.mTime = System.currentTimeMillis();

        // The event fails when the china-id read did not complete and either some error was
        // recorded or the tag was classified as "chinaId". A chinaId failure with no recorded
        // error is attributed to network or app.
        if (!mReadChinaIdResult && (!eventToUpload.mProcessErrorMap.isEmpty()
                || "chinaId".equals(eventToUpload.toMap().get("type")))) {
            eventToUpload.mResult = "FAIL";
            if (!mReadChinaIdResult && eventToUpload.mProcessErrorMap.isEmpty()
                    && "chinaId".equals(eventToUpload.toMap().get("type"))) {
                Log.e(TAG, "read chinaId fail but no nfc error, maybe network or app error");
                eventToUpload.mProcessErrorMap.put(READ_CHINA_ID, ERROR_NETWORK_OR_APP);
            }
        } else {
            // On success, errors recorded along the way are discarded so the upload reports none.
            eventToUpload.mProcessErrorMap.clear();
            eventToUpload.mResult = "SUCCESS";
            // Example: start at 1000 ms, disconnect at 8500 ms gives 7500 ms, which is at least
            // the 6000 ms default, so the method becomes "READ_FOR_LONG_TIME_7_s".
            long intervalTime = mEndTime - eventToUpload.mTime;
            int readTime = (int) (intervalTime / 1000);
            if (mEndTime - eventToUpload.mTime >= mDefaultReadCardTime) {
                eventToUpload.mMethod = METHOD_LONG_TIME + "_" + readTime + "_s";
            }
            // The streak grows when the new tag has the same UID and arrives within
            // mDefaultContinueTime of the last disconnect. Each event is still uploaded, but only
            // the one that ends a streak of at least mDefaultReadTimes gets
            // "CONTINUE_READ_SAME_TAG_n_times", which replaces any long-time label.
            if (eventToUpload.mTag != null && tagEndpoint != null
                    && NfcDispatchManager.bytes2hex(eventToUpload.mTag.getId()).
                    equals(NfcDispatchManager.bytes2hex(tagEndpoint.getUid()))
                    && (System.currentTimeMillis() - mEndTime <=  mDefaultContinueTime)) {
                mReadTimes++;
            } else {
                if (mReadTimes >= mDefaultReadTimes) {
                    eventToUpload.mMethod = METHOD_TIMES + "_" + mReadTimes + "_times";
                }
                mReadTimes = 1;
            }
        }
        // When a PTC tag with the same UID returns within mDefaultPtcContinueTime, the previous
        // event is dropped rather than uploaded, and the new event is pre-marked as a failed
        // "continue_dispatch_ptc" dispatch, so quick re-taps collapse into one record.
        if (TAG_TYPE_PTC.equals(eventToUpload.mTagType) && eventToUpload.mTag != null && tagEndpoint != null
                && NfcDispatchManager.bytes2hex(eventToUpload.mTag.getId()).
                equals(NfcDispatchManager.bytes2hex(tagEndpoint.getUid()))) {
            if (System.currentTimeMillis() - mEndTime <=  mDefaultPtcContinueTime) {
                mNewRwEvent.mTagType = TAG_TYPE_PTC;
                mNewRwEvent.mDispatchResult = false;
                mNewRwEvent.mDispatchFailReason = "continue_dispatch_ptc";
            } else {
                uploadEvent(eventToUpload);
            }
        } else {
            uploadEvent(eventToUpload);
        }
        // China-id completion and error state apply to a single tag session, so both are reset
        // before the next command stream.
        mReadChinaIdResult = false;
        mHasGetDataError = false;
    }

    /**
     * Unlike most hooks, this one has no feature check and writes to whichever event is pending.
     */
    public void setTagType(String tagType) {
        mNewRwEvent.mTagType = tagType;
    }

    /**
     * Only PTC events carry dispatch data. A successful dispatch does not overwrite a preset
     * failure reason such as "continue_dispatch_ptc", and the time is measured from the detection
     * that created this event.
     */
    public void onTagDispatchEnd(boolean dispatchResult, String dispatchFailReason) {
        if (!TAG_TYPE_PTC.equals(mNewRwEvent.mTagType)) {
            return;
        }
        long dispatchTime = System.currentTimeMillis() - mNewRwEvent.mTime;
        if (dispatchResult) {
            if (mNewRwEvent.mDispatchFailReason.isEmpty()) {
                mNewRwEvent.mDispatchResult = true;
            }
        } else {
            mNewRwEvent.mDispatchResult = false;
            mNewRwEvent.mDispatchFailReason = dispatchFailReason;
        }
        mNewRwEvent.mDispatchTime = dispatchTime;
    }

    /**
     * Setting mMethod non-empty marks the event as complete for the next onTagDetect. An
     * IllegalArgumentException skips the remaining snapshot fields, but the fields already
     * assigned stay set.
     */
    public void onTagDisconnect(DeviceHost.TagEndpoint tagEndpoint) {
        if (!mIsFeatureEnable) {
            return;
        }
        try {
            mNewRwEvent.mMethod = "onTagDisconnect";
            mEndTime = System.currentTimeMillis();
            mNewRwEvent.mTag = Tag.createMockTag(tagEndpoint.getUid(), tagEndpoint.getTechList(),
                    tagEndpoint.getTechExtras(), 0);
            // getAppNameFromBinder also stores the name into mPackageName itself.
            mNewRwEvent.mPackageName = getAppNameFromBinder();
            mNewRwEvent.mTagProtocol = OplusNfcInjector.getInstance().getVendorNfcService().getTagProtocol();
            mNewRwEvent.mFoldingMode = NfcFoldingModeUtils.getFoldingModeState();
            // A new session starts counting read-file bytes from zero.
            mReadByteLength = 0;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception: " + e.getLocalizedMessage());
        }
    }

    public void onRwError(String method, String errorCode) {
        if (!mIsFeatureEnable) {
            return;
        }
        Log.i(TAG, "onRwError : method = " + method + ", error = " + errorCode);
        // After a disconnect, the pending event's start time is earlier than mEndTime, so late
        // errors are ignored until the next detection creates an event that starts after it.
        // Before any tag, both values are -1, and errors are recorded.
        if (mNewRwEvent.mTime < mEndTime) {
            return;
        }
        mNewRwEvent.mProcessErrorMap.put(method, errorCode);
    }

    public void nfcDispatchEventTracker(int dispatchProgress, String cardType) {
        if (!mIsFeatureEnable) {
            return;
        }
        // Progress bits accumulate over the session; the card type keeps only the latest value.
        mNewRwEvent.mDispatchProgress = mNewRwEvent.mDispatchProgress | dispatchProgress;
        mNewRwEvent.mDispatchCardType = cardType;
        if (NfcService.DBG) Log.d(TAG, "nfcDispatchEventTracker: mDispatchProgressTemp = "
                + mNewRwEvent.mDispatchProgress);
    }

    /**
     * Both byte arrays become hex strings, and every match below is a string prefix, suffix or
     * equality test on them.
     */
    public void analysisCmd(byte[] cmdBytes, byte[] rspBytes) {
        if (!mIsFeatureEnable) {
            return;
        }
        String cmd = NfcDispatchManager.bytes2hex(cmdBytes);
        String rsp = NfcDispatchManager.bytes2hex(rspBytes);
        // analysis cmd of bankCard
        if (cmd.startsWith(CMD_SELECT_BANK_CARD_AID) && rsp.endsWith("9000")) {
            mNewRwEvent.mTagType = "bankCard";
        }

        // China-id analysis stops after the first error. Once the read has completed, only the
        // 6021 select and the reads that follow it are still analysed, because that later step can
        // still turn the result back to failure.
        if (isChinaIdCmd(cmd) && !mHasGetDataError && (!mReadChinaIdResult
                || CMD_SELECT_6021_FILE.equals(cmd) || mFlagSelect6021File)) {
            if (NfcService.DBG) Log.d(TAG , "chinaId cmd");
            analysisChinaIDCmd(cmd, rsp);
        }
        // Takes the last four hex characters as the status word; a shorter response is used whole.
        // Only the two listed command prefixes record a failure here.
        String status = rsp.length() >= 4 ? rsp.substring(rsp.length() - 4) : rsp;
        if (!rsp.endsWith("9000")) {
            if (cmd.startsWith("00b20914")) {
                mNewRwEvent.mProcessErrorMap.put("iso_read_record", status);
            } else if (cmd.startsWith("80dc")) {
                mNewRwEvent.mProcessErrorMap.put("update_record", status);
            }
        }
    }

    private boolean isChinaIdCmd(String cmd) {
        return isAttribGetChinaIdSelect6002(cmd)
                || isInternalAuthGet8RandomExternalAuthReadFile(cmd)
                || isSelect6011Or6017Or6012Or6018File(cmd)
                || isSelect6013Or6019Or6021File(cmd);
    }

    private boolean isAttribGetChinaIdSelect6002(String cmd) {
        return CMD_ATTRIB.equals(cmd) || CMD_GET_CHINAID_UID.equals(cmd)
                || CMD_SELECT_6002_FILE.equals(cmd);
    }

    private boolean isInternalAuthGet8RandomExternalAuthReadFile(String cmd) {
        return null != cmd && (cmd.startsWith(CMD_INTERNAL_AUTH_PREFIX)
                || CMD_GET_8_BYTE_RANDOM.equals(cmd) || cmd.startsWith(CMD_EXTERNAL_AUTH_PREFIX)
                || cmd.startsWith(CMD_READ_FILE_PREFIX));
    }

    private boolean isSelect6011Or6017Or6012Or6018File(String cmd) {
        return CMD_SELECT_6011_FILE.equals(cmd) || CMD_SELECT_6017_FILE.equals(cmd)
                || CMD_SELECT_6012_FILE.equals(cmd) || CMD_SELECT_6018_FILE.equals(cmd);
    }

    private boolean isSelect6013Or6019Or6021File(String cmd) {
        return CMD_SELECT_6013_FILE.equals(cmd) || CMD_SELECT_6019_FILE.equals(cmd)
                || CMD_SELECT_6021_FILE.equals(cmd);
    }

    private void analysisChinaIDCmd(String cmd, String rsp) {
        // The last six hex characters are compared, matching the six-character RSP_ATTRIB and
        // RSP_SUCCESS constants; a shorter response is compared whole and so never matches.
        String status = rsp.length() >= 6 ? rsp.substring(rsp.length() - 6) : rsp;
        if (CMD_ATTRIB.equals(cmd)) {
            if (!RSP_ATTRIB.equals(status)) {
                mNewRwEvent.mProcessErrorMap.put(READ_CHINA_ID, ERROR_ATTRIB);
                mHasGetDataError = true;
                Log.e(TAG , STR_CHINA_ID + " step 1:attrib fail");
                return;
            }
            return;
        }
        if (CMD_GET_CHINAID_UID.equals(cmd)) {
            if (!RSP_SUCCESS.equals(status)) {
                mNewRwEvent.mProcessErrorMap.put(READ_CHINA_ID, ERROR_GET_CHINA_ID_UID);
                mHasGetDataError = true;
                Log.e(TAG , STR_CHINA_ID + " step 2:get china id card uid fail");
            }
            return;
        }
        // Routing checks select commands first, then authentication commands, then read-file
        // commands; anything else that passed isChinaIdCmd is ignored.
        if (CMD_SELECT_6002_FILE.equals(cmd) || isSelect6011Or6017Or6012Or6018File(cmd)
                || isSelect6013Or6019Or6021File(cmd)) {
            processSelectFileCmdRsp(cmd, status);
            return;
        }
        if (cmd.startsWith(CMD_INTERNAL_AUTH_PREFIX) || CMD_GET_8_BYTE_RANDOM.equals(cmd)
                || cmd.startsWith(CMD_EXTERNAL_AUTH_PREFIX)) {
            processAuthCmdRsp(cmd, status);
            return;
        }
        if (cmd.startsWith(CMD_READ_FILE_PREFIX)) {
            readChinaIdData(cmd, status);
        }
    }

    private void processAuthCmdRsp(String cmd, String status) {
        if (cmd.startsWith(CMD_INTERNAL_AUTH_PREFIX)) {
            if (!RSP_SUCCESS.equals(status)) {
                mNewRwEvent.mProcessErrorMap.put(READ_CHINA_ID, ERROR_INTERNAL_AUTH);
                mHasGetDataError = true;
                Log.e(TAG , STR_CHINA_ID + " step 4:internal auth fail");
            }
        } else if (CMD_GET_8_BYTE_RANDOM.equals(cmd)) {
            if (!RSP_SUCCESS.equals(status)) {
                mNewRwEvent.mProcessErrorMap.put(READ_CHINA_ID, ERROR_GET_8_BYTE_RANDOM);
                mHasGetDataError = true;
                Log.e(TAG , STR_CHINA_ID + " step 5:get 8 bytes random fail");
            }
        } else if (cmd.startsWith(CMD_EXTERNAL_AUTH_PREFIX) && !RSP_SUCCESS.equals(status)) {
            // This status is recorded as a network or app problem rather than an external auth
            // failure; both cases stop further china-id analysis.
            if (ERROR_EXTERNAL_AUTH_NETWORK_PROBLEM.equals(status)) {
                mNewRwEvent.mProcessErrorMap.put(READ_CHINA_ID, ERROR_NETWORK_OR_APP);
                Log.i(TAG , STR_CHINA_ID + " step 6:external auth fail, network or app problem");
            } else {
                mNewRwEvent.mProcessErrorMap.put(READ_CHINA_ID, ERROR_EXTERNAL_AUTH);
                Log.i(TAG , STR_CHINA_ID + " step 6:external auth fail");
            }
            mHasGetDataError = true;
        }
    }

    /**
     * A successful select raises the flag that tells readChinaIdData which expected total to wait
     * for; a failed one records the step's error and stops the sequence.
     */
    private void processSelectFileCmdRsp(String cmd, String status) {
        if (CMD_SELECT_6002_FILE.equals(cmd)) {
            if (RSP_SUCCESS.equals(status)) {
                mFlagSelect6002File = true;
            } else {
                mNewRwEvent.mProcessErrorMap.put(READ_CHINA_ID, ERROR_SELECT_6002_FILE);
                mHasGetDataError = true;
                Log.e(TAG , STR_CHINA_ID + " step 3:select 6002 file fail");
            }
        } else if (CMD_SELECT_6011_FILE.equals(cmd) || CMD_SELECT_6017_FILE.equals(cmd)) {
            if (RSP_SUCCESS.equals(status)) {
                mFlagSelect6011Or6017File = true;
            } else {
                mNewRwEvent.mProcessErrorMap.put(READ_CHINA_ID, ERROR_SELECT_6011_OR_6017_FILE);
                mHasGetDataError = true;
                Log.e(TAG , STR_CHINA_ID + " step 7:select 6011 or 6017 file fail");
            }
        } else if (CMD_SELECT_6012_FILE.equals(cmd) || CMD_SELECT_6018_FILE.equals(cmd)) {
            if (RSP_SUCCESS.equals(status)) {
                mFlagSelect6012Or6018File = true;
            } else {
                mNewRwEvent.mProcessErrorMap.put(READ_CHINA_ID, ERROR_SELECT_6012_OR_6018_FILE);
                mHasGetDataError = true;
                Log.e(TAG , STR_CHINA_ID + " step 8:select 6012 or 6018 file fail");
            }
        } else if (CMD_SELECT_6013_FILE.equals(cmd) || CMD_SELECT_6019_FILE.equals(cmd)) {
            if (RSP_SUCCESS.equals(status)) {
                mFlagSelect6013Or6019File = true;
            } else {
                mNewRwEvent.mProcessErrorMap.put(READ_CHINA_ID, ERROR_SELECT_6013_OR_6019_FILE);
                mHasGetDataError = true;
                Log.e(TAG , STR_CHINA_ID + " step 9:select 6013 or 6019 file fail");
            }
        } else if (CMD_SELECT_6021_FILE.equals(cmd)) {
            if (RSP_SUCCESS.equals(status)) {
                mFlagSelect6021File = true;
            } else {
                mNewRwEvent.mProcessErrorMap.put(READ_CHINA_ID, ERROR_SELECT_6021_FILE);
                mHasGetDataError = true;
                Log.e(TAG , STR_CHINA_ID + " step 10:select 6021 file fail");
            }
        }
    }

    /**
     * Adds each successful read's length to mReadByteLength until it equals the total for a
     * selected file, then clears that file's flag and the counter. The else-if order means the
     * 6002 flag is checked first when several flags are set.
     */
    private void readChinaIdData(String cmd, String status) {
        if (!cmd.startsWith(CMD_READ_FILE_PREFIX) || mHasGetDataError) {
            return;
        }
        // A failed read after a 6021 select also clears mReadChinaIdResult, so an earlier
        // completion at 6013/6019 is reported as a failure.
        if (!RSP_SUCCESS.equals(status)) {
            mHasGetDataError = true;
            mReadByteLength = 0;
            mNewRwEvent.mProcessErrorMap.put(READ_CHINA_ID, ERROR_GET_CHINA_ID_DATA_INFO);
            if (mFlagSelect6021File) {
                mReadChinaIdResult = false;
            }
            Log.e(TAG, "80B0,get china id data fail");
            return;
        }

        // The last two hex digits of the command give the length, 0 to 255; for example a command
        // ending in "20" adds 32, which alone completes the 6002 file.
        String lcSuffix = cmd.substring(cmd.length() - 2);
        int currentRespLength = Integer.decode("0x" + lcSuffix);
        mReadByteLength += currentRespLength;
        if (mFlagSelect6002File && mReadByteLength == LENGTH_6002_DATA) {
            mFlagSelect6002File = false;
            mReadByteLength = 0;
        } else if (mFlagSelect6011Or6017File && (mReadByteLength == LENGTH_6011_OR_6017_DATA
                || mReadByteLength == LENGTH_6011_OR_6017_DATA2)) {
            mFlagSelect6011Or6017File = false;
            mReadByteLength = 0;
        } else if (mFlagSelect6012Or6018File && mReadByteLength == LENGTH_6012_OR_6018_DATA) {
            mFlagSelect6012Or6018File = false;
            mReadByteLength = 0;
        } else if (mFlagSelect6013Or6019File && mReadByteLength == LENGTH_6013_OR_6019_DATA) {
            mFlagSelect6013Or6019File = false;
            mReadByteLength = 0;
            // Reaching the 6013/6019 total is treated as a full china-id read unless a later 6021
            // read fails.
            mReadChinaIdResult = true;
            mHasGetDataError = false;
            Log.i(TAG, "step 9 now, if no step 10 below, from here, "
                    + "we think read china id all data success");
        } else if (mFlagSelect6021File && mReadByteLength == LENGTH_6021_DATA) {
            mFlagSelect6021File = false;
            mReadByteLength = 0;
            mReadChinaIdResult = true;
            mHasGetDataError = false;
            Log.i(TAG, "has step 10, and we think read china id all data success");
        }
    }

    /**
     * Uploads are skipped for china-id reads attributed to the launcher. Otherwise the package
     * name is hashed and the UID masked before upload, and chipset type plus, in the CN region,
     * the swipe city are added.
     */
    public static void uploadEvent(RwEvent rwEvent) {
        HashMap<String, String> logMap = rwEvent.toMap();
        if ("chinaId".equals(logMap.get("type"))
                && PKG_LAUNCHER.equals(logMap.get(KEY_RW_PACKAGE_NAME))) {
            Log.i(TAG, "[" + USER_ACTION_RW_ERROR_EVENT + "], read chinaId in launcher, "
                    + "not upload, return");
            return;
        }
        if (logMap.containsKey(KEY_RW_PACKAGE_NAME)) {
            logMap.put(KEY_RW_PACKAGE_NAME, NfcUtils.stringHash(logMap.get(
                    KEY_RW_PACKAGE_NAME)));
        }
        if (logMap.get("uid") != null) {
            logMap.put("uid", NfcUtils.hideUid(logMap.get("uid")));
        }
        logMap.put("chipset_type", NfcRecorderFactory.getInstance().getChipsetType());
        if (NfcUtils.isRegionCN()) {
            logMap.put("swipe_city", OplusLocationManager.getInstance().getCityName());
        }
        NfcRecorderFactory.getInstance().uploadEvent(USER_ACTION_RW_ERROR_EVENT, logMap, true);
        Log.i(TAG, "[" + USER_ACTION_RW_ERROR_EVENT + "] logMap = " + logMap.toString());
    }

    /**
     * Non-static inner class holding one session's data; its fields are private, but the outer
     * recorder writes them directly.
     */
    public class RwEvent {
        private Tag mTag = null;
        private String mMethod = "";
        private String mResult = "";
        private String mPackageName = "";
        private long mTime = -1;
        private int mTagProtocol = -1;
        private String mTagType = null;
        private boolean mDispatchResult = false;
        private String mDispatchFailReason = "";
        private long mDispatchTime = -1;
        private int mDispatchProgress = 0;
        private String mDispatchCardType = null;
        private int mFoldingMode = -1;
        private HashMap<String, String> mProcessErrorMap = new HashMap<>();

        /**
         * A method key is added only for long-time or repeat labels, and tag details only when
         * both a tag and a protocol are known. Error entries are added after the tag details, so
         * an error with the same key overwrites them, and a null card type is written as the
         * string "null".
         */
        public HashMap<String, String> toMap() {
            HashMap<String, String> map = new HashMap<>();
            map.put(KEY_RW_PACKAGE_NAME, mPackageName);
            if (mMethod.contains((METHOD_LONG_TIME)) || mMethod.contains(METHOD_TIMES)) {
                map.put(KEY_RW_METHOD, mMethod);
            }
            map.put(KEY_RW_RESULT, mResult);
            map.put("folding_mode", Integer.toString(mFoldingMode));
            String time = SIMPLE_DATE_FORMAT.format(mTime);
            map.put(KEY_RW_TIME, time);
            if (mTag != null && -1 != mTagProtocol) {
                map.putAll(TagClassificationUtil.getTagMsg(mTag, mTagProtocol, mTagType)
                        .generateMap());
            }
            if (!mProcessErrorMap.isEmpty()) {
                map.putAll(mProcessErrorMap);
            }
            if (TAG_TYPE_PTC.equals(mTagType)) {
                map.put(KEY_DISPATCH_RESULT, String.valueOf(mDispatchResult));
                map.put(KEY_DISPATCH_TIME, String.valueOf(mDispatchTime));
                if (!mDispatchResult) {
                    map.put(KEY_DISPATCH_FAIL_REASON, mDispatchFailReason);
                }
            }
            map.put(KEY_DISPATCH_PROGRESS, String.valueOf(mDispatchProgress));
            map.put(KEY_DISPATCH_CARD_TYPE, String.valueOf(mDispatchCardType));
            return map;
        }
    }

    /**
     * Uses the Binder caller's process name, but falls back to the top app's package when that
     * name is empty or belongs to the NFC service or the launcher, because then the caller does
     * not identify the reading app.
     */
    private String getAppNameFromBinder() {
        Context context = OplusNfcInjector.getInstance().getContext();
        ActivityManager am =  (ActivityManager) context.
                getSystemService(Context.ACTIVITY_SERVICE);
        int tokenPid = Binder.getCallingPid();
        String tokenProcessName = NfcUtils.getProcessNameByPid(tokenPid);
        String topAppName;
        if ("".equals(tokenProcessName) || "com.android.nfc".equals(tokenProcessName) ||
                "com.android.launcher".equals(tokenProcessName)) {
            topAppName = NfcUtils.getTopAppPackageName();
        } else {
            topAppName = tokenProcessName;
        }
        mNewRwEvent.mPackageName = topAppName;
        return topAppName;
    }
}
