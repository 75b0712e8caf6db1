/*
 * Bound service that runs JavaScript files from a fixed script folder using Rhino and returns each
 * result as a string over the IScriptExecutor binder. onCreate schedules a self-exit 10 seconds
 * later, and each execute call pushes that deadline back. The process therefore ends 10 seconds
 * after creation or after the last call. execScript rejects names that resolve outside the folder,
 * exposes each parameter as a global string variable, evaluates the file, and returns null on any
 * failure.
 */
package com.oplus.nfc.log;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class ScriptExecutorService extends Service {
    private static final String TAG = "ScriptExecutorService";
    /**
     * True on builds whose release_type property is not true, or when the panic property is set.
     */
    public static final boolean DBG = !SystemProperties.getBoolean("ro.build.release_type", false) ||
            SystemProperties.getBoolean("persist.sys.assert.panic", false);

    private final IBinder mBinder = new IScriptExecutor.Stub() {

        @Override
        public String execute(String name, Map param) throws RemoteException {
            // The deadline is pushed back only while an exit is still pending. The cast below
            // assumes the incoming map is a HashMap.
            if (mHandle.hasMessages(MSG_TIMEOUT_EXIT)){
                mHandle.removeMessages(MSG_TIMEOUT_EXIT);
                mHandle.sendEmptyMessageDelayed(MSG_TIMEOUT_EXIT, TIMEOUT_EXIT);
                if (DBG) {
                    Log.d(TAG, "execute called, update timeout");
                }
            }
            return execScript(name, (HashMap<String, String>) param);
        }
    };

    private static final String SCRIPT_FOLDER = "/data/vendor/nfc/script/";
    private static final int MSG_TIMEOUT_EXIT = 1;
    /**
     * Milliseconds, so 10 seconds.
     */
    private static final int TIMEOUT_EXIT = 10 * 1000;

    private final Handler mHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_TIMEOUT_EXIT == msg.what) {
                Log.e(TAG, "service timeout, exit");
                // System.exit ends the whole process, not just this service.
                stopSelf();
                System.exit(0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        mHandle.sendEmptyMessageDelayed(MSG_TIMEOUT_EXIT, TIMEOUT_EXIT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Removing the pending exit stops a destroyed service from killing the process later.
        mHandle.removeMessages(MSG_TIMEOUT_EXIT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return mBinder;
    }


    /**
     * Canonical paths resolve ".." and symbolic links, so "../x.js" resolves outside the folder
     * and is refused. The trailing separator stops a sibling folder whose name merely starts with
     * "script" from passing the prefix test. A resolution error counts as outside.
     */
    private static boolean isInScriptFolder(File file) {
        try {
            String base = new File(SCRIPT_FOLDER).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public String execScript(String name, HashMap<String, String> param) {
        Log.d(TAG, "execScript() called with: name = [" + name + "], param = [" + param + "]");
        File scriptFile = new File(SCRIPT_FOLDER, name);
        if (!isInScriptFolder(scriptFile)) {
            Log.e(TAG, "script file outside script folder");
            return null;
        }
        if (!scriptFile.exists()) {
            Log.e(TAG, "script file not found");
            return null;
        }
        // Declared outside the try so that finally calls exit only if enter actually ran.
        Context ctx = null;
        try (InputStream inputStream = new FileInputStream(scriptFile);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            ctx = Context.enter();
            // Level -1 makes Rhino interpret the script instead of generating JVM bytecode, which
            // Android cannot load.
            ctx.setOptimizationLevel(-1);

            ScriptableObject scope = ctx.initStandardObjects();
            // Each key becomes a top-level JS variable holding its string value. A null map throws
            // here and ends up in the catch, which returns null.
            for (Map.Entry<String, String> entry : param.entrySet()) {
                ScriptableObject.putProperty(scope, entry.getKey(), Context.javaToJS(entry.getValue(), scope));
            }

            Object result = ctx.evaluateReader(scope, inputStreamReader, name, 1, null);
            String ret = Context.toString(result);

            Log.i(TAG, "script exec result = " + ret);
            return ret;
        } catch (Exception e) {
            Log.e(TAG, "execScript failed, " + e.getLocalizedMessage());
            if (DBG) {
                e.printStackTrace();
            }
            return null;
        } finally {
            if (ctx != null) {
                Context.exit();
            }
        }
    }
}
