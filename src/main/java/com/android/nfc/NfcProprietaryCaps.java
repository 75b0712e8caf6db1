/*
 * Parses the capability bytes into an immutable set of flags. createFromByteArray walks the TLVs
 * from offset 0, reads each type and length as unsigned bytes, takes only the first value byte,
 * and stores it in the local for that type; the object is built once at the end. Starting values
 * mean not supported, so an absent, unknown or cut-off entry leaves the default, and a type seen
 * twice keeps its last value.
 */
package com.android.nfc;

/**
 * The controller's answer to the proprietary GET_CAPS command. The chip library hands over the
 * capability list as TLVs (type, length, value bytes); an unknown type is skipped, a missing one
 * reads as not supported.
 */
public final class NfcProprietaryCaps {
    /**
     * Type codes of the TLVs; a type not in this list falls to the default branch and is skipped
     * by its length.
     */
    private static final int PASSIVE_OBSERVE_MODE = 0x00;
    private static final int POLLING_FRAME_NTF = 0x01;
    private static final int POWER_SAVING_MODE = 0x02;
    private static final int AUTOTRANSACT_POLLING_LOOP_FILTER = 0x03;
    private static final int NUMBER_OF_EXIT_FRAMES_SUPPORTED = 0x04;
    private static final int READER_MODE_ANNOTATIONS_SUPPORTED = 0x05;

    /**
     * Value 1 maps to SUPPORT_WITH_RF_DEACTIVATION and 2 to SUPPORT_WITHOUT_RF_DEACTIVATION; any
     * other value, including a zero-length entry, maps to NOT_SUPPORTED.
     */
    public enum PassiveObserveMode {
        NOT_SUPPORTED,
        SUPPORT_WITH_RF_DEACTIVATION,
        SUPPORT_WITHOUT_RF_DEACTIVATION,
    }

    private final PassiveObserveMode mPassiveObserveMode;
    private final boolean mIsPollingFrameNotificationSupported;
    private final boolean mIsPowerSavingModeSupported;
    private final boolean mIsAutotransactPollingLoopFilterSupported;
    private final int mNumberOfExitFramesSupported;
    private final boolean mIsReaderModeAnnotationSupported;

    private NfcProprietaryCaps(PassiveObserveMode passiveObserveMode,
            boolean isPollingFrameNotificationSupported, boolean isPowerSavingModeSupported,
            boolean isAutotransactPollingLoopFilterSupported, int numberOfExitFramesSupported,
            boolean isReaderModeAnnotationSupported) {
        mPassiveObserveMode = passiveObserveMode;
        mIsPollingFrameNotificationSupported = isPollingFrameNotificationSupported;
        mIsPowerSavingModeSupported = isPowerSavingModeSupported;
        mIsAutotransactPollingLoopFilterSupported = isAutotransactPollingLoopFilterSupported;
        mNumberOfExitFramesSupported = numberOfExitFramesSupported;
        mIsReaderModeAnnotationSupported = isReaderModeAnnotationSupported;
    }

    /**
     * Null (the command failed) gives capabilities that support nothing. A TLV whose length runs
     * past the end of the array ends the parsing.
     */
    public static NfcProprietaryCaps createFromByteArray(byte[] caps) {
        PassiveObserveMode passiveObserveMode = PassiveObserveMode.NOT_SUPPORTED;
        boolean pollingFrameNtf = false;
        boolean powerSavingMode = false;
        boolean autotransactPollingLoopFilter = false;
        int numberOfExitFrames = 0;
        boolean readerModeAnnotations = false;
        int offset = 0;
        // A header needs two bytes, so a single trailing byte is ignored; e.g.
        // {0x00,0x01,0x02,0x04,0x01,0x03} gives SUPPORT_WITHOUT_RF_DEACTIVATION at offset 0, then
        // 3 exit frames at offset 3, and stops at offset 6.
        while (caps != null && offset + 2 <= caps.length) {
            int type = caps[offset] & 0xFF;
            int length = caps[offset + 1] & 0xFF;
            int valueIndex = offset + 2;
            // Example: {0x01,0x05,0x01} has valueIndex 2 and length 5; since 7 exceeds 3, the loop
            // ends and polling frame notification stays false.
            if (valueIndex + length > caps.length) {
                break;
            }
            // Only the first value byte counts; a zero-length entry reads as 0, which means not
            // supported for every flag type.
            int value = length > 0 ? caps[valueIndex] & 0xFF : 0;
            switch (type) {
                case PASSIVE_OBSERVE_MODE:
                    if (value == 1) {
                        passiveObserveMode = PassiveObserveMode.SUPPORT_WITH_RF_DEACTIVATION;
                    } else if (value == 2) {
                        passiveObserveMode = PassiveObserveMode.SUPPORT_WITHOUT_RF_DEACTIVATION;
                    } else {
                        passiveObserveMode = PassiveObserveMode.NOT_SUPPORTED;
                    }
                    break;
                case POLLING_FRAME_NTF:
                    pollingFrameNtf = value != 0;
                    break;
                case POWER_SAVING_MODE:
                    powerSavingMode = value != 0;
                    break;
                case AUTOTRANSACT_POLLING_LOOP_FILTER:
                    autotransactPollingLoopFilter = value != 0;
                    break;
                case NUMBER_OF_EXIT_FRAMES_SUPPORTED:
                    // One unsigned byte, so the count ranges from 0 to 255.
                    numberOfExitFrames = value;
                    break;
                case READER_MODE_ANNOTATIONS_SUPPORTED:
                    readerModeAnnotations = value != 0;
                    break;
                default:
                    break;
            }
            // Moves past the whole value, so value bytes after the first are skipped rather than
            // read as the next header.
            offset = valueIndex + length;
        }
        return new NfcProprietaryCaps(passiveObserveMode, pollingFrameNtf, powerSavingMode,
                autotransactPollingLoopFilter, numberOfExitFrames, readerModeAnnotations);
    }

    public PassiveObserveMode getPassiveObserveMode() {
        return mPassiveObserveMode;
    }

    public boolean isAutotransactPollingLoopFilterSupported() {
        return mIsAutotransactPollingLoopFilterSupported;
    }

    public int getNumberOfExitFramesSupported() {
        return mNumberOfExitFramesSupported;
    }

    public boolean isReaderModeAnnotationSupported() {
        return mIsReaderModeAnnotationSupported;
    }

    /**
     * Lists all six parsed capabilities in one string.
     */
    @Override
    public String toString() {
        return "NfcProprietaryCaps{passiveObserveMode=" + mPassiveObserveMode
                + ", isPollingFrameNotificationSupported=" + mIsPollingFrameNotificationSupported
                + ", isPowerSavingModeSupported=" + mIsPowerSavingModeSupported
                + ", isAutotransactPollingLoopFilterSupported="
                + mIsAutotransactPollingLoopFilterSupported
                + ", numberOfExitFramesSupported=" + mNumberOfExitFramesSupported
                + ", isReaderModeAnnotationSupported=" + mIsReaderModeAnnotationSupported + "}";
    }
}
