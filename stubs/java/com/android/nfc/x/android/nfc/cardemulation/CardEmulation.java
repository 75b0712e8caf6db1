// Stand-in for the Android 16 card-emulation event API (android.nfc.cardemulation.CardEmulation's
// NfcEventCallback): keeps the registered callbacks and runs each event NfcService reports on their executor.
package com.android.nfc.x.android.nfc.cardemulation;

import com.android.nfc.x.android.nfc.NfcAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class CardEmulation {
    private static CardEmulation sInstance;
    private final Map<NfcEventCallback, Executor> mCallbacks = new ConcurrentHashMap<>();

    private CardEmulation() {
    }

    public static synchronized CardEmulation getInstance(NfcAdapter adapter) {
        if (sInstance == null) {
            sInstance = new CardEmulation();
        }
        return sInstance;
    }

    public void registerNfcEventCallback(Executor executor, NfcEventCallback callback) {
        mCallbacks.put(callback, executor);
    }

    /** Delivers one event to every registered callback on its executor. */
    public void notify(Consumer<NfcEventCallback> event) {
        mCallbacks.forEach((callback, executor) -> executor.execute(() -> event.accept(callback)));
    }

    public interface NfcEventCallback {
        default void onPreferredServiceChanged(boolean isPreferred) {}
        default void onObserveModeStateChanged(boolean isEnabled) {}
        default void onAidConflictOccurred(String aid) {}
        default void onAidNotRouted(String aid) {}
        default void onNfcStateChanged(int state) {}
        default void onRemoteFieldChanged(boolean isDetected) {}
        default void onInternalErrorReported(int errorType) {}
    }
}
