/*
 * Creates the pieces NfcService is built from and keeps them in one process-wide instance.
 * NfcApplication constructs it with the application context; a second construction throws
 * IllegalStateException, so getInstance returns the first one, or null before any exists. The card
 * emulation manager is made on its first request and reused after that.
 */
package com.android.nfc;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.se.omapi.ISecureElementService;

import com.android.nfc.cardemulation.CardEmulationManager;

/** Makes and hands out what the NFC service is built from. */
public class NfcInjector {
    static final String SECURE_ELEMENT_SERVICE = "secure_element";
    private static NfcInjector sInstance;
    private final Context mContext;
    private final KeyguardManager mKeyguardManager;
    private CardEmulationManager mCardEmulationManager;

    public NfcInjector(Context context) {
        if (sInstance != null) {
            throw new IllegalStateException("Nfc injector instance not null");
        }
        sInstance = this;
        mContext = context;
        mKeyguardManager = context.getSystemService(KeyguardManager.class);
    }

    public static NfcInjector getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public CardEmulationManager getCardEmulationManager() {
        if (mCardEmulationManager == null) {
            mCardEmulationManager = new CardEmulationManager(mContext);
        }
        return mCardEmulationManager;
    }

    public boolean isDeviceLocked() {
        return mKeyguardManager.isDeviceLocked();
    }

    /** Binds the secure-element service, which NfcService asks which apps may see transactions. */
    public void connectToSeService() throws RemoteException {
        IBinder binder = ServiceManager.getService(SECURE_ELEMENT_SERVICE);
        // With no registered service, the method returns and mSEService keeps whatever value it
        // had.
        if (binder == null) {
            return;
        }
        ISecureElementService service = ISecureElementService.Stub.asInterface(binder);
        // When the secure-element process dies, this death callback sets NfcService's mSEService
        // back to null, so code reading it must expect null.
        binder.linkToDeath(() -> NfcService.getInstance().mSEService = null, 0);
        NfcService.getInstance().mSEService = service;
    }
}
