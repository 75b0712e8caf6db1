/*
 * Collects NFC logs into daily rolling files through logback and packs the vendor NFC data folder
 * into a zip that is queued for upload, either on demand or on a timer. One lazily built instance
 * registers a broadcast receiver for forced uploads and for feature-config updates. init() reads
 * the feature config into volatile fields, starts the HCI parser and builds the logger, in that
 * order. upload() checks the enable flags and the interval, then doUploadLog dumps service state
 * and settings, zips the folder, moves the zip into the upload queue and records an event. The
 * rolling appender subclass starts log parsing and auto upload on each rollover, and it posts a
 * card-type log line each time a file opens.
 */
package com.oplus.nfc.log;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.OplusSystemProperties;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import com.alibaba.fastjson.JSONObject;
import com.android.nfc.NfcApplication;
import com.android.nfc.NfcService;
import com.android.internal.org.bouncycastle.util.encoders.Hex;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.util.NfcUtils;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.ndkhelper.LogCollectionHelper;
import com.oplus.nfc.util.NciParser;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

public class NfcLogCollection {

    /**
     * Intent action that the receiver handles by calling upload(true), which skips the interval
     * check but still needs both enable flags.
     */
    public static final String ACTION_UPLOAD_LOG_IMMEDIATELY =
        "com.oplus.nfc.action.UPLOAD_LOG_IMMEDIATELY";

    /**
     * This extra is only read to be logged. A forced upload behaves the same whether or not it is
     * set.
     */
    public static final String EXTRA_IS_ALARM = "EXTRA_IS_ALARM";

    /**
     * Fallback for the rolling policy's maxHistory. With the daily %d pattern used in initLogger,
     * this keeps seven days of rolled files.
     */
    private static final int DEFAULT_LOG_MAX_HISTORY_SIZE = 7;

    /**
     * 500 * 1024 = 512000 bytes. A log file reaching this size rolls to the next %i index.
     */
    private static final long DEFAULT_LOG_MAX_SIZE_SINGLE_FILE = 500 * 1024L;

    /**
     * 50 * 1024 * 1024 = 52428800 bytes, the total size cap across all rolled log files.
     */
    private static final long DEFAULT_LOG_MAX_SIZE_ALL_FILE = 50 * 1024 * 1024L;

    /**
     * 90 * 1024 * 1024 = 94371840 bytes, the cap on the upload folder that moveFileToUploadFolder
     * enforces by deleting the oldest files.
     */
    private static final long DEFAULT_LOG_MAX_SIZE_UPLOAD_QUEUE = 90 * 1024 * 1024L;

    /**
     * 24 * 3600 * 1000 = 86400000 ms. A non-forced upload runs only once more than this has passed
     * since the last one.
     */
    private static final long DEFAULT_AUTO_UPLOAD_TIME_INTERVAL = 24 * 3600 * 1000L;

    private static final int MSG_LOG_CARD_TYPE = 1;

    private static final String TAG = "NfcLogCollection";

    private static final boolean DBG = NfcService.DBG;

    /**
     * Rolling log files are named nfc_log_<day>.<index>.log inside the log folder.
     */
    private static final String LOG_FILE_PREFIX_NAME = "nfc_log";

    /**
     * Prefix of every upload zip name. The zip filter in doUploadLog skips files with this prefix,
     * so earlier or in-progress zips are never packed into a new one.
     */
    private static final String LOG_NAME_PRE = "nfc_nci";

    /**
     * Read once when the class loads and put into every zip file name.
     */
    private static final String LOG_NAME_OTA_VERISON =
        SystemProperties.get("ro.build.version.ota", "UNKNOWN_OTA_VERSION");

    /**
     * Whole folder that gets zipped on upload. It contains the log folder, so rolling logs, the
     * service dump and the settings file all go into the zip.
     */
    private static final String LOG_NFC_DATA_FOLDER = "/data/vendor/nfc/";

    private static final String LOG_NFC_LOG_FOLDER = "/data/vendor/nfc/log/";

    private static final String LOG_UPLOAD_PATH_NEW = "/data/persist_log/DCS/de/nfc/";

    /**
     * Overwritten on each upload so that the zip holds a fresh service dump.
     */
    private static final String DUMP_NFC_SERVICE_FILE = LOG_NFC_LOG_FOLDER + "dump_nfc.txt";

    /**
     * These keys are read from the feature named by RUS_SECTION_NAME in syncRusConfig.
     */
    private static final String RUS_FEATURE_ENABLE = "enable";

    private static final String RUS_FEATURE_ENABLE_VALUE = "true";

    private static final String RUS_UPLOAD_ENABLE = "upload_enable";

    private static final String RUS_MAX_HISTORY_SIZE = "max_history";

    private static final String RUS_LOG_MAX_SIZE_SINGLE_FILE = "max_size_single_file";

    private static final String RUS_LOG_MAX_SIZE_ALL_FILE = "max_size_all_file";

    private static final String RUS_LOG_MAX_SIZE_UPLOAD_QUEUE = "max_size_upload_queue";

    private static final String RUS_AUTO_UPLOAD_ENABLE = "auto_upload_enable";

    private static final String RUS_AUTO_UPLOAD_TIME_INTERVAL = "auto_upload_time_interval";

    private static final String EVENT_ID = "nfcLogUploadEventId";

    private static final String RUS_SECTION_NAME = "NFC_LOG_UPLOAD";

    /**
     * Native feature switches that syncRusConfig sets to mRusFeatureEnable on every sync.
     */
    private static final String NATIVE_FEATURE_NCI_LOG_UPLOAD = "NFC_LOG_UPLOAD_NCI";

    private static final String NATIVE_FEATURE_NFC_LOG_UPLOAD = "NFC_LOG_UPLOAD_NFC";

    /**
     * Logger name for card-type lines. The trailing space is part of the name as written into the
     * log.
     */
    private static final String TAG_CARD_TYPE = "NfcCardType ";

    private static final String SETTINGS_KEY_DEFAULT_PAYMENT = "nfc_payment_default_component";

    private static final String SETTINGS_KEY_PAYMENT_FORGROUND = "nfc_payment_foreground";

    private static final String SETTINGS_KEY_CARD_TYPE = "cardType";

    private static final String SETTINGS_KEY_CITY = "city";

    private static final String SETTINGS_KEY_NFC_MULTISE_ACTIVE = "nfc_multise_active";

    private static final String SETTINGS_KEY_NFC_MULTISE_ACTIVE_BYUSER =
        "nfc_multise_active_by_user";

    private static final String SETTINGS_KEY_NFC_MULTISE_PRE_ACTIVE = "nfc_multise_pre_active";

    private static final String SETTINGS_KEY_LISTEN_MASK = "listenMask";

    private static final String SETTINGS_KEY_APP_CODE = "appCode";

    private static final String SETTINGS_KEY_RF_ZIP_FILE_VERSION = "rf_zipFile_Version";

    /**
     * Rewritten on each upload with one key:value pair per line.
     */
    private static final String SETTINGS_VALUES_FILE =
        NfcLogCollection.LOG_NFC_LOG_FOLDER + "settings_values.txt";

    private static final String KEY_LOG_TYPE = "log_type";

    private static final String KEY_LOG_FILE_LIST = "log_files";

    private static final String KEY_UPLOAD_TIME = "upload_time";

    private static final String KEY_SETTINGS_VALUES = "settings_values";

    /**
     * Sent as the log_type value of every upload event.
     */
    private static final String LOGCAT_KEY_DEFAULT = "StNfcHal|NxpNci";

    private static final String TAG_HCI = "NfcHci";

    /**
     * Preferences key under which mLastUploadTime is stored, in epoch milliseconds, so that the
     * interval check survives a restart.
     */
    private static final String PREFS_AUTO_UPLOAD_TIME_INTERVAL = "AutoUploadTimeInterval";
    // only upload log in China region
    private static final boolean IS_CHINA = !OplusSystemProperties
        .getBoolean("ro.oplus.connectivity.oversea", false);

    /**
     * Upload defaults to on only where IS_CHINA is true. The feature config can override it.
     */
    private static final boolean DEFAULT_UPLOAD_ENABLE = IS_CHINA;

    private static final boolean DEFAULT_AUTO_UPLOAD_ENABLE = false;

    /**
     * Settings.Secure keys. Their values come first in the settings string, followed by the
     * Settings.Global keys below.
     */
    private static final String[] S_SETTINGS_SECURE_KEYS = new String[] {
            SETTINGS_KEY_DEFAULT_PAYMENT, SETTINGS_KEY_PAYMENT_FORGROUND
    };

    private static final String[] S_SETTINGS_GLOBAL_KEYS = new String[] {
            SETTINGS_KEY_CITY,
            SETTINGS_KEY_CARD_TYPE,
            SETTINGS_KEY_APP_CODE,
            SETTINGS_KEY_LISTEN_MASK,
            SETTINGS_KEY_NFC_MULTISE_ACTIVE,
            SETTINGS_KEY_NFC_MULTISE_ACTIVE_BYUSER,
            SETTINGS_KEY_NFC_MULTISE_PRE_ACTIVE,
            SETTINGS_KEY_RF_ZIP_FILE_VERSION
    };

    /**
     * Owner and group read/write, which is mode 0660. It is applied to each file copied into the
     * upload folder.
     */
    private static final HashSet<PosixFilePermission> LOG_FILE_PERMISSIONS =
            new HashSet<>(Arrays.asList(new PosixFilePermission[] {
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.GROUP_WRITE
            }));

    /**
     * SimpleDateFormat keeps mutable state. Its only users are helpers of doUploadLog, which is
     * reached only through the synchronized upload(), so they never share it concurrently.
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private final Context mContext;

    /**
     * ANDROID_ID, mixed into the hash in generateLogFileName.
     */
    private final String mDeviceId;

    private final String mDcsUploadPath = LOG_UPLOAD_PATH_NEW;

    /**
     * These config fields are volatile because some are read outside the lock, for example
     * mRusAutoUploadEnable in NfcRollingFileAdapter.rollover.
     */
    private volatile boolean mRusFeatureEnable;

    private volatile boolean mRusUploadEnable = DEFAULT_UPLOAD_ENABLE;

    private volatile boolean mRusAutoUploadEnable = DEFAULT_AUTO_UPLOAD_ENABLE;

    private volatile long mRusLogMaxSizeSingleFile = DEFAULT_LOG_MAX_SIZE_SINGLE_FILE;

    private volatile long mRusLogMaxSizeAllFile = DEFAULT_LOG_MAX_SIZE_ALL_FILE;

    private volatile int mRusLogMaxHistorySize = DEFAULT_LOG_MAX_HISTORY_SIZE;

    private volatile long mRusLogMaxSizeUploadQueue = DEFAULT_LOG_MAX_SIZE_UPLOAD_QUEUE;

    private volatile long mRusAutoUploadTimeInterval = DEFAULT_AUTO_UPLOAD_TIME_INTERVAL;

    /**
     * Loaded from preferences in the constructor. A stored value of 0 means the first non-forced
     * upload passes the interval check immediately.
     */
    private volatile long mLastUploadTime;

    /**
     * Bound to the main looper, so logCardType runs there rather than inside the appender that
     * posts the message.
     */
    private Handler mHandler;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive action = " + action);
            if (ACTION_UPLOAD_LOG_IMMEDIATELY.equals(action)) {
                Log.d(TAG, "upload log immediately, is alarm : " +
                        intent.getBooleanExtra(EXTRA_IS_ALARM, false));
                // The forced path still goes through upload's feature and upload-enable checks.
                upload(true);
            } else if ("com.nfc.action.rus_completed".equals(action)) {
                // Holding the instance lock makes the config sync and the logger rebuild one step
                // relative to the other synchronized methods.
                synchronized (NfcLogCollection.this) {
                    // syncRusConfig returns false when the feature is missing, even if it just
                    // cleared mRusFeatureEnable. Comparing the flag here therefore still catches a
                    // switch from on to off.
                    boolean oldFeatureEnable = mRusFeatureEnable;
                    boolean logConfigChanged = syncRusConfig();
                    // A rebuild is needed because size and history values only take effect through
                    // a new rolling policy. For example, a new max_size_single_file changes
                    // nothing until initLogger runs.
                    if (oldFeatureEnable ^ mRusFeatureEnable
                            || logConfigChanged) {
                        Log.i(TAG, "feature state change, re-init logger");
                        initLogger();
                    }
                }
            }
        }
    };

    private NfcLogCollection() {
        // Handles MSG_LOG_CARD_TYPE, which NfcRollingFileAdapter.openFile posts.
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_LOG_CARD_TYPE) {
                    logCardType();
                }
            }
        };
        // NfcApplication.sNfcApplication must be set before the first getInstance() call, or this
        // dereference fails.
        mContext = NfcApplication.sNfcApplication;
        mDeviceId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPLOAD_LOG_IMMEDIATELY);
        intentFilter.addAction("com.nfc.action.rus_completed");
        // Only senders that hold WRITE_SECURE_SETTINGS can deliver either broadcast to this
        // receiver.
        mContext.registerReceiver(mReceiver, intentFilter,
                android.Manifest.permission.WRITE_SECURE_SETTINGS, null);
        // The vendor NFC service and its preferences must already exist when the singleton is
        // first built.
        mLastUploadTime = NfcService.getVendorNfcService().getVendorPrefs()
                .getLong(PREFS_AUTO_UPLOAD_TIME_INTERVAL, 0L);
    }

    private synchronized void initLogger() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset() drops every appender in the context. When the feature is off, nothing reaches a
        // file; when it is on, the code below rebuilds from scratch without duplicating appenders.
        context.reset();
        if (!mRusFeatureEnable) {
            Log.i(TAG, "feature not enable, do not set log appender");
            return;
        }

        // These go into the static default converter map before encoder.start() parses the
        // pattern. That way %thread and %level in the pattern resolve to the converters defined
        // below.
        PatternLayout.defaultConverterMap.put("t",
                NfcThreadConverter.class.getName());
        PatternLayout.defaultConverterMap.put("thread",
                NfcThreadConverter.class.getName());
        PatternLayout.defaultConverterMap.put("le",
                NfcLevelConverter.class.getName());
        PatternLayout.defaultConverterMap.put("level",
                NfcLevelConverter.class.getName());
        PatternLayout.defaultConverterMap.put("p",
                NfcLevelConverter.class.getName());

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        // A line looks like "<MM-dd time>  1234  5678 I NfcHci : <msg>": padded pid and tid, then
        // a one-letter level.
        encoder.setPattern("%d{MM-dd HH:mm:ss.SSS} %thread %level %logger{36} : %msg%n");
        encoder.setContext(context);
        encoder.start();

        RollingFileAppender<ILoggingEvent> rollingFileAppender = new NfcRollingFileAdapter();
        SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new SizeAndTimeBasedRollingPolicy<>();
        rollingPolicy.setMaxFileSize(new FileSize(mRusLogMaxSizeSingleFile));
        rollingPolicy.setMaxHistory(mRusLogMaxHistorySize);
        rollingPolicy.setTotalSizeCap(new FileSize(mRusLogMaxSizeAllFile));
        // %d rolls to a new file each day, and %i numbers the files within a day once each one
        // reaches the single-file size.
        rollingPolicy.setFileNamePattern(
                LOG_NFC_LOG_FOLDER + LOG_FILE_PREFIX_NAME + "_%d{yyyy_MM_dd}.%i.log");
        rollingPolicy.setContext(context);
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.start();

        // No file property is set, so the active file name comes from the policy's pattern. That
        // name is the value getCurrentFile reads back.
        rollingFileAppender.setPrudent(false);
        rollingFileAppender.setContext(context);
        rollingFileAppender.setImmediateFlush(true);
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.setRollingPolicy(rollingPolicy);
        rollingFileAppender.start();

        // Callers only queue events. File writes, rollover, and any auto upload that rollover
        // starts run on the async appender's worker thread.
        AsyncAppender asyncAppender = new AsyncAppender();
        asyncAppender.setContext(context);
        asyncAppender.addAppender(rollingFileAppender);
        asyncAppender.start();

        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(asyncAppender);

        // In debug builds every event is also mirrored to logcat with just the message.
        if (DBG) {
            PatternLayoutEncoder hciEncoder = new PatternLayoutEncoder();
            hciEncoder.setContext(context);
            hciEncoder.setPattern("%msg%n");
            hciEncoder.start();

            LogcatAppender hciAppender = new LogcatAppender();
            hciAppender.setContext(context);
            hciAppender.setEncoder(hciEncoder);
            hciAppender.start();
            root.addAppender(hciAppender);
        }
    }

    /**
     * The feature config must be synced before initLogger, because initLogger reads the enable
     * flag and the size limits.
     */
    public synchronized void init() {
        Log.d(TAG, "init() called");
        syncRusConfig();
        NciParser.getInstance().init();
        initLogger();
    }

    /**
     * Example: with the 86400000 ms interval and a last upload at T, a non-forced call at
     * T+3600000 is skipped, while one at T+90000000 runs.
     */
    public synchronized void upload(boolean needForceUpload) {
        if (mRusFeatureEnable && mRusUploadEnable) {
            long currentTime = System.currentTimeMillis();
            if (needForceUpload ||
                    (currentTime - mLastUploadTime) > mRusAutoUploadTimeInterval) {
                doUploadLog();
                // The time is recorded even when the move inside doUploadLog failed, so the next
                // automatic attempt waits a full interval.
                mLastUploadTime = currentTime;
                NfcService.getVendorNfcService().getVendorPrefs().edit()
                        .putLong(PREFS_AUTO_UPLOAD_TIME_INTERVAL, mLastUploadTime)
                        .apply();
            } else {
                Log.i(TAG, "upload called, but not force upload and the time since the last upload is too short");
            }
        } else {
            Log.i(TAG, "upload called, but feature is not enable or upload is not enable");
        }
    }

    /**
     * Example: aid {0xA0, 0x00} becomes "A000". When the parser returns null, the line ends right
     * after the reader field.
     */
    public synchronized void logHci(byte[] aid, byte[] data, String reader) {
        if (!IS_CHINA || !mRusFeatureEnable) {
            return;
        }
        String aidHexStr = Hex.toHexString(aid).toUpperCase();
        String hciHexStr = Hex.toHexString(data).toUpperCase();
        long startTime = System.currentTimeMillis();
        String nciOutputJson = NciParser.getInstance().parseHciData(aidHexStr, hciHexStr);
        long parseUseTime = System.currentTimeMillis() - startTime;
        String hciLog = "HCI{\"aid\":\"" + aidHexStr + "\", \"reader\":\"" + reader + "\""
                + (nciOutputJson == null? "" : "," + nciOutputJson) + "}";
        // Logged on the NfcHci logger. It reaches the file only through the root appenders that
        // initLogger attached.
        LoggerFactory.getLogger(TAG_HCI).info(hciLog);
        Log.i(TAG, "parse hci use time = " + parseUseTime + "ms");
    }

    public synchronized void logCardType() {
        if (!IS_CHINA || !mRusFeatureEnable) {
            Log.e(TAG, "feature not enable");
            return;
        }

        String cardType = Settings.Global.getString(mContext.getContentResolver(),
                SETTINGS_KEY_CARD_TYPE);
        String city = Settings.Global.getString(mContext.getContentResolver(),
                SETTINGS_KEY_CITY);
        String defaultPayment = Settings.Secure.getString(mContext.getContentResolver(),
                SETTINGS_KEY_DEFAULT_PAYMENT);
        String rtType = Settings.Global.getString(mContext.getContentResolver(),
                SETTINGS_KEY_NFC_MULTISE_ACTIVE);
        // Each of the four settings may be null if it is not set. The JSON string then depends on
        // fastjson's handling of null values.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("card_type", cardType);
        jsonObject.put("city", city);
        jsonObject.put("default_payment", defaultPayment);
        jsonObject.put("rt_type", rtType);
        String cardTypeLog = jsonObject.toJSONString();
        LoggerFactory.getLogger(TAG_CARD_TYPE).info(cardTypeLog);
    }

    /**
     * Prints the current config values so the state can be seen in a service dump.
     */
    public synchronized void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("--- BEGIN:NfcLogCollection ---");
        writer.println("mFeatureEnable = " + mRusFeatureEnable);
        writer.println("mRusUploadEnable = " + mRusUploadEnable);
        writer.println("mRusAutoUploadEnable = " + mRusAutoUploadEnable);
        writer.println("mRusLogMaxSizeSingleFile = " + mRusLogMaxSizeSingleFile);
        writer.println("mRusLogMaxSizeAllFile = " + mRusLogMaxSizeAllFile);
        writer.println("mRusLogMaxSizeUploadQueue = " + mRusLogMaxSizeUploadQueue);
        writer.println("mRusLogMaxHistorySize = " + mRusLogMaxHistorySize);
        writer.println("mRusAutoUploadTimeInterval = " + mRusAutoUploadTimeInterval);
        writer.println("--- END:NfcLogCollection ---");
    }

    /**
     * Writes the full NfcService dump into the log folder so that it ends up in the zip. Failures
     * are only logged, so upload continues without it.
     */
    private void dumpNfcService() {
        try (FileOutputStream fos = new FileOutputStream(DUMP_NFC_SERVICE_FILE);
                OutputStreamWriter osw = new OutputStreamWriter(
                        fos, Charset.defaultCharset());
                PrintWriter pw = new PrintWriter(osw)) {
            FileDescriptor fd = fos.getFD();
            NfcService.getInstance().dump(fd, pw, new String[]{});
            pw.flush();
        } catch (Exception e) {
            Log.e(TAG, "dump Nfc Service failed, " + e.getLocalizedMessage());
        }
    }

    /**
     * Example of the result: "nfc_payment_default_component:null,nfc_payment_foreground:...". A
     * missing setting shows up as "null".
     */
    private String getAndWriteSettingsValues() {
        ContentResolver resolver = mContext.getContentResolver();
        String secureKeysString = Stream.of(S_SETTINGS_SECURE_KEYS)
                .map(key -> (key + ":" + Settings.Secure.getString(resolver, key)))
                .collect(Collectors.joining(","));
        String globalKeysString = Stream.of(S_SETTINGS_GLOBAL_KEYS)
                .map(key -> (key + ":" + Settings.Global.getString(resolver, key)))
                .collect(Collectors.joining(","));
        String allSettingsValue = secureKeysString + "," + globalKeysString;
        try (FileOutputStream fos = new FileOutputStream(SETTINGS_VALUES_FILE);
                OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.defaultCharset())) {
            // In the file each pair is on its own line. A comma inside a value would also be split
            // onto a new line.
            osw.write(allSettingsValue.replaceAll(",", "\n"));
            osw.flush();
        } catch (Exception e) {
            Log.e(TAG, "write settings value faild, " + e.getLocalizedMessage());
        }
        return allSettingsValue;
    }

    /**
     * The dump and settings file are written before zipping, so both are inside the archive.
     */
    private void doUploadLog() {
        dumpNfcService();
        String settingsValue = getAndWriteSettingsValues();
        File dataNfcFileFolder = new File(LOG_NFC_DATA_FOLDER);
        String zipFileName = generateLogFileName();
        File uploadZipFile = new File(LOG_NFC_LOG_FOLDER, zipFileName);
        // The filter excludes hidden files and any file starting with nfc_nci. This keeps the zip
        // being created in the log folder, and older zips, out of the archive.
        NfcUtils.zip(
                dataNfcFileFolder,
                uploadZipFile,
                (dir, name) -> !name.startsWith(".") && !name.startsWith(LOG_NAME_PRE));
        boolean hasUploadFile = false;
        try {
            // Only an exception escaping the move stops the event. Create failures inside the move
            // are logged and return normally; copy failures are rethrown.
            moveFileToUploadFolder(uploadZipFile);
            hasUploadFile = true;
        } catch (Exception e) {
            Log.e(TAG, "moveFileToUploadFolder failed, " + e.getLocalizedMessage());
        }
        if (hasUploadFile) {
            uploadEvent(settingsValue, uploadZipFile.getName());
        }
        // The temporary zip is deleted whether or not the move succeeded. The upload folder keeps
        // only its copy.
        if (uploadZipFile.delete()) {
            Log.d(TAG, "temp upload file delete success");
        } else {
            Log.d(TAG, "temp upload file delete failed");
        }
    }

    /**
     * The name has the form nfc_nci@<hash>@<ota version>@<yyyy-MM-dd-HH-mm-ss>.zip. The hash
     * covers the device id, a random UUID and epoch millis, so two uploads in the same second
     * still get different names.
     */
    private String generateLogFileName() {
        String uuid = UUID.randomUUID().toString();
        Date date = new Date();
        String origin = mDeviceId + uuid + date.getTime();
        String feedBack = NfcUtils.md5Encode16(origin);
        String time = mFormat.format(date);
        return String.format("%s@%s@%s@%s.zip",
                LOG_NAME_PRE, feedBack, LOG_NAME_OTA_VERISON, time);
    }

    private void uploadEvent(String settingsValue, String... type) {
        // The varargs file names are joined with commas. doUploadLog passes only the single zip
        // name.
        String logFile = Stream.of(type).collect(Collectors.joining(","));
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put(KEY_LOG_TYPE, LOGCAT_KEY_DEFAULT);
        eventMap.put(KEY_LOG_FILE_LIST, logFile);
        eventMap.put(KEY_SETTINGS_VALUES, settingsValue);
        eventMap.put(KEY_UPLOAD_TIME, mFormat.format(new Date()));
        NfcRecorderFactory.getInstance().uploadEvent(EVENT_ID, eventMap, true);
        if (DBG) {
            Log.d(TAG, "uploadEvent : " + eventMap);
        }
    }

    /**
     * The queue is trimmed before copying. If the folder size plus the new file exceeds the cap,
     * files are deleted oldest first by lastModified until the freed bytes reach the new file's
     * size.
     */
    private void moveFileToUploadFolder(File logFile) {
        File uploadFolder = new File(mDcsUploadPath);
        File[] uploadFiles = uploadFolder.listFiles();
        long uploadFolderSize = Stream.of(uploadFiles).mapToLong(file -> file.length()).sum();
        long fileSize = logFile.length();
        // Example: a cap of 94371840 bytes, 93 MiB already queued and a 2 MiB zip exceed the cap.
        // Oldest files are deleted until at least 2 MiB has been freed.
        if (uploadFolderSize + fileSize > mRusLogMaxSizeUploadQueue) {
            Log.d(TAG, "upload folder is full, delete the oldest file");
            List<File> sortedFiles = Stream.of(uploadFiles)
                    .sorted(Comparator.comparingLong(file -> file.lastModified()))
                    .collect(Collectors.toList());
            long deleteSize = 0L;
            for (File deleteFile : sortedFiles) {
                long length = deleteFile.length();
                // A file that fails to delete adds nothing to deleteSize, so the loop moves on to
                // the next oldest.
                if (deleteFile.delete()) {
                    deleteSize += length;
                    Log.d(TAG, "delete file : " + deleteFile.getName() + " success");
                } else {
                    Log.e(TAG, "delete file : " + deleteFile.getName() + " fialed");
                }
                if (deleteSize >= fileSize) {
                    break;
                }
            }
        }

        File destinationFile;
        try {
            destinationFile = new File(uploadFolder, logFile.getName());
            // The permissions are set on the still-empty destination before any bytes are copied
            // into it.
            destinationFile.createNewFile();
            Files.setPosixFilePermissions(destinationFile.toPath(), LOG_FILE_PERMISSIONS);
        } catch (Exception e) {
            Log.e(TAG, "generateLogFileName failed, " + e.getLocalizedMessage());
            return;
        }

        try (FileOutputStream fos = new FileOutputStream(destinationFile);
                FileInputStream fis = new FileInputStream(logFile)) {
            // The copy uses a 1 KiB buffer. On failure the partial destination is deleted before
            // the exception is rethrown as a RuntimeException.
            byte[] buffer = new byte[1024];
            int readByte;
            while ((readByte = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, readByte);
            }
            fos.flush();
            Log.d(TAG, logFile.getAbsolutePath() + " --> "
                    + destinationFile.getAbsolutePath() + " success");
        } catch (Exception e) {
            Log.e(TAG, logFile.getAbsolutePath() + " --> "
                    + destinationFile.getAbsolutePath() + " failed, " + e.getLocalizedMessage());
            destinationFile.delete();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true only if one of the eight tracked values changed. When the feature is missing it
     * turns all three flags off, leaves the sizes as they were, and returns false.
     */
    private synchronized boolean syncRusConfig() {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance()
                .getFeature(RUS_SECTION_NAME);
        if (nfcFeature == null) {
            Log.e(TAG, "feature not found, all feature disable");
            mRusFeatureEnable = false;
            mRusUploadEnable = false;
            mRusAutoUploadEnable = false;
            return false;
        } else {
            // The feature counts as enabled if it reports itself enabled or if its "enable"
            // property is exactly the string "true".
            boolean rusFeatureEnable = nfcFeature.isEnable();
            if (!rusFeatureEnable) {
                rusFeatureEnable = RUS_FEATURE_ENABLE_VALUE
                        .equals(nfcFeature.getProperty(RUS_FEATURE_ENABLE));
            }

            // The old values are saved so the comparison at the end can detect any change made by
            // this sync.
            boolean oldFeatureEnable = mRusFeatureEnable;
            boolean oldUploadEnable = mRusUploadEnable;
            long oldLogMaxSizeSingleFile = mRusLogMaxSizeSingleFile;
            long oldLogMaxSizeAllFile = mRusLogMaxSizeAllFile;
            long oldLogMaxSizeUploadQueue = mRusLogMaxSizeUploadQueue;
            long oldLogMaxHistorySize = mRusLogMaxHistorySize;
            boolean oldAutoUploadEnable = mRusAutoUploadEnable;
            long oldAutoUploadTimeInterval = mRusAutoUploadTimeInterval;

            // Do not collect logs in non-China regions.
            mRusFeatureEnable = IS_CHINA && rusFeatureEnable;
            // Each value is read with its default constant passed as the fallback.
            mRusUploadEnable = nfcFeature.getBoolean(RUS_UPLOAD_ENABLE, DEFAULT_UPLOAD_ENABLE);
            mRusLogMaxSizeSingleFile = nfcFeature.getLong(RUS_LOG_MAX_SIZE_SINGLE_FILE,
                    DEFAULT_LOG_MAX_SIZE_SINGLE_FILE);
            mRusLogMaxSizeAllFile = nfcFeature.getLong(RUS_LOG_MAX_SIZE_ALL_FILE,
                    DEFAULT_LOG_MAX_SIZE_ALL_FILE);
            mRusLogMaxSizeUploadQueue = nfcFeature.getLong(RUS_LOG_MAX_SIZE_UPLOAD_QUEUE,
                    DEFAULT_LOG_MAX_SIZE_UPLOAD_QUEUE);
            mRusLogMaxHistorySize = nfcFeature.getInt(RUS_MAX_HISTORY_SIZE,
                    DEFAULT_LOG_MAX_HISTORY_SIZE);
            mRusAutoUploadEnable = nfcFeature.getBoolean(RUS_AUTO_UPLOAD_ENABLE,
                    DEFAULT_AUTO_UPLOAD_ENABLE);
            mRusAutoUploadTimeInterval = nfcFeature.getLong(RUS_AUTO_UPLOAD_TIME_INTERVAL,
                    DEFAULT_AUTO_UPLOAD_TIME_INTERVAL);

            Log.d(TAG, "rusFeatureEnable = " + mRusFeatureEnable
                    + ", mRusUploadEnable = " + mRusUploadEnable
                    + ", rusLogMaxSizeSingleFile = " + mRusLogMaxSizeSingleFile
                    + ", mRusLogMaxSizeAllFile = " + mRusLogMaxSizeAllFile
                    + ", rusLogMaxSizeUploadQueue = " + mRusLogMaxSizeUploadQueue
                    + ", mRusLogMaxHistorySize = " + mRusLogMaxHistorySize
                    + ", mRusAutoUploadEnable = " + mRusAutoUploadEnable
                    + ", mRusAutoUploadTimeInterval = " + mRusAutoUploadTimeInterval);

            // The native switches and the helper flag are pushed on every successful sync, even
            // when nothing changed.
            NfcService.getVendorNfcService()
                    .setFeature(NATIVE_FEATURE_NCI_LOG_UPLOAD, mRusFeatureEnable);
            NfcService.getVendorNfcService()
                    .setFeature(NATIVE_FEATURE_NFC_LOG_UPLOAD, mRusFeatureEnable);
            LogCollectionHelper.sLogCollectionEnable = mRusFeatureEnable;

            // Any difference in the flags, sizes, history or interval makes this return true. The
            // receiver uses that to rebuild the logger.
            if (!(oldFeatureEnable ^ mRusFeatureEnable) &&
                    !(oldUploadEnable ^ mRusUploadEnable) &&
                    oldLogMaxSizeSingleFile == mRusLogMaxSizeSingleFile &&
                    oldLogMaxSizeAllFile == mRusLogMaxSizeAllFile &&
                    oldLogMaxSizeUploadQueue == mRusLogMaxSizeUploadQueue &&
                    oldLogMaxHistorySize == mRusLogMaxHistorySize &&
                    !(oldAutoUploadEnable ^ mRusAutoUploadEnable) &&
                    oldAutoUploadTimeInterval == mRusAutoUploadTimeInterval) {
                if (DBG) {
                    Log.d(TAG, "property was unchanged");
                }
                return false;
            } else {
                Log.i(TAG, "property was changed");
                return true;
            }
        }
    }

    /**
     * The instance is created on the first call through the holder class, and JVM class
     * initialization makes that creation happen once.
     */
    public static NfcLogCollection getInstance() {
        return NfcLogCollectionHolder.NFC_LOG_COLLECTION;
    }

    private static final class NfcLogCollectionHolder {
        static final NfcLogCollection NFC_LOG_COLLECTION = new NfcLogCollection();
    }

    public static final class NfcThreadConverter extends ClassicConverter {

        // pid and tid are left-padded with spaces to this width
        private static final int ID_WIDTH = 5;

        @Override
        public String convert(ILoggingEvent event) {
            // These are the ids of the thread running convert. Under the AsyncAppender that is the
            // appender's worker, not the thread that logged.
            String pid = Integer.toString(android.os.Process.myPid());
            String tid = Integer.toString(android.os.Process.myTid());
            int pidLength = pid.length();
            // Example: pid 1234 gets one leading space to make " 1234". An id of five or more
            // digits gives a zero or negative count, so no padding is added.
            int numsToAdd = ID_WIDTH - pidLength;
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < numsToAdd; i++) {
                stringBuilder.append(' ');
            }

            stringBuilder.append(pid).append(' ');

            int tidLength = tid.length();
            numsToAdd = ID_WIDTH - tidLength;
            for (int i = 0; i < numsToAdd; i++) {
                stringBuilder.append(' ');
            }

            stringBuilder.append(tid);

            return stringBuilder.toString();
        }
    }

    public static final class NfcLevelConverter extends ClassicConverter {

        @Override
        public String convert(ILoggingEvent event) {
            // Each logback level maps to one letter. Any level value not listed prints "U".
            switch (event.getLevel().levelInt) {
                case Level.ALL_INT:
                    return "A";
                case Level.DEBUG_INT:
                    return "D";
                case Level.ERROR_INT:
                    return "E";
                case Level.INFO_INT:
                    return "I";
                case Level.TRACE_INT:
                    return "T";
                case Level.WARN_INT:
                    return "W";
                case Level.OFF_INT:
                     return "O";
                default:
                    return "U";
            }
        }
    }

    /**
     * Reaches the private currentlyActiveFile field of RollingFileAppender through reflection. If
     * that field is absent, the field stays null and rollover skips the parse step.
     */
    public static final class NfcRollingFileAdapter extends RollingFileAppender<ILoggingEvent> {

        private final Field mCurrentlyActiveFileField;

        public NfcRollingFileAdapter() {
            Field currentlyActiveFileField = null;
            try {
                currentlyActiveFileField = RollingFileAppender.class
                        .getDeclaredField("currentlyActiveFile");
                currentlyActiveFileField.setAccessible(true);
            } catch (NoSuchFieldException nsfe) {
                nsfe.printStackTrace();
            }
            mCurrentlyActiveFileField = currentlyActiveFileField;
        }

        @Override
        public void rollover() {
            // The file is captured before super.rollover() because afterwards the active file is
            // the new one. The finished file is the one handed to startLogParse.
            File currentFile = getCurrentFile();
            Log.i(TAG, "rollover called, current file=" + currentFile);
            super.rollover();
            if (currentFile != null) {
                new ScriptManager(NfcApplication.sNfcApplication)
                        .startLogParse(currentFile.getAbsolutePath());
            }
            // upload(false) still applies the enable flags and the interval check. A rollover
            // therefore triggers an upload only when enough time has passed.
            if (NfcLogCollection.getInstance().mRusAutoUploadEnable) {
                Log.i(TAG, "auto upload is enable, call upload");
                NfcLogCollection.getInstance().upload(false);
            }
        }

        @Override
        protected boolean openFile(String path) throws IOException {
            // Runs each time a log file opens, including after every rollover. Posting to the
            // handler keeps logCardType's settings reads and its lock off the appender's
            // file-opening path.
            boolean ret = super.openFile(path);
            NfcLogCollection.getInstance().mHandler
                    .sendEmptyMessage(NfcLogCollection.MSG_LOG_CARD_TYPE);
            return ret;
        }

        /**
         * Returns null when the reflected field is missing or cannot be read. rollover treats null
         * as "nothing to parse".
         */
        private File getCurrentFile() {
            try {
                if (mCurrentlyActiveFileField != null) {
                    return (File) mCurrentlyActiveFileField.get(this);
                }
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
            }
            return null;
        }
    }
}
