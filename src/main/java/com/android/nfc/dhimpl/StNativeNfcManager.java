/*
 * Connects the NFC service to the ST chip library. Most methods are native calls. A few are done
 * in Java: the T3T identifier handle map, turning LLCP socket creation failures into exceptions,
 * per-technology transceive limits and the dump header. The class allows one instance: the
 * constructor throws if one exists, runs initializeNativeStructure, and only then publishes itself
 * for getInstance. initialize caches the ISO-DEP transceive limit, which getMaxTransceiveLength
 * and getExtendedLengthApdusSupported read later. The private notify methods pass library events
 * to either the generic listener or the ST listener.
 */
package com.android.nfc.dhimpl;

import android.content.Context;
import android.nfc.ErrorCodes;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;

import com.android.nfc.ExitFrame;
import com.android.nfc.LlcpException;
import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcDiscoveryParameters;
import com.android.nfc.NfcVendorNciResponse;
import com.android.nfc.st.StDeviceHost;
import com.oplus.nfc.diagnose.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The device host of the ST controller. Chip calls go to the ST library; the library reports
 * events through the notify* methods below.
 */
public class StNativeNfcManager implements StDeviceHost {
    private static final String TAG = "StNativeNfcManager";
    static final String DRIVER_NAME = "android-nci";
    /**
     * Returned as they are by getDefaultLlcpMiu and getDefaultLlcpRwSize; nothing in this class
     * changes them.
     */
    static final int DEFAULT_LLCP_MIU = 1980;
    static final int DEFAULT_LLCP_RWSIZE = 2;

    /**
     * Assigned as the constructor's last step, so it stays null if initializeNativeStructure
     * throws, and a later construction can then try again.
     */
    private static StNativeNfcManager sInstance;

    private final Context mContext;
    private final StDeviceHostListener mStListener;
    private final DeviceHostListener mListener;
    private final NativeNfcStExtensions mStExtensions;
    private final Object mLock = new Object();
    /**
     * Maps each handle the library returned to the identifier bytes registered under it, so
     * deregistration can find the handle by content. Read and written only while holding mLock.
     * The array reference is stored as given.
     */
    private final HashMap<Integer, byte[]> mT3tIdentifiers = new HashMap<>();
    /**
     * Holds 0 until initialize runs. Until then ISO-DEP reports a 0 transceive limit and extended
     * length APDUs report as unsupported.
     */
    private int mIsoDepMaxTransceiveLength;
    private long mNative;

    static {
        // Runs once, when the class is first initialized, so the library is loaded before any
        // native method here can be called.
        System.loadLibrary(NfcChipManager.LIBRARY_NAME);
    }

    public StNativeNfcManager(Context context, StDeviceHostListener stListener,
            DeviceHostListener listener, NativeNfcStExtensions stExtensions) {
        if (sInstance != null) {
            throw new IllegalStateException("StNativeNfcManager already init");
        }
        mContext = context;
        mStListener = stListener;
        mListener = listener;
        mStExtensions = stExtensions;
        initializeNativeStructure();
        sInstance = this;
    }

    /**
     * Throws until a constructor has run to completion; it never creates an instance itself.
     */
    public static StNativeNfcManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("StNativeNfcManager not init");
        }
        return sInstance;
    }

    public native boolean initializeNativeStructure();

    private native boolean doInitialize();

    private native int getIsoDepMaxTransceiveLength();

    @Override
    public boolean initialize() {
        boolean ret = doInitialize();
        // Read after doInitialize whatever that returned, so every initialize call refreshes the
        // cached limit.
        mIsoDepMaxTransceiveLength = getIsoDepMaxTransceiveLength();
        return ret;
    }

    @Override
    public native boolean deinitialize();

    @Override
    public native boolean checkFirmware();

    @Override
    public native void enableDtaMode();

    @Override
    public native void disableDtaMode();

    @Override
    public native void factoryReset();

    @Override
    public native boolean setPowerSavingMode(boolean flag);

    @Override
    public native void shutdown();

    @Override
    public native boolean isObserveModeSupported();

    @Override
    public String getName() {
        return DRIVER_NAME;
    }

    private native int doRegisterT3tIdentifier(byte[] t3tIdentifier);

    private native void doDeregisterT3tIdentifier(int handle);

    @Override
    public void registerT3tIdentifier(byte[] t3tIdentifier) {
        synchronized (mLock) {
            // Every successful registration adds an entry. Registering equal bytes twice therefore
            // keeps two handles, and deregistration releases them one at a time. A handle the
            // library hands out again replaces the earlier entry.
            int handle = doRegisterT3tIdentifier(t3tIdentifier);
            // 0xFFFF is the library's failure handle.
            if (handle != 0xFFFF) {
                mT3tIdentifiers.put(handle, t3tIdentifier);
            }
        }
    }

    @Override
    public void deregisterT3tIdentifier(byte[] t3tIdentifier) {
        synchronized (mLock) {
            // A linear search by content using Arrays.equals. Only the first matching handle is
            // released. The break also matters for correctness: removing from the map and then
            // continuing over its key set would throw ConcurrentModificationException. An
            // identifier that was never registered leaves everything unchanged.
            for (int handle : mT3tIdentifiers.keySet()) {
                if (Arrays.equals(mT3tIdentifiers.get(handle), t3tIdentifier)) {
                    doDeregisterT3tIdentifier(handle);
                    mT3tIdentifiers.remove(handle);
                    break;
                }
            }
        }
    }

    @Override
    public void clearT3tIdentifiersCache() {
        synchronized (mLock) {
            // Empties only the Java map and calls doDeregisterT3tIdentifier for none of the
            // handles. Later deregister calls for those identifiers find nothing and do nothing.
            mT3tIdentifiers.clear();
        }
    }

    private native void doEnableDiscovery(int techMask, boolean enableLowPowerDiscovery,
            boolean enableReaderMode, boolean enableHostRouting, boolean restart);

    @Override
    public void enableDiscovery(NfcDiscoveryParameters params, boolean restart) {
        // Unpacks the discovery parameters into the primitive arguments that the native method
        // takes.
        doEnableDiscovery(params.getTechMask(), params.shouldEnableLowPowerDiscovery(),
                params.shouldEnableReaderMode(), params.shouldEnableHostRouting(), restart);
    }

    @Override
    public native void disableDiscovery();

    @Override
    public native boolean doClearNdefT4tData();

    private native NativeLlcpConnectionlessSocket doCreateLlcpConnectionlessSocket(int nSap,
            String sn);

    private native NativeLlcpServiceSocket doCreateLlcpServiceSocket(int nSap, String sn, int miu,
            int rw, int linearBufferLength);

    private native NativeLlcpSocket doCreateLlcpSocket(int sap, int miu, int rw,
            int linearBufferLength);

    public native int doGetLastError();

    /**
     * The library's last error, as the caller of a failed socket creation gets it: buffer and
     * resource errors as they are, anything else as a socket creation error.
     */
    private LlcpException llcpCreationError() {
        int error = doGetLastError();
        Log.d(TAG, "failed to create llcp socket: " + ErrorCodes.asString(error));
        // Worked: a last error of ERROR_INSUFFICIENT_RESOURCES reaches the caller unchanged. Any
        // other code, whether a timeout or zero, is replaced by ERROR_SOCKET_CREATION. The
        // original code is still visible in the debug log line above.
        if (error == ErrorCodes.ERROR_BUFFER_TO_SMALL
                || error == ErrorCodes.ERROR_INSUFFICIENT_RESOURCES) {
            return new LlcpException(error);
        }
        return new LlcpException(ErrorCodes.ERROR_SOCKET_CREATION);
    }

    @Override
    public LlcpConnectionlessSocket createLlcpConnectionlessSocket(int nSap, String sn)
            throws LlcpException {
        NativeLlcpConnectionlessSocket socket = doCreateLlcpConnectionlessSocket(nSap, sn);
        // A null socket is the library's failure signal. The exception is built from
        // doGetLastError, read straight after the failed call. The same pattern appears in the
        // other two factory methods.
        if (socket == null) {
            throw llcpCreationError();
        }
        return socket;
    }

    @Override
    public LlcpServerSocket createLlcpServerSocket(int nSap, String sn, int miu, int rw,
            int linearBufferLength) throws LlcpException {
        NativeLlcpServiceSocket socket =
                doCreateLlcpServiceSocket(nSap, sn, miu, rw, linearBufferLength);
        if (socket == null) {
            throw llcpCreationError();
        }
        return socket;
    }

    @Override
    public LlcpSocket createLlcpSocket(int sap, int miu, int rw, int linearBufferLength)
            throws LlcpException {
        NativeLlcpSocket socket = doCreateLlcpSocket(sap, miu, rw, linearBufferLength);
        if (socket == null) {
            throw llcpCreationError();
        }
        return socket;
    }

    @Override
    public native boolean doActivateLlcp();

    @Override
    public native boolean doCheckLlcp();

    @Override
    public int getDefaultLlcpMiu() {
        return DEFAULT_LLCP_MIU;
    }

    @Override
    public int getDefaultLlcpRwSize() {
        return DEFAULT_LLCP_RWSIZE;
    }

    @Override
    public native void setP2pInitiatorModes(int modes);

    @Override
    public native void setP2pTargetModes(int modes);

    @Override
    public native boolean detectEpRemoval(int timeout);

    @Override
    public native void resetTimeouts();

    @Override
    public native boolean setTimeout(int technology, int timeout);

    @Override
    public native int getTimeout(int technology);

    @Override
    public int getMaxTransceiveLength(int technology) {
        // Worked: NFC_A, NFC_B, MIFARE Classic, MIFARE Ultralight and NFC_V give 253. NFC_F gives
        // 255. ISO_DEP gives the value cached by initialize. Any other technology, such as NDEF,
        // gives 0.
        switch (technology) {
            case TagTechnology.NFC_A:
            case TagTechnology.NFC_B:
            case TagTechnology.MIFARE_CLASSIC:
            case TagTechnology.MIFARE_ULTRALIGHT:
            case TagTechnology.NFC_V:
                return 253;
            case TagTechnology.NFC_F:
                return 255;
            case TagTechnology.ISO_DEP:
                return mIsoDepMaxTransceiveLength;
            default:
                return 0;
        }
    }

    /**
     * Worked: a cached ISO-DEP limit of 261 gives false and 262 gives true. Before initialize the
     * limit is 0, so the answer is false.
     */
    @Override
    public boolean getExtendedLengthApdusSupported() {
        // More than a short ISO-DEP frame (261 bytes) is needed for extended length APDUs.
        return getMaxTransceiveLength(TagTechnology.ISO_DEP) > 261;
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        // Only NDEF tag types 1 and 2 can be made read-only; every other type returns false.
        return ndefType == Ndef.TYPE_1 || ndefType == Ndef.TYPE_2;
    }

    private native void doDump(FileDescriptor fd);

    @Override
    public void dump(PrintWriter pw, FileDescriptor fd) {
        // A null firmware version prints as "unknown"; otherwise it prints as uppercase hex
        // through toHex.
        byte[] fwVersion = mStExtensions.getFirmwareVersion();
        pw.println("ST firmware version: "
                + (fwVersion == null ? "unknown" : toHex(fwVersion)));
        // Flushed before doDump writes to the descriptor directly, so the buffered header line is
        // out before the library's output.
        pw.flush();
        doDump(fd);
    }

    private native void doEnableScreenOffSuspend();

    private native void doDisableScreenOffSuspend();

    @Override
    public boolean enableScreenOffSuspend() {
        // Returns true in every case, because the native call returns nothing and gives no failure
        // to report. disableScreenOffSuspend behaves the same way.
        doEnableScreenOffSuspend();
        return true;
    }

    @Override
    public boolean disableScreenOffSuspend() {
        doDisableScreenOffSuspend();
        return true;
    }

    @Override
    public native boolean setNfcSecure(boolean enable);

    @Override
    public native void startStopPolling(boolean enable);

    @Override
    public native void restartRfDiscovery();

    @Override
    public native NfcVendorNciResponse sendRawVendorCmd(int mt, int gid, int oid, byte[] payload);

    @Override
    public native boolean sendRawFrame(byte[] data);

    @Override
    public native boolean isReaderModeAnnotationSupported();

    @Override
    public native boolean isFirmwareExitFramesSupported();

    @Override
    public native int getNumberOfFirmwareExitFramesSupported();

    @Override
    public boolean setFirmwareExitFrameTable(ExitFrame[] exitFrames, byte[] timeoutMs) {
        // The ST library takes no exit frame table.
        return false;
    }

    @Override
    public native boolean isObserveModeEnabled();

    @Override
    public native boolean setObserveMode(boolean enable);

    @Override
    public native boolean isNdefNfceefeatureEnabled();

    @Override
    public native boolean isNdefNfceeEmulationSupported();

    @Override
    public native boolean isNdefOperationOngoing();

    @Override
    public native boolean doClearNdefData();

    @Override
    public native int doWriteData(byte[] fileId, byte[] data);

    @Override
    public native byte[] doReadData(byte[] fileId);

    @Override
    public native int getT4TNfceePowerState();

    @Override
    public native int getNdefNfceeRouteId();

    @Override
    public native int getLfT3tMax();

    @Override
    public native String getNfaStorageDir();

    @Override
    public native void startRemovalDetectionProcedure(int waitTimeout);

    @Override
    public native boolean isRemovalDetectionInPollModeSupported();

    @Override
    public native void setIsoDepProtocolRoute(int route);

    @Override
    public native void setTechnologyABFRoute(int route, int felicaRoute);

    @Override
    public native void setTechnologyABRoute(int route);

    @Override
    public native void setSystemCodeRoute(int route);

    @Override
    public native boolean routeAid(byte[] aid, int route, int aidInfo, int power);

    @Override
    public native boolean unrouteAid(byte[] aid);

    @Override
    public native void clearRoutingEntry(int clearFlags);

    @Override
    public native int commitRouting();

    @Override
    public native byte[] getRoutingTable();

    @Override
    public native int getMaxRoutingTableSize();

    @Override
    public native int getAidTableSize();

    @Override
    public native int getNciVersion();

    @Override
    public native void resetDiscoveryTech();

    @Override
    public native void setDiscoveryTech(int pollTech, int listenTech);

    @Override
    public native void enableVendorNciNotifications(boolean enable);

    @Override
    public native void doSetScreenState(int screenState, boolean alwaysPoll);

    @Override
    public native Map<String, Integer> dofetchActiveNfceeList();

    @Override
    public native int doEnableDebugNtf(byte fieldDetectMode);

    @Override
    public native void setPartialInitMode(int mode);

    @Override
    public native boolean setDH85Config(boolean status);

    @Override
    public native void setNfceePowerAndLinkCtrl(boolean enable);

    @Override
    public native void doAbort(String msg);

    @Override
    public native boolean isMultiTag();

    // VendorDeviceHost

    @Override
    public native boolean setFeature(String feature, boolean value);

    @Override
    public native boolean setHceTypeAConfig(boolean isEnable, byte[] atqa, byte[] sak,
            byte[] appData);

    @Override
    public native boolean setForceSAK(boolean isEnable, int sak);

    @Override
    public native int setRfLogConfig(int enable);

    // StDeviceHost

    @Override
    public native void forceRouting(int nfceeId);

    @Override
    public native void stopforceRouting();

    @Override
    public native boolean doSetMuteTech(boolean muteA, boolean muteB, boolean muteF,
            boolean isCommitNeeded);

    @Override
    public native boolean setObserverMode(boolean enable);

    @Override
    public native void enableStLog(boolean enable);

    @Override
    public native boolean rotateRfParameters(boolean reset);

    @Override
    public native boolean setSEFelicaCardEnabled(boolean enable);

    @Override
    public native void enableActionNtf(boolean enable);

    @Override
    public native void clearAidTable();

    @Override
    public native void NfceeDiscover();

    @Override
    public native void enableSkipMifareInterface(boolean enable);

    @Override
    public native void setUserDefaultRoutesPref(int mifareRoute, int isoDepRoute,
            int felicaRoute, int abTechRoute, int scRoute, int aidRoute);

    /**
     * Masking with 0xFF turns each signed byte into a value from 0 to 255, so it prints as exactly
     * two digits. Worked: {0x01, (byte) 0xAB} gives "01AB" and (byte) -1 gives "FF". An empty
     * array gives an empty string.
     */
    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    // Events from the library.

    private void notifyNdefMessageListeners(StNativeNfcTag tag) {
        // Passes the tag to the listener as a discovered remote endpoint. Nothing here inspects
        // the tag or checks for an NDEF message.
        mListener.onRemoteEndpointDiscovered(tag);
    }

    /**
     * This method and the ones down to notifyHwErrorReported forward to the generic
     * DeviceHostListener, passing their arguments through unchanged.
     */
    private void notifyHostEmuActivated(int technology) {
        mListener.onHostCardEmulationActivated(technology);
    }

    private void notifyHostEmuData(int technology, byte[] data) {
        mListener.onHostCardEmulationData(technology, data);
    }

    private void notifyHostEmuDeactivated(int technology) {
        mListener.onHostCardEmulationDeactivated(technology);
    }

    private void notifyRfFieldActivated() {
        mListener.onRemoteFieldActivated();
    }

    private void notifyRfFieldDeactivated() {
        mListener.onRemoteFieldDeactivated();
    }

    private void notifyTransactionListeners(byte[] aid, byte[] data, String evtSrc) {
        mListener.onNfcTransactionEvent(aid, data, evtSrc);
    }

    private void notifyEeUpdated() {
        mListener.onEeUpdated();
    }

    private void notifyHwErrorReported() {
        mListener.onHwErrorReported();
    }

    /**
     * From here to the end, events go to the ST listener instead of the generic one, again with
     * arguments unchanged.
     */
    private void notifyHciEvent(int evtSrc, int protocol) {
        mStListener.onNotifyHciEvent(evtSrc, protocol);
    }

    private void notifyDefaultRoutesSet(int aidRoute, int mifareRoute, int isoDepRoute,
            int felicaRoute, int abTechRoute, int scRoute) {
        mStListener.onDefaultRoutesSet(aidRoute, mifareRoute, isoDepRoute, felicaRoute,
                abTechRoute, scRoute);
    }

    private void notifyESEUnrecoverableError() {
        mStListener.onESEUnrecoverableError();
    }

    private void notifyStLogData(int option, byte[][] data) {
        mStListener.onStLogData(option, data);
    }

    private void notifyActionNtf(int handle, byte[] infoByte) {
        mStListener.onActionNtfReceived(handle, infoByte);
    }

    private void notifyRfCriticalLog(String glogInfo, String osErrorInfo) {
        // Forwards both log strings to the ST listener exactly as the library supplied them.
        mStListener.notifyRfCriticalLog(glogInfo, osErrorInfo);
    }
}
