/*
 * Turns eSE update-state codes into readable text. toString matches one value exactly, while
 * dumpBitfield reads the value as bit flags and lists every constant whose bits are all set. Both
 * methods are static and keep no state.
 */
package vendor.nxp.hardware.nfc.V2_0;

import java.util.ArrayList;

public final class NxpNfcHalEseState {
    public static final long HAL_NFC_ESE_UPDATE_COMPLETED = 0x00L;
    public static final long HAL_NFC_ESE_UPDATE_STARTED = 0x01L;
    public static final long HAL_NFC_ESE_JCOP_UPDATE_REQUIRED = 0x02L;
    public static final long HAL_NFC_ESE_JCOP_UPDATE_COMPLETED = 0x03L;
    public static final long HAL_NFC_ESE_LS_UPDATE_REQUIRED = 0x04L;
    public static final long HAL_NFC_ESE_LS_UPDATE_COMPLETED = 0x05L;
    /**
     * Exact-value lookup, falling back to lowercase hex for unknown codes, e.g. 7 gives "0x7".
     */
    public static final String toString(long o) {
        if (o == HAL_NFC_ESE_UPDATE_COMPLETED) {
            return "HAL_NFC_ESE_UPDATE_COMPLETED";
        }
        if (o == HAL_NFC_ESE_UPDATE_STARTED) {
            return "HAL_NFC_ESE_UPDATE_STARTED";
        }
        if (o == HAL_NFC_ESE_JCOP_UPDATE_REQUIRED) {
            return "HAL_NFC_ESE_JCOP_UPDATE_REQUIRED";
        }
        if (o == HAL_NFC_ESE_JCOP_UPDATE_COMPLETED) {
            return "HAL_NFC_ESE_JCOP_UPDATE_COMPLETED";
        }
        if (o == HAL_NFC_ESE_LS_UPDATE_REQUIRED) {
            return "HAL_NFC_ESE_LS_UPDATE_REQUIRED";
        }
        if (o == HAL_NFC_ESE_LS_UPDATE_COMPLETED) {
            return "HAL_NFC_ESE_LS_UPDATE_COMPLETED";
        }
        return "0x" + Long.toHexString(o);
    }

    /**
     * The constants share bits, so one value can match several names: for o = 3, STARTED (1),
     * JCOP_UPDATE_REQUIRED (2) and JCOP_UPDATE_COMPLETED (3) all match, while LS_UPDATE_COMPLETED
     * does not (3 & 5 = 1).
     */
    public static final String dumpBitfield(long o) {
        ArrayList<String> list = new ArrayList<>();
        long flipped = 0;
        // A zero mask matches any input, so this name is always listed first.
        list.add("HAL_NFC_ESE_UPDATE_COMPLETED"); // HAL_NFC_ESE_UPDATE_COMPLETED == 0
        if ((o & HAL_NFC_ESE_UPDATE_STARTED) == HAL_NFC_ESE_UPDATE_STARTED) {
            list.add("HAL_NFC_ESE_UPDATE_STARTED");
            flipped |= HAL_NFC_ESE_UPDATE_STARTED;
        }
        if ((o & HAL_NFC_ESE_JCOP_UPDATE_REQUIRED) == HAL_NFC_ESE_JCOP_UPDATE_REQUIRED) {
            list.add("HAL_NFC_ESE_JCOP_UPDATE_REQUIRED");
            flipped |= HAL_NFC_ESE_JCOP_UPDATE_REQUIRED;
        }
        if ((o & HAL_NFC_ESE_JCOP_UPDATE_COMPLETED) == HAL_NFC_ESE_JCOP_UPDATE_COMPLETED) {
            list.add("HAL_NFC_ESE_JCOP_UPDATE_COMPLETED");
            flipped |= HAL_NFC_ESE_JCOP_UPDATE_COMPLETED;
        }
        if ((o & HAL_NFC_ESE_LS_UPDATE_REQUIRED) == HAL_NFC_ESE_LS_UPDATE_REQUIRED) {
            list.add("HAL_NFC_ESE_LS_UPDATE_REQUIRED");
            flipped |= HAL_NFC_ESE_LS_UPDATE_REQUIRED;
        }
        if ((o & HAL_NFC_ESE_LS_UPDATE_COMPLETED) == HAL_NFC_ESE_LS_UPDATE_COMPLETED) {
            list.add("HAL_NFC_ESE_LS_UPDATE_COMPLETED");
            flipped |= HAL_NFC_ESE_LS_UPDATE_COMPLETED;
        }
        // Bits not covered by any matched constant are shown as hex, e.g. o = 8 matches nothing
        // and adds "0x8".
        if (o != flipped) {
            list.add("0x" + Long.toHexString(o & (~flipped)));
        }
        return String.join(" | ", list);
    }


}
