/*
 * Defines what the NFC service calls on the controller and what the controller calls back. The
 * outer interface carries commands for start-up, discovery, timeouts, routing, observe mode, NDEF
 * data on an NFCEE and raw vendor commands, while DeviceHostListener receives the events. A
 * discovered tag arrives through onRemoteEndpointDiscovered as a TagEndpoint; its connect,
 * transceive and NDEF methods act on that tag, and its presence checking reports removal once
 * through TagDisconnectedCallback. LLCP sockets come from the three create methods, which throw
 * LlcpException on failure. Discovery settings come in as an NfcDiscoveryParameters value, and
 * exit frame tables as ExitFrame arrays.
 */
package com.android.nfc;

import android.nfc.NdefMessage;
import android.nfc.cardemulation.PollingFrame;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * The NFC controller as the service sees it: one implementation per chip library
 * (com.android.nfc.dhimpl), events come back through {@link DeviceHostListener}.
 */
public interface DeviceHost {

    /**
     * Events the controller reports to the service.
     */
    interface DeviceHostListener {
        /**
         * The endpoint handed over here is the object the TagEndpoint methods act on;
         * NfcDispatcher builds its Tag from this endpoint's UID, tech list, extras and handle.
         */
        void onRemoteEndpointDiscovered(TagEndpoint tag);

        void onHostCardEmulationActivated(int technology);

        void onHostCardEmulationData(int technology, byte[] data);

        void onHostCardEmulationDeactivated(int technology);

        void onRemoteFieldActivated();

        void onRemoteFieldDeactivated();

        void onNfcTransactionEvent(byte[] aid, byte[] data, String evtSrc);

        void onEeUpdated();

        void onHwErrorReported();

        void onPollingLoopDetected(List<PollingFrame> pollingFrames);

        void onVendorSpecificEvent(int gid, int oid, byte[] payload);

        void onEndpointRemoved(int reason);

        /**
         * exitFrame is the polling frame reported as observe mode is left in firmware, the event
         * side of the table given to setFirmwareExitFrameTable.
         */
        void onObserveModeDisabledInFirmware(PollingFrame exitFrame);

        void onObserveModeEnabledInFirmware();

        void onCommandTimeout();

        void onEeListenActivated(boolean isActivated);

        void onObserveModeStateChanged(boolean enable);

        void onRestartRfDiscovery();

        void onRfDiscoveryEvent(boolean isDiscoveryStarted);

        void onSeSelected(int type);

        void onTagRfDiscovered(boolean discovered);

        void onWlcStopped(int wpcEndCondition);
    }

    /**
     * Called once when presence checking finds that the tag has left the field.
     */
    interface TagDisconnectedCallback {
        void onTagDisconnected();
    }

    /**
     * A tag found in the field.
     */
    interface TagEndpoint {
        boolean connect(int technology);

        boolean reconnect();

        boolean disconnect();

        /**
         * returnCode is an array so the implementation can write a status back beside the returned
         * bytes, the same out-parameter style as checkNdef's ndefinfo.
         */
        byte[] transceive(byte[] data, boolean raw, int[] returnCode);

        /**
         * ndefinfo[0] gets the maximum NDEF size, ndefinfo[1] the card state
         * (Ndef.NDEF_MODE_READ_ONLY / NDEF_MODE_READ_WRITE).
         */
        boolean checkNdef(int[] ndefinfo);

        byte[] readNdef();

        boolean writeNdef(byte[] data);

        /**
         * Looks for an NDEF message on the tag, adds the Ndef (or NdefFormatable) technology to
         * the tech list accordingly and returns the message, or null.
         */
        NdefMessage findAndReadNdef();

        boolean formatNdef(byte[] key);

        boolean makeReadOnly();

        boolean presenceCheck();

        boolean isPresent();

        /**
         * The callback is the one TagDisconnectedCallback describes, notified once after the tag
         * has left; stopPresenceChecking is the matching call that ends the checking.
         */
        void startPresenceChecking(int presenceCheckDelay, TagDisconnectedCallback callback);

        void stopPresenceChecking();

        int getHandle();

        int getConnectedTechnology();

        int[] getTechList();

        Bundle[] getTechExtras();

        byte[] getUid();
    }

    interface LlcpSocket {
        void connectToSap(int sap) throws IOException;

        void connectToService(String serviceName) throws IOException;

        void close() throws IOException;

        void send(byte[] data) throws IOException;

        int receive(byte[] recvBuff) throws IOException;

        int getRemoteMiu();

        int getRemoteRw();

        int getLocalSap();

        int getLocalMiu();

        int getLocalRw();
    }

    interface LlcpServerSocket {
        LlcpSocket accept() throws IOException;

        void close() throws IOException;
    }

    interface LlcpConnectionlessSocket {
    }

    boolean checkFirmware();

    boolean initialize();

    boolean deinitialize();

    void enableDtaMode();

    void disableDtaMode();

    void factoryReset();

    boolean setPowerSavingMode(boolean flag);

    void shutdown();

    boolean isObserveModeSupported();

    String getName();

    void registerT3tIdentifier(byte[] t3tIdentifier);

    void deregisterT3tIdentifier(byte[] t3tIdentifier);

    void clearT3tIdentifiersCache();

    /**
     * params is a value object whose equals compares all four fields, so a caller can tell whether
     * new parameters equal the ones in use before calling; restart is a separate flag.
     */
    void enableDiscovery(NfcDiscoveryParameters params, boolean restart);

    void disableDiscovery();

    boolean doClearNdefT4tData();

    /**
     * Each of the three create methods signals failure by throwing LlcpException, whose message is
     * the ErrorCodes text of the error value.
     */
    LlcpConnectionlessSocket createLlcpConnectionlessSocket(int nSap, String sn)
            throws LlcpException;

    LlcpServerSocket createLlcpServerSocket(int nSap, String sn, int miu, int rw,
            int linearBufferLength) throws LlcpException;

    LlcpSocket createLlcpSocket(int sap, int miu, int rw, int linearBufferLength)
            throws LlcpException;

    boolean doActivateLlcp();

    boolean doCheckLlcp();

    int getDefaultLlcpMiu();

    int getDefaultLlcpRwSize();

    void setP2pInitiatorModes(int modes);

    void setP2pTargetModes(int modes);

    boolean detectEpRemoval(int timeout);

    void resetTimeouts();

    /**
     * setTimeout and getTimeout take the same technology value, and setTimeout reports its outcome
     * as a boolean.
     */
    boolean setTimeout(int technology, int timeout);

    int getTimeout(int technology);

    int getMaxTransceiveLength(int technology);

    boolean getExtendedLengthApdusSupported();

    boolean canMakeReadOnly(int ndefType);

    void dump(PrintWriter pw, FileDescriptor fd);

    boolean enableScreenOffSuspend();

    boolean disableScreenOffSuspend();

    boolean setNfcSecure(boolean enable);

    void startStopPolling(boolean enable);

    void restartRfDiscovery();

    /**
     * mt, gid and oid go in as ints and payload as bytes; the reply comes back as an
     * NfcVendorNciResponse object rather than a plain status.
     */
    NfcVendorNciResponse sendRawVendorCmd(int mt, int gid, int oid, byte[] payload);

    boolean sendRawFrame(byte[] data);

    boolean isReaderModeAnnotationSupported();

    boolean isFirmwareExitFramesSupported();

    int getNumberOfFirmwareExitFramesSupported();

    /**
     * Each ExitFrame holds data, a mask and a prefix-matching flag; timeoutMs is a separate byte
     * array, and the call returns a boolean result.
     */
    boolean setFirmwareExitFrameTable(ExitFrame[] exitFrames, byte[] timeoutMs);

    boolean isObserveModeEnabled();

    boolean setObserveMode(boolean enable);

    boolean isNdefNfceefeatureEnabled();

    boolean isNdefNfceeEmulationSupported();

    boolean isNdefOperationOngoing();

    boolean doClearNdefData();

    /**
     * doWriteData returns an int while doReadData returns the bytes themselves; both are keyed by
     * fileId bytes.
     */
    int doWriteData(byte[] fileId, byte[] data);

    byte[] doReadData(byte[] fileId);

    int getT4TNfceePowerState();

    int getNdefNfceeRouteId();

    int getLfT3tMax();

    String getNfaStorageDir();

    void startRemovalDetectionProcedure(int waitTimeout);

    boolean isRemovalDetectionInPollModeSupported();

    void setIsoDepProtocolRoute(int route);

    /**
     * The ABF variant takes a second route, felicaRoute, apart from the one route that
     * setTechnologyABRoute takes alone.
     */
    void setTechnologyABFRoute(int route, int felicaRoute);

    void setTechnologyABRoute(int route);

    void setSystemCodeRoute(int route);

    boolean routeAid(byte[] aid, int route, int aidInfo, int power);

    boolean unrouteAid(byte[] aid);

    void clearRoutingEntry(int clearFlags);

    int commitRouting();

    byte[] getRoutingTable();

    int getMaxRoutingTableSize();

    int getAidTableSize();

    int getNciVersion();

    void resetDiscoveryTech();

    void setDiscoveryTech(int pollTech, int listenTech);

    void enableVendorNciNotifications(boolean enable);

    void doSetScreenState(int screenState, boolean alwaysPoll);

    Map<String, Integer> dofetchActiveNfceeList();

    int doEnableDebugNtf(byte fieldDetectMode);

    void setPartialInitMode(int mode);

    boolean setDH85Config(boolean status);

    void setNfceePowerAndLinkCtrl(boolean enable);

    void doAbort(String msg);

    boolean isMultiTag();
}
