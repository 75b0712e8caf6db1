/*
 * Exposes vendor-specific NFC controller operations as a binder stub. The constructor builds the
 * config, DTA and power-mode helpers. It reads the peer-to-peer receive flag once from the
 * config's listen mask, then puts the controller in the screen-on power mode. The routing, pipe
 * and gate calls first pass the caller's package to the service's NFCEE admin check, then go to
 * native methods.
 */
package com.android.nfc.broadcom;

import android.app.KeyguardManager;
import android.nfc.INfcAdapterBrcmExtras;
import android.os.RemoteException;
import android.util.Log;

import com.android.nfc.NfcService;

//
// Native Interface to NFC controller for a specific vendor
//
public class NativeNfcBrcmExtras extends INfcAdapterBrcmExtras.Stub {

    private final String TAG = "NativeNfcBrcmExtras";

    NfcService mService = null;

    /**
     * Set only in the constructor, so later changes to the listen mask are not reflected here.
     */
    boolean mIsP2pReceiveEnabled;

    /**
     * Compares two fixed literals, so the value is decided at compile time and is false as
     * written.
     */
    public static final boolean isEnabled = "NXP_PN544".equals("BCM2079x");

    public NativeNfcBrcmExtras(NfcService service,
            KeyguardManager keyguardManager) {
        mService = service;
        Log.i(TAG, "NativeNfcBrcmExtras");
        mConfigBrcmService = new NativeNfcBrcmConfig(service);
        // Must follow the creation of the config helper on the line above, because it reads the
        // listen mask from that helper.
        mIsP2pReceiveEnabled = !mConfigBrcmService.isP2pListenMaskZero();
        Log.i(TAG, "mIsP2pReceiveEnabled = " + mIsP2pReceiveEnabled);
        mNfcAdapterDtaService = new NativeNfcAdapterDta(service);
        mPowerModeBrcmService = new NativeNfcBrcmPowerMode(
                service, keyguardManager);
        // Starts in the screen-on mode; later mode changes arrive through setPowerMode.
        mPowerModeBrcmService.setPowerMode("android.intent.action.SCREEN_ON");
    }

    public boolean IsP2pReceiveEnabled() {
        return mIsP2pReceiveEnabled;
    }

    public boolean setPowerMode(String state) {
        return mPowerModeBrcmService.setPowerMode(state);
    }

    public String getAidRoutes(String pkg) throws RemoteException {
        Log.i("NfcService", "NfcAdapterBrcmExtrasService; getAidRoutes");
        // The admin check runs before the native call; the other routing, pipe and gate methods
        // keep the same order.
        mService.enforceNfceeAdminPerm(pkg);
        return doGetAidRoutes();
    }

    public boolean setAidRoutes(String pkg, String xmlRouteData)
            throws RemoteException {
        Log.i("NfcService", "NfcAdapterBrcmExtrasService; setAidRoutes");
        mService.enforceNfceeAdminPerm(pkg);
        return doSetAidRoutes(xmlRouteData);
    }

    public boolean setNextStaticPipeToUse(String pkg, int seID, int pipeNum)
            throws RemoteException {
        Log.i("NfcService", "NfcAdapterBrcmExtrasService; setNextPipeToUse");
        mService.enforceNfceeAdminPerm(pkg);
        return doSetNextPipeToUse(seID, pipeNum);
    }

    public boolean setNextGateToUse(String pkg, int seID, int gateNum)
            throws RemoteException {
        Log.i("NfcService", "NfcAdapterBrcmExtrasService; setNextGateToUse");
        mService.enforceNfceeAdminPerm(pkg);
        return doSetNextGateToUse(seID, gateNum);
    }

    public NativeNfcBrcmConfig mConfigBrcmService;

    public NativeNfcAdapterDta mNfcAdapterDtaService;

    public NativeNfcBrcmPowerMode mPowerModeBrcmService;

    // Native methods
    private native String doGetAidRoutes();

    /**
     * Takes the routes as XML text, and its boolean result is passed straight back to the caller
     * of setAidRoutes.
     */
    private native boolean doSetAidRoutes(String xmlRouteData);

    private native boolean doSetNextPipeToUse(int seID, int pipeNum);

    private native boolean doSetNextGateToUse(int seID, int gateNum);
}
