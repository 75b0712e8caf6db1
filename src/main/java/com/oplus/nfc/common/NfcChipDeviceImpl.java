/*
 * Forwards NFC controller configuration requests (RF config, forced SAK, listen and polling tech
 * masks, Type A HCE identity, field-detect modes, screen state, discovery parameters, raw data
 * sends and T3T identifier registration) to one of two services. Each public method wraps a single
 * service call in a lambda and hands it to the injector's NFC thread runner, together with false
 * and a tag of the form "NfcChipDeviceImpl#method". Most calls go to the vendor service; sendData
 * and the two T3T methods go to NfcService. Both service references are read once, when the single
 * shared instance is first built through getInstance.
 */
package com.oplus.nfc.common;

import com.android.nfc.NfcDiscoveryParameters;
import com.android.nfc.NfcService;
import com.android.nfc.VendorNfcService;
import com.oplus.nfc.OplusNfcInjector;

public class NfcChipDeviceImpl {

    private static final String TAG = "NfcChipDeviceImpl";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile NfcChipDeviceImpl sInstance;
    /**
     * Set once in the constructor, so every later call uses the service that existed when the
     * singleton was first created.
     */
    private VendorNfcService mVendorNfcService;
    private NfcService mNfcService;

    /**
     * Double-checked locking: the lock is taken only while sInstance is still null, and the second
     * check stops two racing threads from each building an instance.
     */
    public static NfcChipDeviceImpl getInstance() {
        if (sInstance == null) {
            synchronized (NfcChipDeviceImpl.class) {
                if (sInstance == null) {
                    sInstance = new NfcChipDeviceImpl();
                }
            }
        }
        return sInstance;
    }

    /**
     * The injector's getInstance is called first and its result discarded, before the static
     * getter is read for the vendor service.
     */
    private NfcChipDeviceImpl() {
        OplusNfcInjector.getInstance();
        mVendorNfcService = OplusNfcInjector.getVendorNfcService();
        mNfcService = NfcService.getInstance();
    }

    /**
     * Every boolean method follows this shape: the service call runs inside the runner, and the
     * runner's return value is cast to boolean as the result.
     */
    public boolean setRfConfig(String param) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.setRfConfig(param); }, false, TAG + "#setRfConfig");
    }

    public boolean setForceSAK(boolean enable, int value) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.setForceSAK(enable, value); }, false, TAG + "#setForceSAK");
    }

    public boolean setListenTechMask(int param) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.setListenTechMask(param); }, false, TAG + "#setListenTechMask");
    }
    public boolean doSetHceTypeAConfig(boolean enable, byte[] atqa, byte[] sak, byte[] uid) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.doSetHceTypeAConfig(enable, atqa, sak, uid); }, false, TAG + "#doSetHceTypeAConfig");
    }

    public boolean setPollingTechMask(int techMask) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.setPollingTechMask(techMask); }, false, TAG + "#setPollingTechMask");
    }

    /**
     * Unlike the vendor calls around it, this sends the bytes through NfcService.
     */
    public boolean sendData(byte[] data) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mNfcService.sendData(data); }, false, TAG + "#sendData");
    }

    /**
     * The runner's return value is discarded, so the caller gets no signal of whether registration
     * succeeded.
     */
    public void registerT3tIdentifierWithBlocking(String systemCode, String nfcid2, String t3tPmm) {
        OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> mNfcService.registerT3tIdentifierWithBlocking(systemCode, nfcid2, t3tPmm), false, TAG + "#registerT3tIdentifierWithBlocking");
    }

    /**
     * Mirrors registerT3tIdentifierWithBlocking with the same three strings, and likewise returns
     * nothing.
     */
    public void deregisterT3tIdentifierWithBlocking(String systemCode, String nfcid2, String t3tPmm) {
        OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> mNfcService.deregisterT3tIdentifierWithBlocking(systemCode, nfcid2, t3tPmm), false, TAG + "#deregisterT3tIdentifierWithBlocking");
    }

    public boolean doSetDHAtqaSakUid(boolean enable, byte[] atqa, byte[] sak, byte[] uid) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.doSetDHAtqaSakUid(enable, atqa, sak, uid); }, false, TAG + "#doSetDHAtqaSakUid");
    }

    public boolean doSetDH85Config(boolean enable) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.doSetDH85Config(enable); }, false, TAG + "#doSetDH85Config");
    }

    /**
     * Start and stop calls come in pairs for the Nxp, Tms and Tms private variants; each stop
     * method takes no mode argument.
     */
    public boolean startNxpExtendedFieldDetectMode(int mode) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.startNxpExtendedFieldDetectMode(mode); }, false, TAG + "#startNxpExtendedFieldDetectMode");
    }

    public boolean stopNxpExtendedFieldDetectMode() {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.stopNxpExtendedFieldDetectMode(); }, false, TAG + "#stopNxpExtendedFieldDetectMode");
    }

    public boolean startTmsExtendedFieldDetectMode(int mode) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.startTmsExtendedFieldDetectMode(mode); }, false, TAG + "#startTmsExtendedFieldDetectMode");
    }

    public boolean stopTmsExtendedFieldDetectMode() {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.stopTmsExtendedFieldDetectMode(); }, false, TAG + "#stopTmsExtendedFieldDetectMode");
    }

    public boolean startTmsPrivateExtendedFieldDetectMode(int mode) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.startTmsPrivateExtendedFieldDetectMode(mode); }, false, TAG + "#startTmsPrivateExtendedFieldDetectMode");
    }

    public boolean stopTmsPrivateExtendedFieldDetectMode() {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.stopTmsPrivateExtendedFieldDetectMode(); }, false, TAG + "#stopTmsPrivateExtendedFieldDetectMode");
    }

    public boolean setNfcScreenState(int cmd, boolean enable) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.setNfcScreenState(cmd, enable); }, false, TAG + "#setNfcScreenState");
    }

    /**
     * The enable flag is passed to the vendor service unchanged along with the discovery
     * parameters object.
     */
    public boolean setDiscoveryParameter(NfcDiscoveryParameters params, boolean enable) {
        return (boolean) OplusNfcInjector.getInstance().getNfcThreadRunner()
                .call(() -> { return mVendorNfcService.setDiscoveryParameter(params, enable); }, false, TAG + "#setDiscoveryParameter");
    }

}
