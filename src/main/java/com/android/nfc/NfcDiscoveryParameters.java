package com.android.nfc;

/**
 * What the controller should do while discovery runs: the poll technologies, and whether
 * low-power discovery, reader mode and host routing are on. Compared by value, so a caller can
 * tell whether new parameters differ from the ones in use.
 */
public final class NfcDiscoveryParameters {

    private int mTechMask = 0;
    private boolean mEnableLowPowerDiscovery = true;
    private boolean mEnableReaderMode = false;
    private boolean mEnableHostRouting = false;

    private NfcDiscoveryParameters() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getTechMask() {
        return mTechMask;
    }

    public boolean shouldEnableLowPowerDiscovery() {
        return mEnableLowPowerDiscovery;
    }

    public boolean shouldEnableReaderMode() {
        return mEnableReaderMode;
    }

    public boolean shouldEnableHostRouting() {
        return mEnableHostRouting;
    }

    /**
     * Discovery is needed when something is polled for or when the host takes routed traffic.
     */
    public boolean shouldEnableDiscovery() {
        return mTechMask != 0 || mEnableHostRouting;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NfcDiscoveryParameters)) {
            return false;
        }
        NfcDiscoveryParameters other = (NfcDiscoveryParameters) obj;
        return mTechMask == other.mTechMask
                && mEnableLowPowerDiscovery == other.mEnableLowPowerDiscovery
                && mEnableReaderMode == other.mEnableReaderMode
                && mEnableHostRouting == other.mEnableHostRouting;
    }

    @Override
    public int hashCode() {
        int result = mTechMask;
        result = 31 * result + (mEnableLowPowerDiscovery ? 1 : 0);
        result = 31 * result + (mEnableReaderMode ? 1 : 0);
        result = 31 * result + (mEnableHostRouting ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "techMask: 0x" + Integer.toHexString(mTechMask)
                + ", enableLowPowerDiscovery: " + mEnableLowPowerDiscovery
                + ", enableReaderMode: " + mEnableReaderMode
                + ", enableHostRouting: " + mEnableHostRouting;
    }

    public static final class Builder {
        private final NfcDiscoveryParameters mParameters;

        private Builder() {
            mParameters = new NfcDiscoveryParameters();
        }

        public Builder setTechMask(int techMask) {
            mParameters.mTechMask = techMask;
            return this;
        }

        public Builder setEnableHostRouting(boolean enable) {
            mParameters.mEnableHostRouting = enable;
            return this;
        }

        /**
         * Each call returns a new object, so later setter calls on this builder do not change
         * parameters already built.
         */
        public NfcDiscoveryParameters build() {
            NfcDiscoveryParameters params = new NfcDiscoveryParameters();
            params.mTechMask = mParameters.mTechMask;
            params.mEnableLowPowerDiscovery = mParameters.mEnableLowPowerDiscovery;
            params.mEnableReaderMode = mParameters.mEnableReaderMode;
            params.mEnableHostRouting = mParameters.mEnableHostRouting;
            return params;
        }
    }
}
