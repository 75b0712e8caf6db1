// Host stand-in for the NXP JNI library's tag natives, and the ST library's (StNativeNfcTag, answered
// alike): answers NxpNativeNfcTag's natives from the tag the run made the chip report (NfcChip.FieldTag):
// connect and presence checks while it is in the field, its answers to commands, its NDEF message.
// Natives not listed here answer their type's default.
package com.android.nfc.host;

import com.android.nfc.dhimpl.NxpNativeNfcTag;
import com.android.nfc.dhimpl.StNativeNfcTag;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(NxpNativeNfcTag.class)
public class ShadowNxpNativeNfcTag {
    static final int NDEF_MODE_READ_ONLY = 1;
    static final int NDEF_MODE_READ_WRITE = 2;
    @RealObject NxpNativeNfcTag mRealObject;

    private NfcChip.FieldTag tag() {
        return NfcChip.fieldTag(mRealObject);
    }

    @Implementation
    protected boolean doConnect(int handle) {
        return tag().present;
    }

    @Implementation
    protected boolean doReconnect() {
        return tag().present;
    }

    @Implementation
    protected boolean doDisconnect() {
        return true;
    }

    @Implementation
    protected byte[] doTransceive(byte[] data, boolean raw, int[] returnCode) {
        NfcChip.FieldTag tag = tag();
        byte[] response = tag.present ? tag.responses.get(NfcChip.hex(data)) : null;
        returnCode[0] = response != null ? 0 : 1;
        return response;
    }

    @Implementation
    protected boolean doCheckNdef(int[] ndefinfo) {
        NfcChip.FieldTag tag = tag();
        if (!tag.present || tag.ndef == null) {
            return false;
        }
        ndefinfo[0] = tag.ndefMaxLength;
        ndefinfo[1] = tag.readOnly ? NDEF_MODE_READ_ONLY : NDEF_MODE_READ_WRITE;
        return true;
    }

    @Implementation
    protected byte[] doRead() {
        NfcChip.FieldTag tag = tag();
        return tag.present ? tag.ndef : null;
    }

    @Implementation
    protected boolean doWrite(byte[] data) {
        NfcChip.FieldTag tag = tag();
        if (!tag.present || tag.ndef == null || tag.readOnly || data.length > tag.ndefMaxLength) {
            return false;
        }
        tag.ndef = data;
        return true;
    }

    @Implementation
    protected boolean doMakeReadOnly() {
        NfcChip.FieldTag tag = tag();
        if (!tag.present || tag.ndef == null) {
            return false;
        }
        tag.readOnly = true;
        return true;
    }

    @Implementation
    protected boolean doPresenceCheck() {
        return tag().present;
    }

    /**
     * StNativeNfcTag declares the natives again (the ST library's): each answers as the NXP tag's, declared
     * here as Robolectric takes a shadow's methods only from the shadow class itself.
     */
    @Implements(StNativeNfcTag.class)
    public static class ShadowStNativeNfcTag extends ShadowNxpNativeNfcTag {
        @Implementation
        protected boolean doConnect(int handle) {
            return super.doConnect(handle);
        }

        @Implementation
        protected boolean doReconnect() {
            return super.doReconnect();
        }

        @Implementation
        protected boolean doDisconnect() {
            return super.doDisconnect();
        }

        @Implementation
        protected byte[] doTransceive(byte[] data, boolean raw, int[] returnCode) {
            return super.doTransceive(data, raw, returnCode);
        }

        @Implementation
        protected boolean doCheckNdef(int[] ndefinfo) {
            return super.doCheckNdef(ndefinfo);
        }

        @Implementation
        protected byte[] doRead() {
            return super.doRead();
        }

        @Implementation
        protected boolean doWrite(byte[] data) {
            return super.doWrite(data);
        }

        @Implementation
        protected boolean doMakeReadOnly() {
            return super.doMakeReadOnly();
        }

        @Implementation
        protected boolean doPresenceCheck() {
            return super.doPresenceCheck();
        }
    }
}
