/*
 * Relays NFC stack events from the adapter's OEM extension, and from direct notify calls, to a set
 * of registered observers. registerCallback hands the adapter one NfcOemExtensionCallback; each of
 * its methods walks the shared copy-on-write observer list and calls the matching
 * INfcStackCallback method on every observer, in registration order. Observers join and leave
 * through registerNfcStackObserver and unregisterNfcStackObserver on the singleton from
 * getInstance. OEM events reach observers only after registerCallback has run. When the stack asks
 * for a decision, the per-observer answers are merged before the stack's consumer is called: OR
 * for skip and intercept answers, AND for enable and disable permission, the last non-null intent,
 * and a concatenated package list. When strict debug mode is on, each observer call is timed and
 * any call longer than 1000 ms is logged.
 */
package com.oplus.nfc.common;

import android.annotation.NonNull;
import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NdefMessage;
import com.android.nfc.x.android.nfc.NfcAdapter;
import com.android.nfc.x.android.nfc.NfcOemExtension;
import com.android.nfc.x.android.nfc.OemLogItems;
import android.nfc.Tag;
import android.nfc.cardemulation.ApduServiceInfo;
import android.os.SystemClock;

import com.android.nfc.NfcInjector;
import com.oplus.nfc.diagnose.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class NfcStackEventDispatcher {
    private static final String TAG = "NfcStackEventDispatcher";
    /**
     * Limit in milliseconds for a single observer call in strict debug mode; calls that take
     * longer are logged at error level. The time comes from SystemClock.uptimeMillis, which does
     * not count time spent in deep sleep.
     */
    private static final int RUNNING_TIME_THRESHOLD_MILLIS = 1000;
    /**
     * Volatile so that a value written by setStrictDebugMode is seen by the dispatch threads,
     * which read it without any lock on every observer call.
     */
    private static volatile boolean sStrictDebugModeOn = false;
    /**
     * Volatile so the double-checked locking in getInstance cannot hand another thread a reference
     * to a partly built instance.
     */
    private static volatile NfcStackEventDispatcher sInstance = null;

    /**
     * Copy-on-write list: every dispatch loop iterates over a snapshot, so an observer that
     * registers or unregisters during a dispatch causes no ConcurrentModificationException. The
     * change takes effect from the next event. The loops read the list without locking.
     */
    private final CopyOnWriteArrayList<INfcStackCallback> mNfcStackObservers = new CopyOnWriteArrayList<>();
    /**
     * The single callback object that registerCallback hands to the adapter; every OEM event
     * enters the dispatcher through it.
     */
    private final NfcOemExtensionCallback mNfcOemExtensionCallback = new NfcOemExtensionCallback();

    /**
     * Private, so instances are created only through getInstance.
     */
    private NfcStackEventDispatcher() {
        sInstance = this;
    }

    /**
     * Singleton accessor
     */
    public static NfcStackEventDispatcher getInstance() {
        // Double-checked locking. The first test skips the lock once the instance exists. The
        // second test, under the class lock, stops two threads that both saw null from creating
        // two instances.
        if (sInstance == null) {
            synchronized (NfcStackEventDispatcher.class) {
                if (sInstance == null) {
                    sInstance = new NfcStackEventDispatcher();
                }
            }
        }

        return sInstance;
    }

    /**
     * To make all states of Nfc stack to dispatch to all listeners
     */
    public void registerCallback() {
        // Builds the adapter from the injector's context. A null result means no adapter is
        // available; that case is only logged, and no OEM events will ever be forwarded.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(
                NfcInjector.getInstance().getContext());
        if (nfcAdapter != null) {
            // Each call creates a new single-thread executor for the callback. With one thread,
            // events are handled one at a time in arrival order, so a slow observer holds back
            // every later event.
            nfcAdapter.getNfcOemExtension().registerCallback(Executors.newSingleThreadExecutor(),
                    mNfcOemExtensionCallback);
            Log.e(TAG, "NfcStackEventDipatcher registered!");
        } else {
            Log.e(TAG, "registerCallback nfcAdapter == null");
        }
    }

    /**
     * To register an observer to receive all states from Nfc stack
     *
     * @param listener observer
     * @return true if the register is success
     */
    public boolean registerNfcStackObserver(INfcStackCallback listener) {
        // A null listener is rejected before the lock is taken and is never stored, so the
        // dispatch loops never meet a null observer.
        if (listener == null) {
            Log.e(TAG, "observer could not be null!");
            return false;
        }

        // The lock makes the contains check and the add one atomic step. Without it, two threads
        // registering the same listener could both pass the check and add it twice, and it would
        // then receive every event twice.
        synchronized (mNfcStackObservers) {
            if (!mNfcStackObservers.contains(listener)) {
                if (sStrictDebugModeOn) {
                    Log.d(TAG, listener + " has registered!");
                }
                // Add on a list returns true, so a new listener makes the method return true.
                return mNfcStackObservers.add(listener);
            }
            Log.d(TAG, "already register before");
        }
        // Reached only when the listener was already present; a duplicate registration leaves the
        // list unchanged and reports false.
        return false;
    }

    /**
     * To unregister an observer from listening to all states from Nfc stack
     *
     * @param listener observer
     * @return true if the unregister is success
     */
    public boolean unregisterNfcStackObserver(INfcStackCallback listener) {
        // Null is rejected in the same way as in registration, so callers get false rather than an
        // exception.
        if (listener == null) {
            Log.e(TAG, "observer could not be null!");
            return false;
        }

        // Uses the same lock as registration so that the contains check and the remove cannot
        // interleave with a concurrent add of the same listener.
        synchronized (mNfcStackObservers) {
            if (mNfcStackObservers.contains(listener)) {
                if (sStrictDebugModeOn) {
                    Log.d(TAG, listener + " has unregistered!");
                }
                return mNfcStackObservers.remove(listener);
            }
            Log.d(TAG, "never registered before");
        }

        // An unknown listener gives false, so a caller can tell a repeated unregister apart from a
        // real removal.
        return false;
    }

    /**
     * Turn on or turn off strict debug mode
     *
     * @param strictMode true if we want to make it easy to get anomaly when proceeding all things
     */
    public static void setStrictDebugMode(boolean strictMode) {
        // Takes effect from the next observer call in any loop, including a dispatch already in
        // progress, because each iteration reads the flag again.
        sStrictDebugModeOn = strictMode;
    }

    /**
     * Entry point for other code to push a config event; it runs on the caller's thread, not the
     * OEM executor. No exception is caught, so an observer that throws stops delivery to the
     * observers after it and the exception reaches the caller.
     */
    public void notifyLxDebugConfigData(int id, byte[] bytes) {
        for (INfcStackCallback observer : mNfcStackObservers) {
            if (sStrictDebugModeOn) {
                // Timing brackets only the observer call, so the logged figure is that observer's
                // own time. For example, a start time of 5000 and an end time of 6200 give 1200,
                // which is above 1000 and is logged.
                final long beginningTime = SystemClock.uptimeMillis();
                observer.onLxDebugConfigData(id, bytes);
                final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                    Log.e(TAG, observer + " notifyLxDebugConfigData was running for "
                            + timeElapsed + " ms");
                }
            } else {
                observer.onLxDebugConfigData(id, bytes);
            }
        }
    }

    /**
     * Direct dispatch with the same loop and timing as the other notify methods. The arrays are
     * passed by reference, so every observer receives the same aid and data arrays.
     */
    public void notifyNfcTransactionEvent(byte[] aid, byte[] data, String evtSrc) {
        for (INfcStackCallback observer : mNfcStackObservers) {
            if (sStrictDebugModeOn) {
                final long beginningTime = SystemClock.uptimeMillis();
                observer.onNfcTransactionEvent(aid, data, evtSrc);
                final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                    Log.e(TAG, observer + " notifyNfcTransactionEvent was running for "
                            + timeElapsed + " ms");
                }
            } else {
                observer.onNfcTransactionEvent(aid, data, evtSrc);
            }
        }
    }

    /**
     * Passes the same outer array to every observer in turn; no copy is made between observers.
     */
    public void notifyRFSelectApplet(byte[][] aids) {
        for (INfcStackCallback observer : mNfcStackObservers) {
            if (sStrictDebugModeOn) {
                final long beginningTime = SystemClock.uptimeMillis();
                observer.onNotifyRFSelectApplet(aids);
                final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                    Log.e(TAG, observer + " notifyRFSelectApplet was running for "
                            + timeElapsed + " ms");
                }
            } else {
                observer.onNotifyRFSelectApplet(aids);
            }
        }
    }

    /**
     * Forwards the timeout type unchanged; this class gives the value no meaning of its own.
     */
    public void notifyEfdmEvtTimeout(int timeoutType) {
        for (INfcStackCallback observer : mNfcStackObservers) {
            if (sStrictDebugModeOn) {
                final long beginningTime = SystemClock.uptimeMillis();
                observer.onNotifyEfdmEvtTimeout(timeoutType);
                final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                    Log.e(TAG, observer + " notifyEfdmEvtTimeout was running for "
                            + timeElapsed + " ms");
                }
            } else {
                observer.onNotifyEfdmEvtTimeout(timeoutType);
            }
        }
    }

    /**
     * Calls observers' onLxdebugRfFieldDetected, which is a separate method from
     * onRfFieldDetected. The OEM callback's RF field events go to onRfFieldDetected, so an
     * observer must implement both methods to see both sources.
     */
    public void notifyLxdebugRfFieldDetected(boolean isActive) {
        for (INfcStackCallback observer : mNfcStackObservers) {
            if (sStrictDebugModeOn) {
                final long beginningTime = SystemClock.uptimeMillis();
                observer.onLxdebugRfFieldDetected(isActive);
                final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                    Log.e(TAG, observer + " onLxdebugRfFieldDetected was running for "
                            + timeElapsed + " ms");
                }
            } else {
                observer.onLxdebugRfFieldDetected(isActive);
            }
        }
    }

    /**
     * Observer contract in which every method has a default, so an observer overrides only the
     * events it needs. The defaults for decision methods are neutral under the merge rules: false
     * adds nothing to an OR, true does not veto an AND, and null is skipped.
     */
    public interface INfcStackCallback {
        default void onLxDebugConfigData(int type, byte[] bytes) {

        }

        default void onNfcTransactionEvent(@NonNull byte[] aid, @NonNull byte[] data, @NonNull String evtSrc) {

        }

        default void onNotifyRFSelectApplet(byte[][] aids) {

        }

        default void onNotifyEfdmEvtTimeout(int timeoutType) {

        }

        default void onLxdebugRfFieldDetected(boolean isActive) {

        }

        /**
         * Notify that onStateUpdated has been invoked
         *
         * @param state the state of NFC adapter
         */
        default void onStateUpdated(int state) {

        }

        default void onTagConnected(boolean connected) {

        }

        /**
         * False means the observer does not ask for routing to be skipped; the dispatcher ORs this
         * with the other observers' answers.
         */
        default boolean onApplyRouting() {
            return false;
        }

        /**
         * Default false, so an observer that does not override this never causes the NDEF read to
         * be skipped.
         */
        default boolean onNdefRead() {
            return false;
        }

        /**
         * Default true because the answers are ANDed; a false default would let any observer that
         * never overrides this block enabling.
         */
        default boolean onEnableRequested() {
            return true;
        }

        /**
         * Same AND rule as onEnableRequested: one false from any observer is enough to deny the
         * disable.
         */
        default boolean onDisableRequested() {
            return true;
        }

        default void onBootStarted() {
        }

        default void onEnableStarted() {

        }

        default void onDisableStarted() {

        }

        default void onBootFinished(int status) {

        }

        default void onEnableFinished(int status) {

        }

        default void onDisableFinished(int status) {

        }

        /**
         * Default false keeps tag dispatch running unless some observer asks to skip it.
         */
        default boolean onTagDispatch() {
            return false;
        }

        /**
         * Default false; a true from any single observer marks the routing change as skipped.
         */
        default boolean onRoutingChanged() {
            return false;
        }

        /**
         * A null return is ignored by the dispatcher. When several observers return an intent, the
         * one registered last wins.
         */
        default Intent onGetOemAppSearchIntent(@NonNull List<String> packages) {
            return null;
        }

        /**
         * The consumer passed here is the same object the dispatcher accepts on afterwards. An
         * observer that calls it directly adds an extra accept before the dispatcher's combined
         * result.
         */
        default boolean onNdefMessage(@NonNull Tag tag, @NonNull NdefMessage message,
                                      @NonNull Consumer<Boolean> ignoreInterceptionCallback) {
            return false;
        }

        default void onLaunchHceAppChooserActivity(@NonNull String selectedAid,
                                                   @NonNull List<ApduServiceInfo> services, @NonNull ComponentName failedComponent,
                                                   @NonNull String failedReason) {

        }

        default void onLaunchHceTapAgainDialog(@NonNull ApduServiceInfo service,
                                               @NonNull String category) {

        }

        /**
         * Receives the same OemLogItems object that the stack passed to the dispatcher; no copy is
         * made for each observer.
         */
        default void onLogEventNotified(@NonNull OemLogItems item) {

        }

        default void onEeUpdated() {

        }

        default void onEeListenActivated(boolean isActive) {

        }

        default void onRfDiscoveryStarted(boolean isDiscoveryStarted) {

        }

        default void onRfFieldDetected(boolean isActive) {

        }

        /**
         * Notify that onCardEmulationActivated has been invoked
         *
         * @param isActivated true if card emulation activated
         */
        default void onCardEmulationActivated(boolean isActivated) {

        }

        /**
         * Notify that onReaderOptionChanged has been invoked
         *
         * @param enabled true if enabled the option
         */
        default void onReaderOptionChanged(boolean enabled) {

        }

        /**
         * Notify that HceEvent has been received
         *
         * @param event the type from event
         */
        default void onHceEventReceived(int event) {

        }

        /**
         * Notify that onRoutingTableFull has been invoked
         */
        default void onRoutingTableFull() {

        }

        /**
         * A null return is skipped; any non-null list is appended to the combined result in
         * registration order.
         */
        default List<String> onExtractOemPackages(@NonNull NdefMessage message) {
            return null;
        }

    }

    /**
     * Inner class, not static, so that it can read the enclosing dispatcher's observer list and
     * strict flag. Every method runs on the executor given in registerCallback.
     */
    private class NfcOemExtensionCallback implements NfcOemExtension.Callback {
        @Override
        public void onTagConnected(boolean connected) {
            // Plain fan-out with no result: each observer is called in snapshot order, and a
            // throwing observer ends the loop early.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onTagConnected(connected);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onTagConnected was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onTagConnected(connected);
                }
            }
        }

        @Override
        public void onStateUpdated(int state) {
            // Passes the adapter state code through unchanged. Observers see state changes in the
            // order the executor delivers them.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onStateUpdated(state);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onStateUpdated was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onStateUpdated(state);
                }
            }
        }

        @Override
        public void onApplyRouting(@NonNull Consumer<Boolean> isSkipped) {
            // Starts false, so with no observers routing is not skipped.
            boolean interceptionApplied = false;
            for (INfcStackCallback observer : mNfcStackObservers) {
                boolean callbackResult;
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    // Every observer is called, even after an earlier one has answered true,
                    // because the OR is applied only after the call. For example, answers of
                    // false, true, false give true, and all three observers still run.
                    callbackResult = observer.onApplyRouting();
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onApplyRouting was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    callbackResult = observer.onApplyRouting();
                }
                // Logged at verbose level for each observer, so the log shows which observer asked
                // for the skip.
                Log.v(TAG, observer + " onApplyRouting isSkipped = " + callbackResult);
                interceptionApplied = interceptionApplied || callbackResult;
            }
            // Accept is called once, after all observers have answered, including when the list is
            // empty.
            isSkipped.accept(interceptionApplied);
        }

        @Override
        public void onNdefRead(@NonNull Consumer<Boolean> isSkipped) {
            // Same OR merge as onApplyRouting. With no observers the read is not skipped.
            boolean interceptionApplied = false;
            for (INfcStackCallback observer : mNfcStackObservers) {
                boolean callbackResult;
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    callbackResult = observer.onNdefRead();
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onNdefRead was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    callbackResult = observer.onNdefRead();
                }
                Log.v(TAG, observer + " onNdefRead isSkipped = " + callbackResult);
                interceptionApplied = interceptionApplied || callbackResult;
            }
            isSkipped.accept(interceptionApplied);
        }

        @Override
        public void onEnableRequested(@NonNull Consumer<Boolean> isAllowed) {
            // Starts true, so with no observers enabling is allowed; the AND can only turn it
            // false.
            boolean isEnableRequested = true;
            for (INfcStackCallback observer : mNfcStackObservers) {
                boolean callbackResult;
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    callbackResult = observer.onEnableRequested();
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onEnableRequested was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    callbackResult = observer.onEnableRequested();
                }
                Log.v(TAG, observer + " onEnableRequested isAllowed " + callbackResult);
                // The observer call happens before the AND, so every observer runs even after a
                // veto. For example, answers of true, false, true give false.
                isEnableRequested = isEnableRequested && callbackResult;
            }
            // Reports the merged permission once, after every observer has answered.
            isAllowed.accept(isEnableRequested);
        }

        @Override
        public void onDisableRequested(@NonNull Consumer<Boolean> isAllowed) {
            // Mirrors onEnableRequested: starts true and is ANDed, so any single false denies the
            // disable.
            boolean isDisableRequested = true;
            for (INfcStackCallback observer : mNfcStackObservers) {
                boolean callbackResult;
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    callbackResult = observer.onDisableRequested();
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onDisableRequested was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    callbackResult = observer.onDisableRequested();
                }
                Log.v(TAG, observer + " onDisableRequested isAllowed " + callbackResult);
                isDisableRequested = isDisableRequested && callbackResult;
            }
            isAllowed.accept(isDisableRequested);
        }

        @Override
        public void onBootStarted() {
            // Fan-out with no result; observers run one after another on the dispatch thread.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onBootStarted();
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onBootStarted was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onBootStarted();
                }
            }
        }

        @Override
        public void onEnableStarted() {
            // Same fan-out pattern as the other lifecycle events, with timing only in strict mode.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onEnableStarted();
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onEnableStarted was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onEnableStarted();
                }
            }
        }

        @Override
        public void onDisableStarted() {
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onDisableStarted();
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onDisableStarted was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onDisableStarted();
                }
            }
        }

        @Override
        public void onBootFinished(int status) {
            // Passes the stack's status code through without reading it.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onBootFinished(status);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onBootFinished was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onBootFinished(status);
                }
            }
        }

        @Override
        public void onEnableFinished(int status) {
            // Passes the status through unchanged; observers decide what it means.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onEnableFinished(status);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onEnableFinished was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onEnableFinished(status);
                }
            }
        }

        @Override
        public void onDisableFinished(int status) {
            // Same pattern as onEnableFinished, for the disable path.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onDisableFinished(status);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onDisableFinished was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onDisableFinished(status);
                }
            }
        }

        @Override
        public void onTagDispatch(@NonNull Consumer<Boolean> isSkipped) {
            // OR merge, as for routing: any observer answering true skips tag dispatch, and all
            // observers are still called.
            boolean interceptionApplied = false;
            for (INfcStackCallback observer : mNfcStackObservers) {
                boolean callbackResult;
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    callbackResult = observer.onTagDispatch();
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onTagDispatch was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    callbackResult = observer.onTagDispatch();
                }
                Log.v(TAG, observer + " onTagDispatch isSkipped " + callbackResult);
                interceptionApplied = interceptionApplied || callbackResult;
            }
            isSkipped.accept(interceptionApplied);
        }

        @Override
        public void onRoutingChanged(@NonNull Consumer<Boolean> isSkipped) {
            // Starts false, so routing changes are reported as not skipped unless some observer
            // asks for a skip.
            boolean interceptionApplied = false;
            for (INfcStackCallback observer : mNfcStackObservers) {
                boolean callbackResult;
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    callbackResult = observer.onRoutingChanged();
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onRoutingChanged was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    callbackResult = observer.onRoutingChanged();
                }
                Log.v(TAG, observer + " onRoutingChanged isSkipped " + callbackResult);
                interceptionApplied = interceptionApplied || callbackResult;
            }
            isSkipped.accept(interceptionApplied);
        }

        @Override
        public void onHceEventReceived(int action) {
            // The stack's action value is forwarded to each observer as onHceEventReceived(event).
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onHceEventReceived(action);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onHceEventReceived was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onHceEventReceived(action);
                }
            }
        }

        @Override
        public void onReaderOptionChanged(boolean enabled) {
            // Fan-out only; nothing is returned to the stack for this event.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onReaderOptionChanged(enabled);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onReaderOptionChanged was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onReaderOptionChanged(enabled);
                }
            }
        }

        @Override
        public void onCardEmulationActivated(boolean isActivated) {
            // Each observer gets the same activation flag, in registration order.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onCardEmulationActivated(isActivated);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onCardEmulationActivated was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onCardEmulationActivated(isActivated);
                }
            }
        }

        @Override
        public void onRfFieldDetected(boolean isDetected) {
            // This OEM event goes to onRfFieldDetected only; observers' onLxdebugRfFieldDetected
            // is reached through notifyLxdebugRfFieldDetected.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onRfFieldDetected(isDetected);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onRfFieldDetected was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onRfFieldDetected(isDetected);
                }
            }
        }

        @Override
        public void onRfDiscoveryStarted(boolean isDiscoveryStarted) {
            // Fan-out of the discovery flag with no merged result.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onRfDiscoveryStarted(isDiscoveryStarted);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onRfDiscoveryStarted was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onRfDiscoveryStarted(isDiscoveryStarted);
                }
            }
        }

        @Override
        public void onEeListenActivated(boolean isActivated) {
            // Delivers the listen-activation flag to each observer; nothing is reported back to
            // the stack.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onEeListenActivated(isActivated);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onEeListenActivated was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onEeListenActivated(isActivated);
                }
            }
        }

        @Override
        public void onEeUpdated() {
            // Event with no arguments; only the timing path varies.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onEeUpdated();
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onEeUpdated was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onEeUpdated();
                }
            }
        }

        @Override
        public void onGetOemAppSearchIntent(
                @NonNull List<String> packages, @NonNull Consumer<Intent> intentConsumerForSingle) {
            // Stays null unless some observer returns an intent, so with no observers the stack
            // receives null.
            Intent entity = null;
            for (INfcStackCallback observer : mNfcStackObservers) {
                Intent result;
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    result = observer.onGetOemAppSearchIntent(packages);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onGetOemAppSearchIntent was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    result = observer.onGetOemAppSearchIntent(packages);
                }
                if (result != null) {
                    Log.v(TAG, observer + " onGetOemAppSearchIntent intentConsumerForSingle " + result);
                    // Each non-null result replaces the earlier one, so the last one wins. For
                    // example, observers returning A, null, C give C.
                    entity = result;
                }
            }
            // Called exactly once with the chosen intent, which may be null.
            intentConsumerForSingle.accept(entity);
        }

        @Override
        public void onNdefMessage(@NonNull Tag tag, @NonNull NdefMessage message,
                                  @NonNull Consumer<Boolean> hasOemExecutableContent) {
            // OR merge: true if any observer reports executable content.
            boolean executableContent = false;
            for (INfcStackCallback observer : mNfcStackObservers) {
                boolean callbackResult;
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    // Each observer receives the stack's own consumer, so it may accept on it
                    // directly. The dispatcher still accepts the merged value at the end.
                    callbackResult = observer.onNdefMessage(tag, message, hasOemExecutableContent);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onNdefMessage was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    callbackResult = observer.onNdefMessage(tag, message, hasOemExecutableContent);
                }
                Log.v(TAG, observer + " onNdefMessage hasOemExecutableContent " + callbackResult);
                executableContent = executableContent || callbackResult;
            }
            // This accept follows any accepts that observers made during the loop.
            hasOemExecutableContent.accept(executableContent);
        }

        @Override
        public void onLaunchHceAppChooserActivity(@NonNull String selectedAid,
                                                  @NonNull List<ApduServiceInfo> services, @NonNull ComponentName failedComponent,
                                                  @NonNull String failedReason) {
            // Forwards all four arguments unchanged, and the same list object, to every observer.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onLaunchHceAppChooserActivity(selectedAid, services, failedComponent, failedReason);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onLaunchHceAppChooserActivity was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onLaunchHceAppChooserActivity(selectedAid, services, failedComponent, failedReason);
                }
            }
        }

        @Override
        public void onLaunchHceTapAgainDialog(@NonNull ApduServiceInfo service,
                                              @NonNull String category) {
            // Fan-out with no result, as for the chooser activity event.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onLaunchHceTapAgainDialog(service, category);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onLaunchHceTapAgainDialog was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onLaunchHceTapAgainDialog(service, category);
                }
            }
        }

        @Override
        public void onRoutingTableFull() {
            // Event with no arguments and no merged result; observers are only notified.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onRoutingTableFull();
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onRoutingTableFull was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onRoutingTableFull();
                }
            }
        }

        @Override
        public void onLogEventNotified(@NonNull OemLogItems item) {
            // Each observer receives the same item object in turn.
            for (INfcStackCallback observer : mNfcStackObservers) {
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    observer.onLogEventNotified(item);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onLogEventNotified was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    observer.onLogEventNotified(item);
                }
            }
        }

        @Override
        public void onExtractOemPackages(
                @NonNull NdefMessage message, @NonNull Consumer<List<String>> packageListConsumer) {
            // A new list per event, so the list handed to the consumer is never null and is not
            // shared between events.
            List<String> packages = new LinkedList<>();
            for (INfcStackCallback observer : mNfcStackObservers) {
                List<String> result;
                if (sStrictDebugModeOn) {
                    final long beginningTime = SystemClock.uptimeMillis();
                    result = observer.onExtractOemPackages(message);
                    final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
                    if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                        Log.e(TAG, observer + " onExtractOemPackages was running for "
                                + timeElapsed + " ms");
                    }
                } else {
                    result = observer.onExtractOemPackages(message);
                }
                // A null result is skipped. Lists are appended in registration order and
                // duplicates are kept. For example, [a, b], then null, then [b] gives [a, b, b].
                if (result != null) {
                    Log.v(TAG, observer + " onExtractOemPackages packageList size " + result.size());
                    packages.addAll(result);
                }
            }
            // Delivers the merged list once; it is empty when no observer returned any package.
            packageListConsumer.accept(packages);
        }
    }
}
