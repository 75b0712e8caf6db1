/*
 * Sends activate, deactivate and power-notice command APDUs over OMAPI to the secure element
 * reader named "eSE1", using AIDs stored as hex strings in the "NfcServiceAIDPrefs" preferences.
 * The constructor loads those preferences and starts a handler thread. init() binds SEService and
 * arms a four-second timer, and every APDU method first blocks in waitForConnection until either
 * the connected callback or that timer wakes it. A boot-completed broadcast posts a message whose
 * handler runs doPowerOnDeactive. doPowerOnDeactive and doPowerOffActive each send commands for
 * the stored entries, then may force a SAK value on the NFC chip depending on the result.
 */
package com.oplus.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.UserHandle;
import android.provider.Settings;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import com.android.nfc.NfcChipManager;
import com.oplus.nfc.common.NfcChipDeviceImpl;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.util.NfcUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

public class ActiveOrDeactiveTask {
    /**
     * Expected status word 90 00, compared against the last two bytes of each response.
     */
    private static final int SW1 = 0x90;
    private static final int SW2 = 0x00;
    private static final int MAX_HEX = 16;
    private static final int RADIX_HEX = 16;
    /**
     * Preferences file whose keys are entry names such as "dcep", "ccc" or "iccoa" with hex AID
     * values, plus a "powerState" key that activeOrDeactive skips.
     */
    private static final String APPAID = "NfcServiceAIDPrefs";
    private static final String AID_ARS = "A00000015143525300";
    public static final String TAG_ACTIVATE_CARD = "80F00101";
    public static final String TAG_DEACTIVATE_CARD = "80F00100";
    /**
     * Static and reassigned by every constructor, so all instances read the preferences of the
     * most recently constructed one.
     */
    public static SharedPreferences APPAIDPrfs;

    /**
     * Used twice: as the delay of the timer that wakes waiters and as the bound of each wait in
     * waitForConnection.
     */
    private static final long SERVICE_CONNECT_TIMEOUT = 4 * 1000;
    private static final String TAG = "ActiveOrDeactiveTask";
    private Context mContext;
    private SEService mSEService;
    private Reader mReader;
    /**
     * Lock and monitor shared by the connected callback, the timer task and waitForConnection;
     * mConnected is set and checked under it.
     */
    private Object mServiceMutex = new Object();
    /**
     * A TimerTask can be scheduled only once, so calling init a second time on the same instance
     * makes Timer.schedule throw IllegalStateException.
     */
    private ServiceConnectionTimerTask mTimerTask = new ServiceConnectionTimerTask();
    private Timer mConnectionTimer;
    /**
     * Once true it stays true, so later waitForConnection calls return without waiting.
     */
    private volatile boolean mConnected = false;
    private NfcRecorderFactory mNfcRecorderFactory = null;

    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private static final int MSG_DO_DE_ACRIVE = 100;

    public ActiveOrDeactiveTask(Context context) {
        mContext = context;
        mNfcRecorderFactory = NfcRecorderFactory.getInstance();
        // MODE_PRIVATE keeps the file private to the calling app.
        APPAIDPrfs = mContext.getSharedPreferences(APPAID,
                Context.MODE_PRIVATE);

        // The handler thread lets doPowerOnDeactive, which can block for up to four seconds on the
        // service plus the APDU round trips, run off the broadcast receiver's thread.
        mHandlerThread = new HandlerThread("ActiveOrDeactiveTask");
        mHandlerThread.start();
        mHandler = new RunnerHandler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage " + msg.what);
                switch (msg.what) {
                    case MSG_DO_DE_ACRIVE:
                        doPowerOnDeactive();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Must run before the APDU methods; without it mSEService stays null, each of them logs "not
     * connected" after a timed wait and returns false.
     */
    public void init() {
        mSEService = new SEService(mContext, new SynchronousExecutor(),
                new SEService.OnConnectedListener() {
                    public void onConnected() {
                        // notify wakes a single waiter; any later caller sees mConnected already
                        // true and skips waiting.
                        synchronized (mServiceMutex) {
                            mConnected = true;
                            mServiceMutex.notify();
                        }
                    }
                });
        // If the service never connects, the timer's notifyAll after four seconds wakes blocked
        // callers so they can give up.
        mConnectionTimer = new Timer();
        mConnectionTimer.schedule(mTimerTask, SERVICE_CONNECT_TIMEOUT);
    }

    /**
     * Runs each callback directly on the thread that delivers it instead of handing it to another
     * thread.
     */
    class SynchronousExecutor implements Executor {
        public void execute(Runnable r) {
            r.run();
        }
    }

    /**
     * Swallows the timeout; callers then check mSEService.isConnected() themselves and report
     * failure when it is false.
     */
    private void waitEseConnection() {
        try {
            waitForConnection();
        } catch (Exception e) {
            Log.e(TAG, "waitForConnection Unexpected Exception " + e);
        }
    }

    /**
     * Only the last two bytes are read, as the status word, and only 90 00 passes. A response
     * shorter than two bytes, including the empty array the callers start with when nothing was
     * transmitted, returns false.
     */
    private boolean isActvieOrDeactiveSuccess(byte[] rsp) {
        if (rsp.length < 2) {
            return false;
        }
        // Example: a response of 6A 82 90 00 passes because only the final 90 00 is checked.
        if ((((int) rsp[rsp.length - 2] & 0xFF) == SW1)
                && ((((int) rsp[rsp.length - 1] & 0xFF) == SW2))) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Sends one APDU per stored entry over a single channel opened to AID_ARS, with P2 chosen by
     * fActive. The result reflects only the last response, or false if nothing was sent. Example:
     * with entries dcep, ccc and powerState, and "cardType" set to "ccc", only the dcep APDU is
     * sent, and its status word decides the result.
     */
    public boolean activeOrDeactive(boolean fActive) {
        byte[] rsp = new byte[0];
        waitEseConnection();
        String cmd = fActive ? TAG_ACTIVATE_CARD : TAG_DEACTIVATE_CARD;
        Channel channel = null;
        Session session  = null;

        // When the service is absent or disconnected, rsp stays empty and the method returns
        // false.
        if ((mSEService != null) && mSEService.isConnected()) {
            Reader[] readerArray = mSEService.getReaders();
            try {
                for (Reader reader : readerArray) {
                    // Select the eSE1 reader
                    if ("eSE1".equals(reader.getName())) {
                        Log.d(TAG, "reader.getName == " + reader.getName());
                        // mReader is a field, so if no "eSE1" reader is found in this call, the
                        // reader from an earlier call is still used.
                        mReader = reader;
                        break;
                    }
                }
                if(mReader!=null){
                    session = mReader.openSession();
                }else{
                    session = null;
                }
                if (session != null) {
                    channel = session.openLogicalChannel(toByteArray(AID_ARS));
                }
                if (channel != null) {
                    // getAll returns every stored key, so powerState has to be filtered out below.
                    Map<String, ?> allList = APPAIDPrfs.getAll();
                    for (String aidName : allList.keySet()) {
                        if (!"powerState".equals(aidName)) {
                            // "cardType" is read again on each iteration; an entry that matches it
                            // is skipped, except "dcep", which is always sent.
                            String cardType = Settings.Global.getString(
                                    mContext.getContentResolver(), "cardType");
                            // Skip the current card type unless it is the DCEP entry
                            if (aidName.equals(cardType) && !("dcep".equals(aidName))) {
                                continue;
                            }
                            String aidDate = (String) allList.get(aidName);
                            if (aidDate != null && !aidDate.isEmpty()) {
                                // Example: cmd "80F00100" with a 7-byte AID gives "80F00100" +
                                // "09" + "4F" + "07" + AID.
                                String CMD = buildActivateOrDeactivateApdu(cmd, aidDate);
                                rsp = channel.transmit(toByteArray(CMD));
                            }
                        }
                    }
                    channel.close();
                    session.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "activeOrDeactive IOException " + e);
                // Any I/O failure discards earlier responses, so the call reports false even if
                // some APDUs already succeeded.
                rsp = new byte[0];
                if (session != null) {
                    if (!session.isClosed()) {
                        //Close all the channels associated with this session
                        session.closeChannels();
                        session.close();
                    }
                }
            } finally {
                if (channel != null) {
                    channel.close();
                }
                if (session != null) {
                    session.close();
                }
            }
        } else {
            Log.e(TAG, "mSEService is not connected");
        }
        return isActvieOrDeactiveSuccess(rsp);
    }

    /**
     * Opens a channel directly to the stored "dcep" AID and sends one notice APDU whose data is
     * the text "boot" or "shutdown". The result follows the same 90 00 check as activeOrDeactive.
     */
    public boolean powerNotice(boolean isBootCompleted) {
        byte[] rsp = new byte[0];
        waitEseConnection();
        Channel channel = null;
        Session session  = null;
        if ((mSEService != null) && mSEService.isConnected()) {
            Reader[] readerArray = mSEService.getReaders();
            try {
                for (Reader reader : readerArray) {
                    // Select the eSE1 reader
                    if ("eSE1".equals(reader.getName())) {
                        Log.d(TAG, "reader.getName == " + reader.getName());
                        mReader = reader;
                        break;
                    }
                }
                if(mReader!=null){
                    session = mReader.openSession();
                }else{
                    session = null;
                }
                // Open a channel to the stored DCEP AID
                if (session != null) {
                    String dcepAid = APPAIDPrfs.getString("dcep", null);
                    channel = session.openLogicalChannel(toByteArray(dcepAid));
                }
                if (channel != null) {
                    // With isBootCompleted false this is "80A70000" + "08" followed by the hex
                    // bytes of "shutdown".
                    String CMD = buildDcepNoticeCommand(isBootCompleted);
                    rsp = channel.transmit(toByteArray(CMD));
                    channel.close();
                    session.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "powerNotice IOException " + e);
                rsp = new byte[0];
                if (session != null) {
                    if (!session.isClosed()) {
                        //Close all the channels associated with this session
                        session.closeChannels();
                        session.close();
                    }
                }
            } finally {
                if (channel != null) {
                    channel.close();
                }
                if (session != null) {
                    session.close();
                }
            }
        } else {
            Log.e(TAG, "mSEService is not connected");
        }
        return isActvieOrDeactiveSuccess(rsp);
    }

    /**
     * Runs on the handler thread after boot when the SHUTDOWN_AID_ACTIVE_DEACTIVE feature is
     * enabled. A "dcep" entry takes precedence over "ccc" and "iccoa", but in either branch
     * activeOrDeactive(false) deactivates every stored entry, not just the one checked. When the
     * super-card check skips the command, or no entry exists, result stays false and no SAK is
     * forced.
     */
    public void doPowerOnDeactive() {
        // bootCompleted
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature(
                "SHUTDOWN_AID_ACTIVE_DEACTIVE");
        if (null == nfcFeature || !nfcFeature.isEnable()) {
            return;
        }
        String dcepAid = APPAIDPrfs.getString("dcep", null);
        String cccAid = APPAIDPrfs.getString("ccc", null);
        String inflyCardAid = APPAIDPrfs.getString("iccoa", null);
        boolean result = false;
        if (dcepAid != null && !dcepAid.isEmpty()) {
            long startTime = System.currentTimeMillis();
            // Elapsed milliseconds around the call are passed to the recorder together with the
            // success flag.
            boolean dcepDeactive = activeOrDeactive(false);
            Log.e(TAG, "dcepDeactive = " +dcepDeactive);
            long cost = System.currentTimeMillis() - startTime;
            if(mNfcRecorderFactory != null) {
                mNfcRecorderFactory.aidActiveOrDeActiveEvent("ActiveCommand", dcepDeactive, cost);
            }

             result = dcepDeactive;

        } else if ((cccAid != null && !cccAid.isEmpty())
                || (inflyCardAid != null && !inflyCardAid.isEmpty())) {

            if (NfcUtils.isEnableSuperCard()) {
                // Skip when the configured AID already contains one of these AIDs
                String superCardType = Settings.Global.getString(mContext.getContentResolver(),
                        "aid");
                // The empty branch leaves result false, so setSakAfterActiveOrDeactive forces
                // nothing.
                if (superCardType != null && (superCardType
                        .contains("A000000809434343444B417631") ||
                        superCardType.contains("F00000004943434F41444B412021"))) {
                } else {
                    long startTime = System.currentTimeMillis();
                    boolean deActiveCommandResult = activeOrDeactive(false);
                    long cost = System.currentTimeMillis() - startTime;
                    Log.e(TAG, "cccDeactive = " + deActiveCommandResult);
                    if (mNfcRecorderFactory != null)
                        mNfcRecorderFactory.aidActiveOrDeActiveEvent("cccAidCommand",
                                deActiveCommandResult, cost);

                    result = deActiveCommandResult;
                }

            } else {
                long startTime = System.currentTimeMillis();
                boolean cccDeactive = activeOrDeactive(false);
                long cost = System.currentTimeMillis() - startTime;
                Log.e(TAG, "cccDeactive = " + cccDeactive);
                if(mNfcRecorderFactory != null) {
                    mNfcRecorderFactory.aidActiveOrDeActiveEvent("cccAidCommand", cccDeactive, cost);
                }

                result = cccDeactive;
            }

        }
        // force SAK after Power ON Deactive
        setSakAfterActiveOrDeactive(result, true);
    }

    /**
     * Mirrors doPowerOnDeactive with activate commands and a forced SAK of 0x20 on success. When a
     * "dcep" entry exists and powerState is "boot", it also sends the shutdown notice after
     * activating. The notice result is recorded but does not change result.
     */
    public void doPowerOffActive() {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature(
                "SHUTDOWN_AID_ACTIVE_DEACTIVE");
        if (null == nfcFeature || !nfcFeature.isEnable()) {
            return;
        }
        // Read before any command is sent; only the exact value "boot" triggers the notice below.
        String powerState = APPAIDPrfs.getString("powerState", null);
        String dcepAid = APPAIDPrfs.getString("dcep", null);
        String cccAid = APPAIDPrfs.getString("ccc", null);
        String inflyCardAid = APPAIDPrfs.getString("iccoa", null);
        boolean result = false;
        if (dcepAid != null && !dcepAid.isEmpty()) {
            long startTime = System.currentTimeMillis();
            boolean DcepActive = activeOrDeactive(true);
            Log.e(TAG, "dcepActive = " + DcepActive);
            long cost = System.currentTimeMillis() - startTime;
            if(mNfcRecorderFactory != null) {
                mNfcRecorderFactory.aidActiveOrDeActiveEvent("ActiveCommand", DcepActive, cost);
            }
            if ("boot".equals(powerState)) {
                long shutdownCommandStartTime = System.currentTimeMillis();
                // false selects the "shutdown" text in buildDcepNoticeCommand.
                boolean shutdownCommandResult = powerNotice(false);
                Log.e(TAG, "shutdownCommandResult = " + shutdownCommandResult);
                long shutdownCommandCost = System.currentTimeMillis() - shutdownCommandStartTime;
                if (mNfcRecorderFactory != null) {
                    mNfcRecorderFactory.aidActiveOrDeActiveEvent("shutdownCommand",
                            shutdownCommandResult, shutdownCommandCost);
                }
            }

            result = DcepActive;
        } else if ((cccAid != null && !cccAid.isEmpty())
                || (inflyCardAid != null && !inflyCardAid.isEmpty())) {

            if (NfcUtils.isEnableSuperCard()) {
                // Skip when the configured AID already contains one of these AIDs
                String superCardType = Settings.Global.getString(mContext.getContentResolver(),
                        "aid");
                if (superCardType != null && (superCardType
                        .contains("A000000809434343444B417631") ||
                        superCardType.contains("F00000004943434F41444B412021"))) {
                } else {
                    long startTime = System.currentTimeMillis();
                    boolean CCCActive = activeOrDeactive(true);
                    long cost = System.currentTimeMillis() - startTime;
                    Log.e(TAG, "CCCActive = " + CCCActive);
                    if(mNfcRecorderFactory != null) {
                        mNfcRecorderFactory.aidActiveOrDeActiveEvent("cccAidCommand", CCCActive, cost);
                    }

                    result = CCCActive;
                }

            } else {
                long startTime = System.currentTimeMillis();
                boolean CCCActive = activeOrDeactive(true);
                long cost = System.currentTimeMillis() - startTime;
                Log.e(TAG, "CCCActive = " + CCCActive);
                if (mNfcRecorderFactory != null)
                    mNfcRecorderFactory.aidActiveOrDeActiveEvent("cccAidCommand", CCCActive, cost);

                result = CCCActive;
            }

        }

        // force SAK after Power OFF Active
        setSakAfterActiveOrDeactive(result, false);
    }


    /**
     * Forces a SAK only when the current "sak" setting is 8 or 24, the command succeeded and the
     * chip is NXP or TMS; a missing setting reads as 0 and forces nothing. Example: sak 24 after a
     * successful power-on deactivate forces 0x08; after a successful power-off activate it forces
     * 0x20.
     */
    private void setSakAfterActiveOrDeactive(boolean result, boolean isPowerOnDeactive) {
        int devSak = Settings.Global.getInt(
                mContext.getContentResolver(), "sak", 0);
        Log.d(TAG, "ACTION_SHUTDOWN current sak = 0x"
                + Integer.toHexString(devSak));
        if ((devSak == 8 || devSak == 24) && result &&
                (NfcChipManager.isNxpChip() || NfcChipManager.isTmsChip())) {
            if (isPowerOnDeactive) {
                NfcChipDeviceImpl.getInstance().setForceSAK(true, 0x08);
                Log.d(TAG, "ACTION_SHUTDOWN setForceSAK(true) to 0x08");
            } else {
                NfcChipDeviceImpl.getInstance().setForceSAK(
                        true, 0x20);
                Log.d(TAG, "ACTION_SHUTDOWN setForceSAK(true) to 0x20");
            }
        }
    }

    /**
     * Builds the activate/deactivate APDU: command header
     * (P2 01 = activate, 00 = deactivate), data length,
     * then tag 4F, AID length and AID.
     */
    public static String buildActivateOrDeactivateApdu(String TAG, String aid) {
        StringBuilder sb = new StringBuilder(TAG);

        // The length byte counts the 4F tag and its length byte as well as the AID. Example: a
        // 16-hex-digit AID is 8 bytes, so it appends "0A", "4F", "08" and the AID. An odd hex
        // length drops the half byte from both counts.
        int aidLen = aid.length() / 2;
        String aidLenValue = lenToHexString(aidLen);
        String defLenValue = lenToHexString(aidLen + 2);
        sb.append(defLenValue.toUpperCase());
        sb.append("4F");
        sb.append(aidLenValue.toUpperCase());
        sb.append(aid);
        return sb.toString();
    }

    /**
     * Pads a single hex digit with a leading zero, e.g. 9 gives "09" and 10 gives "0a". The output
     * is lowercase, which is why buildActivateOrDeactivateApdu uppercases it.
     */
    private static final String lenToHexString(int len) {
        String temp = Integer.toHexString(len);
        if (temp.length() == 1) {
            temp = "0" + temp;
        }
        return temp;
    }

    /**
     * Returns null for null input or input shorter than two characters. A trailing odd character
     * is ignored, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] toByteArray(String byteString) {
        if (byteString == null) {
            return null;
        }

        if (byteString.length() < 2) {
            return null;
        }

        // Example: "90A0" gives two bytes, 0x90 and 0xA0; the (byte) cast turns 160 into -96.
        byte[] bytes = new byte[byteString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer
                    .parseInt(byteString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Inverse of toByteArray: two uppercase hex digits per byte, e.g. bytes 0x0A, 0xFF give
     * "0AFF".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int i = bytes.length;
        StringBuffer buffer = new StringBuffer();
        for (int j = 0; j < i; j++) {
            // Masking with 0xFF makes negative bytes count as 128–255, so only values below 16 get
            // the padding zero.
            if ((bytes[j] & 0xFF) < 16) {
                buffer.append("0"
                        + Integer.toHexString(bytes[j] & 0xFF));
            } else {
                buffer.append(Integer.toHexString(bytes[j] & 0xFF));
            }
        }
        return buffer.toString().toUpperCase();
    }

    private static String noticeCmdData(Boolean isBoot) {
        String powerStatus = isBoot ? "boot" : "shutdown";
        if (powerStatus.isEmpty()) {
            return null;
        }
        // Example: "boot" encodes as four UTF-8 bytes, giving "626F6F74".
        return toHexString(powerStatus.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * power noticeCmd    CMD    A7    00    Lc     Data
     */
    public static String buildDcepNoticeCommand(boolean isBoot) {
        // Builds header "80A70000", then a one-byte data length, then the data. For boot this is
        // "80A70000" + "04" + "626F6F74".
        final String data = noticeCmdData(isBoot);
        if (data == null || data.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("80A70000");
        //data bytes
        final int dataLen = data.length() / 2;
        String dataLenValue = lenToHexString(dataLen);
        sb.append(dataLenValue);
        sb.append(data);
        return sb.toString();
    }

    /**
     * Waits at most once per call unless interrupted. It returns when the connected callback or
     * the timer wakes it, then throws TimeoutException if the service still has not connected.
     */
    private void waitForConnection() throws TimeoutException {
        synchronized (mServiceMutex) {
            while (!mConnected) {
                try {
                    // An interrupt restarts the loop and waits again for up to the full timeout.
                    mServiceMutex.wait(SERVICE_CONNECT_TIMEOUT);
                } catch (InterruptedException ie) {
                    Log.e(TAG, "waitForConnection : " + ie.getLocalizedMessage());
                    continue;
                }
                // Any wakeup ends the loop, including the timer's notifyAll; the mConnected check
                // below decides the outcome.
                break;
            }
            // Cancelling stops the timer thread on the first call; later waits rely only on their
            // own timeout.
            if (mConnectionTimer != null) {
                mConnectionTimer.cancel();
            }
            if (!mConnected) {
                throw new TimeoutException("Service could not be connected after "
                        + SERVICE_CONNECT_TIMEOUT + " ms");
            }
        }
        return;
    }

    /**
     * Wakes every thread blocked in waitForConnection once the timeout passes, so they stop
     * waiting even though no connected callback arrived.
     */
    class ServiceConnectionTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (mServiceMutex) {
                mServiceMutex.notifyAll();
            }
        }
    }

    /**
     * Acts only on ACTION_BOOT_COMPLETED, on devices with an NFC feature, and for the owner user.
     * The deactivate work then runs on the task's handler thread rather than in onReceive.
     */
    public static class NfcSetBootCompletedFlagReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (context != null && action != null && Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_ANY) &&
                        UserHandle.myUserId() == UserHandle.USER_OWNER) {
                    // Reaches the task instance held by the OplusNfcInjector singleton; the
                    // private sendDoDeactiveMessage is callable here because the receiver is
                    // nested in this class.
                    OplusNfcInjector.getInstance().mActiveOrDeactive.sendDoDeactiveMessage();
                }
            }
        }
    }

    /**
     * Posts the request to the handler so doPowerOnDeactive runs on the HandlerThread; requests
     * run one at a time in the order they were posted.
     */
    private void sendDoDeactiveMessage() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_DE_ACRIVE));
    }
}
