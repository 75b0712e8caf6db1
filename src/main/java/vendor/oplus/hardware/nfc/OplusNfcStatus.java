/*
 * Holds two int status codes as implicit constants: OK is 0, FAILED is 1.
 */
package vendor.oplus.hardware.nfc;

public @interface OplusNfcStatus {
    int FAILED = 1;
    int OK = 0;
}
