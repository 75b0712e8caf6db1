/*
 * NFC modes with int codes from getValue: SIMULATION_CARD is 0, READER is 1.
 */
package com.heytap.accessory.nfc.sdk.internal;

/**
 * @description: Nfc 模式
 */
public enum NfcMode {
    SIMULATION_CARD(0), READER(1);

    private final int value;

    NfcMode(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
