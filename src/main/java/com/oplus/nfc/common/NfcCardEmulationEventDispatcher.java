package com.oplus.nfc.common;

import android.annotation.FlaggedApi;
import android.annotation.NonNull;
import com.android.nfc.x.android.nfc.NfcAdapter;
import com.android.nfc.x.android.nfc.cardemulation.CardEmulation;
import android.os.SystemClock;

import com.android.nfc.NfcInjector;
import com.oplus.nfc.diagnose.Log;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton. It registers one platform NfcEventCallback and forwards each event to
 * every observer added through registerCardEmulationEventObserver. Observers are called in
 * registration order on the thread of mExecutor.
 */
public class NfcCardEmulationEventDispatcher {

    protected CardEmulation mCardEmulation;
    /**
     * Dispatch iterates a snapshot of this list. An observer added or removed while an event is
     * being delivered takes effect from the next event and never causes a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<INfcStackCallback> mNfcStackObservers = new CopyOnWriteArrayList<>();
    private final CardEmulationEventCallback mCardEmulationEventCallback;
    /**
     * With one thread, events reach observers one at a time and in arrival order. An observer that
     * blocks holds up every later observer and event.
     */
    private final ExecutorService mExecutor;

    private static final String TAG = "NfcCardEmulationEventDispatcher";
    /**
     * A call is reported only when it takes strictly longer than this, so exactly 1000 ms is not
     * logged.
     */
    private static final int RUNNING_TIME_THRESHOLD_MILLIS = 1000;
    /**
     * Static and volatile: one switch for the whole process, and a change made on any thread is
     * seen by the dispatch thread at its next check.
     */
    private static volatile boolean sStrictDebugModeOn = false;
    /**
     * Volatile is required by the double-checked locking in getInstance, so no thread sees a
     * reference to a partly built dispatcher.
     */
    private static volatile NfcCardEmulationEventDispatcher sInstance;


    private NfcCardEmulationEventDispatcher() {
        mCardEmulationEventCallback = new CardEmulationEventCallback();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public static NfcCardEmulationEventDispatcher getInstance() {
        if (sInstance == null) {
            synchronized (NfcCardEmulationEventDispatcher.class) {
                if (sInstance == null) {
                    sInstance = new NfcCardEmulationEventDispatcher();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only logs when there is no default adapter, and leaves mCardEmulation unchanged. Each
     * successful call passes the same callback object to registerNfcEventCallback again.
     */
    public void registerCallback() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(NfcInjector.getInstance().getContext());
        if (nfcAdapter != null) {
            mCardEmulation = CardEmulation.getInstance(nfcAdapter);
            mCardEmulation.registerNfcEventCallback(mExecutor, mCardEmulationEventCallback);
        } else {
            Log.e(TAG, "registerCallback nfcAdapter == null");
        }
    }

    /**
     * Register a callback to receive NFC stack event.
     *
     * @param observer the callback to register
     * @return {@code true} if successfully registered, {@code false} otherwise
     */
    public boolean registerCardEmulationEventObserver(INfcStackCallback observer) {
        if (observer == null) {
            Log.e(TAG, "observer could not be null!");
            return false;
        }

        // The list makes single operations atomic but not the contains-then-add pair. The lock
        // keeps two concurrent registrations of the same observer from both being added.
        synchronized (mNfcStackObservers) {
            if (!mNfcStackObservers.contains(observer)) {
                return mNfcStackObservers.add(observer);
            } else {
                Log.d(TAG, "already register before");
            }
        }
        // Reached for a duplicate observer. Registering twice returns false and keeps one entry,
        // so each observer gets each event once.
        return false;
    }

    /**
     * Unregister a NFC stack event callback.
     *
     * @param observer the callback to unregister
     * @return {@code true} if successfully unregistered, {@code false} otherwise
     */
    public boolean unregisterCardEmulationEventObserver(INfcStackCallback observer) {
        if (observer == null) {
            Log.e(TAG, "observer could not be null!");
            return false;
        }

        // Same lock as registration, so a check-then-remove cannot interleave with a
        // check-then-add.
        synchronized (mNfcStackObservers) {
            if (mNfcStackObservers.contains(observer)) {
                return mNfcStackObservers.remove(observer);
            } else {
                Log.d(TAG, "never registered before");
            }
        }
        // An observer that was never registered, or was already removed, gives false.
        return false;
    }

    /**
     * Takes effect even for an event already being dispatched, because the flag is read once per
     * observer call.
     */
    public static void setStrictDebugMode(boolean enable) {
        sStrictDebugModeOn = enable;
    }

    /**
     * Every method loops over the current observers in order, with no catch. An exception from one
     * observer ends the loop, and the remaining observers miss that event.
     */
    private class CardEmulationEventCallback implements CardEmulation.NfcEventCallback {

        @Override
        public void onPreferredServiceChanged(boolean isPreferred) {
            for (INfcStackCallback callback : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    // uptimeMillis is monotonic, so wall-clock changes cannot distort the
                    // measurement. For example, start 5000 and end 6200 give 1200 ms, which is
                    // over the threshold and is logged. The slow call is only reported, never
                    // interrupted.
                    long startTime = SystemClock.uptimeMillis();
                    callback.onPreferredServiceChanged(isPreferred);
                    long duration = SystemClock.uptimeMillis() - startTime;
                    if (duration > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, callback + " onPreferredServiceChanged was running for " + duration + " ms");
                    }
                } else {
                    callback.onPreferredServiceChanged(isPreferred);
                }
            }
        }

        @Override
        public void onObserveModeStateChanged(boolean isEnabled) {
            for (INfcStackCallback callback : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    long startTime = SystemClock.uptimeMillis();
                    callback.onObserveModeStateChanged(isEnabled);
                    long duration = SystemClock.uptimeMillis() - startTime;
                    if (duration > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, callback + " onObserveModeStateChanged was running for " + duration + " ms");
                    }
                } else {
                    callback.onObserveModeStateChanged(isEnabled);
                }
            }
        }

        @Override
        public void onAidConflictOccurred(@NonNull String aid) {
            for (INfcStackCallback callback : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    long startTime = SystemClock.uptimeMillis();
                    callback.onAidConflictOccurred(aid);
                    long duration = SystemClock.uptimeMillis() - startTime;
                    if (duration > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, callback + " onAidConflictOccurred was running for " + duration + " ms");
                    }
                } else {
                    callback.onAidConflictOccurred(aid);
                }
            }
        }

        @Override
        public void onAidNotRouted(@NonNull String aid) {
            for (INfcStackCallback callback : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    long startTime = SystemClock.uptimeMillis();
                    callback.onAidNotRouted(aid);
                    long duration = SystemClock.uptimeMillis() - startTime;
                    if (duration > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, callback + " onAidNotRouted was running for " + duration + " ms");
                    }
                } else {
                    callback.onAidNotRouted(aid);
                }
            }
        }

        @Override
        public void onNfcStateChanged(int nfcState) {
            for (INfcStackCallback callback : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    long startTime = SystemClock.uptimeMillis();
                    callback.onNfcStateChanged(nfcState);
                    long duration = SystemClock.uptimeMillis() - startTime;
                    if (duration > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, callback + " onNfcStateChanged was running for " + duration + " ms");
                    }
                } else {
                    callback.onNfcStateChanged(nfcState);
                }
            }
        }

        @Override
        public void onRemoteFieldChanged(boolean isDetected) {
            for (INfcStackCallback callback : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    long startTime = SystemClock.uptimeMillis();
                    callback.onRemoteFieldChanged(isDetected);
                    long duration = SystemClock.uptimeMillis() - startTime;
                    if (duration > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, callback + " onRemoteFieldChanged was running for " + duration + " ms");
                    }
                } else {
                    callback.onRemoteFieldChanged(isDetected);
                }
            }
        }

        @Override
        public void onInternalErrorReported(int error) {
            for (INfcStackCallback callback : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    long startTime = SystemClock.uptimeMillis();
                    callback.onInternalErrorReported(error);
                    long duration = SystemClock.uptimeMillis() - startTime;
                    if (duration > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, callback + " onInternalErrorReported was running for " + duration + " ms");
                    }
                } else {
                    callback.onInternalErrorReported(error);
                }
            }
        }
    }

    /**
     * All methods have empty default bodies, so an observer overrides only the events it needs and
     * ignores the rest.
     */
    public interface INfcStackCallback {

        /**
         * Callback to indicate whether this service is set as a preferred service or not.
         *
         * @param isPreferred {@code true} if this service is the preferred service,
         *                    {@code false}otherwise.
         */
        @FlaggedApi("android.nfc.nfc_event_listener")
        default void onPreferredServiceChanged(boolean isPreferred) {}


        /**
         * Callback to indicate that observe mode has been enabled or disabled.
         *
         * @param isEnabled {@code true} if the observe mode has been enabled and {@code false} if
         *                  it has been disabled.
         */
        @FlaggedApi("android.nfc.nfc_event_listener")
        default void onObserveModeStateChanged(boolean isEnabled) {}

        /**
         * Callback to indicate that an AID conflict occurred due to another HCE service using the
         * same {@code aid} as this service.
         *
         * @param aid the AID that was in conflict.
         */
        @FlaggedApi("android.nfc.nfc_event_listener")
        default void onAidConflictOccurred(@NonNull String aid) {}

        /**
         * Callback to indicate that an AID could not be routed.
         *
         * @param aid the AID that is not routed.
         */
        @FlaggedApi("android.nfc.nfc_event_listener")
        default void onAidNotRouted(@NonNull String aid) {}

        /**
         * Callback to indicate that the NFC state has changed.
         *
         * @param nfcState : One of STATE_OFF, STATE_TURNING_ON, STATE_ON, STATE_TURNING_OFF
         */
        @FlaggedApi("android.nfc.nfc_event_listener")
        default void onNfcStateChanged(int nfcState) {}

        /**
         * Callback to indicate that external NFC field has been detected information.
         *
         * @param isDetected {@code true} if the remote NFC field has been detected or {@code false}
         *                   has been lost.
         */
        @FlaggedApi("android.nfc.nfc_event_listener")
        default void onRemoteFieldChanged(boolean isDetected) {}

        /**
         * Callback to indicate that an error has occurred within the Device Host (DH).
         *
         * @param error error code for the DH error.
         */
        @FlaggedApi("android.nfc.nfc_event_listener")
        default void onInternalErrorReported(int error) {}
    }
}
