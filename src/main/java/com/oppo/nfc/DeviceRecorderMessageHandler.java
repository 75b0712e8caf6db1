/*
 * Runs on the looper it is given; for each MSG_INSTALLAPP message carrying a package name in obj,
 * it asks the factory whether that package needs reporting and reports it if so.
 */
package com.oppo.nfc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class DeviceRecorderMessageHandler extends Handler {

	private static final String TAG = "NfcRecorderFactory";
	/**
	 * Must equal NfcRecorderFactory's MSG_INSTALLAPP, which its receiver puts in msg.what.
	 */
	private static final int MSG_INSTALLAPP = 1;
	
	final NfcRecorderFactory factory;
	
    DeviceRecorderMessageHandler(NfcRecorderFactory mNfcRecorderFactory, Looper looper) {
        super(looper);
	 factory = mNfcRecorderFactory;
    }

    @Override
    public void handleMessage(Message msg) {
		if(NfcRecorderFactory.DBG) Log.d(TAG, "handle message, msg = " + msg.what);
		switch(msg.what) {
			case MSG_INSTALLAPP:
				final String appName = (String) msg.obj;
				if (factory.checkNfcAppNeedUpload(appName))
				    factory.nfcAppListUpload(appName);
				
				break;
			default:

				break;
	    }
    }
}
