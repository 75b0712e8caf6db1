/*
 * Runs JavaScript scripts that parse NFC logs and acts on what they return. Scripts live in one
 * vendor folder; at init it is filled from a RUS folder and from bundled assets. A broadcast
 * receiver either re-reads the RUS feature config or starts a log parse on a worker thread.
 * Scripts run either in-process with Rhino (executeScriptsNoneService calling execScript) or
 * through a bound ScriptExecutorService (executeScripts). Both paths read the same JSON keys from
 * each result, may report one event per script, and request at most one log upload per run. A
 * watchdog thread bounds each run.
 */
package com.oplus.nfc.log;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.nfc.NfcApplication;
import com.android.nfc.NfcService;
import com.android.nfc.NfcChipManager;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.util.NfcUtils;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mozilla.javascript.ScriptableObject;

/** 日志解析脚本管理 */
public class ScriptManager {
    private static final String TAG = "ScriptManager";
    private static final boolean DBG = NfcService.DBG;

    private Context mContext;

    private static final String KEY_SCRIPT = "script";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PARAM = "param";
    private static final String KEY_RESULT = "result";
    private static final String EVENT_ID_LOG_PARSE = "LogParseResult";

    private static final String OUT_KEY_ERROR = "error";
    private static final String OUT_KEY_ERROR_REASON = "reason";
    private static final String OUT_KEY_NEED_UPLOAD = "need_upload";
    private static final String OUT_KEY_TYPE = "type";
    private static final String OUT_KEY_REPORT_EVENT = "report_event";

    // 脚本文件夹
    private static final String SCRIPT_FOLDER_NAME = "script";
    private static final String SCRIPT_FOLDER = "/data/vendor/nfc/script/";
    private static final String SCRIPT_FILE_SUFFIX = ".js";
    /**
     * Per-script budget in milliseconds; both run methods multiply it by the size of the requested
     * list, so 3 requested names give a 15000 ms watchdog even if only 2 of them exist on disk.
     */
    private static final long TIME_OUT_SINGLE_SCRIPT_EXECUTE = 5_000;
    private static final String LOG_PARSE_SCRIPT_NAME = "log_parse.js";

    private static final String RUS_KEY_AUTO_UPLOAD_EVENT = "autoUploadEvent";
    private static final String RUS_KEY_AUTO_UPLOAD_Log = "autoUploadLog";
    private static final boolean RUS_DEFAULT_AUTO_UPLOAD_EVENT = true;
    private static final boolean RUS_DEFAULT_AUTO_UPLOAD_LOG = true;
    /**
     * True while bindService has succeeded and no unbind has happened yet; the connection callback
     * and the watchdog both read and clear it under mBindLock, so unbindService is issued once per
     * bind.
     */
    private boolean mBinded = false;
    /**
     * Volatile because the watchdog thread reads it in unbindService while the binder thread uses
     * it for the running batch.
     */
    private volatile ServiceConnection mServiceConnection;
    /**
     * Set by the in-process watchdog thread and polled by executeScriptsNoneService between
     * scripts; volatile so the loop sees the change.
     */
    private volatile boolean mTimeOut = false;
    private final Object mBindLock = new Object();

    // rus config
    private static final String RUS_FEATURE_NAME_SCRIPT_MANAGER = "SCRIPT_MANAGER";
    private static final boolean RUS_DEFAULT_FEATURE_ENABLE = true;
    /**
     * Each of these three starts at true and is overwritten only by syncRus, and only when the
     * SCRIPT_MANAGER feature exists.
     */
    private boolean mFeatureEnable = RUS_DEFAULT_FEATURE_ENABLE;
    private boolean mAutoUploadEvent = RUS_DEFAULT_AUTO_UPLOAD_EVENT;
    private boolean mAutoUploadLog = RUS_DEFAULT_AUTO_UPLOAD_LOG;

    public static final String PARAM_LOG_FILE = "log_file";
    public static final String PARAM_IS_ST = "is_st";

    public static final String PARAM_DEBUG = "debug_enable";

    private static final String ACTION_EXECUTE_SCRIPT = "com.oplus.nfc.action.EXECUTE_SCRIPT";

    /**
     * Handles two actions; the registration in init restricts senders to holders of
     * WRITE_SECURE_SETTINGS.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
            if ("com.nfc.action.rus_completed".equals(action)) {
                syncRus();
            } else if (ACTION_EXECUTE_SCRIPT.equals(action)) {
                String logFile = intent.getStringExtra(PARAM_LOG_FILE);
                if (logFile == null) {
                    Log.e(TAG, "log file is not specified");
                    return;
                }
                // startLogParse runs the scripts synchronously and holds this object's lock for
                // the whole batch, so it is moved off the broadcast thread.
                new Thread(() -> startLogParse(logFile), TAG).start();
            }
        }
    };

    /**
     * Used by the lazy holder singleton; unlike the protected constructor it does not call init,
     * so the singleton's owner must call init once before scripts exist or the receiver is
     * registered.
     */
    private ScriptManager() {
        mContext = NfcApplication.sNfcApplication;
    }

    public static ScriptManager getInstance() {
        return ScriptManager.ScriptManagerHolder.SCRIPT_MANAGER;
    }


    /**
     * Builds an instance on a caller-supplied context and fully initialises it at once.
     */
    protected ScriptManager(Context context) {
        mContext = context;
        init();
    }

    /**
     * Order matters: the folder must exist before syncRus copies RUS scripts into it and before
     * updateScripts writes asset scripts; the receiver is registered last, so no broadcast can
     * arrive before the folder is populated.
     */
    public void init() {
        File scriptFolder = new File(SCRIPT_FOLDER);
        if (!scriptFolder.exists()) {
            if (scriptFolder.mkdirs()) {
                if (DBG) Log.d(TAG, "create script folder success");
            } else {
                Log.e(TAG, "create script folder failed");
            }
        }
        syncRus();
        updateScripts();

        IntentFilter filter = new IntentFilter("com.nfc.action.rus_completed");
        filter.addAction(ACTION_EXECUTE_SCRIPT);
        mContext.registerReceiver(mReceiver, filter, android.Manifest.permission.WRITE_SECURE_SETTINGS, null);
    }

    /**
     * Prints the three config flags and the names of visible .js files in the script folder,
     * skipping names that start with a dot.
     */
    public synchronized void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("--- BEGIN:ScriptManager ---");
        pw.println("mFeatureEnable = " + mFeatureEnable);
        pw.println("mAutoUploadEvent = " + mAutoUploadEvent);
        pw.println("mAutoUploadLog = " + mAutoUploadLog);
        pw.println("available scripts: " + Arrays.stream(new File(SCRIPT_FOLDER).listFiles((dir, name) ->
                        !name.startsWith(".") && name.endsWith(SCRIPT_FILE_SUFFIX))).map(File::getName)
                .collect(Collectors.joining(",")));
        pw.println("--- END:ScriptManager ---");
    }

    /**
     * Builds the fixed parameter map for log_parse.js: the log path and "true" or "false" for
     * whether the chip is ST, both passed to the script as strings.
     */
    public void startLogParse(String logFile) {
        HashMap<String, String> param = new HashMap<>();
        param.put(PARAM_LOG_FILE, logFile);
        param.put(PARAM_IS_ST, String.valueOf(NfcChipManager.isStChip()));
        executeScriptsNoneService(Collections.singletonList(LOG_PARSE_SCRIPT_NAME), param);
    }

    /**
     * Service-based run: it only binds and starts the watchdog, then returns, so the synchronized
     * lock is released before any script executes; the scripts run later in onServiceConnected.
     */
    public synchronized void executeScripts(List<String> scripts, HashMap<String, String> param) {
        if (DBG) Log.d(TAG, "startLogParse() called with: scripts = [" + scripts + "], param = [" + param + "]");

        if (!mFeatureEnable) {
            Log.e(TAG, "executeScripts, feature is not enable");
            return;
        }

        if (scripts == null) {
            Log.e(TAG, "executeScripts, scripts is null");
            return;
        }
        // Despite its name, this list keeps only the requested names that exist in the script
        // folder; a null or all-missing list ends the call before any bind.
        List<String> invalidateScript = scripts.stream()
                .filter(script -> new File(SCRIPT_FOLDER, script).exists())
                .collect(Collectors.toList());
        if (invalidateScript.isEmpty()) {
            Log.e(TAG, "executeScripts, invalidate scripts is empty");
            return;
        }

        // On expiry the watchdog calls unbindService, which ends the binding; the connection
        // callback cancels it when the batch finishes or the service disconnects.
        WatchDog mWatchDog = new WatchDog("executeScripts[" + invalidateScript.size() + "]", TIME_OUT_SINGLE_SCRIPT_EXECUTE * scripts.size(), this::unbindService);

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.e(TAG, "Script execute service connected, " + name);
                // Runs on a binder callback thread; every existing script is executed in turn
                // through the remote executor with the same parameter map.
                IScriptExecutor scriptExecutor = IScriptExecutor.Stub.asInterface(service);

                // 是否上传日志
                boolean needUpload = false;
                try {
                    for (String script : invalidateScript) {
                        String result = null;
                        JSONObject outParam = null;
                        try {
                            result = scriptExecutor.execute(script, param);
                            if (DBG) Log.d(TAG, "script execute result:" + result);
                            outParam = (JSONObject) JSON.parse(result);
                        } catch (Exception e) {
                            Log.e(TAG, "execute script failed, script:" + script + ", " + e.getLocalizedMessage());
                        }
                        // A null result, a parse failure or a non-object result skips this script
                        // without changing needUpload or reporting an event.
                        if (result == null || outParam == null) {
                            continue;
                        }
                        // 错误码
                        Boolean error = outParam.getBooleanValue(OUT_KEY_ERROR);
                        String errReason = outParam.getString(OUT_KEY_ERROR_REASON);
                        if (error) {
                            Log.e(TAG, "script execute failed, reason:" + errReason);
                        } else {
                            // Only error-free scripts can request the upload, and once one does,
                            // needUpload stays true; e.g. results need_upload false, true, false
                            // give one upload at the end.
                            needUpload = needUpload || outParam.getBooleanValue(OUT_KEY_NEED_UPLOAD);
                        }
                        String type = outParam.getString(OUT_KEY_TYPE);
                        Boolean event = outParam.getBooleanValue(OUT_KEY_REPORT_EVENT);
                        // Event reporting does not depend on the error flag, so a failed script
                        // can still report an event if it sets report_event.
                        if (mAutoUploadEvent && event) {
                            uploadEvent(script, type, param, result);
                        }
                    }
                    // The log upload happens at most once per batch, after all scripts, and only
                    // if the RUS flag allows it.
                    if (needUpload && mAutoUploadLog) {
                        NfcLogCollection.getInstance().upload(false);
                    } else {
                        if (DBG) Log.d(TAG, "upload is not required");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "execute scripts failed, " + e.getLocalizedMessage());
                } finally {
                    // Shares mBindLock and the mBinded check with the watchdog's unbindService, so
                    // whichever side runs first unbinds and the other does nothing.
                    synchronized (mBindLock) {
                        if (mBinded) {
                            mContext.unbindService(this);
                            mBinded = false;
                        }
                    }
                    mWatchDog.cancel();
                    Log.i(TAG, "unbind service done");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(TAG, "Script execute service disconnected, " + name);
                // A lost service ends the watchdog wait without unbinding here.
                mWatchDog.cancel();
            }
        };
        Intent intent = new Intent(mContext, ScriptExecutorService.class);
        // mBinded records whether the bind request was accepted; a false value keeps both unbind
        // paths from calling unbindService.
        mBinded = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Started after the bind request, so the budget counts from the moment binding was
        // requested.
        mWatchDog.start();
    }

    /**
     * Watchdog timeout callback for the service path, run on the watchdog thread.
     */
    private void unbindService() {
        Log.i(TAG, "unbindService() called");
        synchronized (mBindLock) {
            if (mServiceConnection != null && mBinded) {
                mContext.unbindService(mServiceConnection);
                mBinded = false;
            }
        }
        // Dropping the reference means a later timeout call finds no connection to unbind.
        mServiceConnection = null;
    }

    /**
     * Runs one script in-process with Rhino and returns its last evaluated value as a string, or
     * null if the file is missing or evaluation throws.
     */
    public String execScript(String name, HashMap<String, String> param) {
        Log.d(TAG, "execScript() called with: name = [" + name + "], param = [" + param + "]");
        File script = new File(SCRIPT_FOLDER, name);
        if (!script.exists()) {
            Log.e(TAG, "script file not found");
            return null;
        }
        // Context.enter binds a Rhino context to the calling thread; the matching exit in finally
        // must run on every path, including a failure to open the file.
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try (FileInputStream fis = new FileInputStream(script);
             InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
            cx.setOptimizationLevel(-1); // 使用解释模式执行
            ScriptableObject scope = cx.initStandardObjects();

            // 注入参数到 JS 作用域
            for (Map.Entry<String, String> entry : param.entrySet()) {
                // Each parameter becomes a global JavaScript variable named by its key, e.g.
                // log_file and is_st, holding the Java string value.
                ScriptableObject.putProperty(scope, entry.getKey(),
                        org.mozilla.javascript.Context.javaToJS(entry.getValue(), scope));
            }

            // The value of the script's last expression is the result, so scripts end with the
            // JSON text the callers parse.
            Object result = cx.evaluateReader(scope, reader, name, 1, null);
            String resultStr = org.mozilla.javascript.Context.toString(result);
            Log.i(TAG, "script exec result = " + resultStr);
            return resultStr;
        } catch (Exception e) {
            Log.e(TAG, "execScript failed, " + e.getLocalizedMessage());
            if (DBG) e.printStackTrace();
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        return null;
    }

    /**
     * Timeout callback for the in-process path; it only sets a flag, so a script that is already
     * running is not stopped.
     */
    private void timeOut() {
        mTimeOut = true;
    }

    /**
     * In-process run on the calling thread; it holds this object's lock until every script has run
     * or the timeout flag is seen.
     */
    public synchronized void executeScriptsNoneService(List<String> scripts, HashMap<String, String> param) {
        if (DBG) Log.d(TAG, "startLogParse() called with: scripts = [" + scripts + "], param = [" + param + "]");

        if (!mFeatureEnable) {
            Log.e(TAG, "executeScripts, feature is not enable");
            return;
        }

        if (scripts == null) {
            Log.e(TAG, "executeScripts, scripts is null");
            return;
        }
        List<String> invalidateScript = scripts.stream()
                .filter(script -> new File(SCRIPT_FOLDER, script).exists())
                .collect(Collectors.toList());
        if (invalidateScript.isEmpty()) {
            Log.e(TAG, "executeScripts, invalidate scripts is empty");
            return;
        }

        // Clears a flag left set by an earlier timed-out batch before the new watchdog starts.
        mTimeOut = false;
        WatchDogNoneService mWatchDogNoneService = new WatchDogNoneService("executeScripts[" + invalidateScript.size() + "]",
                TIME_OUT_SINGLE_SCRIPT_EXECUTE * scripts.size(), this::timeOut);
        mWatchDogNoneService.start();

        // 是否上传日志
        boolean needUpload = false;
        try {
            for (String script : invalidateScript) {
                String result = null;
                JSONObject outParam = null;
                // The timeout is checked only before each script, so the batch ends at the next
                // script boundary after the watchdog fires.
                if (mTimeOut) {
                    break;
                }
                try {
                    result = execScript(script, param);
                    if (DBG) Log.d(TAG, "script execute result:" + result);
                    outParam = (JSONObject) JSON.parse(result);
                } catch (Exception e) {
                    Log.e(TAG, "execute script failed, script:" + script + ", " + e.getLocalizedMessage());
                }
                // Scripts that fail, return null or return anything other than a JSON object are
                // skipped; the JSON keys are handled as in the service path.
                if (result == null || outParam == null) {
                    continue;
                }
                // 错误码
                Boolean error = outParam.getBooleanValue(OUT_KEY_ERROR);
                String errReason = outParam.getString(OUT_KEY_ERROR_REASON);
                if (error) {
                    Log.e(TAG, "script execute failed, reason:" + errReason);
                } else {
                    needUpload = needUpload || outParam.getBooleanValue(OUT_KEY_NEED_UPLOAD);
                }
                String type = outParam.getString(OUT_KEY_TYPE);
                Boolean event = outParam.getBooleanValue(OUT_KEY_REPORT_EVENT);
                if (mAutoUploadEvent && event) {
                    uploadEvent(script, type, param, result);
                }
            }
            if (needUpload && mAutoUploadLog) {
                NfcLogCollection.getInstance().upload(false);
            } else {
                if (DBG) Log.d(TAG, "upload is not required");
            }
        } catch (Exception e) {
            Log.e(TAG, "execute scripts failed, " + e.getLocalizedMessage());
        } finally {
            // Cancelling wakes the watchdog early so that it exits without setting the timeout
            // flag.
            mWatchDogNoneService.cancel();
        }
    }

    /**
     * Reports one LogParseResult event holding the script name, its output type, the raw result
     * and the parameters flattened into a single string.
     */
    private void uploadEvent(String script, String type, HashMap<String, String> param, String result) {
        HashMap<String, String> logMap = new HashMap<>();
        // Entries become key:value joined by commas, e.g. log_file:/x.log,is_st:true; the order
        // follows the HashMap iteration order.
        String paramStr = param.entrySet().stream()
                .map(entry -> entry.getKey() + ":" + entry.getValue())
                .collect(Collectors.joining(","));
        logMap.put(KEY_PARAM, paramStr);
        logMap.put(KEY_RESULT, result);
        logMap.put(KEY_SCRIPT, script);
        logMap.put(KEY_TYPE, type);
        NfcRecorderFactory.getInstance().uploadEvent(EVENT_ID_LOG_PARSE, logMap, true);

        if (DBG) Log.d(TAG, "[" + EVENT_ID_LOG_PARSE + "] logMap = " + logMap.toString());
    }

    /**
     * Copies each bundled asset script into the script folder unless the copy already there is at
     * least as new.
     */
    private void updateScripts() {
        String[] assetScripts = null;
        try {
            assetScripts = mContext.getAssets().list(SCRIPT_FOLDER_NAME);
        } catch (IOException e) {
            Log.e(TAG, "updateScripts failed, " + e.getLocalizedMessage());
        }
        if (assetScripts == null || assetScripts.length == 0) {
            Log.e(TAG, "no script need update");
            return;
        }
        for (String script : assetScripts) {
            File scriptFile = new File(SCRIPT_FOLDER, script);
            boolean copy = true;
            if (scriptFile.exists()) {
                try (InputStream is = mContext.getAssets().open(SCRIPT_FOLDER_NAME + "/" + script)) {
                    String srcTimeStr = NfcUtils.peekFile(is);
                    // NfcUtils.peekFile returns a string whose slashes are removed before integer
                    // parsing, so 1/2/3 becomes 123; a null gives -1.
                    int srcTime = srcTimeStr == null ? -1 : Integer.parseInt(srcTimeStr.replaceAll("/", ""));
                    String targetTimeStr = NfcUtils.peekFile(scriptFile);
                    int targetTime = targetTimeStr == null ? -1 : Integer.parseInt(targetTimeStr.replaceAll("/", ""));
                    if (DBG)
                        Log.d(TAG, "updateScripts[" + script + "] source:" + srcTime + ", target:" + targetTime);
                    // Equal values keep the existing file, so a file that was already copied is
                    // not rewritten on every init.
                    if (targetTime >= srcTime) {
                        copy = false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "updateScripts check update time : " + script + " failed, " + e.getLocalizedMessage());
                }
            }
            // A copy that fails partway is logged but can leave a truncated file; the success log
            // is printed either way.
            if (copy) {
                try (InputStream is = mContext.getAssets().open(SCRIPT_FOLDER_NAME + "/" + script);
                     FileOutputStream fos = new FileOutputStream(scriptFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    fos.flush();
                } catch (IOException e) {
                    Log.e(TAG, "updateScripts copy file : " + script + " failed, " + e.getLocalizedMessage());
                }
                if (DBG) Log.d(TAG, "update " + script + " success");
            }
        }
    }

    /**
     * Called at init and on each rus_completed broadcast; being synchronized, it waits for any
     * in-process batch that is still running.
     */
    private synchronized void syncRus() {
        Log.i(TAG, "syncRus() called");

        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature(RUS_FEATURE_NAME_SCRIPT_MANAGER);
        // Without the feature entry the previous flag values stay in force and no RUS scripts are
        // copied.
        if (nfcFeature == null) {
            Log.e(TAG, "no script feature control, do not sync rus change");
            return;
        }
        mFeatureEnable = nfcFeature.isEnable();
        mAutoUploadEvent = nfcFeature.getBoolean(RUS_KEY_AUTO_UPLOAD_EVENT, true);
        mAutoUploadLog = nfcFeature.getBoolean(RUS_KEY_AUTO_UPLOAD_Log, true);
        if (DBG)
            Log.d(TAG, "syncRus: mFeatureEnable = " + mFeatureEnable + ", mAutoUploadEvent = " + mAutoUploadEvent + ", mAutoUploadLog = " + mAutoUploadLog);

        File rusScriptFolder = new File("/data/vendor/nfc/rus/", SCRIPT_FOLDER_NAME);
        File scriptFolder = new File(SCRIPT_FOLDER);
        // Copies only visible .js files from the RUS script folder; at init updateScripts runs
        // afterwards, so a newer bundled asset still replaces a copied file of the same name.
        NfcUtils.copyFiles(rusScriptFolder, scriptFolder, (dir, name) -> !name.startsWith(".") && name.endsWith(SCRIPT_FILE_SUFFIX));
    }

    /**
     * Initialisation-on-demand holder: the singleton is built on the first getInstance call, and
     * class loading makes that thread-safe.
     */
    private static class ScriptManagerHolder {
        static final ScriptManager SCRIPT_MANAGER = new ScriptManager();
    }

    /**
     * One-shot timer thread: it waits up to mTimeout milliseconds and runs the callback unless
     * cancel was called first.
     */
    private static class WatchDog extends Thread {
        private static final String TAG = "ScriptManager-WatchDog";

        private final long mTimeout;
        private final Object mCancelWaiter = new Object();
        boolean mCanceled = false;
        private final Runnable mTimeoutCallback;

        public WatchDog(String name, long mTimeout, Runnable timeoutCallback) {
            super(name);
            this.mTimeout = mTimeout;
            this.mTimeoutCallback = timeoutCallback;
        }

        @Override
        public void run() {
            if (DBG) Log.d(TAG, getName() + " -- start[" + mTimeout + "]");
            try {
                synchronized (mCancelWaiter) {
                    // The wait and the flag check happen under the same lock that cancel takes, so
                    // a cancel before the timeout always returns here without running the
                    // callback.
                    mCancelWaiter.wait(mTimeout);
                    if (mCanceled) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Watchdog thread interrupted.");
                interrupt();
            }
            Log.e(TAG, "Watchdog triggered, aborting." + "getName() = " + getName());
            mTimeoutCallback.run();
        }

        /**
         * Sets the flag before notifying, so the woken run sees it; a cancel that comes after the
         * callback has started has no effect.
         */
        public synchronized void cancel() {
            synchronized (mCancelWaiter) {
                mCanceled = true;
                mCancelWaiter.notify();
                if (DBG) Log.d(TAG, getName() + " -- cancelled");
            }
        }
    }

    /**
     * Same timer logic as WatchDog; here the callback only sets mTimeOut for the in-process loop.
     */
    private static class WatchDogNoneService extends Thread {
        private static final String TAG = "ScriptManager-WatchDog";

        private final long mTimeout;
        private final Object mCancelWaiter = new Object();
        boolean mCanceled = false;
        private final Runnable mTimeoutCallback;

        public WatchDogNoneService(String name, long mTimeout, Runnable timeoutCallback) {
            super(name);
            this.mTimeout = mTimeout;
            this.mTimeoutCallback = timeoutCallback;
        }

        @Override
        public void run() {
            if (DBG) Log.d(TAG, getName() + " -- start[" + mTimeout + "]");
            try {
                synchronized (mCancelWaiter) {
                    mCancelWaiter.wait(mTimeout);
                    if (mCanceled) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Watchdog thread interrupted.");
                interrupt();
            }
            Log.e(TAG, "Watchdog triggered, aborting." + "getName() = " + getName());
            mTimeoutCallback.run();
        }

        public synchronized void cancel() {
            synchronized (mCancelWaiter) {
                mCanceled = true;
                mCancelWaiter.notify();
                if (DBG) Log.d(TAG, getName() + " -- cancelled");
            }
        }
    }
}
