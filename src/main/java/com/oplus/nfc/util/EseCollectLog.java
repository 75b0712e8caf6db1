/*
 * Watches the global setting "isSecureElementPresent", and when it holds the exception marker,
 * logs it, resets the setting to "normal" and raises an NFC exception through NfcOlcManager. The
 * observer runs on a handler built on the injector's thread looper, and init registers it. Every
 * getInstance call after the first returns the same object and ignores the given context.
 */
package com.oplus.nfc.util;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.log.NfcOlcManager;

public class EseCollectLog {
    private static final String TAG = "EseCollectLog";
    private final Context mContext;
    private static volatile EseCollectLog sInstance = null;
    private static final String SETTING_IS_SECURE_ELEMENT_PRESENT = "isSecureElementPresent";
    private static final String ERROR_SECURE_ELEMENT_PRESENT = "OMA_ESE1_Present_Exception";
    /**
     * Built when the instance is constructed, so the injector's handler thread must already exist
     * before the first getInstance.
     */
    private ContentObserver mSecureElementPresentObserver = new ContentObserver(
            new RunnerHandler(OplusNfcInjector.getInstance().getThreadHandlerThread().getLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Locks the observer itself, so overlapping change callbacks run one at a time.
            synchronized (this) {
                String errorResult = Settings.Global.getString(mContext.getContentResolver(),
                        SETTING_IS_SECURE_ELEMENT_PRESENT);
                if (ERROR_SECURE_ELEMENT_PRESENT.equals(errorResult)) {
                    Log.e(TAG, ERROR_SECURE_ELEMENT_PRESENT);
                    // Writing "normal" fires onChange again, but that pass fails the marker check,
                    // so each marker is reported once.
                    Settings.Global.putString(
                        mContext.getContentResolver(),
                        SETTING_IS_SECURE_ELEMENT_PRESENT, "normal");
                    NfcOlcManager
                        .getInstance(mContext)
                        .raiseNfcException(
                            268502272,
                            ERROR_SECURE_ELEMENT_PRESENT);
                }
            }
        }
    };

    private EseCollectLog(Context context) {
        mContext = context;
    }

    public void init(){
        // -1: observe changes for all users
        mContext.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(SETTING_IS_SECURE_ELEMENT_PRESENT),
                false,
                mSecureElementPresentObserver,
                -1);
    }

    public static synchronized EseCollectLog getInstance(Context context) {
        if (sInstance == null) {
            synchronized(EseCollectLog.class) {
                sInstance = new EseCollectLog(context);
            }
        }
        return sInstance;
    }
}
