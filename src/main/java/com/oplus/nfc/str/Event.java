/*
 * Decodes one raw record of at least seven bytes into a float timestamp, a type code and a text
 * description. Bytes 0–3 hold the timestamp, laid out according to NfcChipManager.isTmsChip(), and
 * byte 6 selects the type. The time difference starts at zero and is filled in later through
 * setTimediff by the code that orders the events.
 */
package com.oplus.nfc.str;

import com.android.nfc.NfcChipManager;

public class Event {
    public static final byte UNKNOWN = 0;
    public static final byte MOD_A = 1;
    public static final byte MOD_B = 2;
    public static final byte MOD_F = 3;
    public static final byte RF_ON = 8;
    public static final byte RF_OFF = 9;
    private float timestamp;
    private float timediff;
    private byte type;
    private String desc;

    Event(float time, float diff, byte type, String desc){
        this.timestamp = time;
        this.timediff = diff;
        this.type = type;
        this.desc = desc;
    }

    public Event(byte[] buff){
        // Records shorter than seven bytes become UNKNOWN with timestamp 0, so callers that drop
        // UNKNOWN events skip them.
        if (buff.length < 7) {
            this.timestamp = 0.0f;
            this.type = UNKNOWN;
            this.desc = "Unknown type";
            return;
        }
        if (NfcChipManager.isTmsChip()) {
            // Bytes 0–3 form a little-endian 32-bit count divided by 380, so bytes 0xF8,0x02,0,0
            // give 760/380 = 2.0.
            this.timestamp = ((((buff[3] & 0xff) << 24) | ((buff[2] & 0xff) << 16)
                    | ((buff[1] & 0xff) << 8) | (buff[0] & 0xff)) / 380f);
        } else {
            // Bytes 2–3 (byte 3 high) are divided by 1000 and then added to bytes 0–1 (byte 1
            // high), so bytes 0x02,0x00,0xF4,0x01 give 500/1000 + 2 = 2.5.
            this.timestamp = ((Byte.toUnsignedInt(buff[3]) * 256 + Byte.toUnsignedInt(buff[2])) / 1000f);
            this.timestamp += (Byte.toUnsignedInt(buff[1]) * 256 + Byte.toUnsignedInt(buff[0]));
        }
        this.timediff = 0;
        // The low nibble of byte 6 is the trigger kind: 1 is card emulation, 8 is RF on, 9 is RF
        // off, and any other value is UNKNOWN.
        switch (buff[6] & 0x0F) {
            default:
                this.type = UNKNOWN;
                this.desc = "Unknown Trigger Type";
                break;
            case 0x01:
                // For card emulation the high nibble gives the modulation, so 0x21 decodes to
                // MOD_B and 0x41 to UNKNOWN.
                switch ((buff[6] & 0xF0) >> 4) {
                    case 1:
                        this.type = MOD_A;
                        this.desc = "Card Emulation NFC-A";
                        break;
                    case 2:
                        this.type = MOD_B;
                        this.desc = "Card Emulation NFC-B";
                        break;
                    case 3:
                        this.type = MOD_F;
                        this.desc = "Card Emulation NFC-F";
                        break;
                    default:
                        this.type = UNKNOWN;
                        this.desc = "Unknown modulation";
                        break;
                }
                break;
            case 0x08:
                this.type = RF_ON;
                this.desc = "RF Field ON";
                break;
            case 0x09:
                this.type = RF_OFF;
                this.desc = "RF Field OFF";
                break;
        }
    }

    public float getTimestamp() {
        return this.timestamp;
    }

    public float getTimediff() {
        return this.timediff;
    }

    public int getType() { return this.type; }

    public String getDesc() {
        return this.desc;
    }

    public void setTimediff(float diff) {
        this.timediff = diff;
    }
}
