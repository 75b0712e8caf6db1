package com.android.nfc.tms;

import android.content.Context;
import android.os.IBinder;

import com.android.nfc.NfcService;
import com.android.nfc.dhimpl.NxpNativeNfcManager;
import com.android.nfc.nxp.NxpNfcService;
import com.oplus.nfc.diagnose.Log;
import com.tms.nfc.ITmsNfcAdapter;

/**
 * The vendor service of the TMS chip (chip 14). Its JNI library takes the same calls as the NXP
 * one, so it runs on the NXP service and adds the TMS field-detect modes and vendor interface.
 */
public class TmsNfcService extends NxpNfcService {
    private static final String TAG = "TmsNfcService";
    private static final String VENDOR_NAME = "tms";
    private final TmsNfcAdapterService mTmsNfcAdapter = new TmsNfcAdapterService();
    private boolean mTmsFieldDetectEnabled;

    public TmsNfcService(Context context, NfcService nfcService) {
        super(context, nfcService);
    }

    @Override
    public String getVendorName() {
        return VENDOR_NAME;
    }

    @Override
    public IBinder getNfcAdapterVendorInterface() {
        return mTmsNfcAdapter;
    }

    @Override
    public boolean startTmsExtendedFieldDetectMode(int detectionTimeout) {
        return NxpNativeNfcManager.getInstance().startExtendedFieldDetectMode(detectionTimeout) == 0;
    }

    @Override
    public boolean stopTmsExtendedFieldDetectMode() {
        return NxpNativeNfcManager.getInstance().stopExtendedFieldDetectMode() == 0;
    }

    /** The private mode is the STR window of tap to share; its state is what isTMSFieldDetectEnabled tells. */
    @Override
    public boolean startTmsPrivateExtendedFieldDetectMode(int detectionTimeout) {
        mTmsFieldDetectEnabled = startTmsExtendedFieldDetectMode(detectionTimeout);
        Log.d(TAG, "startTmsPrivateExtendedFieldDetectMode: " + mTmsFieldDetectEnabled);
        return mTmsFieldDetectEnabled;
    }

    @Override
    public boolean stopTmsPrivateExtendedFieldDetectMode() {
        mTmsFieldDetectEnabled = false;
        return stopTmsExtendedFieldDetectMode();
    }

    final class TmsNfcAdapterService extends ITmsNfcAdapter.Stub {
        @Override
        public boolean isFieldDetectEnabled() {
            return NxpNativeNfcManager.getInstance().isFieldDetectEnabled();
        }

        @Override
        public boolean isTMSFieldDetectEnabled() {
            return mTmsFieldDetectEnabled;
        }

        @Override
        public int startExtendedFieldDetectMode(int detectionTimeout) {
            return NxpNativeNfcManager.getInstance().startExtendedFieldDetectMode(detectionTimeout);
        }

        @Override
        public int stopExtendedFieldDetectMode() {
            return NxpNativeNfcManager.getInstance().stopExtendedFieldDetectMode();
        }
    }
}
