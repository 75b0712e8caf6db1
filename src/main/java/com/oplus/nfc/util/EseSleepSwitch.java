/*
 * Turns eSE sleep on or off by sending APDU scripts, chosen per card, to the "eSE1" reader through
 * OMAPI, under control of a remotely delivered feature config. syncRusConfig loads that config
 * into two volatile flags and three maps keyed by a label read from the card's CPLC.
 * enableDisableEseSleep calls doSwitch, which stops early when the feature is off or the
 * Settings.Global flag already matches the request. When nfc.initialized is not true, doSwitch
 * defers instead, and a boot broadcast or the nfc_boot_complete setting observer retries it later.
 * Once the SEService connects, execCmd checks the current state, sends the script, and the
 * callback stores and reports the result.
 */
package com.oplus.nfc.util;

import static com.android.nfc.NfcService.DBG;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.SystemProperties;
import android.provider.Settings;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.records.EseSleepSwitchRecorder;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton; shared mutable state is guarded by the instance monitor, which the
 * receivers, observer, doSwitch and syncRusConfig all take.
 */
public class EseSleepSwitch {

    private static final String TAG = "EseSleepSwitch";
    private static final String PERMISSION_NFC_BOOT_COMPLETE = "com.oplus.permission.NFC_BOOT_COMPLETE";
    private static final String ACTION_NFC_BOOT_COMPLETE = "android.nfc.seservice.intent.action.NFC_BOOT_COMPLETE";
    /**
     * Applet selected on the basic channel before the state-read and switch scripts are sent.
     */
    private static final String TARGET_AID = "A000000396545400000001400101";
    /**
     * Settings.Global key holding Boolean.toString of the last request whose result ended in 9000;
     * doSwitch compares it with the new request to skip repeats.
     */
    private static final String KEY_ESE_SLEEP_FLAG = "com.android.nfc.ese.sleep.flag";

    /**
     * Replaced on every doSwitch call that gets past the early checks; execCmd shuts each one down
     * after a single run.
     */
    private SEService mSEService;

    // 4049 read state
    private HashMap<String, String> mReadStateScripts = new HashMap<String, String>(1) {{
        // Keyed by the six hex characters taken from the CPLC response in execCmd; syncRusConfig
        // may add entries or overwrite this one.
        put("354647","00B0000084404BA180357C4F6D66E12376926A008680B805A6A02EB58C1EAD8904B2DB4423D6B34D550B18FCB884E33E0427010B6D2FCEC69EE0DDD830D1DFB881A2AAE694B4155322706E0CFC0AF7AD50EF01669B20F4A6C6863BA27C5AEB454370A221F30F7CDB7727C228AFAB028E0F51A1A47CB627C404ABAA19798BCEF60D79EB82FB05E6B8B942");
    }};

    // disable eSE sleep
    private HashMap<String, String> mDisableScripts0C = new HashMap<String, String>(1) {{
        put("354647","00D600008740496F5DC83EBD031D8D50CCDE62DA27F75A426E2726A060E5F83F2F088EAE7AD558D24277DA64FA49FEE60DD2E68D9B741952DDDC2ACF6E806BC448A5BAAA69C9868CE745A943E0EEFB16E9774BA75B33EB727A72C0B7F03A6C0B19312B01FD7D1C115D0EFAF6C83378B77842C0AB918C7FBC6338AC98CB92AE471552925BE3EB4120E9C435B9");
    }};

    // enable eSE sleep
    private HashMap<String, String> mEnableScripts0E = new HashMap<String, String>(1) {{
        put("354647", "00D600008740490097FFB17EDE4FA8D0722B437BC1F394EDDE80E957B6AC9CCDA01F28570CAFCD58CF0E7CEC2123B9F807DDB4ECED0CC296ED57A536A0C255245AD25B3F724D43AE2B935A0417E46F2143218627DE8FC6A98A5FBDE1580302F968CA64563E8400511199DB917B645DD1B5AB183CDE0E4C5790045308F9943601D501343BDC338F834F31ACDF");
    }};

    /**
     * Single-thread executor on which the SEService callback runs; execCmd shuts it down at the
     * end of each run, so doSwitch creates a new one when needed.
     */
    private Executor mExecutor = null;

    /**
     * Set by doSwitch only when NFC is not yet initialized; the first boot signal to arrive under
     * the lock clears it, so the deferred switch is retried once.
     */
    private boolean mWaitingForSEService = false;

    private static final String RUS_FEATURE_NAME = "ESE_SLEEP_FEATURE";
    private static final String RUS_FEATURE_ENABLE = "enable";
    private static final String RUS_PROP_KEY_ENABLE_ESE_SLEEP = "enable_ese_sleep";
    /**
     * Both flags are written only inside syncRusConfig under the lock; volatile also lets reads
     * outside the lock see the latest values.
     */
    private volatile boolean mRusFeatureEnable = false;
    private volatile boolean mEnableEseSleep = false;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static final class EseSleepSwitchHolder {
        static final EseSleepSwitch sINSTANCE = new EseSleepSwitch();
    }

    /**
     * When the device check fails, both flags stay false, so doSwitch would return at its first
     * check.
     */
    private EseSleepSwitch() {
        if (NfcUtils.isNeedDisableEseSleep()) {
            syncRusConfig();
        }
    }

    /**
     * Reruns the switch after a config push, but only when syncRusConfig reports that one of the
     * two flags toggled.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nfc.action.rus_completed".equals(action)) {
                // Java monitors are reentrant, so the nested synchronized blocks in syncRusConfig
                // and doSwitch do not deadlock while this lock is held.
                synchronized (EseSleepSwitch.this) {
                    if (syncRusConfig()) {
                        Log.i(TAG, "feature enable and state change");
                        enableDisableEseSleep();
                    }
                }
            }
        }
    };

    /**
     * Retries a deferred switch when the boot-complete broadcast arrives, and only while
     * mWaitingForSEService is set.
     */
    private BroadcastReceiver mNfcBootReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_NFC_BOOT_COMPLETE.equals(action)) {
                synchronized (EseSleepSwitch.this) {
                    if (mWaitingForSEService) {
                        mWaitingForSEService = false;
                        if (DBG) Log.d(TAG, "Received action NFC_BOOT_COMPLETE");
                        enableDisableEseSleep();
                    } else {
                        if (DBG) Log.d(TAG, "Received action NFC_BOOT_COMPLETE, no waiting");
                    }
                }
            }
        }
    };

    /**
     * Second route for the same retry, run on the injector thread's looper; whichever route runs
     * first clears the waiting flag, and the other then only logs.
     */
    private ContentObserver mNfcBootObserver = new ContentObserver(new RunnerHandler(
            OplusNfcInjector.getInstance().getThreadHandlerThread().getLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            synchronized (EseSleepSwitch.this) {
                if (mWaitingForSEService) {
                    // A missing setting reads as 0; only the value 1 triggers the retry.
                    int nfcBootCompleted = Settings.Global.getInt(OplusNfcInjector.getInstance().getContext().getContentResolver(),
                            "nfc_boot_complete", 0);
                    if (DBG) Log.d(TAG, String.format("nfcBootCompleted: %d", nfcBootCompleted));
                    if (nfcBootCompleted == 1) {
                        mWaitingForSEService = false;
                        enableDisableEseSleep();
                    }
                } else {
                    if (DBG) Log.d(TAG, "Observer NFC_BOOT_COMPLETE, no waiting");
                }
            }
        }
    };

    /**
     * Registers both boot signals; the null checks matter because unregisterNfcBootCompleted nulls
     * the fields, so nothing is registered again after that.
     */
    private void registerNfcBootCompleted() {
        if (mNfcBootObserver !=  null) {
            OplusNfcInjector.getInstance().getContext().getContentResolver()
                    .registerContentObserver(Settings.Global.getUriFor("nfc_boot_complete"), false, mNfcBootObserver);
        }
        if (mNfcBootReceiver != null) {
            // Only senders holding PERMISSION_NFC_BOOT_COMPLETE can deliver this broadcast to the
            // receiver.
            OplusNfcInjector.getInstance().getContext().registerReceiver(mNfcBootReceiver,
                new IntentFilter(ACTION_NFC_BOOT_COMPLETE),
                PERMISSION_NFC_BOOT_COMPLETE, null, Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * Called from the SEService callback once a reader is found; nulling each field makes later
     * calls and registrations skip it.
     */
    private void unregisterNfcBootCompleted() {
        if (mNfcBootObserver !=  null) {
            OplusNfcInjector.getInstance().getContext().getContentResolver().unregisterContentObserver(mNfcBootObserver);
            mNfcBootObserver = null;
        }
        if (mNfcBootReceiver != null) {
            OplusNfcInjector.getInstance().getContext().unregisterReceiver(mNfcBootReceiver);
            mNfcBootReceiver = null;
        }
    }

    public static EseSleepSwitch getInstance() {
        return EseSleepSwitchHolder.sINSTANCE;
    }

    /**
     * Boot listeners are registered only on devices that pass the NfcUtils check.
     */
    public void onNfcServiceRegister() {
        if (NfcUtils.isNeedDisableEseSleep()) {
            registerNfcBootCompleted();
        }
    }

    /**
     * The sender must hold WRITE_SECURE_SETTINGS. The result of syncRusConfig is ignored here, so
     * a config change seen at enable time does not start a switch by itself.
     */
    public void onNfcEnable() {
        if (NfcUtils.isNeedDisableEseSleep()) {
            IntentFilter filter = new IntentFilter("com.nfc.action.rus_completed");
            OplusNfcInjector.getInstance().getContext().registerReceiver(mReceiver, filter,
                Manifest.permission.WRITE_SECURE_SETTINGS, null, Context.RECEIVER_EXPORTED);

            if (DBG) Log.d(TAG, "onNfcEnable");
            syncRusConfig();
        }
    }

    /**
     * Mirrors onNfcEnable under the same device check, so register and unregister stay paired.
     */
    public void onNfcDisable() {
        if (NfcUtils.isNeedDisableEseSleep()) {
            OplusNfcInjector.getInstance().getContext().unregisterReceiver(mReceiver);
        }
    }

    /**
     * Requests the state given by mEnableEseSleep as last loaded by syncRusConfig.
     */
    public void enableDisableEseSleep() {
        if (NfcUtils.isNeedDisableEseSleep()) {
            Log.i(TAG, "SN100X, disable ese sleep");
            doSwitch(mEnableEseSleep);
        }
    }

    /**
     * Four steps: feature gate, flag comparison, NFC-initialized gate, then asynchronous SEService
     * creation; the executor thread does the actual work in the callback.
     */
    private void doSwitch(boolean enable) {
        synchronized (EseSleepSwitch.this) {
            if (!mRusFeatureEnable) {
                Log.i(TAG, "feature disable or not SN100X, do nothing");
                return;
            }
        }

        // Example: with enable true and the flag "TRUE", or enable false and the flag "false", it
        // returns; a null flag never matches, so the first run always proceeds.
        String flag = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), KEY_ESE_SLEEP_FLAG);
        if (flag != null && ((enable && "true".equalsIgnoreCase(flag))
                || (!enable && !"true".equalsIgnoreCase(flag)))) {
            Log.i(TAG, "expected cmd has been executed, do nothing");
            return;
        }

        synchronized (EseSleepSwitch.this) {
            // While NFC is not initialized, no service is created; the boot receiver or observer
            // calls enableDisableEseSleep again later.
            if (!"true".equalsIgnoreCase(SystemProperties.get("nfc.initialized"))) {
                mWaitingForSEService = true;
                Log.i(TAG, "Do nothing, waiting for NFC boot completed");
                return;
            }
        }

        synchronized (EseSleepSwitch.this) {
            // execCmd shuts the executor down after each run, so a fresh one is needed here; the
            // casts rely on mExecutor always coming from Executors.newSingleThreadExecutor.
            if (mExecutor == null || ((ExecutorService)mExecutor).isShutdown()
                || ((ExecutorService)mExecutor).isTerminated()) {
                mExecutor = Executors.newSingleThreadExecutor();
            }
            // Each call replaces mSEService. The callback runs on mExecutor later and reads, under
            // the lock, the service built by this call and the current executor.
            final SEService[] created = new SEService[1];
            // The callback cannot enter its synchronized block until this block exits, so
            // created[0] is always assigned before the callback reads it.
            mSEService = new SEService(OplusNfcInjector.getInstance().getContext(), mExecutor,
                    () -> {
                        SEService service = null;
                        Executor executor = null;
                        synchronized (EseSleepSwitch.this) {
                            service = created[0];
                            executor = mExecutor;
                            if (DBG) Log.d(TAG, "SEService has been initialized.");
                        }
                        Reader reader = null;
                        // Takes the first reader named "eSE1"; without a connected service or a
                        // matching reader, nothing is sent and the boot listeners stay registered.
                        if (service != null && service.isConnected()) {
                            for (Reader r : service.getReaders()) {
                                if ("eSE1".equals(r.getName())) {
                                    if (DBG) Log.d(TAG, "reader.getName == " + r.getName());
                                    reader = r;
                                    break;
                                }
                            }
                        } else {
                            Log.w(TAG, "SEService exception, " +
                                "mSEService = " + service + ", mSEService.isConnected() is " + (service == null ? null : service.isConnected()));
                        }
                        if(reader != null) {
                            // Once a reader is found, later boot signals no longer trigger
                            // retries, whatever the command's result.
                            unregisterNfcBootCompleted();
                            String msg = execCmd(enable, reader, service, executor);
                            if (DBG) {
                                Log.d(TAG, String.format("enableDisableEseSleep result: %s", msg));
                            }
                            // Only a message ending in 9000 stores the flag, so a failed attempt
                            // is tried again on the next switch request; both outcomes are
                            // uploaded.
                            if (msg != null && msg.endsWith("9000")) {
                                Settings.Global.putString(OplusNfcInjector.getInstance().getContext().getContentResolver(), KEY_ESE_SLEEP_FLAG, Boolean.toString(enable));
                                EseSleepSwitchRecorder.uploadRUSResult(enable, true, msg);
                            } else {
                                Log.w(TAG, String.format("%s fail: %s", (enable ? "enable eSE sleep" : "disable eSE sleep"), msg));
                                EseSleepSwitchRecorder.uploadRUSResult(enable, false, msg);
                            }
                        } else {
                            Log.w(TAG, "get ese reader fail");
                        }
                    });

            created[0] = mSEService;
            if (DBG) Log.d(TAG, "new SEService has been returned.");
        }
    }

    /**
     * Returns a status text rather than throwing: it ends in 9000 on success, or describes the
     * failing step. It also always closes the channel and session and shuts down the given service
     * and executor, so each call uses them once.
     */
    private String execCmd(boolean enable, Reader reader, SEService service, Executor executor) {
        String msg = null;
        if(reader != null){
            Session session = null;
            Channel channel = null;
            try {
                session = reader.openSession();
                if (session != null) {
                    channel = session.openLogicalChannel(null);
                    if (channel != null) {
                        //SE label
                        String cmdCplc = "80CA9F7F00"; // Get CPLC command
                        // This logical channel is closed before the basic channel is opened, so
                        // only one channel is open at a time.
                        byte[] rsp = channel.transmit(CplcUtils.toByteArray(cmdCplc));
                        channel.close();
                        channel = null;
                        String rspCplc = CplcUtils.toHexString(rsp);
                        // 94 hex characters means 47 bytes including the status word; the label is
                        // substring(84, 90), the three bytes just before the trailing 9000.
                        if (rspCplc.length() == 94 && rspCplc.endsWith("9000")) {
                            String label = rspCplc.substring(rspCplc.length() - 10, rspCplc.length() - 4);
                            String tag4049Script = mReadStateScripts.get(label);
                            // An unknown label gives null scripts; the state read is then skipped.
                            String script = (enable ? mEnableScripts0E.get(label) : mDisableScripts0C.get(label));

                            if (DBG) {
                                Log.d(TAG, String.format("tag4049Script: %s", tag4049Script));
                                Log.d(TAG, String.format("script: %s", script));
                            }

                            // Selects TARGET_AID; a null channel leads to the select-fail message
                            // below.
                            channel = session.openBasicChannel(CplcUtils.toByteArray(TARGET_AID));
                            if (channel != null) {
                                // read state
                                if (tag4049Script != null) {
                                    rsp = channel.transmit(CplcUtils.toByteArray(tag4049Script));
                                    String tag4049Rsp = CplcUtils.toHexString(rsp);
                                    // A valid reply starts with 404902, and characters 6 to 9 hold
                                    // the two-byte state. If that state already matches the
                                    // request, a synthetic message ending in 9000 is returned so
                                    // the callback still records success.
                                    if (tag4049Rsp.endsWith("9000") && tag4049Rsp.startsWith("404902")) {
                                        String state = tag4049Rsp.substring(6, 10);
                                        if (!enable && "000C".equalsIgnoreCase(state)) {
                                            // disable eSE sleep already
                                            Log.i(TAG, "already disable eSE sleep feature, return success");
                                            msg = "00D6000087404902000C* 9000";
                                            // Returning here still runs the finally block, so the
                                            // session, service and executor are released.
                                            return msg;
                                        } else if (enable && "000E".equalsIgnoreCase(state)) {
                                            // enable eSE sleep already
                                            Log.i(TAG, "already enable eSE sleep feature, return success");
                                            msg = "00D6000087404902000E* 9000";
                                            return msg;
                                        }
                                    }
                                }

                                // do enable/disable, only the APDU head is reported
                                rsp = channel.transmit(CplcUtils.toByteArray(script));
                                channel.close();
                                channel = null;
                                String r = CplcUtils.toHexString(rsp);
                                // The first 20 hex characters are the 10-byte APDU head, giving a
                                // result like "<head>* 9000" on success or "<head>: <response>" on
                                // failure.
                                String head = script.substring(0, 20);
                                if (DBG) Log.d(TAG, "rsp: " + r);
                                if (r.endsWith("9000")) {
                                    msg = String.format("%s* %s", head, "9000");
                                } else {
                                    msg = String.format("%s: %s", head, r);
                                }
                            } else {
                                String head = script.substring(0, 20);
                                // select fail
                                msg = String.format("%s cmd Exception: Reader is %s, session is %s, channel is null", head, reader, session);
                            }
                        } else {
                            // get CPLC fail
                            msg = String.format("%s, get CPLC fail", rspCplc);
                            Log.w(TAG, msg);
                        }
                    } else {
                        // openChannel fail
                        msg = "openChannel fail, get CPLC fail";
                        Log.w(TAG, msg);
                    }
                }
            } catch (Exception e) {
                // Any exception from the OMAPI calls becomes a message that does not end in 9000,
                // so the callback treats it as a failure.
                msg = String.format("%s cmd Exception: %s", (enable ? "00D6000087404902000E" : "00D6000087404902000C"), e.getMessage());
            } finally {
                if (channel != null) {
                    channel.close();
                    channel = null;
                }

                if (session != null && !session.isClosed()) {
                    session.close();
                    session = null;
                }

                if (DBG) Log.d(TAG, "shutdown");
                // Shutting down the service and executor here is why doSwitch builds both anew on
                // each call.
                service.shutdown();

                synchronized (EseSleepSwitch.this) {
                    ((ExecutorService)executor).shutdown();
                }
            }
        }
        return msg;
    }

    /**
     * Returns true only when mRusFeatureEnable or mEnableEseSleep toggled. Example: both were
     * false, and the config now enables the feature with enable_ese_sleep true, so the XOR is true
     * and it returns true. A missing feature clears both flags and returns false.
     */
    private boolean syncRusConfig() {
        synchronized (EseSleepSwitch.this) {
            NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature(RUS_FEATURE_NAME);
            if (nfcFeature != null) {
                // Falls back to the "enable" property, matched case-sensitively against "true".
                boolean switchEnable = nfcFeature.isEnable();
                if (!switchEnable) {
                    String nfcEnable = nfcFeature.getProperty(RUS_FEATURE_ENABLE);
                    switchEnable = "true".equals(nfcEnable);
                }
                boolean lastRusFeatureEnable = mRusFeatureEnable;
                boolean lastEnableEseSleep = mEnableEseSleep;
                mRusFeatureEnable = switchEnable;
                // A missing or unreadable enable_ese_sleep value defaults to false, which requests
                // disabling sleep.
                mEnableEseSleep = nfcFeature.getBoolean(RUS_PROP_KEY_ENABLE_ESE_SLEEP, false);
                if (DBG) Log.d(TAG, "mRusFeatureEnable = " + mRusFeatureEnable +", mEnableEseSleep = " + mEnableEseSleep);

                if (!nfcFeature.isListMapEmpty()) {
                    // Entries without a comma or without a script after it are skipped. The text
                    // before the first comma is the label, the text after it is the script, and any
                    // later fields are ignored. Labels already in the maps are overwritten.
                    nfcFeature.getList("read_state_script_list").stream()
                            .filter(s -> s.contains(","))
                            .forEach(s -> {
                                String [] tmp = s.split(",");
                                if (tmp.length > 1) mReadStateScripts.put(tmp[0], tmp[1]);
                            });
                    nfcFeature.getList("disable_script0C_list").stream()
                            .filter(s -> s.contains(","))
                            .forEach(s -> {
                                String [] tmp = s.split(",");
                                if (tmp.length > 1) mDisableScripts0C.put(tmp[0], tmp[1]);
                            });
                    nfcFeature.getList("enable_script0E_list").stream()
                            .filter(s -> s.contains(","))
                            .forEach(s -> {
                                String [] tmp = s.split(",");
                                if (tmp.length > 1) mEnableScripts0E.put(tmp[0], tmp[1]);
                            });
                } else {
                    // The maps keep their current entries when the config carries no lists.
                    Log.w(TAG, String.format("%s feature's list is empty, maybe has errors", nfcFeature.getName()));
                }
                if (!(mRusFeatureEnable ^ lastRusFeatureEnable)
                    && !(mEnableEseSleep ^ lastEnableEseSleep)) {
                    if (DBG) Log.d(TAG, "property was unchanged");
                } else {
                    Log.i(TAG, "property was changed");
                    return true;
                }
            } else {
                // Clearing both flags here never returns true, so an earlier switch state is left
                // as is and doSwitch will return at its first check.
                Log.e(TAG, "feature not found, all feature disable");
                mRusFeatureEnable = false;
                mEnableEseSleep = false;
            }
        }
        return false;
    }
}
