/*
 * Represents a tag the controller reported and maps each listed technology to the RF handle that
 * the chip must be connected through. Chip calls from client threads and from the presence-check
 * thread are serialized on the tag's monitor. findAndReadNdef can append Ndef or NdefFormatable
 * technologies, which invalidates the cached extras built by getTechExtras. disconnect and
 * stopPresenceChecking end the watchdog before or outside that monitor, because the watchdog
 * itself needs the monitor to finish.
 */
package com.android.nfc.dhimpl;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.android.nfc.DeviceHost;
import com.oplus.nfc.diagnose.Log;

import java.util.Arrays;

/**
 * A tag found by the NXP controller. The chip library creates it when it reports the tag and
 * fills the fields below, one entry per technology the tag offers:
 * mTechList (TagTechnology values), mTechHandles (the RF interface handle of each),
 * mTechLibNfcTypes (the library's protocol of each), mTechPollBytes / mTechActBytes (the poll and
 * activation answers, see getTechExtras) and mUid.
 * Calls to the chip are serialized on this object, presence checks included.
 */
public class NxpNativeNfcTag implements DeviceHost.TagEndpoint {
    private static final String TAG = "NxpNativeNfcTag";
    /** The library's protocol (mTechLibNfcTypes) of a Type 2 tag. */
    private static final int NCI_PROTOCOL_T2T = 0x02;

    private int[] mTechList;
    private int[] mTechHandles;
    private int[] mTechLibNfcTypes;
    private byte[][] mTechPollBytes;
    private byte[][] mTechActBytes;
    private byte[] mUid;

    /**
     * -1 means no RF interface is connected; this is reset on disconnect and when the watchdog
     * finds the tag gone.
     */
    private int mConnectedHandle = -1;
    private int mConnectedTechIndex = -1;
    /**
     * Volatile because isPresent reads it without the monitor, while the watchdog and
     * presenceCheck clear it.
     */
    private volatile boolean mIsPresent = true;
    private Bundle[] mTechExtras;
    private PresenceCheckWatchdog mWatchdog;

    /**
     * These four fields are filled by findAndReadNdef and read when getTechExtras builds the Ndef
     * extras.
     */
    private NdefMessage mNdefMsg;
    private int mNdefMaxLength;
    private int mNdefCardState;
    private int mNdefType;

    native boolean doConnect(int handle);

    native boolean doReconnect();

    native boolean doDisconnect();

    /**
     * returnCode[0] gets the chip's status for the exchange (0 for success).
     */
    native byte[] doTransceive(byte[] data, boolean raw, int[] returnCode);

    /**
     * ndefinfo[0] gets the maximum NDEF size, ndefinfo[1] the card state.
     */
    native boolean doCheckNdef(int[] ndefinfo);

    native byte[] doRead();

    native boolean doWrite(byte[] data);

    native boolean doPresenceCheck();

    native boolean doIsNdefFormatable();

    native boolean doNdefFormat(byte[] key);

    native boolean doMakeReadOnly();

    @Override
    public synchronized boolean connect(int technology) {
        // For example, with tech list [NFC_A, ISO_DEP] and equal handles, connecting to ISO_DEP
        // after NFC_A only moves mConnectedTechIndex and makes no chip call.
        int index = indexOfTechnology(technology);
        if (index < 0) {
            Log.d(TAG, "connect: technology " + technology + " not on this tag");
            return false;
        }
        // All technologies of one RF interface share its handle; the chip only needs a new
        // connection when the handle changes.
        int handle = mTechHandles[index];
        if (handle != mConnectedHandle) {
            if (!doConnect(handle)) {
                return false;
            }
            mConnectedHandle = handle;
        }
        mConnectedTechIndex = index;
        return true;
    }

    @Override
    public synchronized boolean reconnect() {
        // Needs an earlier successful connect; without one there is nothing to reconnect.
        if (mConnectedHandle == -1) {
            return false;
        }
        return doReconnect();
    }

    @Override
    public boolean disconnect() {
        // Runs before taking the monitor: it may join the watchdog thread, which needs the monitor
        // to finish its current check, so holding it here could deadlock.
        stopPresenceChecking();
        synchronized (this) {
            boolean result = doDisconnect();
            mConnectedHandle = -1;
            mConnectedTechIndex = -1;
            // Marks the tag absent even when the native disconnect fails.
            mIsPresent = false;
            return result;
        }
    }

    @Override
    public synchronized byte[] transceive(byte[] data, boolean raw, int[] returnCode) {
        return doTransceive(data, raw, returnCode);
    }

    @Override
    public synchronized boolean checkNdef(int[] ndefinfo) {
        return doCheckNdef(ndefinfo);
    }

    @Override
    public synchronized byte[] readNdef() {
        return doRead();
    }

    @Override
    public synchronized boolean writeNdef(byte[] data) {
        return doWrite(data);
    }

    @Override
    public synchronized NdefMessage findAndReadNdef() {
        // Once Ndef is in the list, the cached message is returned without touching the chip.
        if (indexOfTechnology(TagTechnology.NDEF) >= 0) {
            return mNdefMsg;
        }
        int formatableIndex = -1;
        int techCount = mTechList.length;
        for (int i = 0; i < techCount; i++) {
            // The loop bound is fixed before the loop, and addTechnology is only reached just
            // before returning, so appending never extends the loop.
            if (mTechList[i] == TagTechnology.NDEF_FORMATABLE || !connect(mTechList[i])) {
                continue;
            }
            int[] ndefinfo = new int[2];
            if (checkNdef(ndefinfo)) {
                byte[] buf = readNdef();
                NdefMessage msg = null;
                // A null or empty read still counts as an NDEF tag; the message is then null, but
                // Ndef is added.
                if (buf != null && buf.length > 0) {
                    try {
                        msg = new NdefMessage(buf);
                    } catch (FormatException e) {
                        Log.e(TAG, "findAndReadNdef: malformed NDEF message");
                    }
                }
                mNdefMsg = msg;
                mNdefMaxLength = ndefinfo[0];
                mNdefCardState = ndefinfo[1];
                mNdefType = getNdefType();
                // For example, [NFC_A, MIFARE_ULTRALIGHT] with NDEF found on index 0 becomes
                // [NFC_A, MIFARE_ULTRALIGHT, NDEF], with Ndef sharing index 0's handle.
                addTechnology(TagTechnology.NDEF, i);
                return msg;
            }
            // Only the first technology that reports formatable is remembered.
            if (formatableIndex < 0 && doIsNdefFormatable()) {
                formatableIndex = i;
            }
        }
        // The membership check keeps repeated calls from appending NdefFormatable twice.
        if (formatableIndex >= 0 && indexOfTechnology(TagTechnology.NDEF_FORMATABLE) < 0) {
            addTechnology(TagTechnology.NDEF_FORMATABLE, formatableIndex);
        }
        return null;
    }

    @Override
    public synchronized boolean formatNdef(byte[] key) {
        return doNdefFormat(key);
    }

    @Override
    public synchronized boolean makeReadOnly() {
        return doMakeReadOnly();
    }

    @Override
    public synchronized boolean presenceCheck() {
        // A failed check clears mIsPresent for good; a later successful check does not set it
        // back.
        boolean present = doPresenceCheck();
        if (!present) {
            mIsPresent = false;
        }
        return present;
    }

    @Override
    public boolean isPresent() {
        return mIsPresent;
    }

    @Override
    public synchronized void startPresenceChecking(int presenceCheckDelay,
            DeviceHost.TagDisconnectedCallback callback) {
        // While a watchdog exists, further calls are ignored, including their delay and callback.
        if (mWatchdog == null) {
            mWatchdog = new PresenceCheckWatchdog(presenceCheckDelay, callback);
            mWatchdog.start();
        }
    }

    @Override
    public void stopPresenceChecking() {
        stopPresenceChecking(true);
    }

    /**
     * With waitForExit the call returns only once the presence-check thread has finished, so no
     * presence check reaches the chip afterwards.
     */
    public void stopPresenceChecking(boolean waitForExit) {
        PresenceCheckWatchdog watchdog;
        synchronized (this) {
            watchdog = mWatchdog;
            // The field is cleared under the monitor, but end and join run outside it, because the
            // watchdog needs the monitor to leave its check.
            mWatchdog = null;
        }
        if (watchdog != null) {
            watchdog.end();
            // Skips the join when the watchdog itself calls this, since a thread joining itself
            // would never return.
            if (waitForExit && watchdog != Thread.currentThread()) {
                try {
                    watchdog.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it; the wait for the
                    // thread is then abandoned.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public int getHandle() {
        // The first technology's handle, or -1 when the tag has no technologies.
        return mTechHandles.length > 0 ? mTechHandles[0] : -1;
    }

    @Override
    public synchronized int getConnectedTechnology() {
        return mConnectedTechIndex >= 0 ? mTechList[mConnectedTechIndex] : -1;
    }

    @Override
    public int[] getTechList() {
        return mTechList;
    }

    /**
     * The extras each android.nfc.tech class reads, from the bytes the library stored:
     * NfcA: poll = ATQA, act = SAK; NfcB: poll = application data (4) + protocol info (3);
     * NfcF: poll = PMm (8) + system code (2); NfcV: poll = response flags, DSFID;
     * IsoDep: act = historical bytes (over NfcA) or higher-layer response (over NfcB);
     * MifareUltralight: act[0] non-zero for Ultralight C; Ndef: what findAndReadNdef found.
     */
    @Override
    public synchronized Bundle[] getTechExtras() {
        // The cache is reused only while its length still matches; addTechnology also sets it to
        // null.
        if (mTechExtras != null && mTechExtras.length == mTechList.length) {
            return mTechExtras;
        }
        Bundle[] extras = new Bundle[mTechList.length];
        for (int i = 0; i < mTechList.length; i++) {
            Bundle extra = new Bundle();
            byte[] poll = bytesAt(mTechPollBytes, i);
            byte[] act = bytesAt(mTechActBytes, i);
            switch (mTechList[i]) {
                case TagTechnology.NFC_A:
                    extra.putByteArray(NfcA.EXTRA_ATQA, poll);
                    // The SAK is masked to 0..255 so it does not come out negative; it is 0 when
                    // there are no activation bytes.
                    extra.putShort(NfcA.EXTRA_SAK, (short) (act.length > 0 ? act[0] & 0xFF : 0));
                    break;
                case TagTechnology.NFC_B:
                    extra.putByteArray(NfcB.EXTRA_APPDATA,
                            Arrays.copyOfRange(poll, 0, Math.min(4, poll.length)));
                    extra.putByteArray(NfcB.EXTRA_PROTINFO,
                            Arrays.copyOfRange(poll, Math.min(4, poll.length), poll.length));
                    break;
                case TagTechnology.NFC_F:
                    extra.putByteArray(NfcF.EXTRA_PMM,
                            Arrays.copyOfRange(poll, 0, Math.min(8, poll.length)));
                    extra.putByteArray(NfcF.EXTRA_SC,
                            Arrays.copyOfRange(poll, Math.min(8, poll.length), poll.length));
                    break;
                case TagTechnology.NFC_V:
                    extra.putByte(NfcV.EXTRA_RESP_FLAGS, poll.length > 0 ? poll[0] : 0);
                    extra.putByte(NfcV.EXTRA_DSFID, poll.length > 1 ? poll[1] : 0);
                    break;
                case TagTechnology.ISO_DEP:
                    // The NFC_A check looks at the whole tech list, not at which entry ISO_DEP
                    // came from.
                    if (indexOfTechnology(TagTechnology.NFC_A) >= 0) {
                        extra.putByteArray(IsoDep.EXTRA_HIST_BYTES, act);
                    } else {
                        extra.putByteArray(IsoDep.EXTRA_HI_LAYER_RESP, act);
                    }
                    break;
                case TagTechnology.MIFARE_ULTRALIGHT:
                    extra.putBoolean(MifareUltralight.EXTRA_IS_UL_C, act.length > 0 && act[0] != 0);
                    break;
                case TagTechnology.NFC_BARCODE:
                    extra.putInt(NfcBarcode.EXTRA_BARCODE_TYPE, NfcBarcode.TYPE_KOVIO);
                    break;
                case TagTechnology.NDEF:
                    extra.putParcelable(Ndef.EXTRA_NDEF_MSG, mNdefMsg);
                    extra.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, mNdefMaxLength);
                    extra.putInt(Ndef.EXTRA_NDEF_CARDSTATE, mNdefCardState);
                    extra.putInt(Ndef.EXTRA_NDEF_TYPE, mNdefType);
                    break;
                default:
                    break;
            }
            extras[i] = extra;
        }
        mTechExtras = extras;
        return extras;
    }

    @Override
    public byte[] getUid() {
        return mUid;
    }

    private int indexOfTechnology(int technology) {
        for (int i = 0; i < mTechList.length; i++) {
            if (mTechList[i] == technology) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] bytesAt(byte[][] table, int index) {
        // Technologies appended by addTechnology have no poll or activation entry, so out-of-range
        // or missing entries become an empty array and the extras never hold null.
        if (table == null || index >= table.length || table[index] == null) {
            return new byte[0];
        }
        return table[index];
    }

    /**
     * Ndef and NdefFormatable live on the RF interface of the technology they were found on.
     */
    private void addTechnology(int technology, int onIndex) {
        int n = mTechList.length;
        // Each array is replaced by a longer copy, so callers holding an earlier getTechList
        // result keep the old array.
        mTechList = Arrays.copyOf(mTechList, n + 1);
        mTechList[n] = technology;
        mTechHandles = Arrays.copyOf(mTechHandles, n + 1);
        mTechHandles[n] = mTechHandles[onIndex];
        mTechLibNfcTypes = Arrays.copyOf(mTechLibNfcTypes, n + 1);
        mTechLibNfcTypes[n] = mTechLibNfcTypes[onIndex];
        mTechExtras = null;
    }

    private int getNdefType() {
        // The order sets precedence: for example, a tag listing both NFC_A and ISO_DEP gets TYPE_4
        // because ISO_DEP is checked before NFC_A.
        if (indexOfTechnology(TagTechnology.MIFARE_CLASSIC) >= 0) {
            return Ndef.TYPE_MIFARE_CLASSIC;
        } else if (indexOfTechnology(TagTechnology.MIFARE_ULTRALIGHT) >= 0) {
            return Ndef.TYPE_2;
        } else if (indexOfTechnology(TagTechnology.ISO_DEP) >= 0) {
            return Ndef.TYPE_4;
        } else if (indexOfTechnology(TagTechnology.NFC_F) >= 0) {
            return Ndef.TYPE_3;
        } else if (indexOfTechnology(TagTechnology.NFC_V) >= 0) {
            return Ndef.TYPE_ICODE_SLI;
        } else if (indexOfTechnology(TagTechnology.NFC_A) >= 0) {
            // With only NFC_A, the library's protocol decides: 0x02 gives TYPE_2, and anything
            // else gives TYPE_1.
            return mTechLibNfcTypes[indexOfTechnology(TagTechnology.NFC_A)] == NCI_PROTOCOL_T2T
                    ? Ndef.TYPE_2 : Ndef.TYPE_1;
        }
        return Ndef.TYPE_OTHER;
    }

    /**
     * Checks every delay ms whether the tag still answers; when it does not, disconnects and
     * tells the callback once.
     */
    private class PresenceCheckWatchdog extends Thread {
        private final int mDelay;
        private final DeviceHost.TagDisconnectedCallback mCallback;
        /**
         * Read and written only under the watchdog's own monitor, in end and waitDelay.
         */
        private boolean mRunning = true;

        PresenceCheckWatchdog(int delay, DeviceHost.TagDisconnectedCallback callback) {
            super("PresenceCheckWatchdog");
            mDelay = delay;
            mCallback = callback;
        }

        synchronized void end() {
            mRunning = false;
            notifyAll();
        }

        private synchronized boolean waitDelay() {
            try {
                if (mRunning) {
                    // end's notifyAll wakes this wait early, so stopping does not have to wait out
                    // the full delay.
                    wait(mDelay);
                }
            } catch (InterruptedException e) {
                mRunning = false;
            }
            return mRunning;
        }

        @Override
        public void run() {
            while (waitDelay()) {
                boolean present;
                // The check holds the tag's monitor so it never interleaves with a client's
                // transceive or connect.
                synchronized (NxpNativeNfcTag.this) {
                    present = doPresenceCheck();
                    if (!present) {
                        mIsPresent = false;
                        doDisconnect();
                        mConnectedHandle = -1;
                        mConnectedTechIndex = -1;
                        // Clears the field only if it still points to this thread, so a newer
                        // watchdog is left alone.
                        if (mWatchdog == this) {
                            mWatchdog = null;
                        }
                    }
                }
                if (!present) {
                    Log.d(TAG, "Tag lost");
                    // Called after the monitor is released, so a callback that calls back into the
                    // tag does not run under it; the thread then ends.
                    if (mCallback != null) {
                        mCallback.onTagDisconnected();
                    }
                    return;
                }
            }
        }
    }
}
