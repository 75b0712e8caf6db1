/*
 * Wakes the phone's NFC flow for a locked device when the NFC stack reports a debug-config frame
 * that AlipayTouchUtils.matchAlipayTouchPattern accepts. On such a frame (debounced, locked device
 * only) it records the event, briefly forces the RF profile match, sets the chip to
 * unlocked-screen polling for up to ALIPAY_TOUCH_MODE_TIMEOUT, pre-binds the ALIPAY_PKG_NAME
 * service and registers a one-shot screen receiver. interceptAndResolveTag then turns a detected
 * tag into a discovery intent; if its application record names ALIPAY_PKG_NAME while the device is
 * locked and in touch mode, HceGuideDialogActivity is shown and the launch intent is stored. The
 * receiver later launches that stored intent on unlock, or drops it on screen off, using the
 * shared mAliPayTouchMode and mAlipayTagIntent state.
 */
package com.oplus.nfc.alipayTouch;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.UserHandle;

import com.android.nfc.NfcDiscoveryParameters;
import com.android.nfc.NfcInjector;
import com.android.nfc.NfcRootActivity;
import com.android.nfc.NfcService;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcChipDeviceImpl;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.records.AlipayTouchRecorder;
import com.oplus.nfc.rfevents.NfcRfEventStateMachine;
import com.oplus.nfc.util.CplcUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class AlipayTouchManager {
    private static final String TAG = "AlipayTouchManager";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile AlipayTouchManager sInstance;
    private final Context mContext;
    public static final String ACTION_ALIPAY_SERVICE = "com.alipay.mobile.nfc.NFCPayPreLaunchService";
    public static final String ALIPAY_PKG_NAME = "com.eg.android.AlipayGphone";
    public static final String ALIPAY_TOUCH_NDEF_MSG = "alipay_touch_ndef_msg";
    public static final String REMOVE_DIALOG = "remove_dialog";
    /**
     * Milliseconds that enablePolling waits before mDisablePollingRunnable restores the locked
     * screen state.
     */
    private static final int ALIPAY_TOUCH_MODE_TIMEOUT = 10000;
    private static final int SCREEN_STATE_OFF_LOCKED = 0x2;
    /**
     * Value restored by mDisablePollingRunnable; SCREEN_STATE_ON_UNLOCKED is the value
     * enablePolling forces so the chip polls while the device is locked.
     */
    private static final int SCREEN_STATE_ON_LOCKED = 0x4;
    private static final int SCREEN_STATE_ON_UNLOCKED = 0x8;
    /**
     * Milliseconds of BLE activity granted or refreshed by each startOrRefreshBleTimeout call.
     */
    private static final int BLE_DISABLE_TIMEOUT = 30000;

    /**
     * Set true by the task that enablePolling posts, and cleared by mReceiver;
     * interceptAndResolveTag and the unlock branch of mReceiver read it.
     */
    private boolean mAliPayTouchMode;
    private static final long INTERVAL = 1000;
    /**
     * Static and shared by every frame, so the debounce compares against the previous matching
     * frame, whether or not that frame was accepted.
     */
    private static long sLastTime;
    private Intent mAlipayTagIntent;
    private final Handler mHandler;
    private Handler mBleHandler;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Guards against a second registerReceiverAsUser call; mReceiver resets it after it
     * unregisters itself.
     */
    private boolean mIsRegistered = false;
    private final PowerManager mPowerManager;

    // Avoid AliPay to popup NFC card
    private boolean mAvoidPopCardValue = false;
    /**
     * Milliseconds the profile match is held at true before it is restored.
     */
    private static final int PROFILE_MATCH_RESET_DELAY = 2000;

    private final Runnable mAvoidPopCardRunnable = () ->
            NfcRfEventStateMachine.getInstance().setProfileMatch(mAvoidPopCardValue);
    private static final int SCREEN_POLLING_TAG_MASK = 0x10;

    public static AlipayTouchManager getInstance() {
        if (sInstance == null) {
            synchronized (AlipayTouchManager.class) {
                if (sInstance == null) {
                    sInstance = new AlipayTouchManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Runs once per process because of the singleton, so the stack observer is registered exactly
     * once.
     */
    private AlipayTouchManager() {
        mContext = OplusNfcInjector.getInstance().getContext();
        mHandler = new Handler(Looper.getMainLooper());
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        registerNfcStackEvent();
    }

    private void registerNfcStackEvent() {
        NfcStackEventDispatcher.getInstance().registerNfcStackObserver(
                new NfcStackEventDispatcher.INfcStackCallback() {
                    @Override
                    public void onLxDebugConfigData(int type, byte[] data) {
                        // Hex-encodes the whole payload from offset 0, and the pattern is matched
                        // against that string.
                        String lxDebugStr = CplcUtils.byteArrayToHexString(data, 0);
                        if (AlipayTouchUtils.matchAlipayTouchPattern(lxDebugStr)) {
                            Log.d(TAG, "lx_data received, lxDebugStr = " + lxDebugStr);
                            // Avoid duplicate records
                            if (isInSystemDebounceTime(System.currentTimeMillis())) {
                                return;
                            }
                            if (!NfcInjector.getInstance().isDeviceLocked()) {
                                return;
                            }
                            // The order matters: the profile match is forced before polling is
                            // widened, and the receiver is registered last so it can cancel the
                            // restore that enablePolling schedules.
                            AlipayTouchRecorder.getInstance().recordGetAlipayFrame(true);
                            avoidPopCardForAlipayTouch();
                            enablePolling();
                            startAlipayProcess();
                            registerScreenStateReceiver();
                        }
                    }
                }
        );
    }

    /**
     * For prevent system debounce from occurring
     */
    private boolean isInSystemDebounceTime(long currentTime) {
        boolean isInSystemDebounceTime;
        // Example: with sLastTime = 5000, a frame at 5600 gives 600 < 1000 and is suppressed, and
        // a frame at 6300 is also suppressed (700 since 5600), because every call overwrites
        // sLastTime.
        isInSystemDebounceTime = currentTime - sLastTime < INTERVAL;
        sLastTime = currentTime;
        return isInSystemDebounceTime;
    }

    /**
     * Register screen state receiver to listen for screen state changes
     */
    private void registerScreenStateReceiver() {
        if (mIsRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_USER_UNLOCKED);
        // Registered for the current user, and unregistered again inside mReceiver after the first
        // broadcast it handles.
        mContext.registerReceiverAsUser(mReceiver, UserHandle.CURRENT, filter, null, null);

        mIsRegistered = true;
    }

    /**
     * Set AliPay touch mode status
     * If true, it means that Alipay frequency has been sent
     */
    void setAliPayTouchMode(boolean aliPayTouchMode) {
        this.mAliPayTouchMode = aliPayTouchMode;
    }

    /**
     * @return true, it means that Alipay frequency has been sent
     */
    public boolean isAliPayTouchMode() {
        return mAliPayTouchMode;
    }

    /**
     * Set intent which is contains nfc tag information
     */
    void setAlipayTagIntent(Intent intent) {
        this.mAlipayTagIntent = intent;
    }

    /**
     * @return Intent which is contains nfc tag information
     */
    Intent getAlipayTagIntent() {
        return mAlipayTagIntent;
    }

    /**
     * Start activity to show Alipay window
     */
    public void startAlipayWindow(Intent alipayTagIntent) {
        // The screen is woken before the intent is inspected, so it turns on even when no dialog
        // is shown later.
        setScreenOn();
        setAlipayTagIntent(alipayTagIntent);
        try {
        Intent dialogIntent = new Intent(mContext, HceGuideDialogActivity.class);
        NdefMessage alipayMessage;
        // Expects the "launchIntent" extra that interceptAndResolveTag puts on the NfcRootActivity
        // intent; a missing extra throws and ends in the catch below.
        Intent alipayIntent = getAlipayTagIntent().getParcelableExtra("launchIntent");

        Parcelable[] ndefMsgs = alipayIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // With no NDEF messages, the method returns before disablePolling(0), so the 10 s polling
        // window stays in place.
        if (ndefMsgs == null || ndefMsgs.length == 0) {
            if (NfcService.DBG) {
                Log.e(TAG, "alipay message is null. skip show dialog.");
            }
            return;
        }
        // Only the first message is handed to the dialog.
        alipayMessage = (NdefMessage) ndefMsgs[0];
        dialogIntent.putExtra(ALIPAY_TOUCH_NDEF_MSG, alipayMessage);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mContext.startActivity(dialogIntent);
        // Replaces the pending 10 s restore with an immediate one once the dialog is up.
        disablePolling(0);
        } catch (Exception e) {
            Log.e(TAG, "startAlipayWindow: " + e);
        }
    }

    /**
     * Remove Alipay window by starting the activity.
     */
    public void removeAlipayWindow() {
        final ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
        // Looks only at the single top task, so the dialog is removed only when it is in front.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        if (!runningTasks.isEmpty()) {
            ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(0);
            ComponentName topActivity = taskInfo.topActivity;
            String packageName = topActivity.getPackageName();
            String className = topActivity.getClassName();
            // Restarts the running dialog with REMOVE_DIALOG=true; REORDER_TO_FRONT brings the
            // existing instance forward instead of stacking a new one.
            if (className.equals(HceGuideDialogActivity.class.getName())) {
                Intent dialogIntent = new Intent(mContext, HceGuideDialogActivity.class);
                dialogIntent.putExtra(REMOVE_DIALOG, true);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                mContext.startActivity(dialogIntent);
            }
        }
    }

    /**
     * Set screen on when received Alipay frequency
     */
    private void setScreenOn() {
        // Does nothing if the screen is already interactive.
        if (!mPowerManager.isInteractive()) {
            PowerManager.WakeLock wakeLock =
                    mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "Nfc::"
                            + "AlipayWakelockTag");
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, so the lock is released
            // at once and the wake does not depend on holding it.
            wakeLock.acquire();
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Set polling on and to detect nfc tag
     */
    private void enablePolling() {
        // Posted to the main looper, and it runs before the delayed restore below, which is queued
        // from the same handler.
        mHandler.post(
                () -> {
                    setAliPayTouchMode(true);
                    // Tells the chip the screen is on and unlocked so that tag polling runs while
                    // the device is really locked.
                    NfcChipDeviceImpl.getInstance().setNfcScreenState(SCREEN_STATE_ON_UNLOCKED, false);
                    NfcDiscoveryParameters.Builder paramsBuilder = NfcDiscoveryParameters.newBuilder();
                    NfcDiscoveryParameters params = paramsBuilder.setTechMask(47).build();
                    NfcChipDeviceImpl.getInstance().setDiscoveryParameter(params, true);
                }
        );
        // Starts the restore timer at once; a new matching frame resets it to a full 10 s.
        disablePolling(ALIPAY_TOUCH_MODE_TIMEOUT);
    }

    /**
     * Schedule polling to be disabled after the given delay
     */
    private void disablePolling(long delayMillis) {
        // Keeps at most one pending restore. Example: enablePolling at t=0 queues t=10 s;
        // startAlipayWindow at t=3 s replaces it with one that runs now.
        if (mHandler.hasCallbacks(mDisablePollingRunnable)) {
            mHandler.removeCallbacks(mDisablePollingRunnable);
        }
        mHandler.postDelayed(mDisablePollingRunnable, delayMillis);
    }
    private final Runnable mDisablePollingRunnable = new Runnable() {
        @Override
        public void run() {
            // if screen is on and device is locked, restore the locked screen state
            if (mPowerManager.isInteractive() && NfcInjector.getInstance().isDeviceLocked()) {
                NfcChipDeviceImpl.getInstance().setNfcScreenState(SCREEN_STATE_ON_LOCKED, false);
            }
        }
    };

    /**
     * Start to bind Alipay's pre launch service,
     * Complete process startup, speed up subsequent launch process
     */
    private void startAlipayProcess() {
        // A fresh connection per call that unbinds itself once the service connects or returns a
        // null binding.
        ServiceConnection mAliServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected: bind successfully");
                // The process is up now, so the binding is no longer needed.
                mContext.unbindService(this);
            }

            @Override
            public void onNullBinding(ComponentName name) {
                mContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Empty
            }
        };

        // check Alipay process if have started
        if (isAppProcessRunning(ALIPAY_PKG_NAME)) return;
        // Only reached when no process named ALIPAY_PKG_NAME is in the running list.
        Log.d(TAG, "startAlipayProcess");
        Intent mAliServiceIntent = new Intent(ACTION_ALIPAY_SERVICE);
        mAliServiceIntent.setPackage(ALIPAY_PKG_NAME);
        // BIND_AUTO_CREATE creates the service, which starts its process ahead of any later
        // launch.
        mContext.bindServiceAsUser(mAliServiceIntent, mAliServiceConnection,
                Context.BIND_AUTO_CREATE, UserHandle.CURRENT);
    }

    /**
     * Check Alipay process is running
     */
    private boolean isAppProcessRunning(final String processName) {
        final ActivityManager am =
                (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos =
                am.getRunningAppProcesses();
        // A null process list counts as not running; names must match exactly.
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Start or refresh BLE disable timeout
     */
    private void startOrRefreshBleTimeout() {
        // The adapter and handler are created lazily on first use; the handler runs on the
        // injector's worker thread.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBleHandler == null) {
            mBleHandler = new RunnerHandler(OplusNfcInjector.getInstance().getThreadHandlerThread().getLooper());
        }
        try {
            // When LE is off or turning off, BLE is enabled and a disable is queued; otherwise
            // only the pending disable is rescheduled, so each call pushes it 30 s out.
            if (mBluetoothAdapter.getLeState() == BluetoothAdapter.STATE_OFF ||
                    mBluetoothAdapter.getLeState() == BluetoothAdapter.STATE_BLE_TURNING_OFF) {
                mBluetoothAdapter.enableBLE();
            } else {
                if (mBleHandler.hasCallbacks(disableBleRunnable)) {
                    mBleHandler.removeCallbacks(disableBleRunnable);
                }
                // Example: calls at t=0 and t=20 s on an already-on adapter leave one disable
                // pending at t=50 s.
                mBleHandler.postDelayed(disableBleRunnable, BLE_DISABLE_TIMEOUT);
                return;
            }
            mBleHandler.postDelayed(disableBleRunnable, BLE_DISABLE_TIMEOUT);
        } catch (Exception e) {
            Log.e(TAG, "startOrRefreshBleTimeout error: " + e);
        }
    }
    private Runnable disableBleRunnable = new Runnable() {
        @Override
        public void run() {
            // Turn BLE off if it is still only in BLE mode
            if ((mBluetoothAdapter != null) && (mBluetoothAdapter.getLeState() ==
                    BluetoothAdapter.STATE_BLE_ON)) {
                // Only LE-only mode is turned off, so a fully enabled Bluetooth is left alone.
                mBluetoothAdapter.disableBLE();
            }
        }
    };

    /**
     * Intercept detected nfc tag and resolve it
     */
    public boolean interceptAndResolveTag(Tag tag) {
        if (NfcService.DBG) {
            Log.d(TAG, "interceptAndResolveTag: exec");
        }
        // Null when the tag has no NDEF technology, and then the method returns false.
        Ndef ndef = Ndef.get(tag);
        Intent intent = new Intent();
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, tag.getId());

        if (ndef != null) {
            // Reads the message cached at discovery, so no tag I/O happens here.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            if (ndefMessage != null) {
                NdefMessage[] messages = new NdefMessage[] {
                        ndefMessage
                };
                intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messages);
                intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
                // The first record alone sets the intent data: a URI wins over a MIME type.
                Uri uri = ndefMessage.getRecords()[0].toUri();
                String mime = ndefMessage.getRecords()[0].toMimeType();
                if (uri != null) {
                    intent.setData(uri);
                } else if (mime != null) {
                    intent.setType(mime);
                }
                PackageManager pm = mContext.getPackageManager();
                // The first record that is an Android application record (external TNF,
                // RTD_ANDROID_APP type) decides the result; later records are not examined.
                for (NdefRecord record : ndefMessage.getRecords()) {
                    if (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE
                            && Arrays.equals(record.getType(),
                            NdefRecord.RTD_ANDROID_APP)) {
                        // The ASCII payload is the package name the record names.
                        String packageName = new String(record.getPayload(),
                                StandardCharsets.US_ASCII);
                        // A tag naming another package closes any showing dialog, drops the stored
                        // intent, closes the Ndef and returns false.
                        if (!ALIPAY_PKG_NAME.equals(packageName)) {
                            if (NfcService.DBG) {
                                Log.d(TAG, "Not Alipay TAG...");
                            }
                            // remove Alipay window
                            removeAlipayWindow();
                            setAlipayTagIntent(null);
                            try {
                                ndef.close();
                            } catch (Exception e) {
                                Log.e(TAG, "interceptAndResolveTag: ndef.close() error: " + e);
                            }
                            return false;
                        }
                        // Restricts resolution to the named package for the current user; the flag
                        // value is passed as given.
                        intent.setPackage(packageName);
                        List activities = pm.queryIntentActivitiesAsUser(intent,
                                PackageManager.ResolveInfoFlags.of(
                                        PackageManager.MATCH_DEFAULT_ONLY | 0x20000000L),
                                UserHandle.of(ActivityManager.getCurrentUser()));
                        // BLE is enabled or refreshed only when some activity in that package
                        // resolves the intent.
                        if (!activities.isEmpty()) {
                            startOrRefreshBleTimeout();
                        }

                        Log.d(TAG, "getInfoFromTag: exec, pkg = " + packageName
                                + ", activities = " + activities);
                        // If is in alipay touch mode, show alipay window,
                        // otherwise, start the default activity
                        if (NfcService.DBG) {
                            Log.d(TAG, "Device locked ? = " +
                                    NfcInjector.getInstance().isDeviceLocked() + ", isAliPayTouchMode = " + isAliPayTouchMode());
                        }
                        // Locked and in touch mode: the discovery intent is wrapped as
                        // "launchIntent" in an NfcRootActivity intent, which startAlipayWindow
                        // stores for the unlock broadcast, and the method returns true.
                        if (NfcInjector.getInstance().isDeviceLocked() && isAliPayTouchMode()) {
                            Intent newIntent = new Intent(mContext, NfcRootActivity.class);
                            newIntent.putExtra("launchIntent", intent);
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startAlipayWindow(newIntent);
                            return true;
                        }
                        // Any other state records a non-touch frame, closes the Ndef and returns
                        // false.
                        AlipayTouchRecorder.getInstance().recordGetAlipayFrame(false);
                        try {
                            ndef.close();
                        } catch (Exception e) {
                            Log.e(TAG, "interceptAndResolveTag: ndef.close() error: " + e);
                        }
                        return false;
                    }
                }
            }
        }
        // Reached when there is no NDEF tech, no cached message or no application record.
        return false;
    }

    /**
     * Avoid AliPay to popup NFC card, save mAvoidPopCardValue temporarily
     */
    private void avoidPopCardForAlipayTouch() {
        // A pending reset means the current value is still the forced true. Example: original
        // false; frame 1 saves false and forces true; frame 2 at 1 s writes false back first, so
        // it saves false again instead of true, which would otherwise stick.
        if (mHandler.hasCallbacks(mAvoidPopCardRunnable)) {
            if (NfcService.DBG) {
                Log.d(TAG, "Removed existing profile match reset callback");
            }
            mHandler.removeCallbacks(mAvoidPopCardRunnable);

            // Actual value restoration, set the avoid card value immediately
            NfcRfEventStateMachine.getInstance().setProfileMatch(mAvoidPopCardValue);
        }
        mAvoidPopCardValue = NfcRfEventStateMachine.getInstance().getProfileMatchResult();
        if (NfcService.DBG) {
            Log.d(TAG, "avoidPopCardForAlipayTouch: mAvoidPopCardValue = " + mAvoidPopCardValue);
        }
        // The forced value holds for PROFILE_MATCH_RESET_DELAY, then mAvoidPopCardRunnable
        // restores the saved one.
        NfcRfEventStateMachine.getInstance().setProfileMatch(true);
        mHandler.postDelayed(mAvoidPopCardRunnable, PROFILE_MATCH_RESET_DELAY);
    }

    /**
     * Autonomous detection of screen state for handling nfc polling parameters.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action = " + action);
            // Any handled broadcast cancels the pending restore of SCREEN_STATE_ON_LOCKED.
            boolean waitingDisablePolling = mHandler.hasCallbacks(mDisablePollingRunnable);
            if (NfcService.DBG) {
                Log.d(TAG, "waitingDisablePolling = " + waitingDisablePolling);
            }
            if (waitingDisablePolling) {
                mHandler.removeCallbacks(mDisablePollingRunnable);
            }

            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    // Screen off ends touch mode and closes the dialog if it is on top.
                    setAliPayTouchMode(false);
                    removeAlipayWindow();
                    break;
                case Intent.ACTION_USER_UNLOCKED:
                case Intent.ACTION_USER_PRESENT:
                    Log.d(TAG, "isAliPayTouchMode() = " +
                            isAliPayTouchMode() + ", getAlipayTagIntent is null ? " +
                            (getAlipayTagIntent() == null));
                    // Launches the NfcRootActivity intent stored by startAlipayWindow only if
                    // touch mode is still on; otherwise nothing is started.
                    if (isAliPayTouchMode() && getAlipayTagIntent() != null) {
                        mContext.startActivityAsUser(getAlipayTagIntent(), UserHandle.CURRENT);
                    }
                    setAliPayTouchMode(false);
                    break;
                default:
                    break;
            }
            // Whatever the action, the stored intent is dropped and the receiver unregisters, so
            // it handles exactly one broadcast per matching frame.
            setAlipayTagIntent(null);
            mContext.unregisterReceiver(this);
            mIsRegistered = false;
        }
    };
}
