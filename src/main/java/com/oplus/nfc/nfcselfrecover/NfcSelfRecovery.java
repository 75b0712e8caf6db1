/*
 * Checks whether the stored listen technology mask equals 1 and, unless the Settings.Global card
 * type is one of two excluded values, writes LISTEN_MASK_AF_VALUE to the chip and records an
 * abnormal event.
 */
package com.oplus.nfc.nfcselfrecover;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcChipDeviceImpl;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.records.NfcTapToShareRecorder;

public class NfcSelfRecovery {
    private static final String TAG = "NfcSelfRecovery";
    private static final int LISTEN_MASK_AF_VALUE = 0x05;
    private final Context mContext;

    public NfcSelfRecovery() {
        mContext = OplusNfcInjector.getInstance().getContext();
    }

    public void listenMaskRecover() {
        ContentResolver cr = mContext.getContentResolver();
        String cardType = Settings.Global.getString(cr, "cardType");
        int mask = OplusNfcInjector.getVendorNfcService().loadListenTechMask();
        // the listen mask is not recovered for the "cupcard" and "eidcard" card types
        if ((mask == 1) && !"cupcard".equals(cardType) && !"eidcard".equals(cardType)) {
            Log.e(TAG, "only TypeF, enable ABFListen." + "cardType = " + cardType);
            NfcChipDeviceImpl.getInstance().setListenTechMask(LISTEN_MASK_AF_VALUE);
            //tap to share Abnormal Event
            NfcTapToShareRecorder.getInstance().upLoadListenTechMaskAbnormalEvent();
        }
    }
}
