/*
 * Connects the NFC service to the controller's native JNI library. Most DeviceHost and
 * NxpDeviceHost methods pass straight to native methods, while MPOS, T4T NFCEE and extended field
 * detection calls go to three helper managers built in the constructor. Only one instance may
 * exist: the constructor publishes it in sInstance and getInstance returns it. initialize should
 * run before the capability queries, because it caches the proprietary caps and the ISO-DEP
 * transceive limit that those queries read. Events travel the other way through the notify
 * methods, which forward them to the platform listener or the vendor listener;
 * notifyPollingLoopFrame first parses a TLV buffer into PollingFrame objects.
 */
package com.android.nfc.dhimpl;

import android.content.Context;
import android.nfc.ErrorCodes;
import android.nfc.cardemulation.PollingFrame;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Trace;

import com.android.nfc.DeviceHost;
import com.android.nfc.ExitFrame;
import com.android.nfc.LlcpException;
import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcDiscoveryParameters;
import com.android.nfc.NfcProprietaryCaps;
import com.android.nfc.NfcService;
import com.android.nfc.NfcVendorNciResponse;
import com.android.nfc.R;
import com.android.nfc.vendor.VendorDeviceHost;
import com.android.nfc.nxp.NxpDeviceHost;
import com.android.nfc.x.android.sysprop.NfcProperties;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.records.NfcESEAttackRecorder;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements both the platform and the vendor host interfaces, so one object serves both sets of
 * calls, and many vendor methods are bare native declarations with no Java body.
 */
public class NxpNativeNfcManager implements NxpDeviceHost, DeviceHost {
    static final String DRIVER_NAME = "android-nci";
    static final int MODE_DEDICATED = 1;
    static final int MODE_NORMAL = 0;
    /**
     * Returned unchanged by getDefaultLlcpMiu, as DEFAULT_LLCP_RWSIZE is by getDefaultLlcpRwSize.
     */
    static final int DEFAULT_LLCP_MIU = 1980;
    static final int DEFAULT_LLCP_RWSIZE = 2;
    static final String PREF = "NciDeviceHost";

    private static final String TAG = "NativeNfcManager";
    /**
     * Type characters handed to PollingFrame: A, B and F for the poll technology, O and X for
     * field on and off, and U for an unknown poll.
     */
    private static final char POLLING_LOOP_TYPE_A = 'A';
    private static final char POLLING_LOOP_TYPE_B = 'B';
    private static final char POLLING_LOOP_TYPE_F = 'F';
    private static final char POLLING_LOOP_TYPE_ON = 'O';
    private static final char POLLING_LOOP_TYPE_OFF = 'X';
    private static final char POLLING_LOOP_TYPE_UNKNOWN = 'U';
    private static final String KEY_POLLING_LOOP_DATA = "android.nfc.cardemulation.DATA";
    private static final String KEY_POLLING_LOOP_GAIN = "android.nfc.cardemulation.GAIN";
    private static final String KEY_POLLING_LOOP_TIMESTAMP = "android.nfc.cardemulation.TIMESTAMP";
    private static final String KEY_POLLING_LOOP_TYPE = "android.nfc.cardemulation.TYPE";
    private static final String KEY_POLLING_LOOP_TRIGGERED_AUTOTRANSACT =
            "android.nfc.cardemulation.TRIGGERED_AUTOTRANSACT";
    private static final String POLLING_LOOP_DATA_KEY = "android.nfc.cardemulation.DATA";
    private static final String POLLING_LOOP_GAIN_KEY = "android.nfc.cardemulation.GAIN";
    private static final String POLLING_LOOP_TIMESTAMP_KEY =
            "android.nfc.cardemulation.TIMESTAMP";
    private static final String POLLING_LOOP_TYPE_KEY = "android.nfc.cardemulation.TYPE";

    /* Polling loop frame tag types */
    private static final int TAG_FIELD_CHANGE = 0;
    /**
     * These values, together with TAG_FIELD_CHANGE above, are matched against the type byte of
     * each polling frame in notifyPollingLoopFrame, and any other type byte ends parsing without
     * notifying the listener.
     */
    private static final int TAG_NFC_A = 1;
    private static final int TAG_NFC_B = 2;
    private static final int TAG_NFC_F = 3;
    private static final int TAG_NFC_UNKNOWN = 7;

    /**
     * Lower bound for both the whole buffer length and each frame's length byte, which counts the
     * four timestamp bytes, the gain byte and the payload.
     */
    private static final int MIN_POLLING_FRAME_TLV_SIZE = 5;

    private static final int NCI_GID_INDEX = 0;
    private static final int OP_CODE_INDEX = 3;
    private static final int NCI_OID_INDEX = 1;
    private static final int NCI_HEADER_MIN_LEN = 3;

    /**
     * Assigned once, at the end of the constructor, so a second construction throws and
     * getInstance throws until the first one completes.
     */
    private static NxpNativeNfcManager sInstance;

    private final Context mContext;
    private final DeviceHostListener mDeviceHostListener;
    private final NxpDeviceHostListener mNxpDeviceHostListener;
    private final NativeNfcMposManager mMposMgr;
    private final NativeT4tNfceeManager mT4tNfceeMgr;
    private final NativeExtFieldDetectManager mExtFieldMgr;
    /**
     * Guards mT3tIdentifiers, which maps each handle returned by doRegisterT3tIdentifier to its
     * identifier bytes so that deregistration can find the handle by content.
     */
    private final Object mLock = new Object();
    private final HashMap<Integer, byte[]> mT3tIdentifiers = new HashMap<>();
    /**
     * Filled by initialize only when the getcaps resource is true and otherwise left null, which
     * isReaderModeAnnotationSupportedCaps and isFirmwareExitFramesSupported treat as unsupported.
     */
    private NfcProprietaryCaps mProprietaryCaps = null;
    /**
     * Cached from native code in initialize and 0 until then, so before initialization ISO-DEP
     * length queries return 0 and getExtendedLengthApdusSupported returns false.
     */
    private int mIsoDepMaxTransceiveLength;
    private long mNative;

    // Load the vendor JNI library
    static {
        // Runs when the class loads, before any native method declared here can be called, and
        // uses the library name chosen by NfcChipManager.
        String libraryName = NfcChipManager.LIBRARY_NAME;
        Log.d(TAG, "Loading library: " + libraryName);
        System.loadLibrary(libraryName);
    }

    public NxpNativeNfcManager(Context context, NxpDeviceHostListener listener,
            DeviceHostListener deviceHostListener) {
        // Singleton guard. Because sInstance is assigned only as the last step, no instance is
        // published if an earlier step throws.
        if (sInstance != null) {
            throw new IllegalStateException("NxpNativeNfcManager already init");
        }
        mNxpDeviceHostListener = listener;
        mDeviceHostListener = deviceHostListener;
        initializeNativeStructure();
        mContext = context;
        mMposMgr = new NativeNfcMposManager();
        mT4tNfceeMgr = new NativeT4tNfceeManager();
        mExtFieldMgr = new NativeExtFieldDetectManager();
        sInstance = this;
    }

    /**
     * Never creates an instance, so the constructor must already have run with its listeners.
     */
    public static NxpNativeNfcManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("NxpNativeNfcManager not init");
        }
        return sInstance;
    }

    /**
     * True for any passive observe mode other than NOT_SUPPORTED, so caps must be non-null here.
     */
    private static boolean isObserveModeSupportedCaps(NfcProprietaryCaps caps) {
        return (caps.getPassiveObserveMode()
                != NfcProprietaryCaps.PassiveObserveMode.NOT_SUPPORTED);
    }

    @Override
    public boolean checkFirmware() {
        return doDownload();
    }

    @Override
    public boolean accessControlForCOSU(int ua) {
        // A value of 1 starts the partial init for an eSE COS update and 0 ends it; any other
        // value does nothing and returns false.
        if (ua == 1) {
            return doPartialInitForEseCosUpdate();
        } else if (ua == 0) {
            return doPartialDeinitForEseCosUpdate();
        }
        return false;
    }

    @Override
    public boolean initialize() {
        // The native init result is what this method returns, but the caps and transceive-length
        // queries below run whether or not init succeeded.
        boolean ret = doInitialize();
        // Only the resource flag decides whether the caps are fetched here; the system property
        // that isProprietaryGetCapsSupported also checks is not consulted.
        if (mContext.getResources().getBoolean(R.bool.nfc_proprietary_getcaps_supported)) {
            mProprietaryCaps = NfcProprietaryCaps.createFromByteArray(getProprietaryCaps());
            Log.i(TAG, "mProprietaryCaps: " + mProprietaryCaps);
        }
        // Cached once, so getMaxTransceiveLength answers ISO-DEP queries without calling into
        // native code.
        mIsoDepMaxTransceiveLength = getIsoDepMaxTransceiveLength();
        return ret;
    }

    @Override
    public void enableDtaMode() {
        doEnableDtaMode();
    }

    @Override
    public void disableDtaMode() {
        Log.d(TAG, "disableDtaMode : entry");
        doDisableDtaMode();
    }

    @Override
    public void factoryReset() {
        doFactoryReset();
    }

    @Override
    public boolean setPowerSavingMode(boolean flag) {
        return doSetPowerSavingMode(flag);
    }

    @Override
    public void shutdown() {
        doShutdown();
    }

    @Override
    public boolean isObserveModeSupported() {
        // The resource gate comes first. When getcaps is enabled the answer comes from
        // mProprietaryCaps, so initialize must already have run; without getcaps, support is
        // assumed.
        if (!mContext.getResources().getBoolean(R.bool.nfc_observe_mode_supported)) return false;

        if (mContext.getResources().getBoolean(R.bool.nfc_proprietary_getcaps_supported)) {
            return isObserveModeSupportedCaps(mProprietaryCaps);
        } else {
            return true;
        }
    }

    @Override
    public boolean deinitialize() {
        return doDeinitialize();
    }

    @Override
    public String getName() {
        return DRIVER_NAME;
    }

    @Override
    public boolean setRoutingEntry(int type, int value, int route, int power) {
        return doSetRoutingEntry(type, value, route, power);
    }

    @Override
    public void registerT3tIdentifier(byte[] t3tIdentifier) {
        // Registration and caching happen under one lock, so a concurrent deregister sees either
        // both or neither.
        synchronized (mLock) {
            int handle = doRegisterT3tIdentifier(t3tIdentifier);
            // Only handles other than 0xFFFF are cached, so an identifier whose registration
            // returned 0xFFFF cannot be deregistered through this map.
            if (handle != 0xFFFF) {
                mT3tIdentifiers.put(handle, t3tIdentifier);
            }
        }
    }

    @Override
    public void deregisterT3tIdentifier(byte[] t3tIdentifier) {
        synchronized (mLock) {
            // The handle is found by comparing byte contents with Arrays.equals, because callers
            // pass the identifier and not the handle. Only the first match is removed, so an
            // identifier registered twice under separate handles needs one call per handle.
            for (int handle : mT3tIdentifiers.keySet()) {
                if (Arrays.equals(mT3tIdentifiers.get(handle), t3tIdentifier)) {
                    doDeregisterT3tIdentifier(handle);
                    mT3tIdentifiers.remove(handle);
                    // Leaving the loop right after remove stops the keySet iteration from
                    // continuing over a map that has just changed.
                    break;
                }
            }
        }
    }

    @Override
    public void clearT3tIdentifiersCache() {
        synchronized (mLock) {
            // Empties only the Java cache and makes no doDeregisterT3tIdentifier calls.
            mT3tIdentifiers.clear();
        }
    }

    @Override
    public void enableDiscovery(NfcDiscoveryParameters params, boolean restart) {
        // Unpacks the parameters into separate native arguments; the force argument is always
        // false on this path.
        doEnableDiscovery(params.getTechMask(), params.shouldEnableLowPowerDiscovery(), params.shouldEnableReaderMode(),
                params.shouldEnableHostRouting(), false, restart);
    }

    @Override
    public void stopPoll(int numDiscPeriod) {
        // MPOS polling and reader-mode calls are delegated to mMposMgr, T4T NFCEE data calls to
        // mT4tNfceeMgr and field detect calls to mExtFieldMgr, with arguments and results passed
        // through unchanged.
        mMposMgr.doStopPoll(numDiscPeriod);
    }

    @Override
    public void startPoll() {
        mMposMgr.doStartPoll();
    }

    @Override
    public int mposSetReaderMode(boolean on) {
        return mMposMgr.doMposSetReaderMode(on);
    }

    @Override
    public boolean mposGetReaderMode() {
        return mMposMgr.doMposGetReaderMode();
    }

    @Override
    public int doWriteT4tData(byte[] t4tNfceeReaderId, byte[] data, int offset) {
        return mT4tNfceeMgr.doWriteT4tData(t4tNfceeReaderId, data, offset);
    }

    @Override
    public byte[] doReadT4tData(byte[] t4tNfceeReaderId) {
        return mT4tNfceeMgr.doReadT4tData(t4tNfceeReaderId);
    }

    @Override
    public int startExtendedFieldDetectMode(int timeOut) {
        return mExtFieldMgr.startExtendedFieldDetectMode(timeOut);
    }

    @Override
    public int stopExtendedFieldDetectMode() {
        return mExtFieldMgr.stopExtendedFieldDetectMode();
    }

    @Override
    public int startCardEmulation() {
        return mExtFieldMgr.startCardEmulation();
    }

    @Override
    public boolean doLockT4tData(boolean lock) {
        return mT4tNfceeMgr.doLockT4tData(lock);
    }

    @Override
    public boolean isLockedT4tData() {
        return mT4tNfceeMgr.isLockedT4tData();
    }

    @Override
    public boolean doClearNdefT4tData() {
        return mT4tNfceeMgr.doClearNdefT4tData();
    }

    @Override
    public VendorDeviceHost.LlcpConnectionlessSocket createLlcpConnectionlessSocket(int nSap, String sn)
            throws LlcpException {
        // A null socket means native creation failed, and the last native error then decides which
        // exception is thrown.
        NativeLlcpConnectionlessSocket socket = doCreateLlcpConnectionlessSocket(nSap, sn);
        if (socket != null) return socket;

        int error = doGetLastError();
        Log.d(TAG, "failed to create llcp socket: " + ErrorCodes.asString(error));
        // Buffer-too-small and insufficient-resources errors keep their own code; every other
        // error value becomes ERROR_SOCKET_CREATION.
        if (error == ErrorCodes.ERROR_BUFFER_TO_SMALL || error == ErrorCodes.ERROR_INSUFFICIENT_RESOURCES) {
            throw new LlcpException(error);
        } else {
            throw new LlcpException(ErrorCodes.ERROR_SOCKET_CREATION);
        }
    }

    @Override
    public VendorDeviceHost.LlcpServerSocket createLlcpServerSocket(int nSap, String sn, int miu, int rw,
            int linearBufferLength) throws LlcpException {
        // Handles failure the same way as createLlcpConnectionlessSocket: a null result is
        // followed by doGetLastError, mapped to an LlcpException.
        NativeLlcpServiceSocket socket = doCreateLlcpServiceSocket(nSap, sn, miu, rw, linearBufferLength);
        if (socket != null) return socket;

        int error = doGetLastError();
        Log.d(TAG, "failed to create llcp socket: " + ErrorCodes.asString(error));
        if (error == ErrorCodes.ERROR_BUFFER_TO_SMALL || error == ErrorCodes.ERROR_INSUFFICIENT_RESOURCES) {
            throw new LlcpException(error);
        } else {
            throw new LlcpException(ErrorCodes.ERROR_SOCKET_CREATION);
        }
    }

    @Override
    public VendorDeviceHost.LlcpSocket createLlcpSocket(int sap, int miu, int rw, int linearBufferLength)
            throws LlcpException {
        // Same null-result and error mapping as the two socket factories above.
        NativeLlcpSocket socket = doCreateLlcpSocket(sap, miu, rw, linearBufferLength);
        if (socket != null) return socket;

        int error = doGetLastError();
        Log.d(TAG, "failed to create llcp socket: " + ErrorCodes.asString(error));
        if (error == ErrorCodes.ERROR_BUFFER_TO_SMALL || error == ErrorCodes.ERROR_INSUFFICIENT_RESOURCES) {
            throw new LlcpException(error);
        } else {
            throw new LlcpException(ErrorCodes.ERROR_SOCKET_CREATION);
        }
    }

    @Override
    public boolean detectEpRemoval(int timeout) {
        return doDetectEpRemoval(timeout);
    }

    @Override
    public void resetTimeouts() {
        doResetTimeouts();
    }

    @Override
    public boolean setTimeout(int tech, int timeout) {
        return doSetTimeout(tech, timeout);
    }

    @Override
    public int getTimeout(int tech) {
        return doGetTimeout(tech);
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        // Limits are fixed per technology except ISO-DEP, which uses the value cached by
        // initialize; technologies not listed return 0.
        switch (technology) {
        case (TagTechnology.NFC_A):
        case (TagTechnology.NFC_B): {
            return 253;
        }
        case (TagTechnology.ISO_DEP): {
            return mIsoDepMaxTransceiveLength;
        }
        case (TagTechnology.MIFARE_CLASSIC):
        case (TagTechnology.MIFARE_ULTRALIGHT): {
            return 253;
        }

        case (TagTechnology.NFC_F): {
            return 255;
        }

        case (TagTechnology.NFC_V): {
            return 253;
        }

        default: {
            return 0;
        }
        }
    }

    @Override
    public void setP2pInitiatorModes(int modes) {
        doSetP2pInitiatorModes(modes);
    }

    @Override
    public void setP2pTargetModes(int modes) {
        doSetP2pTargetModes(modes);
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        // Extended length APDUs need more than a normal 261 byte ISO-DEP frame
        return getMaxTransceiveLength(TagTechnology.ISO_DEP) > 261;
    }

    @Override
    public void dump(PrintWriter pw, FileDescriptor fd) {
        // Only the file descriptor reaches native code; the PrintWriter is not used.
        doDump(fd);
    }

    @Override
    public boolean enableScreenOffSuspend() {
        // Returns true whatever the native call does, because doEnableScreenOffSuspend returns
        // nothing; disableScreenOffSuspend behaves the same way.
        doEnableScreenOffSuspend();
        return true;
    }

    @Override
    public boolean disableScreenOffSuspend() {
        doDisableScreenOffSuspend();
        return true;
    }

    /**
     * For vendors to set NFC Secure configuration
     * @param enable true to turn on NFC Secure, false to turn off
     * @return true on success
     */
    @Override
    public boolean setNfcSecure(boolean enable) {
        return doSetNfcSecure(enable);
    }

    @Override
    public void restartRFDiscovery () {
        doRestartRFDiscovery();
    }

    @Override
    public void startStopPolling (boolean isStartPolling) {
        doStartStopPolling(isStartPolling);
    }

    @Override
    public NfcVendorNciResponse sendRawVendorCmd(int mt, int gid, int oid, byte[] payload) {
        return nativeSendRawVendorCmd(mt, gid, oid, payload);
    }

    private native NfcVendorNciResponse nativeSendRawVendorCmd(int mt, int gid, int oid, byte[] payload);

    /**
     * Notifies a discovered remote endpoint.
     */
    private void notifyNdefMessageListeners(NxpNativeNfcTag tag) {
        // Tag discovery, host card emulation, RF field and transaction events go to
        // mDeviceHostListener, while secure element, SRD, EFDM, MPOS and debug events go to
        // mNxpDeviceHostListener.
        mDeviceHostListener.onRemoteEndpointDiscovered(tag);
    }

    /**
     * Notifies SE listen mode activation.
     */
    private void notifySeListenActivated() {
        mNxpDeviceHostListener.onSeListenActivated();
    }

    /**
     * Notifies SE listen mode deactivation.
     */
    private void notifySeListenDeactivated() {
        mNxpDeviceHostListener.onSeListenDeactivated();
    }

    /**
     * Notifies SE initialization.
     */
    private void notifySeInitialized() {
        mNxpDeviceHostListener.onSeInitialized();
    }

    /**
     * Notifies SRD received event.
     */
    private void notifySrdEvt(int nData) {
        mNxpDeviceHostListener.onNotifySrdEvt(nData);
    }

    /**
     * Notifies EFDM received event.
     */
    private void notifyEfdmEvt(int nData) {
        mNxpDeviceHostListener.onNotifyEfdmEvt(nData);
    }

    /**
     * Notifies MPOS manager events.
     */
    private void notifyonMposManagerEvents(int nData) {
        mNxpDeviceHostListener.onScrNotifyEvents(nData);
    }

    /**
     * Notifies Host Emulation activation.
     */
    private void notifyHostEmuActivated(int technology) {
        mDeviceHostListener.onHostCardEmulationActivated(technology);
    }

    /**
     * Passes the receiving technology and the received bytes to the platform listener unchanged.
     */
    private void notifyHostEmuData(int technology, byte[] data) {
        mDeviceHostListener.onHostCardEmulationData(technology, data);
    }

    private void notifyNfcDebugInfo(int exception , byte[] data) {
        mNxpDeviceHostListener.onLxDebugConfigData(exception, data);
    }

    private void notifyHostEmuDeactivated(int technology) {
        mDeviceHostListener.onHostCardEmulationDeactivated(technology);
    }

    /**
     * Notifies RF field activation.
     */
    private void notifyRfFieldActivated() {
        mDeviceHostListener.onRemoteFieldActivated();
    }

    private void notifyRfFieldValue(String aid, int rfValue) {
        mNxpDeviceHostListener.onRfFieldValueNotify(aid, rfValue);
    }

    /**
     * Notifies RF field deactivation.
     */
    private void notifyRfFieldDeactivated() {
        mDeviceHostListener.onRemoteFieldDeactivated();
    }

    private void notifyHwErrorReported() {
        mDeviceHostListener.onHwErrorReported();
    }

    /**
     * Notifies transaction.
     */
    private void notifyTransactionListeners(byte[] aid, byte[] data, String evtSrc) {
        mDeviceHostListener.onNfcTransactionEvent(aid, data, evtSrc);
    }

    /**
     * Notifies polling loop detection.
     */
    public void notifyPollingLoopFrame(int frameType, byte[] data) {
        // frameType serves as the buffer length. Clamping it to data.length keeps every later
        // index check inside the array.
        if (frameType > data.length) {
            frameType = data.length;
        }
        // Buffers shorter than five bytes are dropped before the trace section opens, so this path
        // needs no endSection.
        if (frameType < MIN_POLLING_FRAME_TLV_SIZE) {
            return;
        }
        Trace.beginSection("notifyPollingLoopFrame");
        ArrayList<PollingFrame> pollingFrames = new ArrayList<PollingFrame>();
        // Always true at this point, since frameType is at least 5. Byte 2 plus 3 gives a declared
        // end, and parsing stops there if that end is shorter; for example, a 20-byte buffer with
        // data[2] = 12 is parsed only up to index 15.
        if (frameType >= 3) {
            int end = Byte.toUnsignedInt(data[2]) + 3;
            if (end < frameType) {
                frameType = end;
            }
        }
        int i = 4; // skip over NCI header and op code
        // Each pass needs the type byte and the length byte of the next frame to lie below the
        // end.
        while (i + 2 < frameType) {
            /* Offsets within each frame
             * |------------------------------------------------
             * | +0 Frame data type (1 byte)
             * | +2 Frame data length (1 byte)
             * | +3 Timestamp, big endian (4 bytes)
             * | +7 Gain (1 byte)
             * | +8 Frame data payload
             */
            new Bundle();
            // Indices for the frame that starts at i. len counts from timestampIndex, so it covers
            // four timestamp bytes, one gain byte and the payload.
            int frameDataIndex = i;
            int typeIndex = i;
            int lenIndex = i + 2;
            int timestampIndex = i + 3;
            int gainIndex = i + 7;
            int payloadIndex = i + 8;

            byte type = data[typeIndex];
            // The length byte is read as signed, so a value of 0x80 or more becomes negative and
            // takes the too-short branch.
            int len = data[lenIndex];
            // The breaks below keep the frames parsed so far and still deliver them, whereas the
            // returns inside the switch discard the whole batch.
            if (len < MIN_POLLING_FRAME_TLV_SIZE) {
                Log.e(TAG, "Length (" + len + ") is less than a polling frame, dropping.");
                break;
            } else if (timestampIndex + len > frameType) {
                Log.e(TAG, "Polling frame data (" + frameDataIndex + ", " + len
                        + ") is longer than buffer data length (" + frameType + ").");
                break;
            }

            char pollType = 0;
            switch (type) {
                case TAG_FIELD_CHANGE:
                    // A field change frame with len exactly 5 has no on/off byte. The whole batch
                    // is then discarded without notifying the listener, after the trace section is
                    // closed.
                    if (payloadIndex >= timestampIndex + len) {
                        Log.e(TAG, "Field change frame has no payload, dropping.");
                        Trace.endSection();
                        return;
                    }
                    // Any nonzero first payload byte means the field is on.
                    boolean fieldOn = data[payloadIndex] != 0;
                    pollType = fieldOn ? POLLING_LOOP_TYPE_ON : POLLING_LOOP_TYPE_OFF;
                    break;

                case TAG_NFC_A:
                    pollType = POLLING_LOOP_TYPE_A;
                    break;

                case TAG_NFC_B:
                    pollType = POLLING_LOOP_TYPE_B;
                    break;

                case TAG_NFC_F:
                    pollType = POLLING_LOOP_TYPE_F;
                    break;

                case TAG_NFC_UNKNOWN:
                    pollType = POLLING_LOOP_TYPE_UNKNOWN;
                    break;

                // An unrecognized type byte ends parsing the same way and discards the frames
                // already collected.
                default:
                    Log.e(TAG, "Unknown polling loop tag type.");
                    Trace.endSection();
                    return;
            }

            byte[] payloadData = null;
            if (timestampIndex + len <= frameType) {
                // The payload runs from payloadIndex to the end of the frame, so its size is len -
                // 5; with len = 7 it is two bytes. A field change frame keeps its on/off byte in
                // the payload as well.
                payloadData = Arrays.copyOfRange(data, payloadIndex, timestampIndex + len);
            }

            int gain = -1;
            // Because len is at least 5 and the bound check above passed, gainIndex lies inside
            // the frame.
            if (gainIndex <= frameType) {
                gain = Byte.toUnsignedInt(data[gainIndex]);
                // If the gain is not available, HAL sets it to 0xFF as a sentinel
                if (gain == 0xFF) {
                    gain = -1;
                }
            }

            long timeStamp = 0;
            // The four bytes at timestampIndex are read big-endian and widened as unsigned, so
            // 0xFFFFFFFF gives 4294967295 and not -1.
            if (timestampIndex + 3 < frameType) {
                timeStamp = Integer.toUnsignedLong(ByteBuffer
                        .wrap(data, timestampIndex, 4).order(ByteOrder.BIG_ENDIAN).getInt());
            }

            // Add the next frame to the list
            pollingFrames.add(new PollingFrame(pollType, payloadData, gain, timeStamp, false));
            // The next frame starts at timestampIndex + len, right after this frame's payload; for
            // example, i = 4 with len = 7 gives i = 14.
            i = lenIndex + len + 1;
        }
        // Reached when the loop ends or breaks. The list is empty if the first frame fails a
        // length check, or if the buffer is only 5 or 6 bytes long and the loop never runs.
        mDeviceHostListener.onPollingLoopDetected(pollingFrames);
        Trace.endSection();
    }

    private void notifyLlcpLinkActivation(NativeP2pDevice device) {
    }

    private void notifyLlcpLinkDeactivated(NativeP2pDevice device) {
    }

    private void notifyLlcpLinkFirstPacketReceived(NativeP2pDevice device) {
    }

    private void notifyVendorSpecificEvent(int gid, int opcode, byte[] rspParams) {
        // An event is accepted only when the opcode argument equals the buffer length and at least
        // three bytes are present. The gid argument is not used, because the group and opcode ids
        // are read from bytes 0 and 1.
        if ((rspParams.length >= NCI_HEADER_MIN_LEN) && (opcode == rspParams.length)) {
            final int nci_gid_octet = 0;
            final int nci_oid_octet = 1;
            final int nci_oid_param_octet = 3;

            // The payload starts at byte 3, so byte 2 is not passed on. For example, a 6-byte
            // buffer with opcode 6 gives a 3-byte payload, and a 3-byte buffer gives an empty one.
            byte[] payload = Arrays.copyOfRange(rspParams, nci_oid_param_octet, rspParams.length);
            mDeviceHostListener.onVendorSpecificEvent(rspParams[nci_gid_octet],
                rspParams[nci_oid_octet], payload);
        } else {
            Log.e(TAG, "Invalid data");
        }
    }

    private void notifyESEAttack() {
        Log.d(TAG, "notifyESEAttack enter");
        NfcESEAttackRecorder.getInstance().uploadEvent();
    }

    private void notifyCommandTimeout() {
        // Asks the NfcService singleton to store the native crash logs.
        NfcService.getInstance().storeNativeCrashLogs();
    }

    private boolean isReaderModeAnnotationSupportedCaps() {
        // Null caps, as when getcaps is disabled or initialize has not yet run, count as
        // unsupported.
        return mProprietaryCaps != null && mProprietaryCaps.isReaderModeAnnotationSupported();
    }

    @Override
    public boolean isReaderModeAnnotationSupported() {
        return isReaderModeAnnotationSupportedCaps();
    }

    /**
     * Whether proprietary GET_CAPS is enabled by both the resource config and the system property.
     */
    public boolean isProprietaryGetCapsSupported() {
        // A missing system property counts as true, so only the resource or an explicit false
        // property can turn support off.
        return mContext.getResources().getBoolean(R.bool.nfc_proprietary_getcaps_supported)
                && NfcProperties.get_caps_supported().orElse(true);
    }

    @Override
    public boolean isFirmwareExitFramesSupported() {
        // All four conditions must hold: getcaps is enabled, the caps are loaded, the autotransact
        // polling loop filter is supported, and at least one exit frame is supported.
        return isProprietaryGetCapsSupported() && mProprietaryCaps != null
                && mProprietaryCaps.isAutotransactPollingLoopFilterSupported()
                && mProprietaryCaps.getNumberOfExitFramesSupported() > 0;
    }

    @Override
    public native boolean isRssiEnabled();

    @Override
    public boolean isNdefNfceefeatureEnabled() {
        return false;
    }

    @Override
    public boolean isNdefOperationOngoing() {
        return mT4tNfceeMgr.isNdefOperationOngoing();
    }

    @Override
    public boolean doClearNdefData() {
        return mT4tNfceeMgr.doClearNdefData();
    }

    @Override
    public int doWriteData(byte[] t4tNfceeReaderId, byte[] data) {
        return mT4tNfceeMgr.doWriteData(t4tNfceeReaderId, data);
    }

    @Override
    public byte[] doReadData(byte[] t4tNfceeReaderId) {
        return mT4tNfceeMgr.doReadData(t4tNfceeReaderId);
    }
    @Override
    public native int getDefaultMifareCLTPowerState();

    @Override
    public native int getDefaultMifareCLTRoute();

    @Override
    public native int getDefaultFelicaCLTRoute();

    @Override
    public native int getDefaultFelicaCLTPowerState();

    @Override
    public native int getDefaultAidRoute();

    @Override
    public native int getDefaultAidPowerState();

    @Override
    public native int getDefaultDesfireRoute();

    @Override
    public native int getDefaultDesfirePowerState();

    @Override
    public native int getFWVersion();

    @Override
    public native int getNciVersion();

    @Override
    public native int getT4TNfceePowerState();

    @Override
    public int getNdefNfceeRouteId() {
        return mT4tNfceeMgr.getNdefNfceeRouteId();
    }

    @Override
    public native int getLfT3tMax();

    @Override
    public native String getNfaStorageDir();

    @Override
    public int getDefaultLlcpMiu() {
        return DEFAULT_LLCP_MIU;
    }

    @Override
    public int getDefaultLlcpRwSize() {
        return DEFAULT_LLCP_RWSIZE;
    }

    @Override
    public int getNumberOfFirmwareExitFramesSupported() {
        return 0;
    }

    @Override
    public boolean setFirmwareExitFrameTable(ExitFrame[] exitFrames, byte[] timeoutMs) {
        return false;
    }

    @Override
    public native int doSetFieldDetectMode(boolean enable);

    @Override
    public native boolean isFieldDetectEnabled();

    @Override
    public native byte[] readerPassThruMode(byte status, byte modulationTyp);

    @Override
    public native boolean isNfccBusy();

    @Override
    public native boolean isObserveModeEnabled();

    @Override
    public native boolean setObserveMode(boolean enable);

    @Override
    public native int setRfLogConfig(int enable);

    @Override
    public native int setTransitConfig(String configStr);

    @Override
    public native boolean doSetEseListenTechMask(int mask, int action);

    @Override
    public native void startRemovalDetectionProcedure(int hciHandle);

    @Override
    public native boolean setHceTypeAConfig(boolean listenA, byte[] appData, byte[] sensRes,
            byte[] nfcId1);

    @Override
    public native void setIsoDepProtocolRoute(int route);

    @Override
    public native int getRemainingAidTableSize();

    public native void injectNtf(byte[] data);

    @Override
    public native int doNfcSelfTest(int hciHandle);

    @Override
    public native boolean routeAid(byte[] aid, int route, int aidInfo, int power);

    @Override
    public native boolean unrouteAid(byte[] aid);

    @Override
    public native byte[] transceiveAppData(byte[] data);

    @Override
    public native int doChangeDiscoveryTech(int pollTech, int listenTech);

    @Override
    public native int getAidTableSize();

    @Override
    public native int getMaxRoutingTableSize();

    @Override
    public native void setTechnologyABFRoute(int default_route, int protoRoute);

    @Override
    public native void resetDiscoveryTech();

    @Override
    public native void enableVendorNciNotifications(boolean enable);

    @Override
    public native void doSetScreenState(int screenstate, boolean isColdboot);

    @Override
    public native void setDiscoveryTech(int pollTech, int listenTech);

    @Override
    public native void setSystemCodeRoute(int systemCodeRoute);

    @Override
    public native void setEmptyAidRoute(int empty_aid_route);

    @Override
    public native void doResonantFrequency(boolean enable);

    @Override
    public native int setPreferredSimSlot(int seID);

    public native boolean nativeSetFeature(String key, boolean value);

    @Override
    public boolean setFeature(String key, boolean value) {
        return (nativeSetFeature(key, value));
    }

    @Override
    public native void setTechnologyABRoute(int default_route);


    private void notifyNoDpdLog(int status, byte[] data) {
        mNxpDeviceHostListener.onNotifyNoDpdLog(status, data);
    }

    @Override
    public native int doStartRssiMode(int restartTime);

    @Override
    public native int doStopRssiMode();

    @Override
    public native boolean setForceSAK(boolean enable, int sak);

    @Override
    public native int[] doGetActiveSecureElementList();

    @Override
    public native Map<String, Integer> dofetchActiveNfceeList();

    @Override
    public native int doGetSelectedUicc();

    @Override
    public native int doselectUicc(int uicc_select);

    @Override
    public native int doEnableDebugNtf(byte nfc_debug_enabled);

    @Override
    public native boolean doActivateLlcp();

    @Override
    public native boolean doCheckLlcp();

    private void notifyRfCriticalLog(String glogInfo, String osErrorInfo) {
        mNxpDeviceHostListener.notifyRfCriticalLog(glogInfo, osErrorInfo);
    }

    private void notifyCoreGenericError(int status) {
        mNxpDeviceHostListener.notifyCoreGenericError(status);
    }

    @Override
    public void restartRfDiscovery() {
    }

    private void notifyTagAbort() {
        mNxpDeviceHostListener.notifyTagAbort();
    }

    /**
     * Notifies RF recovery.
     */
    private void notifyRecoveryRF() {
        mNxpDeviceHostListener.onRecoveryRF();
    }

    @Override
    public void setPartialInitMode(int phone_state) {
        doSetPartialInitMode(phone_state);
    }

    private void notifyRFSelectApplet(byte[] deselectApplicationData, String aid) {
        mNxpDeviceHostListener.onNotifyRFSelectApplet(deselectApplicationData, aid);
    }

    public void notifyHciEvent(int event, int length, byte[] data) {
        mNxpDeviceHostListener.onNotifyHciEvent(event, length, data);
    }

    @Override
    public native boolean setDH85Config(boolean status);

    @Override
    public boolean isNdefNfceeEmulationSupported() {
        return mT4tNfceeMgr.isNdefNfceeEmulationSupported();
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        // Only NDEF tag types 1 and 2 can be made read-only; every other type returns false.
        return (ndefType == Ndef.TYPE_1 || ndefType == Ndef.TYPE_2);
    }

    @Override
    public void setNfceePowerAndLinkCtrl(boolean enable) {
        doSetNfceePowerAndLinkCtrl(enable);
    }

    /**
     * The create*Socket wrappers above treat a null result from these declarations as failure and
     * then read doGetLastError.
     */
    private native NativeLlcpConnectionlessSocket doCreateLlcpConnectionlessSocket(int nSap,
            String sn);

    private native NativeLlcpServiceSocket doCreateLlcpServiceSocket(int nSap, String sn, int miu,
            int rw, int linearBufferLength);

    private native NativeLlcpSocket doCreateLlcpSocket(int sap, int miu, int rw,
            int linearBufferLength);

    private native boolean doDeinitialize();

    private native void doDisableDtaMode();

    private native boolean doDetectEpRemoval(int timeout);

    private native void doEnableDtaMode();

    private native void doSetNfceePowerAndLinkCtrl(boolean enable);
    private native boolean doDownload();

    private native void doDump(FileDescriptor fd);

    private native boolean doInitialize();

    private native void doFactoryReset();

    private native void doShutdown();

    private native boolean doSetPowerSavingMode(boolean flag);

    private native int doGetTimeout(int tech);

    private native void doResetTimeouts();

    private native boolean doSetTimeout(int tech, int timeout);

    /**
     * In the code shown it is called only through enableDiscovery, which always passes force as
     * false.
     */
    private native void doEnableDiscovery(int techMask, boolean enableLowPowerDiscovery, boolean enableReaderMode,
            boolean enableHostRouting, boolean force, boolean restart);

    @Override
    public native void doAbort(String msg);

    /**
     * Read by the socket wrappers right after a null creation result to pick the exception code.
     */
    public native int doGetLastError();

    private native void doSetP2pInitiatorModes(int modes);

    private native void doSetP2pTargetModes(int modes);

    /**
     * registerT3tIdentifier caches the returned handle unless it is 0xFFFF, so going through that
     * wrapper keeps the handle available to deregisterT3tIdentifier.
     */
    public native int doRegisterT3tIdentifier(byte[] t3tIdentifier);

    public native boolean doSetRoutingEntry(int type, int value, int route, int powerState);

    public native void doDeregisterT3tIdentifier(int handle);

    public native boolean doPartialInitForEseCosUpdate();

    public native boolean doPartialDeinitForEseCosUpdate();

    @Override
    public native boolean isRemovalDetectionInPollModeSupported();
    @Override
    public native byte[] getRoutingTable();

    @Override
    public native void clearRoutingEntry(int clearFlags);

    @Override
    public native int commitRouting();

    @Override
    public native void disableDiscovery();

    @Override
    public native boolean isMultiTag();

    @Override
    public native boolean sendRawFrame(byte[] data);

    /**
     * Returns the raw bytes that initialize parses with NfcProprietaryCaps.createFromByteArray.
     */
    private native byte[] getProprietaryCaps();

    private native void doStartStopPolling(boolean isStartPolling);

    private native void doSetPartialInitMode(int phone_state);

    private native boolean doSetNfcSecure(boolean enable);

    private native void doEnableScreenOffSuspend();

    private native void doDisableScreenOffSuspend();

    private native void doRestartRFDiscovery();

    /**
     * Called by the constructor before the helper managers are built and before sInstance is set.
     */
    public native boolean initializeNativeStructure();

    /**
     * Read once by initialize, which caches the result in mIsoDepMaxTransceiveLength.
     */
    private native int getIsoDepMaxTransceiveLength();

    @Override
    public native int changeRfParams(byte[] rfParams, boolean isUpdate);

    @Override
    public native int changeRfParamsByConfig(byte[] rfParamsConfig);
}
