/*
 * Reads CPLC data from the reader named eSE1 through the OMAPI SEService and returns it as an
 * uppercase hex string with the trailing status word removed. init() binds a new service and
 * starts a 3000 ms timer. getCplc() then blocks in waitForConnection() on mServiceMutex until one
 * of two things happens: the onConnected callback sets mConnected and notifies, or the timer task
 * wakes it while mConnected is still false. The static helpers convert between hex strings and
 * byte arrays, and isEseSupported() checks a global setting.
 */
package com.oplus.nfc;

import android.content.Context;
import android.provider.Settings;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.util.Log;

import com.android.nfc.NfcService;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

/**
 * Reads the CPLC string from the embedded secure element over OMAPI. Call init() before each
 * getCplc(): getCplc shuts the service down when it finishes.
 */
public class CplcUtils {

    private static final String TAG = "CplcUtils";
    static final boolean DBG = NfcService.DBG;

    public static final String CPLC_RESULT_FAIL_NO_PERMISSION = "no-permission";
    public static final String CPLC_RESULT_FAIL_RETURN_NULL = "fail";
    public static final String CPLC_RESULT_FAIL_NO_ESE = "no-ese";

    private static final long SERVICE_CONNECT_TIMEOUT = 3000L;
    /**
     * Monitor shared by the onConnected callback, the timeout task and waitForConnection();
     * mConnected is set true only while holding it.
     */
    private Object mServiceMutex = new Object();
    private Timer mConnectionTimer;
    private ServiceConnectionTimerTask mTimerTask = new ServiceConnectionTimerTask();
    /**
     * Reset by init() and set by onConnected; volatile so the woken thread sees the latest value.
     */
    private volatile boolean mConnected = false;
    /**
     * isEseSupported() treats the eSE as present when this setting's text contains
     * SETTING_STR_ESE.
     */
    private static final String NFC_MULTISE_LIST = "nfc_multise_list";
    private static final String SETTING_STR_ESE = "Embedded SE";

    /**
     * Runs each callback directly on the thread that hands it over, so onConnected needs no
     * separate executor thread.
     */
    class SynchronousExecutor implements Executor {
        public void execute(Runnable r) {
            r.run();
        }
    }

    /**
     * Fires once after SERVICE_CONNECT_TIMEOUT; notifyAll wakes waitForConnection() with
     * mConnected still false, which then throws TimeoutException.
     */
    class ServiceConnectionTimerTask extends TimerTask {
        public ServiceConnectionTimerTask() {
            super();
        }

        @Override
        public void run() {
            synchronized (mServiceMutex) {
                mServiceMutex.notifyAll();
            }
        }
    }

    /**
     * APDU sent on the logical channel; toByteArray turns these 10 hex characters into 5 bytes.
     */
    private static final String COMMAND_CPLC = "80CA9F7F00";
    /**
     * Length in hex characters of the 2-byte status word at the end of a response.
     */
    private static final int LEN_SW1SW2 = 4;

    private final static int MAX_HEX = 16;
    private final static int RADIX_HEX = 16;

    private SEService mSEService;
    /**
     * Holds the matched reader and is not reset between getCplc() calls.
     */
    private Reader myReader;
    private Context mContext;

    /**
     * Emits two hex digits per byte. Values below 16 get a leading zero: 0x0A is 10 < 16, giving
     * "0"+"a", which becomes "0A" after upper-casing. Null input returns null.
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        int l = data.length;
        StringBuffer out = new StringBuffer();

        for (int i = 0; i < l; i++) {
            if ((data[i] & 0xff) < RADIX_HEX) {
                out.append("0" + Integer.toHexString(data[i] & 0xff));
            } else {
                out.append(Integer.toHexString(data[i] & 0xff));
            }
        }
        return out.toString().toUpperCase();
    }

    /**
     * Parses pairs of hex digits into an array of length / 2, so an odd-length string drops its
     * last character: "ABC" yields one byte 0xAB. Null or single-character input returns null, and
     * non-hex text makes Integer.parseInt throw NumberFormatException.
     */
    public static byte[] toByteArray(String cmd) {
        if (cmd == null) {
            return null;
        }
        if (cmd.length() < 2) {
          return null;
        }
        byte[] retByte = new byte[cmd.length() / 2];
        for (int i = 0; i < retByte.length; ++i) {
            retByte[i] = (byte) Integer.parseInt(cmd.substring(i * 2, (2 * i) + 2), RADIX_HEX);
        }
        return retByte;
    }

    /**
     * Encodes bytes from offsetBuf to the end. Adding 256 forces three hex digits, so substring(1)
     * keeps a zero-padded pair: 0x0A becomes 266 = "10a", then "0A". Null or empty input, a
     * negative offset, or an offset at or past the end returns an empty string.
     */
    public static String byteArrayToHexString(byte[] input, int offsetBuf) {
        if ((input == null) || (input.length == 0) || input.length - offsetBuf <= 0|| offsetBuf < 0) {
            return "";
        }

        StringBuffer out = new StringBuffer();
        for (int i = offsetBuf; i < input.length; i++) {
            out.append(Integer.toHexString((input[i] & 0xff) + 256).substring(1).toUpperCase());
        }
        return out.toString();
    }

    public CplcUtils(Context context) {
        super();
        mContext = context;
    }

    /**
     * Must run before each getCplc(). It clears mConnected, binds a new SEService whose listener
     * sets the flag and notifies under the mutex, and schedules a fresh timeout task on a new
     * Timer.
     */
    public void init() {
        mConnected = false;
        mSEService = new SEService(mContext, new SynchronousExecutor(), new SEService.OnConnectedListener() {
            public void onConnected() {
                synchronized (mServiceMutex) {
                    mConnected = true;
                    mServiceMutex.notify();
                }
            }
        });
        mConnectionTimer = new Timer();
        mTimerTask = new ServiceConnectionTimerTask();
        mConnectionTimer.schedule(mTimerTask, SERVICE_CONNECT_TIMEOUT);
    }

    public interface OnCplcAttachListener {

        public void onCplcAttached(String CplcValue);
    }

    /**
     * Returns the CPLC hex on success. It returns an empty string on timeout, on a non-9000
     * response, or when no channel opens. It returns the IOException message on transmit failure,
     * and "mSEService init fail" when the service is not connected after the wait.
     */
    public String getCplc() {
        String cplcValue = "";
        if (DBG) {
            Log.d(TAG, "start getcplc");
        }

        try {
            waitForConnection();
        } catch (Exception e){
            Log.e(TAG, "waitForConnection Unexpected Exception " + e);
            // The wait failed, so the service created by init() is released before returning the
            // empty default.
            mSEService.shutdown();
            return cplcValue;
        }

        if (mSEService != null && mSEService.isConnected()) {

            Reader[] readers = mSEService.getReaders();
            Session session = null;
            Channel channel = null;
            try {
                for (Reader reader: readers) {
                    // Only the reader named eSE1 is used; the loop stops at the first match.
                    if ("eSE1".equals(reader.getName())) {
                        if (DBG) {
                            Log.d(TAG, "reader.getName == " + reader.getName());
                        }
                        myReader = reader;
                        break;
                    }
                }
                if (myReader != null) {
                    session = myReader.openSession();
                }

                if (session != null) {
                    // Passing a null AID opens a logical channel to the element's default applet.
                    channel = session.openLogicalChannel(null);
                }
                if (channel != null ) {
                    cplcValue = toHexString(channel.transmit(CplcUtils.toByteArray(COMMAND_CPLC)));
                    if (DBG) {
                        Log.d(TAG, "cplc === " + cplcValue);
                    }
                    // strip the trailing SW1SW2 status word
                    if(cplcValue.length() > LEN_SW1SW2 && cplcValue.endsWith("9000")){
                        // For example, "AB9000" of length 6 becomes "AB".
                        cplcValue = cplcValue.substring(0,cplcValue.length()-LEN_SW1SW2);
                    } else {
                        // Any other status word, or a bare "9000" with no data, is reported as an
                        // empty string.
                        cplcValue = "";
                    }
                    channel.close();
                    session.close();
                }
            } catch (IOException e) {
                // Closing channels through the session leaves nothing open on the element after a
                // failed transmit.
                if (session != null && !session.isClosed()) {
                    session.closeChannels();
                    session.close();
                }
                e.printStackTrace();
                cplcValue = e.getMessage();
                if (DBG) {
                    Log.d(TAG, "getcplc failed!");
                }
            } finally {
                // Runs after both success and IOException, releasing the service on those paths.
                mSEService.shutdown();
            }
        } else {
            cplcValue = "mSEService init fail";
        }
        return cplcValue;
    }

    /**
     * Returns true only when the nfc_multise_list global setting exists and contains "Embedded
     * SE"; a missing setting gives false.
     */
    public static boolean isEseSupported(Context context) {
    boolean eseSupported = false;
    String multiSeList = Settings.Global.getString(context.getContentResolver(), NFC_MULTISE_LIST);
    if (multiSeList != null) {
      eseSupported = multiSeList.contains(SETTING_STR_ESE);
    }
    return eseSupported;
  }

    /**
     * If onConnected already ran, no wait happens. Otherwise any wake-up, from onConnected or from
     * the timer task, ends the loop, while an interrupt repeats the wait. The timer is cancelled
     * in either case, and a still-false mConnected becomes a TimeoutException.
     */
    private void waitForConnection() throws TimeoutException {
        synchronized (mServiceMutex) {
            while (!mConnected) {
                try {
                    mServiceMutex.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "waitForConnection : " + e.getLocalizedMessage());
                    continue;
                }
                break;
            }
            if (mConnectionTimer != null) {
                mConnectionTimer.cancel();
            }
            if (!mConnected) {
                throw new TimeoutException("Service could not be connected after " + SERVICE_CONNECT_TIMEOUT + " ms");
            }
        }
    }
}
