/*
 * Reads the embedded secure element's CPLC data over OMAPI and provides hex and byte conversion
 * helpers. init starts an SEService whose connect callback sets mConnected and notifies
 * mServiceMutex, and schedules a timer that wakes waiters after SERVICE_CONNECT_TIMEOUT. getCplc
 * then waits on that mutex, picks the reader named "eSE1", opens a session and logical channel,
 * sends COMMAND_CPLC and returns the response hex without its status word. getCplc shuts the
 * service down when done, so init must run before each getCplc call.
 */
package com.oplus.nfc.util;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import com.android.nfc.NfcService;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

public class CplcUtils {
    /**
     * Four hex characters, i.e. the two status bytes SW1 and SW2 at the end of a response.
     */
    private static final int LEN_SW1SW2 = 4;
    private static final String TAG = "CplcUtils";
    private static final int MAX_HEX = 16 ;
    private static final String COMMAND_CPLC = "80CA9F7F00";
    public static final String CPLC_RESULT_FAIL_NO_ESE  = "no-ese";
    public static final String CPLC_RESULT_FAIL_NO_PERMISSION  = "no-permission";
    public static final String CPLC_RESULT_FAIL_RETURN_NULL  = "fail";
    private static final String NFC_MULTISE_LIST = "nfc_multise_list";
    private static final String SETTING_STR_ESE  = "Embedded SE";

    /**
     * 3000 ms, used both as the timer delay and as the limit of each wait on mServiceMutex.
     */
    private static final long SERVICE_CONNECT_TIMEOUT = 3 * 1000L;
    private static final int RADIX_HEX = 16;

    private Context mContext;
    private SEService mSEService;

    private Reader myReader;

    /**
     * Written by the connect callback under mServiceMutex and read by waitForConnection.
     */
    private volatile boolean mConnected;
    private Object mServiceMutex;
    private Timer mConnectionTimer;
    private ServiceConnectionTimerTask mTimerTask;

    public CplcUtils(Context context) {
        mServiceMutex = new Object();
        mTimerTask = new ServiceConnectionTimerTask();
        mConnected = false;
        mContext = context;
    }

    public interface OnCplcAttachListener {
        void onCplcAttached(String cplc);
    }

    /**
     * Parses pairs of hex digits, and an odd trailing digit is dropped, e.g. "80CA9" gives {0x80,
     * 0xCA}. Null or fewer than two characters give null, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] toByteArray(String hexString) {
        if (hexString == null) {
            return null;
        }
        if (hexString.length() < 2) {
            return null;
        }
        final byte[] byteArray = new byte[hexString.length() / 2];
        for (int i = 0; i < byteArray.length; i++) {
            int k = i * 2;
            byteArray[i] = (byte) Integer.parseInt(hexString.substring(k, k + 2), RADIX_HEX);
        }
        return byteArray;
    }

    /**
     * Two upper-case digits per byte, zero padded below 16, e.g. {0x0A, (byte) 0xFF} gives "0AFF";
     * an empty array gives "".
     */
    public static String toHexString(byte[] data) {
        if(data == null) {
            return null;
        }
        int len = data.length;
        StringBuffer strBuf = new StringBuffer();
        for(int i=0;i<len;i++) {
            if((data[i] & 0xFF) < MAX_HEX) {
              strBuf.append("0" + Integer.toHexString(data[i] & 0xFF));
            } else {
               strBuf.append(Integer.toHexString(data[i] & 0xFF));
            }
        }
        return strBuf.toString().
                        toUpperCase();
    }

    /**
     * Hex of the bytes from offset to the end, or "" for null, empty, a negative offset or an
     * offset at or past the end.
     */
    public static String byteArrayToHexString(byte[] bArray, int offset) {
        if (bArray == null) {
            return "";
        }
        if (bArray.length == 0) {
            return "";
        }
        int len = bArray.length - offset;
        if (len <= 0 || offset < 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = offset; i < bArray.length; i++) {
            // Adding 256 yields three hex digits whose leading "1" is cut, keeping two digits,
            // e.g. 0x05 gives "105" and then "05".
            String sTemp = Integer.toHexString(256 + (bArray[i] & 0xFF));
            sb.append(sTemp.substring(1).toUpperCase());
        }
        return sb.toString();
    }

    public void init() {
        mConnected = false;
        // With SynchronousExecutor the connect callback runs directly on the thread that delivers
        // it.
        mSEService = new SEService(mContext, new SynchronousExecutor(), new SEService.OnConnectedListener() {
            @Override
            public void onConnected() {
                synchronized(mServiceMutex) {
                    mConnected = true;
                    mServiceMutex.notify();
                }
            }
        });
        mConnectionTimer = new Timer();
        mTimerTask = new ServiceConnectionTimerTask();
        // The timer task only notifies, so a service that has not connected by then makes
        // waitForConnection throw.
        mConnectionTimer.schedule(mTimerTask, SERVICE_CONNECT_TIMEOUT);
    }

    /**
     * Returns "" when the wait fails or no channel opens, "mSEService init fail" when the service
     * is not connected, the CPLC hex on success, and the IOException message on I/O failure.
     */
    public String getCplc() {
        if (NfcService.DBG) {
            Log.d(TAG, "start getcplc");
        }
        String cplc = "";
        Channel channel = null;
        Session session = null;
        try {
            waitForConnection();
        } catch (Exception e) {
            Log.e(TAG, "waitForConnection Unexpected Exception " + e);
            mSEService.shutdown();
            return cplc;
        }
        if (mSEService == null || !mSEService.isConnected()) {
            return "mSEService init fail";
        }
        Reader[] readerList = mSEService.getReaders();
        try {
            for (Reader reader : readerList) {
                if ("eSE1".equals(reader.getName())) {
                    if (NfcService.DBG) {
                        Log.d(TAG, "reader.getName == " + reader.getName());
                    }
                    myReader = reader;
                    break;
                }
            }
            // myReader stays null when no reader is named "eSE1", so no session or channel opens
            // and "" is returned.
            session = myReader != null ? myReader.openSession() : null;
            // In OMAPI a null AID opens the channel to the default applet.
            channel = (session != null) ? session.openLogicalChannel(null) : null;
            if (channel != null) {
                byte[] cplcResponse = channel.transmit(toByteArray(COMMAND_CPLC));
                cplc = toHexString(cplcResponse);
                if (NfcService.DBG) {
                    Log.d(TAG, "cplc === " + cplc);
                }
                // Drops the trailing 4 hex digits, i.e. the status word SW1 SW2 "9000". Any other
                // status, or no data, gives "".
                if (cplc.length() > LEN_SW1SW2 && cplc.endsWith("9000")) {
                    cplc = cplc.substring(0, cplc.length() - LEN_SW1SW2);
                } else {
                    cplc = "";
                }
                channel.close();
                session.close();
            }
        } catch (IOException ex) {
            // Closes any channels still open and the session before reporting the error.
            if (session != null && !session.isClosed()) {
                session.closeChannels();
                session.close();
            }
            ex.printStackTrace();
            cplc = ex.getMessage();
            if (NfcService.DBG) {
                Log.d(TAG, "getcplc failed!");
            }
        } finally {
            if (null != mSEService) {
                mSEService.shutdown();
            }
        }
        return cplc;
    }

    public static boolean isEseSupported(Context context) {
        return OplusNfcInjector.getInstance().getContext().getPackageManager()
                .hasSystemFeature("android.hardware.nfc.ese");
    }

    /**
     * Runs each task at once on the calling thread.
     */
    class SynchronousExecutor implements Executor {
        SynchronousExecutor() {
        }

        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }
    }

    /**
     * Wakes all waiters on mServiceMutex when the connection deadline passes.
     */
    class ServiceConnectionTimerTask extends TimerTask {
        ServiceConnectionTimerTask() {
        }

        @Override
        public void run() {
            synchronized (mServiceMutex) {
                mServiceMutex.notifyAll();
            }
        }
    }

    /**
     * If already connected, no wait happens. Otherwise one wait ends on a notify from onConnected,
     * the timer task or its own timeout; an interrupt waits again. The timer is then cancelled and
     * a TimeoutException is thrown if the service is still not connected.
     */
    private void waitForConnection() throws TimeoutException {
        synchronized (mServiceMutex) {
            while (!mConnected) {
                try {
                    mServiceMutex.wait(SERVICE_CONNECT_TIMEOUT);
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
                throw new TimeoutException(
                        "Service could not be connected after " + SERVICE_CONNECT_TIMEOUT + " ms");
            }
        }
    }
}
