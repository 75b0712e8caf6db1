package com.android.nfc.st;

import com.android.nfc.DeviceHost;
import com.android.nfc.vendor.VendorDeviceHost;

/**
 * The ST controller's calls beyond the vendor device host.
 */
public interface StDeviceHost extends VendorDeviceHost {

    /**
     * The ST library's events beyond the vendor ones.
     */
    interface StDeviceHostListener extends VendorDeviceHost.VendorDeviceHostListener {
        /**
         * A reader selected an application of a secure element; protocol is the RF protocol of
         * that selection.
         */
        void onNotifyHciEvent(int evtSrc, int protocol);

        /**
         * The routes the library actually set after a routing update.
         */
        void onDefaultRoutesSet(int aidRoute, int mifareRoute, int isoDepRoute, int felicaRoute,
                int abTechRoute, int scRoute);

        void onESEUnrecoverableError();

        void onStLogData(int option, byte[][] data);

        void onActionNtfReceived(int handle, byte[] infoByte);
    }

    interface StTagEndpoint extends DeviceHost.TagEndpoint {
        void stopPresenceChecking(boolean waitForExit);
    }

    /**
     * Routes everything to the given NFCEE until stopforceRouting().
     */
    void forceRouting(int nfceeId);

    void stopforceRouting();

    boolean doSetMuteTech(boolean muteA, boolean muteB, boolean muteF, boolean isCommitNeeded);

    boolean setObserverMode(boolean enable);

    void enableStLog(boolean enable);

    boolean rotateRfParameters(boolean reset);

    boolean setSEFelicaCardEnabled(boolean enable);

    void enableActionNtf(boolean enable);

    void clearAidTable();

    void NfceeDiscover();

    void enableSkipMifareInterface(boolean enable);

    void setUserDefaultRoutesPref(int mifareRoute, int isoDepRoute, int felicaRoute,
            int abTechRoute, int scRoute, int aidRoute);
}
