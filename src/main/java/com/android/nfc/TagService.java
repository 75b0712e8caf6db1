/*
 * Turns each tag call that arrives over the INfcTag binder into a call on the
 * DeviceHost.TagEndpoint that NfcService holds under the given handle. It then maps the endpoint's
 * boolean or null answers to ErrorCodes or TransceiveResult values. All methods except rediscover
 * and isTagUpToDate first enforce the user NFC permission, and the handle-based ones resolve the
 * handle through findTag. Failed connect, reconnect, transceive, NDEF read and NDEF write calls
 * are reported to NfcRwRecorder by operation name and decimal error code, and every transceive
 * also passes its command and response to analysisCmd. Timeout, length and read-only-capability
 * queries take no handle and go straight to NfcService's DeviceHost.
 */
package com.android.nfc;

import android.nfc.ErrorCodes;
import android.nfc.FormatException;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;

import com.oplus.nfc.records.rw.NfcRwRecorder;

/**
 * The tag service behind each android.nfc.Tag the dispatcher makes: an app's (or the vendor
 * layer's) calls on a tag technology reach the tag endpoint the chip reported, while NFC is on, the
 * tag is the current one and the caller holds the NFC permission. Exchanges go to the read/write
 * recorder.
 */
final class TagService extends INfcTag.Stub {
    static final String TAG = "TagService";
    /** Card state a checkNdef answers for a tag that can be written. */
    static final int NDEF_MODE_READ_WRITE = 2;

    /**
     * The shared NfcService whose enabled state, object map, DeviceHost and current-tag cookie
     * back every call here.
     */
    private final NfcService mService;

    TagService(NfcService service) {
        mService = service;
    }

    /**
     * Returns null when NFC is off, when the handle maps to nothing and when it maps to an object
     * of another kind, so callers treat all three as a missing tag.
     */
    private DeviceHost.TagEndpoint findTag(int handle) {
        if (!mService.isNfcEnabled()) {
            return null;
        }
        Object object = mService.findObject(handle);
        return object instanceof DeviceHost.TagEndpoint ? (DeviceHost.TagEndpoint) object : null;
    }

    @Override
    public int connect(int nativeHandle, int technology) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        // connect checks this itself before findTag, so NFC being off gives ERROR_NOT_INITIALIZED
        // rather than the ERROR_DISCONNECT that findTag's null would cause.
        if (!mService.isNfcEnabled()) {
            return ErrorCodes.ERROR_NOT_INITIALIZED;
        }
        DeviceHost.TagEndpoint tag = findTag(nativeHandle);
        // Only connect checks presence before acting, so a tag that has left the field gives
        // ERROR_DISCONNECT with no connect attempt and no recorder entry.
        if (tag == null || !tag.isPresent()) {
            return ErrorCodes.ERROR_DISCONNECT;
        }
        if (!tag.connect(technology)) {
            // Only a failed connect on a present tag reaches the recorder, which gets the error
            // code as decimal text.
            NfcRwRecorder.getInstance().onRwError("connect", String.valueOf(ErrorCodes.ERROR_CONNECT));
            return ErrorCodes.ERROR_CONNECT;
        }
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int reconnect(int nativeHandle) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        DeviceHost.TagEndpoint tag = findTag(nativeHandle);
        if (tag == null) {
            return ErrorCodes.ERROR_DISCONNECT;
        }
        // A failed reconnect is recorded and returns the same ERROR_DISCONNECT as an unknown
        // handle, so the caller cannot tell the two apart.
        if (!tag.reconnect()) {
            NfcRwRecorder.getInstance().onRwError("reconnect", String.valueOf(ErrorCodes.ERROR_DISCONNECT));
            return ErrorCodes.ERROR_DISCONNECT;
        }
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int[] getTechList(int nativeHandle) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        DeviceHost.TagEndpoint tag = findTag(nativeHandle);
        // Null here means an unknown handle or NFC being off, not an empty technology list.
        return tag == null ? null : tag.getTechList();
    }

    @Override
    public boolean isNdef(int nativeHandle) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        DeviceHost.TagEndpoint tag = findTag(nativeHandle);
        // checkNdef fills a two-slot info array, but isNdef needs only the boolean answer, so the
        // array is discarded; ndefIsWritable reads the second slot.
        return tag != null && tag.checkNdef(new int[2]);
    }

    @Override
    public boolean isPresent(int nativeHandle) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        DeviceHost.TagEndpoint tag = findTag(nativeHandle);
        // Also gives false for an unknown handle or while NFC is off, without asking the endpoint.
        return tag != null && tag.presenceCheck();
    }

    @Override
    public TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        DeviceHost.TagEndpoint tag = findTag(nativeHandle);
        if (tag == null) {
            return null;
        }
        // The length limit depends on the technology the tag is connected with. An over-long
        // command returns RESULT_EXCEEDED_LENGTH with no exchange and no recorder entry.
        int technology = tag.getConnectedTechnology();
        if (data.length > mService.mDeviceHost.getMaxTransceiveLength(technology)) {
            return new TransceiveResult(TransceiveResult.RESULT_EXCEEDED_LENGTH, null);
        }
        // The endpoint writes its own error code into this one-slot array; the code is read only
        // when the response is null, to be passed to the recorder.
        int[] returnCode = new int[1];
        byte[] response = tag.transceive(data, raw, returnCode);
        // Command and response go to the recorder before the null check, so failed exchanges are
        // analysed too, with a null response.
        NfcRwRecorder.getInstance().analysisCmd(data, response);
        if (response != null) {
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, response);
        }
        NfcRwRecorder.getInstance().onRwError("transceive", String.valueOf(returnCode[0]));
        // After a failed exchange, a tag that is still present gives RESULT_FAILURE and a tag that
        // is gone gives RESULT_TAGLOST.
        return new TransceiveResult(tag.isPresent() ? TransceiveResult.RESULT_FAILURE
                : TransceiveResult.RESULT_TAGLOST, null);
    }

    @Override
    public NdefMessage ndefRead(int nativeHandle) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        DeviceHost.TagEndpoint tag = findTag(nativeHandle);
        if (tag == null) {
            return null;
        }
        byte[] buf = tag.readNdef();
        // A null buffer is recorded as ERROR_READ. A buffer that does not parse as NDEF also
        // returns null but is not recorded, so callers see the same result for both.
        if (buf == null) {
            NfcRwRecorder.getInstance().onRwError("ndefRead", String.valueOf(ErrorCodes.ERROR_READ));
            return null;
        }
        try {
            return new NdefMessage(buf);
        } catch (FormatException e) {
            return null;
        }
    }

    @Override
    public int ndefWrite(int nativeHandle, NdefMessage msg) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        DeviceHost.TagEndpoint tag = findTag(nativeHandle);
        // An unknown handle maps to ERROR_IO here, not to the ERROR_DISCONNECT that connect and
        // reconnect return.
        if (tag == null) {
            return ErrorCodes.ERROR_IO;
        }
        // The message is checked after the handle, so with both bad the result is ERROR_IO.
        if (msg == null) {
            return ErrorCodes.ERROR_INVALID_PARAM;
        }
        if (!tag.writeNdef(msg.toByteArray())) {
            NfcRwRecorder.getInstance().onRwError("ndefWrite", String.valueOf(ErrorCodes.ERROR_IO));
            return ErrorCodes.ERROR_IO;
        }
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int ndefMakeReadOnly(int nativeHandle) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        DeviceHost.TagEndpoint tag = findTag(nativeHandle);
        if (tag == null) {
            return ErrorCodes.ERROR_IO;
        }
        // Failures here are not recorded; the endpoint's boolean becomes SUCCESS or ERROR_IO.
        return tag.makeReadOnly() ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_IO;
    }

    @Override
    public boolean ndefIsWritable(int nativeHandle) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        DeviceHost.TagEndpoint tag = findTag(nativeHandle);
        int[] ndefinfo = new int[2];
        // Writable only when checkNdef succeeds and its second info slot equals
        // NDEF_MODE_READ_WRITE (2); any other slot value gives false even for an NDEF tag.
        return tag != null && tag.checkNdef(ndefinfo) && ndefinfo[1] == NDEF_MODE_READ_WRITE;
    }

    @Override
    public int formatNdef(int nativeHandle, byte[] key) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        DeviceHost.TagEndpoint tag = findTag(nativeHandle);
        if (tag == null) {
            return ErrorCodes.ERROR_IO;
        }
        // The key goes to the endpoint unchanged, and a failed format is not recorded.
        return tag.formatNdef(key) ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_IO;
    }

    /** A tag is only found anew by the chip's discovery; the service has none to give. */
    @Override
    public Tag rediscover(int nativeHandle) {
        return null;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        // A false answer from DeviceHost for the given technology or timeout is reported as
        // ERROR_INVALID_PARAM.
        return mService.mDeviceHost.setTimeout(technology, timeout)
                ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_INVALID_PARAM;
    }

    @Override
    public int getTimeout(int technology) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        // The DeviceHost's value is returned unmapped, not as an ErrorCodes value.
        return mService.mDeviceHost.getTimeout(technology);
    }

    @Override
    public void resetTimeouts() {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        mService.mDeviceHost.resetTimeouts();
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        return mService.mDeviceHost.canMakeReadOnly(ndefType);
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        return mService.mDeviceHost.getMaxTransceiveLength(technology);
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        NfcPermissions.enforceUserPermissions(mService.mContext);
        return mService.mDeviceHost.getExtendedLengthApdusSupported();
    }

    /** Only the Tag of the tag now in the field may be used. */
    @Override
    public boolean isTagUpToDate(long cookie) {
        // -1 marks that no tag is current, so nothing matches then, not even a caller passing -1;
        // e.g. with mCookieUpToDate 5, only cookie 5 passes.
        return mService.mCookieUpToDate != -1 && mService.mCookieUpToDate == cookie;
    }
}
