package com.android.nfc;

import android.app.Application;

/** The NFC process: makes the injector and starts the NFC service. */
public class NfcApplication extends Application {
    public static NfcApplication sNfcApplication;
    static int mMaintenanceUserID = -10000;
    NfcService mNfcService;

    @Override
    public void onCreate() {
        super.onCreate();
        sNfcApplication = this;
        mNfcService = new NfcService(this, new NfcInjector(this));
    }
}
