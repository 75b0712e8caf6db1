/*
 * Detects a car reader's request, which arrives either as an AID string or as a hex-encoded FeliCa
 * command. It answers the reader and records in mIsCarExpectOpenWallet which wallet page the
 * reader asked for. Each detection restarts a 15-second timer on a private handler thread, and the
 * flag is cleared only when the latest timer fires. isExpectedNotifyWallet reads that flag to
 * decide whether the wallet should be notified. The single instance is built lazily by
 * getInstance, which takes its DeviceHost from the vendor NFC service.
 */
package com.oplus.nfc.cardetectce;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.android.nfc.DeviceHost;
import com.android.nfc.NfcService;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.smartswitchcard.AidSwitchManager;
import com.oplus.nfc.util.CplcUtils;

public class CarDetectManager {

    public static final String TYPE3_TAG_CHECK_COMMAND = "06";
    public static final String TYPE3_TAG_CHECK_RESPONSE = "07";
    public static final String TYPE3_TAG_UPDATE_COMMAND = "08";
    public static final String TYPE3_TAG_UPDATE_RESPONSE = "09";
    /**
     * Raw reply frames sent by isDetectCarByAid, one for each of the three AID request kinds.
     */
    static final byte[] CE_DETECTED_RESPONSE_EXPECT_OPEN_CARD = new byte[]{
            (byte)0x43, (byte)0x45, (byte)0x44, (byte)0x79, (byte)0x90, (byte)0x00
    };
    static final byte[] CE_DETECTED_RESPONSE_UNEXPECT_OPEN_CARD = new byte[]{
            (byte)0x43, (byte)0x45, (byte)0x44, (byte)0x6E, (byte)0x90, (byte)0x00
    };
    static final byte[] CE_DETECTED_RESPONSE_EXPECT_INSTALL_CARD = new byte[]{
            (byte)0x43, (byte)0x45, (byte)0x44, (byte)0x4F, (byte)0x90, (byte)0x00
    };
    static final String CAR_SENCE_DETECT_AID = "A000000809434544";
    /**
     * The three AID requests share the same prefix and differ only in their last byte;
     * isDetectCarByAid matches them as substrings of the incoming string.
     */
    static final String REQUEST_NOT_OPEN_WALLET_CARD_PAGE = "A0000008094345446E";
    static final String REQUEST_OPEN_WALLET_CARD_PAGE = "A00000080943454479";
    static final String REQUEST_OPEN_WALLET_ADD_CARD_PAGE = "A0000008094345444F";
    /**
     * FeliCa request codes, searched for as substrings of the uppercase hex text that
     * bytesToString produces.
     */
    static final String REQUEST_NOT_OPEN_WALLET_CARD_PAGE_FELICA = "8000";
    static final String REQUEST_OPEN_WALLET_CARD_PAGE_FELICA = "8001";
    static final String REQUEST_OPEN_WALLET_ADD_CARD_PAGE_FELICA = "8002";
    static final int MSG_CAR_DETECT_CE_FLAG_CLEAR_EVENT = 80;
    static final String TAG = "CarDetectManager";
    /**
     * In milliseconds: the flag is cleared 15 seconds after the most recent detection.
     */
    static final long MSG_CAR_DETECT_CE_FLAG_CLEAR_TIMEOUT = 15000;
    private static CarDetectManager sInstance;
    private Handler mHandler;
    /**
     * Empty means no pending car request; otherwise it holds one of three page keys. It is
     * volatile because the handler thread clears it and isExpectedNotifyWallet reads it without
     * taking the lock.
     */
    public volatile String mIsCarExpectOpenWallet = "";
    private DeviceHost mDeviceHost;

    private HandlerThread mHandlerThread;

    private CarDetectManager() {
    }


    /**
     * Publishes itself in sInstance and starts the thread whose looper runs the flag-clearing
     * handler.
     */
    private CarDetectManager(DeviceHost deviceHost) {
        sInstance = this;
        mDeviceHost = deviceHost;
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new RunnerHandler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage " + msg.what);
                switch (msg.what) {
                    case MSG_CAR_DETECT_CE_FLAG_CLEAR_EVENT:
                        synchronized (CarDetectManager.this) {
                            // A newer timer may have been queued by startValidityTiming after this
                            // message was sent; if one is pending, the flag is kept. Locking on
                            // the same monitor keeps this check from overlapping a restart of the
                            // timer.
                            if (!mHandler.hasMessages(MSG_CAR_DETECT_CE_FLAG_CLEAR_EVENT)) {
                                mIsCarExpectOpenWallet = "";
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public static CarDetectManager getInstance() {
        if (sInstance == null) {
            OplusNfcInjector.getInstance();
            sInstance = new CarDetectManager(OplusNfcInjector.getVendorNfcService().getDeviceHost());
        }
        return sInstance;
    }

    /**
     * Returns false and changes nothing unless aid contains one of the three requests. aid must
     * not be null, because contains is called on it. Matching is tried in order: open page,
     * not-open page, add-card page.
     */
    public synchronized boolean isDetectCarByAid(String aid) {
        if (!(aid.contains(REQUEST_OPEN_WALLET_CARD_PAGE) || aid.contains(REQUEST_NOT_OPEN_WALLET_CARD_PAGE) || aid.contains(REQUEST_OPEN_WALLET_ADD_CARD_PAGE))) {
            return false;
        }

        if (aid.contains(REQUEST_OPEN_WALLET_CARD_PAGE)) {
            if (NfcService.DBG) {
                Log.d(TAG, "car expect open wallet");
            }
            mDeviceHost.sendRawFrame(CE_DETECTED_RESPONSE_EXPECT_OPEN_CARD);
            mIsCarExpectOpenWallet = "expectOpenWalletCardPage";
        } else if (aid.contains(REQUEST_NOT_OPEN_WALLET_CARD_PAGE)) {
            if (NfcService.DBG) {
                Log.d(TAG, "car expect not open wallet");
            }
            mDeviceHost.sendRawFrame(CE_DETECTED_RESPONSE_UNEXPECT_OPEN_CARD);
            mIsCarExpectOpenWallet = "notexpectOpenWalletCardPage";
        } else if (aid.contains(REQUEST_OPEN_WALLET_ADD_CARD_PAGE)) {
            if (NfcService.DBG) {
                Log.d(TAG, "car expect open wallet add car card");
            }
            mDeviceHost.sendRawFrame(CE_DETECTED_RESPONSE_EXPECT_INSTALL_CARD);
            mIsCarExpectOpenWallet = "expectOpenWalletVehicleKeyPage";
        }
        // Restarted for all three matches, so the flag stays valid for 15 seconds from this call.
        startValidityTiming();
        return true;
    }

    /**
     * A null data array is treated as an empty command, so the method returns false.
     */
    public synchronized boolean isDetectCarByFelica(byte[] data) {
        String cmd = "";
        if (data != null) {
            cmd = bytesToString(data, 0, data.length);
        }
        // The fixed notify pattern must be present; a fixed reply is then sent through
        // NfcService.sendData before the request code is read.
        if (cmd.contains("06A00000080943454401AFC901")) {
            Log.d(TAG, "test_car_detect detect CE DETECT NOTIFY");
            NfcService.getInstance().sendData(CplcUtils.toByteArray("1D07A0000008094345440000010190000000000000000000000000000000"));
            // If none of the three codes match, the flag keeps its earlier value, yet the timer is
            // still restarted and the method returns true.
            if (cmd.contains(REQUEST_OPEN_WALLET_CARD_PAGE_FELICA)) {
                if (NfcService.DBG) {
                    Log.d(TAG, "car expect open wallet");
                }
                mIsCarExpectOpenWallet = "expectOpenWalletCardPage";
            } else if (cmd.contains(REQUEST_NOT_OPEN_WALLET_CARD_PAGE_FELICA)) {
                if (NfcService.DBG) {
                    Log.d(TAG, "car expect not open wallet");
                }
                mIsCarExpectOpenWallet = "notexpectOpenWalletCardPage";
            } else if (cmd.contains(REQUEST_OPEN_WALLET_ADD_CARD_PAGE_FELICA)) {
                if (NfcService.DBG) {
                    Log.d(TAG, "car expect open wallet add car card");
                }
                mIsCarExpectOpenWallet = "expectOpenWalletVehicleKeyPage";
            }
            startValidityTiming();
            return true;
        }
        return false;
    }

    /**
     * Returns false only for "not expect", or for "expect open" when AidSwitchManager holds no car
     * cards. It returns true in every other case, including an empty flag from an unrelated
     * reader.
     */
    public boolean isExpectedNotifyWallet() {
        if (mIsCarExpectOpenWallet.equals("notexpectOpenWalletCardPage")) {
            if (NfcService.DBG) {
                Log.d(TAG, "car expect not open wallet Card Page");
            }
            return false;
        } else if (mIsCarExpectOpenWallet.equals("expectOpenWalletCardPage")) {
            if (AidSwitchManager.getInstance().mCarCardMap.isEmpty()) {
                if (NfcService.DBG) {
                    Log.d(TAG, "car expect open wallet Card Page, but phone not contain car key");
                }
                return false;
            }
            if (NfcService.DBG) {
                Log.d(TAG, "car expect open wallet Card Page, but phone contain car key");
            }
        } else if (mIsCarExpectOpenWallet.equals("expectOpenWalletVehicleKeyPage")) {
            if (NfcService.DBG) {
                Log.d(TAG, "car expect open wallet Vehicle Key Page");
            }
        } else {
            if (NfcService.DBG) {
                Log.d(TAG, "other reader");
            }
        }
        return true;
    }

    public synchronized void startValidityTiming() {
        // Removing the pending message first means only one clear is queued. For example,
        // detections at 0 s and 10 s lead to a single clear at 25 s.
        if (mHandler.hasMessages(MSG_CAR_DETECT_CE_FLAG_CLEAR_EVENT)) {
            mHandler.removeMessages(MSG_CAR_DETECT_CE_FLAG_CLEAR_EVENT);
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CAR_DETECT_CE_FLAG_CLEAR_EVENT), MSG_CAR_DETECT_CE_FLAG_CLEAR_TIMEOUT);
    }

    /**
     * Writes two uppercase hex digits per byte. For example, {0x0A, 0xFF} gives "0AFF": 10 splits
     * into 0 and 10, giving '0''A', and 255 splits into 15 and 15, giving 'F''F'.
     */
    static String bytesToString(byte[] bytes, int offset, int length) {
        final char[] hexDigits = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };

        char[] hex = new char[length * 2];
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF stops bytes of 0x80 and above from becoming negative, which would
            // give a negative index into hexDigits.
            int v = bytes[offset + i] & 0xFF;
            hex[i * 2] = hexDigits[v >>> 4];
            hex[i * 2 + 1] = hexDigits[v & 0x0F];
        }

        return new String(hex);
    }
}
