/*
 * Implements DeviceHost with methods that do no work: void methods have empty bodies and the rest
 * return fixed values, mostly the shared static constants below. No method reads its arguments or
 * changes any state, so calls may come in any order and each result is the same on every call. The
 * array getters hand out the same static instances each time, so a caller that writes into a
 * returned array changes what later callers receive.
 */
package com.android.nfc;

public class DeviceHostImplement implements DeviceHost {
    private Object FAKE_OBJECT = new Object();
    /**
     * Returned by every int-returning method except getAidTableSize, so version, size, timeout and
     * test queries all read as -999.
     */
    private static final int DEFALUT_INT = -999;
    /**
     * Returned by every boolean method except setDefaultAidRoute, SetFilterTag and SetScreenState,
     * which return false, so almost every operation reports success.
     */
    private static final boolean DEFALUT_BOOLEAN = true;
    /**
     * Returned unchanged by both getName and dump.
     */
    private static final String DEFALUT_STRING = "String";
    /**
     * One element left at Java's default of 0, so doGetSecureElementList reports a single entry
     * whose value is 0.
     */
    private static final int[] DEFALUT_ARRAY = new int[1];
    /**
     * 1024 zero bytes shared by transceiveAuthData, startCoverAuth, TransceiveLedCover and
     * StartLedCover; package-private, so other classes in this package can read or overwrite the
     * same buffer.
     */
    static final byte[] DEFAULT_BYTEARRARY = new byte[1024];
    /**
     * Ten rows of ten zero bytes, so getWipeApdus yields ten 10-byte arrays whose contents are all
     * zero.
     */
    static final byte[][] DEFAULT_BYTEARRARY_MULTI = new byte[10][10];

    @Override
    public void setSeListener(SecureElementListener seListener) {

    }

    @Override
    public void checkFirmware() {

    }

    @Override
    public boolean checkFirmware(boolean dummy) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean initialize() {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean deinitialize() {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public String getName() {
        return DEFALUT_STRING;
    }

    @Override
    public void enableDiscovery(NfcDiscoveryParameters params, boolean restart) {

    }

    @Override
    public void disableDiscovery() {

    }

    @Override
    public void enableRoutingToHost() {

    }

    @Override
    public void disableRoutingToHost() {

    }

    @Override
    public void doConfigureDesfireRoute(int mTechConfig) {

    }

    @Override
    public boolean setDefaultAidRoute(int route) {
        return false;
    }

    @Override
    public void clearRouting() {

    }

    @Override
    public void startPRBSTest(int mTech, int mBitrate) {

    }

    @Override
    public void stopPRBSTest() {

    }

    @Override
    public boolean SetFilterTag(int FilterTag) {
        return false;
    }

    @Override
    public byte[][] getWipeApdus() {
        return DEFAULT_BYTEARRARY_MULTI;
    }

    @Override
    public boolean SetScreenState(boolean ScreenOnOffFlag) {
        return false;
    }

    @Override
    public int swpTest() {
        return DEFALUT_INT;
    }

    @Override
    public boolean sendRawFrame(byte[] data) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean reRouteAid(byte[] aid, int route, boolean isStopDiscovery, boolean isStartDiscovery) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean onPpseRouted(int mPpseRoute) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public void setDefaultRouteDestinations(int defaultIsoDepRoute, int defaultOffHostRoute) {

    }

    @Override
    public void setStaticRouteByTech(int tech_mask, boolean screenOn, boolean screenOff, boolean screenLock, int route, boolean switchOn, boolean switchOff, boolean batteryOff) {

    }

    @Override
    public void setStaticRouteByProto(int proto_mask, boolean screenOn, boolean screenOff, boolean screenLock, int route, boolean switchOn, boolean switchOff, boolean batteryOff) {

    }

    @Override
    public void setHceOffHostAidRoute(byte[] aid, boolean screenOn, boolean screenOff, boolean screenLock, int route, boolean switchOn, boolean switchOff, boolean batteryOff) {

    }

    @Override
    public void removeHceOffHostAidRoute(byte[] aid) {

    }

    @Override
    public boolean unrouteAid(byte[] aid) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean commitRouting() {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean routeAid(byte[] aid, int route, int aidInfo) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean routeAid(byte[] aid, int route, int aidInfo, boolean supportPrefix) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean clearAidTable() {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean setDefaultRoute(int defaultRouteLoc, int defaultProto, int defaultTech) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public int getAidTableSize() {
        return 150;
    }

    @Override
    public int getRemainingAidTableSize() {
        return DEFALUT_INT;
    }

    @Override
    public int GetDefaultSE() {
        return DEFALUT_INT;
    }

    @Override
    public void doPrbsOn(int mTech, int mRate) {

    }

    @Override
    public void doPrbsOff() {

    }

    @Override
    public int SWPSelfTest(int type) {
        return DEFALUT_INT;
    }

    @Override
    public int getFWVersion() {
        return DEFALUT_INT;
    }

    @Override
    public int doGetSecureElementTechList() {
        return DEFALUT_INT;
    }

    @Override
    public void doSetSecureElementListenTechMask(int tech_mask) {

    }

    @Override
    public void doSetListenTechMask(int tech) {

    }

    @Override
    public void doSetSEPowerOffState(int seID, boolean enable) {

    }

    @Override
    public void setDefaultTechRoute(int seID, int tech_switchon, int tech_switchoff) {

    }

    @Override
    public void setDefaultProtoRoute(int seID, int proto_switchon, int proto_switchoff) {

    }

    @Override
    public void doSelectSecureElement(int seID) {

    }

    @Override
    public void doDeselectSecureElement(int seID) {

    }

    @Override
    public int getChipVer() {
        return DEFALUT_INT;
    }

    @Override
    public int[] doGetSecureElementList() {
        return DEFALUT_ARRAY;
    }

    @Override
    public void doSetScreenOrPowerState(int state) {

    }

    @Override
    public void doEnablep2p(boolean enable) {

    }

    @Override
    public boolean setRoutingEntry(int type, int value, int route, int power) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean clearRoutingEntry(int type) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public int getGenericEseId(short handle) {
        return DEFALUT_INT;
    }

    @Override
    public short getEseHandleFromGenericId(int eseId) {
        return -1;
    }

    @Override
    public LlcpConnectionlessSocket createLlcpConnectionlessSocket(int nSap, String sn) throws LlcpException {
        return null;
    }

    @Override
    public LlcpServerSocket createLlcpServerSocket(int nSap, String sn, int miu, int rw, int linearBufferLength) throws LlcpException {
        return null;
    }

    @Override
    public LlcpSocket createLlcpSocket(int sap, int miu, int rw, int linearBufferLength) throws LlcpException {
        return null;
    }

    @Override
    public boolean doCheckLlcp() {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean doActivateLlcp() {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public void resetTimeouts() {

    }

    @Override
    public boolean setTimeout(int tech, int timeout) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public int getTimeout(int tech) {
        return DEFALUT_INT;
    }

    @Override
    public void doAbort() {

    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return DEFALUT_INT;
    }

    @Override
    public void setP2pInitiatorModes(int modes) {

    }

    @Override
    public void setP2pTargetModes(int modes) {

    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public int getDefaultLlcpMiu() {
        return DEFALUT_INT;
    }

    @Override
    public int getDefaultLlcpRwSize() {
        return DEFALUT_INT;
    }

    @Override
    public String dump() {
        return DEFALUT_STRING;
    }

    @Override
    public boolean enableScreenOffSuspend() {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean disableScreenOffSuspend() {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public int getRoutingTableFreeSpace() {
        return DEFALUT_INT;
    }

    @Override
    public void setColdBootFlag(boolean coldbootflag) {

    }

    @Override
    public boolean setPowerMode(int powerMode) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean doTestSwp() {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public byte[] transceiveAuthData(byte[] data) {
        return DEFAULT_BYTEARRARY;
    }

    @Override
    public int doGetSeSupportedTech() {
        return DEFALUT_INT;
    }

    @Override
    public byte[] startCoverAuth() {
        return DEFAULT_BYTEARRARY;
    }

    @Override
    public boolean stopCoverAuth() {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public byte[] TransceiveLedCover(byte[] data){
        return DEFAULT_BYTEARRARY;
    }

    @Override
    public byte[] StartLedCover() {
        return DEFAULT_BYTEARRARY;
    }

    @Override
    public boolean StopLedCover() {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean SLSI_mPOSGetInfo(boolean start){
        return DEFALUT_BOOLEAN;
    };

    @Override
    public boolean SLSI_mPOSDedicatedMode(boolean start) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean SLSI_mPOSSelectUiccHost(boolean start) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean SLSI_mPOSConfigforTest(int ntestmode) {
        return DEFALUT_BOOLEAN;
    }

    @Override
    public boolean SLSI_GCFReaderModeTest(boolean start) {
        return DEFALUT_BOOLEAN;
    }
}
