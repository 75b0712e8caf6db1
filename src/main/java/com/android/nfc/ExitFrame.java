package com.android.nfc;

/**
 * One entry of the firmware's exit frame table: a polling frame (data under a mask, matched
 * whole or as a prefix) that makes the firmware leave observe mode.
 */
public final class ExitFrame {
    private final byte[] mData;
    private final byte[] mDataMask;
    private final boolean mIsPrefixMatching;

    public ExitFrame(byte[] data, byte[] dataMask, boolean isPrefixMatching) {
        mData = data;
        mDataMask = dataMask;
        mIsPrefixMatching = isPrefixMatching;
    }

    public byte[] getData() {
        return mData;
    }

    public byte[] getDataMask() {
        return mDataMask;
    }

    public boolean isPrefixMatching() {
        return mIsPrefixMatching;
    }
}
