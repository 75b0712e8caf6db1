// Host stand-in: connects the framework's android.nfc.NfcAdapter to this process's NfcService, as the
// "nfc" binder does on a device (Robolectric's own NfcAdapter shadow keeps a state of its own).
package com.android.nfc.host;

import android.nfc.NfcAdapter;

import com.android.nfc.NfcService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

@Implements(NfcAdapter.class)
public class ShadowFrameworkNfcAdapter extends ShadowNfcAdapter {

    @Implementation
    protected int getAdapterState() {
        NfcService service = NfcService.getInstance();
        return service == null ? NfcAdapter.STATE_OFF : service.getState();
    }

    @Override
    @Implementation
    protected boolean isEnabled() {
        return getAdapterState() == NfcAdapter.STATE_ON;
    }

    @Override
    @Implementation
    protected boolean enable() {
        return NfcService.getInstance().enable();
    }

    @Override
    @Implementation
    protected boolean disable() {
        return NfcService.getInstance().disable(true);
    }
}
