/*
 * Maps NFC event codes, now including HCI_NETWORK_RESET at 7, to readable names. toString matches
 * one exact code, and dumpBitfield masks the value against every code; both use lowercase hex for
 * anything unnamed.
 */
package android.hardware.nfc.V1_1;

public final class NfcEvent {
    public static final int OPEN_CPLT = 0;
    public static final int CLOSE_CPLT = 1;
    public static final int POST_INIT_CPLT = 2;
    public static final int PRE_DISCOVER_CPLT = 3;
    public static final int REQUEST_CONTROL = 4;
    public static final int RELEASE_CONTROL = 5;
    public static final int ERROR = 6;
    public static final int HCI_NETWORK_RESET = 7;
    /**
     * Checks each code in order. 7 returns HCI_NETWORK_RESET, while 8 gives 0x8 and -1 gives
     * 0xffffffff.
     */
    public static final String toString(int o) {
        if (o == OPEN_CPLT) {
            return "OPEN_CPLT";
        }
        if (o == CLOSE_CPLT) {
            return "CLOSE_CPLT";
        }
        if (o == POST_INIT_CPLT) {
            return "POST_INIT_CPLT";
        }
        if (o == PRE_DISCOVER_CPLT) {
            return "PRE_DISCOVER_CPLT";
        }
        if (o == REQUEST_CONTROL) {
            return "REQUEST_CONTROL";
        }
        if (o == RELEASE_CONTROL) {
            return "RELEASE_CONTROL";
        }
        if (o == ERROR) {
            return "ERROR";
        }
        if (o == HCI_NETWORK_RESET) {
            return "HCI_NETWORK_RESET";
        }
        return "0x" + Integer.toHexString(o);
    }

    public static final String dumpBitfield(int o) {
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        int flipped = 0;
        // OPEN_CPLT is added unconditionally. Any later code whose bits are all present is listed,
        // so 7 matches every code from CLOSE_CPLT through HCI_NETWORK_RESET and the result has
        // eight names.
        list.add("OPEN_CPLT");
        if ((o & CLOSE_CPLT) == CLOSE_CPLT) { list.add("CLOSE_CPLT"); flipped |= CLOSE_CPLT;}
        if ((o & POST_INIT_CPLT) == POST_INIT_CPLT) { list.add("POST_INIT_CPLT"); flipped |= POST_INIT_CPLT;}
        if ((o & PRE_DISCOVER_CPLT) == PRE_DISCOVER_CPLT) { list.add("PRE_DISCOVER_CPLT"); flipped |= PRE_DISCOVER_CPLT;}
        if ((o & REQUEST_CONTROL) == REQUEST_CONTROL) { list.add("REQUEST_CONTROL"); flipped |= REQUEST_CONTROL;}
        if ((o & RELEASE_CONTROL) == RELEASE_CONTROL) { list.add("RELEASE_CONTROL"); flipped |= RELEASE_CONTROL;}
        if ((o & ERROR) == ERROR) { list.add("ERROR"); flipped |= ERROR;}
        if ((o & HCI_NETWORK_RESET) == HCI_NETWORK_RESET) { list.add("HCI_NETWORK_RESET"); flipped |= HCI_NETWORK_RESET;}
        // flipped holds the bits already named, and only the remainder is appended. For 9, only
        // CLOSE_CPLT matches, giving OPEN_CPLT | CLOSE_CPLT | 0x8.
        if (o != flipped) {
            list.add("0x" + Integer.toHexString(o & (~flipped)));
        }
        return String.join(" | ", list);
    }

};
