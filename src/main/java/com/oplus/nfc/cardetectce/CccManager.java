/*
 * Tracks car-key applet selections seen by the NFC stack and turns them into per-package
 * car-detected broadcasts. RF applet-select callbacks (registered only when the HMI property and
 * feature are on) and HCE command APDUs feed detectSelectDkaAIDForBMWDigitalKeyHMI and the two
 * notifyHCESelectDKFEvent overloads. These record the reader type, the DKF-select flag and a
 * vendor id, then queue MSG_RF_SELECT_CAR_EVENT on a private handler thread. When that message
 * runs, sendRFSelectCarEvent broadcasts only if the DKF flag is still set. The same handler also
 * times out the owner-pairing work mode and the "ccc" reader-type tag.
 */
package com.oplus.nfc.cardetectce;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;

import com.android.nfc.NfcService;
import android.se.omapi.ISecureElementService;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcChipDeviceImpl;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.taptoshare.TapToShareEvent;
import com.oplus.nfc.util.NfcUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

public class CccManager {
    public static final int NFC_WORK_MODE_CCC_OWNER_PAIRING = 1;
    public static final String CCC_DKF_AID = "A000000809434343444B467631";
    public static final String CCC_DKA_AID = "A000000809434343444B417631";
    public static final String ICCOA_DKA_AID = "F00000004943434F41444B412021";
    private static final String BMW_NFC_AID1 = "A000000604536D6172744B6579000101";
    private static final String BMW_NFC_AID2 = "A000000604536D6172744B6579000102";
    private static final String BYD_NFC_AID1 = "425944494B425944494B010101020001";

    private static final String TAG = "CccManager";

    private static final String FEATURE_NFC_CCC_BMW_HMI = "NFC_CCC_BMW_HMI";
    private static final String ACTION_CAR_DETECTED_SELECT_EVENT = "com.android.nfc_extras.action.RF_CAR_DETECTED_SELECT_EVENT";
    private static final String CCC_READER_ID = "ccc";
    private static final byte INSTR_CCC_SPAKE2_REQ           = (byte) 0x30;
    /**
     * The RF select callback payload must have exactly this many entries: the AID at index 0 and
     * the secure element name at index 2.
     */
    private static final int LENGTH_AID_EVENT = 3;

    private static final int MSG_RF_SELECT_CAR_EVENT = 100;
    private static final int MSG_NFC_WORKMODE_FLAG_CLEAR_EVENT = 101;
    private static final int MSG_NFC_READER_FLAG_CLEAR_EVENT = 102;
    /**
     * Delay in milliseconds before a queued car select event is handled.
     */
    private static final int INTERVAL_MSG_RF_SELECT_CAR_EVENT = 100;
    private Context mContext;
    /**
     * Four-character vendor id sent as EXTRA_ID in the car event; the HCE path resets it to "0000"
     * when no D6 value is found.
     */
    private String mNfcCarVendorID = "0000";
    /**
     * Set by a CCC_DKF_AID selection, whether RF or HCE, and cleared by a CCC_DKA_AID selection or
     * by RF field deactivation. It is read when the event is handled, not when it is queued.
     */
    private boolean mIsCCCDKFAidSelectEvent = false;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private NfcFeature mNfcFeature;
    /**
     * Either null or CCC_READER_ID; setReaderType copies it into outgoing intents until a delayed
     * clear message resets it.
     */
    private String mNfcReaderType = null;
    private int mNfcWorkMode = 0;
    private static CccManager sInstance;

    private CccManager() {
    }

    /**
     * Creates the instance lazily on first use with the injector's context; the constructor also
     * stores itself in sInstance.
     */
    public static CccManager getInstance() {
        if (sInstance == null) {
            sInstance = new CccManager(OplusNfcInjector.getInstance().getContext());
        }
        return sInstance;
    }

    private CccManager(Context context) {
        sInstance = this;

        mContext = context;

        mHandlerThread = new HandlerThread("CccManager");
        mHandlerThread.start();
        // All messages run on mHandlerThread, so the delayed clears and car events are handled one
        // at a time on that thread.
        mHandler = new RunnerHandler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage " + msg.what);
                switch (msg.what) {
                case MSG_RF_SELECT_CAR_EVENT:
                    if (NfcService.DBG) {
                        Log.d(TAG, "MSG_RF_SELECT_CAR_EVENT enter, mIsCCCDKFAidSelectEvent: " +
                                mIsCCCDKFAidSelectEvent);
                    }
                    // obj is the three-entry array built by detectSelectDkaAIDForBMWDigitalKeyHMI
                    // or notifyHCESelectDKFEvent: AID bytes, SE name bytes, vendor id bytes.
                    byte[][] vehicleInfo = (byte[][]) msg.obj;
                    sendRFSelectCarEvent(vehicleInfo[0], vehicleInfo[1], vehicleInfo[2]);
                    break;
                case MSG_NFC_WORKMODE_FLAG_CLEAR_EVENT:
                    if (NfcService.DBG) {
                        Log.d(TAG, "MSG_NFC_WORKMODE_FLAG_CLEAR_EVENT enter, mNfcWorkMode: " +
                                mNfcWorkMode);
                    }
                    // Reverses what setNfcWorkMode applies for owner pairing: drops the forced SAK
                    // and lifts the STR block.
                    NfcChipDeviceImpl.getInstance().setForceSAK(false, 0);
                    TapToShareEvent.getInstance().setSTRBlock(false);
                    mNfcWorkMode = 0;
                    break;
                case MSG_NFC_READER_FLAG_CLEAR_EVENT:
                    if (NfcService.DBG) {
                        Log.d(TAG, "MSG_NFC_READER_FLAG_CLEAR_EVENT enter, mNfcReaderType: " +
                                mNfcReaderType);
                    }
                    // Clears only if the tag is still CCC_READER_ID when the timer fires.
                    if (mNfcReaderType != null && !mNfcReaderType.isEmpty()
                            && CCC_READER_ID.equals(mNfcReaderType)) {
                        Log.e(TAG, "MSG_NFC_READER_FLAG_CLEAR_EVENT, clear mNfcReaderType = null");
                        mNfcReaderType = null;
                    }
                    break;
                default:
                    break;
                }
            }
        };

        mNfcFeature = NfcFeatureManager.getInstance().getFeature(FEATURE_NFC_CCC_BMW_HMI);
        // The RF observer is registered once, at construction, so the property and feature are
        // sampled only then.
        if (isSupportCCCBmwHMI() &&
                mNfcFeature != null && mNfcFeature.isEnable()) {
            NfcStackEventDispatcher.getInstance().registerNfcStackObserver(
                        new NfcStackEventDispatcher.INfcStackCallback() {
                            @Override
                            public void onRfFieldDetected(boolean flags) {
                                if (!flags) {
                                    Log.i(TAG, "onRfFieldDetected callback, Deactivated");
                                    // Field off ends the DKF session, so a car event still queued
                                    // will be dropped by sendRFSelectCarEvent.
                                    mIsCCCDKFAidSelectEvent = false;
                                }
                            }
                            @Override
                            public void onNotifyRFSelectApplet(byte[][] data) {
                                Log.i(TAG, "onNotifyRFSelectApplet callback");
                                // data[1] is not used here; the name passed on is decoded from
                                // data[2].
                                if (data.length == LENGTH_AID_EVENT && data[0] != null && data[2] != null) {
                                    String seName = new String(data[2], StandardCharsets.UTF_8);
                                    // brief support detecting BMW card in this moment
                                    detectSelectDkaAIDForBMWDigitalKeyHMI(data[0], seName);
                                }
                            }
                        }
                );
        }
    }

    /**
     * Does not clear at once: if the tag is "ccc", it restarts a 15-second timer, and the handler
     * clears the tag when it fires. Repeated calls keep pushing the clear back.
     */
    public void clearReaderType() {
       if (mNfcReaderType != null && !mNfcReaderType.isEmpty()
                && CCC_READER_ID.equals(mNfcReaderType)) {
           if (mHandler.hasMessages(MSG_NFC_READER_FLAG_CLEAR_EVENT)) {
               Log.e(TAG, "MSG_RF_FIELD_ACTIVATED, remove msg MSG_NFC_READER_FLAG_CLEAR_EVENT");
               mHandler.removeMessages(MSG_NFC_READER_FLAG_CLEAR_EVENT);
           }
           mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NFC_READER_FLAG_CLEAR_EVENT), 15000);
       }
    }

    /**
     * Adds EXTRA_ID only while a reader type is set and returns the same intent for chaining.
     */
    public Intent setReaderType(Intent intent) {
        if (mNfcReaderType != null && !mNfcReaderType.isEmpty()) {
            Log.d(TAG, "sendNfcPermissionProtectedBroadcast, intent.putExtra EXTRA_ID " +
                    "mNfcReaderType = " + mNfcReaderType);
            intent.putExtra(NfcAdapter.EXTRA_ID, mNfcReaderType);
        }
        return intent;
    }

    public String getNfcReaderType() {
        return mNfcReaderType;
    }

    /**
     * Runs on the handler thread. It asks the secure element service which registered packages may
     * receive the event for this AID, then sends one package-targeted broadcast to each allowed
     * package.
     */
    @SuppressWarnings("unchecked")
    public void sendRFSelectCarEvent(byte[] selectedAid, byte[] mSelectedApplet, byte[] mCarEventVehicleID) {
        // Both values are read from NfcService fields through the injector, so they reflect its
        // current state at each call.
        ISecureElementService mSEService =
                (ISecureElementService) OplusNfcInjector.getInstance()
                        .getNfcServiceField("mSEService");
        HashMap<Integer, List<String>> mNfcEventInstalledPackages = (HashMap) OplusNfcInjector
                        .getInstance().getNfcServiceField("mNfcEventInstalledPackages");
        // Stops when no DKF selection is active, the SE service is down, or no packages are
        // registered.
        if (!mIsCCCDKFAidSelectEvent || !OplusNfcInjector.getInstance().isSEServiceAvailable() ||
                mNfcEventInstalledPackages.isEmpty()) {
            Log.e(TAG, "sendRFSelectCarEvent exit, mIsCCCDKFAidSelectEvent is false");
            return;
        }
        try {
            String seName = new String(mSelectedApplet, StandardCharsets.UTF_8);
            String carVhecileID = new String(mCarEventVehicleID, StandardCharsets.UTF_8);
            String[] packages = new String[mNfcEventInstalledPackages.size()];

            // Returns one flag per package, in the same order as the current user's list, which
            // the loop below relies on.
            boolean[] markSelected = mSEService.isNfcEventAllowed(seName,
                    selectedAid,
                    mNfcEventInstalledPackages.get(OplusNfcInjector.getInstance().getUserId())
                            .toArray(packages), OplusNfcInjector.getInstance().getUserId());

            if (markSelected == null) {
                return;
            }

            // Builds the upper-case hex form of the AID, two characters per byte.
            final StringBuilder buf = new StringBuilder(selectedAid.length);
            for (byte b : selectedAid) {
                buf.append(String.format("%02X", b));
            }

            Intent nfcEventIntent = new Intent(ACTION_CAR_DETECTED_SELECT_EVENT);
            nfcEventIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            nfcEventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            nfcEventIntent.putExtra(NfcAdapter.EXTRA_AID, selectedAid);
            nfcEventIntent.putExtra(NfcAdapter.EXTRA_ID, carVhecileID);
            nfcEventIntent.putExtra(NfcAdapter.EXTRA_SECURE_ELEMENT_NAME, seName);

            if (NfcService.DBG) {
                Log.d(TAG, "sendRFSelectCarEvent, aid = " + buf +
                        "; carVhecileID= " + carVhecileID);
            }
            Uri uri = Uri.parse("nfc://secure:0/" + seName + "/" + buf.toString());
            nfcEventIntent.setData(uri);
            BroadcastOptions options = BroadcastOptions.makeBasic();
            options.setBackgroundActivityStartsAllowed(true);
            List<String> registeredList = mNfcEventInstalledPackages
                    .get(OplusNfcInjector.getInstance().getUserId());
            // The one intent object is reused; setPackage retargets it before each send, so each
            // allowed package gets its own broadcast.
            for (int i = 0; i < markSelected.length; i++) {
                if (markSelected[i]) {
                    if (NfcService.DBG)
                        Log.d(TAG, "sendRFSelectCarEvent packageName == " +
                                registeredList.get(i));
                    nfcEventIntent.setPackage(registeredList.get(i));
                    // The options allow background activity starts, which matches the
                    // FLAG_ACTIVITY_NEW_TASK set above.
                    mContext.sendBroadcastAsUser(nfcEventIntent, UserHandle.ALL, null,
                                options.toBundle());
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "sendRFSelectCarEvent, Error in isNFCEventAllowed() " + e);
        }
    }

    /**
     * Mode 1 forces SAK 0x20, blocks STR, and arms a 60-second auto-clear. Calling it again
     * restarts that timer. Mode 0 only cancels a pending clear. Any other value is just stored.
     * The method always returns true.
     */
    public boolean setNfcWorkMode(int workMode) {
        if (NfcService.DBG) {
            Log.d(TAG, "enter setNfcWorkMode, workMode = " + workMode);
        }

        mNfcWorkMode = workMode;

        if (mNfcWorkMode == NFC_WORK_MODE_CCC_OWNER_PAIRING) {
            if (mHandler.hasMessages(MSG_NFC_WORKMODE_FLAG_CLEAR_EVENT)) {
                mHandler.removeMessages(MSG_NFC_WORKMODE_FLAG_CLEAR_EVENT);
            }

            NfcChipDeviceImpl.getInstance().setForceSAK(true, 0x20);
            TapToShareEvent.getInstance().setSTRBlock(true);
            if (NfcService.DBG) {
                Log.d(TAG, "setNfcWorkMode, force to clear CCC OP status after 60S");
            }
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NFC_WORKMODE_FLAG_CLEAR_EVENT), 60000);
        } else if (mNfcWorkMode == 0) {
            if (NfcService.DBG) {
                Log.d(TAG, "setNfcWorkMode, clear CCC OP status immediately");
            }
            if (mHandler.hasMessages(MSG_NFC_WORKMODE_FLAG_CLEAR_EVENT)) {
                mHandler.removeMessages(MSG_NFC_WORKMODE_FLAG_CLEAR_EVENT);
            }
        }

        return true;
    }

    public int getNfcWorkMode() {
        if (NfcService.DBG) {
            Log.d(TAG, "enter getNfcWorkMode, workMode = " + mNfcWorkMode);
        }
        return mNfcWorkMode;
    }

    public static boolean isSupportCCCBmwHMI() {
        return SystemProperties.getBoolean("ro.oplus.nfc.ccc_bmw_hmi_support", false) ;
    }

    /**
     * Handles an HCE command APDU for the CCC_DKF_AID. It acts only on a long enough request with
     * CLA 0x80 and INS INSTR_CCC_SPAKE2_REQ, then pulls the vendor id from the APDU.
     */
    public void notifyHCESelectDKFEvent(String aid, byte[] cmdApdu) {
        if (!isSupportCCCBmwHMI() ||
                !OplusNfcInjector.getInstance().getVendorNfcService().getOplusFeatureValue(FEATURE_NFC_CCC_BMW_HMI)) {
            return;
        }

        // The APDU must be longer than 32 bytes, and the AID string only needs to contain
        // CCC_DKF_AID, not equal it.
        if (aid != null && aid.contains(CCC_DKF_AID) && cmdApdu != null && cmdApdu.length > 32) {
            if (cmdApdu[0] == (byte) 0x80 && cmdApdu[1] == INSTR_CCC_SPAKE2_REQ) {
                Log.d(TAG , "notifyHostEmulationData data: " + bytesToString(cmdApdu, 0, cmdApdu.length));
                // The APDU is hex-encoded first, so tags and indexes are counted in hex
                // characters. If C302 is missing, the index is -1, and String.indexOf treats a
                // negative start as 0, so D6 is then searched from the start.
                int indexC302 = findTlvIndex(bytesToString(cmdApdu, 0, cmdApdu.length), "C302", 0);
                mNfcCarVendorID = findTlv(bytesToString(cmdApdu, 0, cmdApdu.length), "D6", indexC302);
                if (mNfcCarVendorID == null) {
                    mNfcCarVendorID = "0000";
                }
                Log.d(TAG, "notifyHostEmulationData, Detect CCC_DKF_AID VendorNfcService do more work for aid " +
                    "mLastSelectedAid: " + aid + "; brandId: " + mNfcCarVendorID);
                // Passes "eSE1" as the source, which becomes the SE name in the broadcast.
                notifyHCESelectDKFEvent(aid, "eSE1");
            }
        }
    }

    /**
     * Upper-case hex encoding of length bytes from start. For example, byte 0x5A gives v=90,
     * 90>>>4=5 gives '5', and 90&15=10 gives 'A', so the result is "5A".
     */
    static String bytesToString(byte[] data, int start, int length) {
        char[] alphabet = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] result = new char[2 * length];
        for (int j = 0; j < length; ++j) {
            int v = data[j + start] & 255;
            result[2 * j] = alphabet[v >>> 4];
            result[2 * j + 1] = alphabet[v & 15];
        }
        return new String(result);
    }

    /**
     * Works on a hex string. It finds tag at or after start, reads the next two characters as a
     * one-byte length, and returns that many bytes (twice as many characters). Example: "D602ABCD"
     * with tag "D6" gives position 4, length "02" becomes 4 characters, and the result is "ABCD".
     */
    public String findTlv(String buffer, String tag, int start) {
        if (buffer == null || tag == null) {
            return null;
        }

        int position = buffer.indexOf(tag, start);
        if (position >= 0) {
            int length;
            String val;
            position += tag.length();
            // Moves past the two length characters; null if the string ends first.
            if ((position += 2) > buffer.length()) {
                Log.d(TAG, "findTlv, invalid tlv");
                return null;
            }
            val = buffer.substring(position - 2, position);
            // Null if the declared value runs past the end of the buffer.
            if (((length = Integer.parseInt(val, 16) * 2) + position) > buffer.length()) {
                Log.d(TAG, "findTlv, invalid tlv 2");
                return null;
            }
            val = buffer.substring(position, position + length);
            return val;
        } else {
            Log.d(TAG, "findTlv, return null");
        }
        return null;
    }

    /**
     * Returns a character offset in the hex string, or -1 when the tag is absent or an input is
     * null.
     */
    public int findTlvIndex(String buffer, String tag, int start) {
        if (buffer == null || tag == null) {
            return -1;
        }

        return buffer.indexOf(tag, start);
    }

    /**
     * Classifies an RF-selected AID. CCC_DKA_AID and CCC_DKF_AID only set the reader type and the
     * DKF flag, then return without queuing anything. An AID containing BMW_NFC_AID1 or
     * BMW_NFC_AID2 sets a vendor id and queues a car event, which is sent later only if a DKF
     * selection has set the flag by then.
     */
    public void detectSelectDkaAIDForBMWDigitalKeyHMI(byte[] mSelectedAid, String isoDep) {

        String seName = isoDep;
        final StringBuilder buf = new StringBuilder(mSelectedAid.length);
        for (byte b : mSelectedAid) {
            buf.append(String.format("%02X", b));
        }
        String aid = buf.toString();
        if (NfcService.DBG) {
            Log.d(TAG, "detectSelectDkaAIDForBMWDigitalKeyHMI enter, seName = " + seName +
                "; aid: " + aid + "; mIsCCCDKFAidSelectEvent: " + mIsCCCDKFAidSelectEvent);
        }

        // AIDs are compared by substring, so a longer AID that contains one of these values also
        // matches.
        if (!aid.contains(BMW_NFC_AID1) && !aid.contains(BMW_NFC_AID2)) {
            if (aid.contains(CCC_DKA_AID)) {
                mNfcReaderType = CCC_READER_ID;
                mIsCCCDKFAidSelectEvent = false;
                return;
            }
            if (aid.contains(CCC_DKF_AID)) {
                mNfcReaderType = CCC_READER_ID;
                mIsCCCDKFAidSelectEvent = true;
                return;
            }
            if (NfcService.DBG) {
                Log.d(TAG, "detectSelectDkaAIDForBMWDigitalKeyHMI, Not CCC or special AID, do nothing");
            }
            return;
        }

        if (!aid.contains(BMW_NFC_AID1) && !aid.contains(BMW_NFC_AID2)) {
            if (aid.contains(BYD_NFC_AID1)) {
                mNfcCarVendorID = "0049";
            }
        } else {
            mNfcCarVendorID = "0002";
        }
        mNfcReaderType = CCC_READER_ID;
        Log.d(TAG, "detectSelectDkaAIDForBMWDigitalKeyHMI, detect card vendor id: " + mNfcCarVendorID);
        if (mNfcCarVendorID != null) {
            byte[][] vehicleInfo = new byte[3][];
            vehicleInfo[0] = mSelectedAid;
            vehicleInfo[1] = seName.getBytes(Charset.defaultCharset());
            vehicleInfo[2] = mNfcCarVendorID.getBytes(Charset.defaultCharset());
            // Only one car event is queued at a time; a second selection within the 100 ms window
            // is dropped, not merged.
            if (mHandler.hasMessages(MSG_RF_SELECT_CAR_EVENT)) {
                if (NfcService.DBG) {
                    Log.d(TAG, "detectSelectDkaAIDForBMWDigitalKeyHMI, same message have added");
                }
            } else {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RF_SELECT_CAR_EVENT, vehicleInfo),
                        INTERVAL_MSG_RF_SELECT_CAR_EVENT);
            }
        }
    }

    /**
     * Marks a DKF-AID selection seen over HCE and schedules the car select event.
     */
    public void notifyHCESelectDKFEvent(String transactionAid, String source) {
        byte[] aid = NfcUtils.hexStringToBytes(transactionAid);
        Log.d(TAG, "notifyHCESelectDKFEvent enter, select DKF-AID(HCE) aidStr: " + transactionAid);
        // The flag and reader type are set before the pending-message check, so an event already
        // queued by the RF path will now pass the flag check in sendRFSelectCarEvent.
        mIsCCCDKFAidSelectEvent = true;
        mNfcReaderType = CCC_READER_ID;
        Message car_msg;
        // If the RF path already queued an event, that one is kept with its own AID and vendor id,
        // and this call only sets the flag.
        if (mHandler.hasMessages(MSG_RF_SELECT_CAR_EVENT)) {
            Log.e(TAG, "notifyHCESelectDKFEvent, same message have added by dka,DO Not Add Again");
            return;
        }
        if(mNfcCarVendorID == null){
            return;
        }
        byte[][] vehicleInfo = new byte[][] {
            aid,
            source.getBytes(Charset.defaultCharset()),
            mNfcCarVendorID.getBytes(Charset.defaultCharset())};
        car_msg = mHandler.obtainMessage(MSG_RF_SELECT_CAR_EVENT, vehicleInfo);
        // Uses the same 100 ms delay as INTERVAL_MSG_RF_SELECT_CAR_EVENT.
        mHandler.sendMessageDelayed(car_msg, 100);
    }
}
