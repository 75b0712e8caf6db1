/*
 * Gives each NFC chip model listed here its own byte code, with every value from 0 to 20 used
 * once, MAX and NONE included; annotation members are implicitly public static final.
 */
package vendor.oplus.hardware.nfc;

public @interface OplusNfcChipVersion {
    byte CXD2248 = 8;
    byte CXD2252 = 9;
    byte GSN11 = 15;
    byte MAX = 16;
    byte NONE = 17;
    byte NQ310 = 1;
    byte NQ330 = 0;
    byte PN557 = 10;
    byte PN560 = 12;
    byte SN100F = 3;
    byte SN100T = 2;
    byte SN100U = 4;
    byte SN110T = 11;
    byte SN220F = 18;
    byte SN220P = 19;
    byte SN220T = 13;
    byte SN220U = 20;
    byte ST21H = 5;
    byte ST54H = 6;
    byte ST54J = 7;
    byte THN31 = 14;
}
