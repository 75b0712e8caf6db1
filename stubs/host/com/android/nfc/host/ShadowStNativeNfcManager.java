// Host stand-in for the ST JNI library: answers StNativeNfcManager's natives from NfcChip's state, and
// reports the default routes it set after each routing commit, as the library does. Natives not listed
// here answer their type's default.
package com.android.nfc.host;

import com.android.nfc.dhimpl.StNativeNfcManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Every native reads or writes static NfcChip fields, so all instances share one chip state.
 * setUserDefaultRoutesPref only stores its routes, with the AID route moved first. The next
 * commitRouting reports them in that order and counts the commit. routeAid refuses new AIDs once
 * the table holds the NXP shadow's AID_TABLE_SIZE entries.
 */
@Implements(StNativeNfcManager.class)
public class ShadowStNativeNfcManager {
    @RealObject StNativeNfcManager mRealObject;

    @Implementation
    protected boolean initializeNativeStructure() {
        NfcChip.sDeviceHost = mRealObject;
        return true;
    }

    @Implementation
    protected boolean doInitialize() {
        NfcChip.openHal("ST54HalHelper");
        NfcChip.initialized = true;
        return true;
    }

    @Implementation
    protected boolean deinitialize() {
        NfcChip.callHal("halClose");
        NfcChip.initialized = false;
        NfcChip.discoveryEnabled = false;
        return true;
    }

    @Implementation
    protected int getIsoDepMaxTransceiveLength() {
        return 261;
    }

    @Implementation
    protected void doEnableDiscovery(int techMask, boolean enableLowPowerDiscovery,
            boolean enableReaderMode, boolean enableHostRouting, boolean restart) {
        NfcChip.discoveryEnabled = true;
        NfcChip.pollTechMask = techMask;
        NfcChip.hostRouting = enableHostRouting;
    }

    @Implementation
    protected void disableDiscovery() {
        NfcChip.discoveryEnabled = false;
    }

    @Implementation
    protected void doSetScreenState(int screenState, boolean alwaysPoll) {
        NfcChip.screenState = screenState;
    }

    @Implementation
    protected boolean routeAid(byte[] aid, int route, int aidInfo, int power) {
        if (NfcChip.aidTable.size() >= ShadowNxpNativeNfcManager.AID_TABLE_SIZE) {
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
    protected void clearAidTable() {
        NfcChip.aidTable.clear();
    }

    @Implementation
    protected int getAidTableSize() {
        return ShadowNxpNativeNfcManager.AID_TABLE_SIZE;
    }

    @Implementation
    protected void setUserDefaultRoutesPref(int mifareRoute, int isoDepRoute, int felicaRoute,
            int abTechRoute, int scRoute, int aidRoute) {
        int[] routes = {aidRoute, mifareRoute, isoDepRoute, felicaRoute, abTechRoute, scRoute};
        System.arraycopy(routes, 0, NfcChip.defaultRoutes, 0, routes.length);
    }

    @Implementation
    protected int commitRouting() {
        NfcChip.commits++;
        int[] r = NfcChip.defaultRoutes;
        NfcChip.report("notifyDefaultRoutesSet", r[0], r[1], r[2], r[3], r[4], r[5]);
        return 0;
    }

    @Implementation
    protected boolean doSetMuteTech(boolean muteA, boolean muteB, boolean muteF,
            boolean isCommitNeeded) {
        NfcChip.mutedTechs[0] = muteA;
        NfcChip.mutedTechs[1] = muteB;
        NfcChip.mutedTechs[2] = muteF;
        return true;
    }

    @Implementation
    protected boolean setFeature(String feature, boolean value) {
        NfcChip.features.put(feature, value);
        return true;
    }
}
