// Stand-in for the Android 16 android.nfc.NfcOemExtension: keeps the registered callbacks and runs each
// event NfcService reports on the executor the callback was registered with; isTagPresent asks the service;
// ask puts a request (enable, disable) to every callback and waits for their answers.
package com.android.nfc.x.android.nfc;

import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.cardemulation.ApduServiceInfo;

import com.android.nfc.NfcService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class NfcOemExtension {
    private final Map<Callback, Executor> mCallbacks = new ConcurrentHashMap<>();

    NfcOemExtension() {
    }

    public void registerCallback(Executor executor, Callback callback) {
        mCallbacks.put(callback, executor);
    }

    public boolean isTagPresent() {
        NfcService service = NfcService.getInstance();
        return service != null && service.isTagPresent();
    }

    /** Delivers one event to every registered callback on its executor. */
    public void notify(Consumer<Callback> event) {
        mCallbacks.forEach((callback, executor) -> executor.execute(() -> event.accept(callback)));
    }

    /** Puts a request to every registered callback on its executor; true when each one allowed it. */
    public boolean ask(BiConsumer<Callback, Consumer<Boolean>> request) {
        // Unlike the public NfcOemExtension, which has no ask method, this copies the map so the
        // latch count matches the callbacks asked, even if one registers meanwhile. With none
        // registered the count is 0, so it returns true at once. The wait has no timeout, and an
        // interrupt ends it early with the answers gathered so far.
        Map<Callback, Executor> callbacks = new HashMap<>(mCallbacks);
        CountDownLatch answers = new CountDownLatch(callbacks.size());
        AtomicBoolean allowed = new AtomicBoolean(true);
        callbacks.forEach((callback, executor) -> executor.execute(() -> request.accept(callback,
                answer -> {
                    if (!answer) {
                        allowed.set(false);
                    }
                    answers.countDown();
                })));
        try {
            answers.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return allowed.get();
    }

    public interface Callback {
        void onTagConnected(boolean connected);
        void onStateUpdated(int state);
        void onApplyRouting(Consumer<Boolean> isSkipped);
        void onNdefRead(Consumer<Boolean> isSkipped);
        void onEnableRequested(Consumer<Boolean> isAllowed);
        void onDisableRequested(Consumer<Boolean> isAllowed);
        void onBootStarted();
        void onEnableStarted();
        void onDisableStarted();
        void onBootFinished(int status);
        void onEnableFinished(int status);
        void onDisableFinished(int status);
        void onTagDispatch(Consumer<Boolean> isSkipped);
        void onRoutingChanged(Consumer<Boolean> isSkipped);
        void onHceEventReceived(int action);
        void onReaderOptionChanged(boolean enabled);
        void onCardEmulationActivated(boolean isActivated);
        void onRfFieldDetected(boolean isDetected);
        void onRfDiscoveryStarted(boolean isDiscoveryStarted);
        void onEeListenActivated(boolean isActivated);
        void onEeUpdated();
        void onGetOemAppSearchIntent(List<String> packages, Consumer<Intent> intentConsumer);
        void onNdefMessage(Tag tag, NdefMessage message, Consumer<Boolean> hasOemExecutableContent);
        void onLaunchHceAppChooserActivity(String selectedAid, List<ApduServiceInfo> services,
                ComponentName failedComponent, String failedReason);
        void onLaunchHceTapAgainDialog(ApduServiceInfo service, String category);
        void onRoutingTableFull();
        void onLogEventNotified(OemLogItems item);
        void onExtractOemPackages(NdefMessage message, Consumer<List<String>> packageConsumer);
    }
}
