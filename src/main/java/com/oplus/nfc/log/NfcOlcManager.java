/*
 * Reports NFC exceptions to the platform's OLC service, skipping any exception whose upload file
 * already exists. raiseNfcException first checks the upload directory for a file named after the
 * hex exception id. It then builds an ExceptionInfo and passes it to OlcManager.raiseException
 * through reflection, so a missing class or method is only logged.
 */
package com.oplus.nfc.log;

import android.content.Context;
import android.os.olc.ExceptionInfo;

import com.oplus.nfc.diagnose.Log;

import java.io.File;
import java.lang.reflect.Method;

public class NfcOlcManager {
    public static final int EXCEPTION_ID_DEBUG           = 0x10010200;
    public static final int EXCEPTION_ID_ENABLE          = 0x10010201;
    public static final int EXCEPTION_ID_ESE             = 0x10010500;

    private static final String TAG = "NfcOlcManager";

    private static final String LOG_UPLOAD_PATH = "/data/persist_log/DCS/de/nfc/";

    /**
     * Bit flags OR'd into the atomic log mask of each raised exception.
     */
    private static final long LOG_KERNEL  = 0x0001L;
    private static final long LOG_SYSTEM  = 0x0002L;
    private static final long LOG_MAIN    = 0x0004L;
    private static final long LOG_ANDROID = 0x0008L;
    private static final long TEE         = 0x200000000000L;

    // NfcOlcManager instance
    private static volatile NfcOlcManager sInstance = null;

    private Context mContext;

    private NfcOlcManager(Context context) {
        mContext = context;
    }

    /**
     * Double-checked locking over the volatile field. The context from the first call is kept and
     * the contexts of later calls are ignored.
     */
    public static NfcOlcManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (NfcOlcManager.class) {
                if (sInstance == null) {
                    sInstance = new NfcOlcManager(context);
                }
            }
        }
        return sInstance;
    }

    public void raiseNfcException(int exceptionId, String fileName) {
        Log.w(TAG, "Enter raiseNfcException.");
        // An exception whose upload file is still present is not raised again.
        if (isLogFileExisted(exceptionId)) {
            return;
        }

        ExceptionInfo exceptionInfo = new ExceptionInfo();
        exceptionInfo.setTime(System.currentTimeMillis());
        exceptionInfo.setId(exceptionId);
        exceptionInfo.setExceptionLevel(0);
        // The combined mask is 0x20000000000F.
        exceptionInfo.setAtomicLogs(LOG_KERNEL | LOG_SYSTEM | LOG_MAIN | LOG_ANDROID | TEE);
        try {
            Class<?> dcsManager = Class.forName("android.os.olc.OlcManager");
            Method raiseMethod = dcsManager.getDeclaredMethod("raiseException", ExceptionInfo.class);
            // Invoked with a null receiver, so raiseException is called as a static method; any
            // reflection or call failure ends in the catch below.
            raiseMethod.invoke(null,exceptionInfo);
        } catch (Exception e) {
            Log.e(TAG, " raiseNfcException." + e);
        }
    }

    /**
     * check exceptionId uploading file is exists or not,this information is read from
     * /data/persist_log/DCS/de/nfc/
     *
     */
    private boolean isLogFileExisted(int exceptionId) {
        File file = new File(LOG_UPLOAD_PATH);
        // Lowercase hex without leading zeros, e.g. EXCEPTION_ID_ENABLE gives "10010201", which is
        // matched as the prefix "10010201@".
        String exceptionIdHexStr = Integer.toHexString(exceptionId);
        // check folder is exist
        if (file.exists()) {
            // fetch the file from the directory
            File[] files = file.listFiles();
            if (files != null)
            {
                //file name is exceptionId@xxxxxx ,so using ‘exceptionId@’ matching
                for (File currentFile : files) {
                    if (currentFile.getName().startsWith(exceptionIdHexStr + '@')) {
                        Log.i(TAG, "exceptionId=" + exceptionIdHexStr + " file existed then ignore.");
                        return true;
                    }
                }
            }
        } else {
            // A missing directory is logged and treated as having no file, so the exception is
            // still raised.
            Log.e(TAG, LOG_UPLOAD_PATH + " is not exists!");
        }
        return false;
    }
}
