// Host stand-in for the NXP (and TMS) JNI library: answers NxpNativeNfcManager's natives from NfcChip's
// state. Natives not listed here answer their type's default.
package com.android.nfc.host;

import android.os.SystemProperties;

import com.android.nfc.NfcChipManager;
import com.android.nfc.dhimpl.NxpNativeNfcManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(NxpNativeNfcManager.class)
public class ShadowNxpNativeNfcManager {
    static final int AID_TABLE_SIZE = 64;
    @RealObject NxpNativeNfcManager mRealObject;

    @Implementation
    protected boolean initializeNativeStructure() {
        NfcChip.sDeviceHost = mRealObject;
        return true;
    }

    @Implementation
    protected boolean doInitialize() {
        NfcChip.openHal(NfcChipManager.isTmsChip() ? "THN31HalHelper"
                : NfcChipManager.isNxpPN55XChip() ? "NQ330HalHelper" : "SN100HalHelper");
        NfcChip.initialized = true;
        SystemProperties.set("nfc.initialized", "true");
        return true;
    }

    @Implementation
    protected boolean doDeinitialize() {
        NfcChip.callHal("halClose");
        NfcChip.initialized = false;
        SystemProperties.set("nfc.initialized", "false");
        NfcChip.discoveryEnabled = false;
        NfcChip.rfLogConf = 0;
        return true;
    }

    @Implementation
    protected boolean doDownload() {
        // No firmware download takes place here, while the real library runs one and reports its
        // outcome.
        return true;
    }

    @Implementation
    protected int getNciVersion() {
        // A fixed value here, where the real library reports the NCI version negotiated with the
        // controller.
        return 0x20;
    }

    @Implementation
    protected int getIsoDepMaxTransceiveLength() {
        return 261;
    }

    @Implementation
    protected void doEnableDiscovery(int techMask, boolean enableLowPowerPolling, boolean enableReaderMode,
            boolean enableHostRouting, boolean enableP2p, boolean restart) {
        NfcChip.discoveryEnabled = true;
        NfcChip.pollTechMask = techMask;
        NfcChip.hostRouting = enableHostRouting;
    }

    @Implementation
    protected void disableDiscovery() {
        NfcChip.discoveryEnabled = false;
    }

    @Implementation
    protected boolean doSetEseListenTechMask(int mask, int action) {
        NfcChip.listenTechMask = mask;
        return true;
    }

    @Implementation
    protected void doSetScreenState(int screenState, boolean isColdBoot) {
        NfcChip.screenState = screenState;
    }

    /**
     * aidInfo and power are ignored here, while the real library passes both to the controller's
     * routing table; an AID already in the table is overwritten, so it takes no second slot.
     */
    @Implementation
    protected boolean routeAid(byte[] aid, int route, int aidInfo, int power) {
        if (NfcChip.aidTable.size() >= AID_TABLE_SIZE) {
            return false;
        }
        NfcChip.aidTable.put(NfcChip.hex(aid), route);
        return true;
    }

    @Implementation
    protected boolean unrouteAid(byte[] aid) {
        return NfcChip.aidTable.remove(NfcChip.hex(aid)) != null;
    }

    @Implementation
    protected boolean doSetRoutingEntry(int type, int value, int route, int power) {
        NfcChip.routingEntries.removeIf(e -> e[0] == type && e[1] == value);
        NfcChip.routingEntries.add(new int[] {type, value, route, power});
        return true;
    }

    @Implementation
    protected void clearRoutingEntry(int type) {
        if (type == 0x01) {
            NfcChip.aidTable.clear();
        }
        NfcChip.routingEntries.removeIf(e -> e[0] == type);
    }

    @Implementation
    protected void setEmptyAidRoute(int route) {
        NfcChip.emptyAidRoute = route;
    }

    @Implementation
    protected boolean setHceTypeAConfig(boolean listenA, byte[] atqa, byte[] sak, byte[] uid) {
        NfcChip.hceTypeA = listenA && atqa != null && sak != null && uid != null
                ? new String[] {NfcChip.hex(atqa), NfcChip.hex(sak), NfcChip.hex(uid)} : null;
        return true;
    }

    @Implementation
    protected boolean setDH85Config(boolean status) {
        NfcChip.dh85Config = status;
        return true;
    }

    @Implementation
    protected boolean setForceSAK(boolean enable, int sak) {
        NfcChip.forcedSak = enable ? sak : -1;
        return true;
    }

    @Implementation
    protected int commitRouting() {
        NfcChip.commits++;
        NfcChip.committedAidTable.clear();
        NfcChip.committedAidTable.putAll(NfcChip.aidTable);
        return 0;
    }

    @Implementation
    protected int getAidTableSize() {
        return AID_TABLE_SIZE;
    }

    @Implementation
    protected int getRemainingAidTableSize() {
        return AID_TABLE_SIZE - NfcChip.aidTable.size();
    }

    @Implementation
    protected int[] doGetActiveSecureElementList() {
        return NfcChip.secureElements.clone();
    }

    @Implementation
    protected boolean nativeSetFeature(String key, boolean value) {
        NfcChip.features.put(key, value);
        return true;
    }

    @Implementation
    protected int setRfLogConfig(int enable) {
        NfcChip.rfLogConf = enable;
        return 0;
    }

    @Implementation
    protected boolean sendRawFrame(byte[] data) {
        NfcChip.callHal("halWrite", (Object) data);
        NfcChip.sentFrames.add(data);
        return true;
    }

    @Implementation
    protected boolean isFieldDetectEnabled() {
        return NfcChip.fieldDetectTimeout > 0;
    }
}
