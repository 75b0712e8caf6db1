/*
 * Names the one byte constant, UNSUPPORTED_CONFIG, and prints every other byte as unsigned hex.
 */
package android.hardware.nfc.V1_1;

public final class Constant {
    public static final byte UNSUPPORTED_CONFIG = (byte) 255;
    public static final String toString(byte o) {
        if (o == UNSUPPORTED_CONFIG) {
            return "UNSUPPORTED_CONFIG";
        }
        // Unsigned conversion keeps (byte) 0x80 as 0x80 rather than 0xffffff80.
        return "0x" + Integer.toHexString(Byte.toUnsignedInt(o));
    }

    public static final String dumpBitfield(byte o) {
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        byte flipped = 0;
        // Only the all-ones byte matches here. Other nonzero bytes go to hex, and zero leaves the
        // list empty.
        if ((o & UNSUPPORTED_CONFIG) == UNSUPPORTED_CONFIG) { list.add("UNSUPPORTED_CONFIG"); flipped |= UNSUPPORTED_CONFIG;}
        if (o != flipped) {
            list.add("0x" + Integer.toHexString(Byte.toUnsignedInt((byte) (o & (~flipped)))));
        }
        return String.join(" | ", list);
    }

};
