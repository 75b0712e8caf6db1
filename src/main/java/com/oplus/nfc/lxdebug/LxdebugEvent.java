/*
 * Parses one raw debug event from the NFC chip into a timestamp, the gap since the previous event
 * and a hex debug string. The timestamp format depends on the chip type. The gap is computed
 * against a static last timestamp, so events must be constructed in arrival order and all
 * instances share that state.
 */
package com.oplus.nfc.lxdebug;

import com.android.nfc.NfcChipManager;
import com.oplus.nfc.util.CplcUtils;

import java.util.Arrays;

public class LxdebugEvent {

    private final static byte CMA_EVENT_TAG = (byte)0xA0;
    private final static byte L2_EVENT_TAG = (byte)0x10;
    private static final int MIN_LENGTH_OF_LXDEUG_EVENT = 6;

    private static final int MIN_LENGTH_OF_CMA_EVENT_TAG = 6;
    private static final int MAX_LENGTH_OF_CMA_EVENT_TAG = 16;
    private static final int MIN_LENGTH_OF_L2_EVENT_TAG = 8;
    private static final int MAX_LENGTH_OF_L2_EVENT_TAG = 9;

    private static final int CMA_EVENT_TAG_DEBUG_DATA_OFFSET = 5;
    private static final int L2_EVENT_TAG_DEBUG_DATA_OFFSET = 7;

    /**
     * Timestamp of the last parsed event, shared by every instance; reset to 0 when time goes
     * backwards.
     */
    private static float sLastTimeStamp;

    private float mTimeStamp = 0;
    private float mTimeDifference = 0;
    private String mDebugData = "";

    public LxdebugEvent(byte[] eventData){
        // Arrays shorter than six bytes keep timestamp 0 and empty debug data, and leave the
        // shared last timestamp unchanged.
        if (eventData.length < MIN_LENGTH_OF_LXDEUG_EVENT) {
            mTimeStamp = 0;
            return;
        }

        int result = 0;
        if (NfcChipManager.isTmsChip()) {
            // TMS chip: 32-bit little-endian counter in bytes 1..4, divided by 380
            result = (eventData[4] & 0xFF) << 24 |
                    (eventData[3] & 0xFF) << 16 |
                    (eventData[2] & 0xFF) << 8 |
                    (eventData[1] & 0xFF);
            // e.g. byte 1 = 0x7C, byte 2 = 0x01 and bytes 3..4 = 0 give 380, so the timestamp is
            // 1.0.
            mTimeStamp = (float)result / 380;
        } else {
            // Bytes 3..4 give the fractional part (divided by 1000), bytes 1..2 the integer part
            result = Byte.toUnsignedInt(eventData[4]) * 256 + Byte.toUnsignedInt(eventData[3]);
            mTimeStamp = (float)result / 1000;
            // e.g. bytes 1..4 = 02 00 F4 01 give 500/1000 = 0.5 plus 2, so the timestamp is 2.5.
            result = Byte.toUnsignedInt(eventData[2]) * 256 + Byte.toUnsignedInt(eventData[1]);
            mTimeStamp = mTimeStamp + (float)result;
        }

        if (mTimeStamp >= sLastTimeStamp) {
            mTimeDifference = mTimeStamp - sLastTimeStamp;
        }else {
            mTimeStamp = 0;
            mTimeDifference = 0;
        }
        sLastTimeStamp = mTimeStamp;

        byte headerTag = (byte)(eventData[0] & 0xF0);
        // The high nibble of byte 0 is the tag and the low nibble plus one is the declared length;
        // e.g. 0xA5 is a CMA event of length 6. Unknown tags or out-of-range lengths leave the
        // debug data empty.
        int eventLength = (int)((eventData[0] & 0x0F) + 1);
        switch(headerTag) {
        case CMA_EVENT_TAG:
            if (eventLength >= MIN_LENGTH_OF_CMA_EVENT_TAG &&
                    eventLength <= MAX_LENGTH_OF_CMA_EVENT_TAG) {
                // Debug data is the header byte in hex followed by the bytes from the type's data
                // offset. This skips timestamp bytes 1 to 4, and for L2 also bytes 5 and 6.
                mDebugData = CplcUtils.byteArrayToHexString(Arrays.copyOfRange(eventData, 0, 1), 0);
                mDebugData = mDebugData + CplcUtils.byteArrayToHexString(eventData,
                        CMA_EVENT_TAG_DEBUG_DATA_OFFSET);
            }
            break;
        case L2_EVENT_TAG:
            if (eventLength >= MIN_LENGTH_OF_L2_EVENT_TAG &&
                    eventLength <= MAX_LENGTH_OF_L2_EVENT_TAG) {
                mDebugData = CplcUtils.byteArrayToHexString(Arrays.copyOfRange(eventData, 0, 1), 0);
                mDebugData = mDebugData + CplcUtils.byteArrayToHexString(eventData,
                        L2_EVENT_TAG_DEBUG_DATA_OFFSET);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Builds an event from already known values without touching the shared last timestamp.
     */
    LxdebugEvent(float timeStamp, float timeDifference, String debugData) {
        mTimeStamp = timeStamp;
        mTimeDifference = timeDifference;
        mDebugData = debugData;
    }

    public float getTimeStamp() {
        return mTimeStamp;
    }

    public float getTimeDifference() {
        return mTimeDifference;
    }

    public void settimeDifference(float diff) {
        mTimeDifference = diff;
    }

    public String getDebugData() {
        return mDebugData;
    }
}
