/*
 * Mutes NFC listen-mode discovery while a secure window from a configured QR-payment list is
 * shown, and restores it afterwards. The listener is registered only when the secure-display
 * property is on. The window callback ignores events unless NFC is enabled and SE routing equals
 * ROUTE_ID_SMX, then posts a delayed message. ListenHandler passes that message to
 * updateListenConfig, which writes a new discovery tech mask through MiNfcAdapter. mMuteListen
 * records the last applied state under the object's lock, and reinit clears it.
 */
package com.android.nfc;

import android.app.ActivityTaskManager;
import android.app.IWindowSecureChangeListener;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.xiaomi.nfc.MiNfcAdapter;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ListenConfig {
    Context mContext;
    MiNfcAdapter mMiNfcAdapter;
    boolean mMuteListen = false;
    /**
     * Starts empty so contains() still works when the feature is off or the resource is missing;
     * in that case no window triggers muting.
     */
    List<String> mQrCodeComponents = new ArrayList<>();
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the object must
     * be built on a thread that has one.
     */
    ListenHandler mListenHandler = new ListenHandler();

    static final String TAG = "NfcService";
    static final int MSG_LISTEN_OPERATION = 1;
    static final int LISTEN_OPERATION_DELAY_MS = 200;

    static final int ROUTE_ID_SMX = 1;

    private final IWindowSecureChangeListener mWindowSecureListener =
            new IWindowSecureChangeListener.Stub(){
                @Override
                public void onSecureChangeCallback(String windowName, boolean hasSecure) {
                    if (!NfcService.getInstance().isNfcEnabled()) {
                        return;
                    }

                    if (mMiNfcAdapter.getSeRouting() != ROUTE_ID_SMX) {
                        // NFC is not mute in other routing
                        return;
                    }

                    Log.d(TAG, "hasSecure: " + hasSecure + " ;windowName: " + windowName);
                    // Dropping pending messages lets the newest callback win: if a secure window
                    // appears and leaves within 200 ms, only the recovery is applied.
                    mListenHandler.removeMessages(MSG_LISTEN_OPERATION);

                    if (hasSecure && mQrCodeComponents.contains(windowName)) {
                        // qr pay, mute listen
                        Log.d(TAG, "current is QR pay window");
                        // Returns after the pending messages are removed, so while a tag is
                        // present nothing is queued and the current listen state stays.
                        if (NfcService.getInstance().isTagPresent()) {
                            Log.d(TAG, "Tag present, not setDiscoveryTech");
                            return;
                        }
                        sendMessageDelayed(true);
                    } else {
                        // recovery listen
                        Log.d(TAG, "current is not QR pay window");
                        sendMessageDelayed(false);
                    }
            }
    };

    ListenConfig(Context context) {
        mContext = context;
        mMiNfcAdapter = new MiNfcAdapter(mContext);
        if (Feature.optimizeSecureDisplay()) {
            ActivityTaskManager activityTaskManager = ActivityTaskManager.getInstance();
            activityTaskManager.registerSecureChangedListener(mWindowSecureListener);
            try {
                mQrCodeComponents = Arrays.asList(mContext.getResources().getStringArray(
                        R.array.qr_code_component_array));
            } catch (Resources.NotFoundException e) {
            }
            Log.d(TAG, "mQrCodeComponents: " + mQrCodeComponents);
        }
    }

    private void sendMessageDelayed(boolean muteListen) {
        Message msg = mListenHandler.obtainMessage();
        msg.what = MSG_LISTEN_OPERATION;
        msg.arg1 = muteListen ? 1 : 0;
        mListenHandler.sendMessageDelayed(msg, LISTEN_OPERATION_DELAY_MS);
    }

    /**
     * Skips when the requested state is already applied, so repeated callbacks cause no extra
     * setDiscoveryTech calls.
     */
    private void updateListenConfig(boolean muteListen) {
        if (muteListen == getMuteStatus()) {
            return;
        }

        Log.d(TAG, "updateListenConfig: " + (muteListen ? "mute listen" : "recovery listen"));

        // setDiscoveryTech
        setMuteStatus(muteListen);
        // The mask starts at 0 to mute or 7 to restore, then ORs in the mask read back from
        // getDiscoveryTech(2); if that mask is 0, muting sends 0 and restoring sends 7.
        int techMask = muteListen ? 0 : 7;
        techMask |= mMiNfcAdapter.getDiscoveryTech(2).getTechMask();
        MiNfcAdapter.DiscoveryParams params =
                new MiNfcAdapter.DiscoveryParams(3, techMask);
        mMiNfcAdapter.setDiscoveryTech(params);
    }

    private synchronized void setMuteStatus(boolean mute) {
        mMuteListen = mute;
    }

    /**
     * Only resets the flag and does not call the adapter, so a later mute request is applied
     * again.
     */
    synchronized void reinit() {
        setMuteStatus(false);
    }

    synchronized boolean getMuteStatus() {
        return mMuteListen;
    }

    void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("mMuteListen=" + mMuteListen);
    }

    private final class ListenHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LISTEN_OPERATION:
                    // arg1 1 means mute and 0 means restore, as encoded in sendMessageDelayed.
                    boolean muteListen = msg.arg1 == 1;
                    updateListenConfig(muteListen);
                    break;
                default:
                    Log.e(TAG, "ListenHandler: unknown msg received.");
                    break;
            }
        }
    }
}
