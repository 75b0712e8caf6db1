/*
 * Gives readable names for NFC status codes, by exact match in toString or by flag-style masking
 * in dumpBitfield, with lowercase hex for anything not named.
 */
package android.hardware.nfc.V1_0;

public final class NfcStatus {
    public static final int OK = 0;
    public static final int FAILED = 1;
    public static final int ERR_TRANSPORT = 2;
    public static final int ERR_CMD_TIMEOUT = 3;
    public static final int REFUSED = 4;
    public static final String toString(int o) {
        if (o == OK) {
            return "OK";
        }
        if (o == FAILED) {
            return "FAILED";
        }
        if (o == ERR_TRANSPORT) {
            return "ERR_TRANSPORT";
        }
        if (o == ERR_CMD_TIMEOUT) {
            return "ERR_CMD_TIMEOUT";
        }
        if (o == REFUSED) {
            return "REFUSED";
        }
        return "0x" + Integer.toHexString(o);
    }

    public static final String dumpBitfield(int o) {
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        int flipped = 0;
        // OK always comes first. Each other code is added when all its bits lie within the value,
        // so 3 gives OK | FAILED | ERR_TRANSPORT | ERR_CMD_TIMEOUT and 8 gives OK | 0x8.
        list.add("OK");
        if ((o & FAILED) == FAILED) { list.add("FAILED"); flipped |= FAILED;}
        if ((o & ERR_TRANSPORT) == ERR_TRANSPORT) { list.add("ERR_TRANSPORT"); flipped |= ERR_TRANSPORT;}
        if ((o & ERR_CMD_TIMEOUT) == ERR_CMD_TIMEOUT) { list.add("ERR_CMD_TIMEOUT"); flipped |= ERR_CMD_TIMEOUT;}
        if ((o & REFUSED) == REFUSED) { list.add("REFUSED"); flipped |= REFUSED;}
        if (o != flipped) {
            list.add("0x" + Integer.toHexString(o & (~flipped)));
        }
        return String.join(" | ", list);
    }

};
