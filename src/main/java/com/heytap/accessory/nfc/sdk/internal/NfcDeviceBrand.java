/*
 * NFC device brands, each with an int code from getValue; UNKNOWN uses -1.
 */
package com.heytap.accessory.nfc.sdk.internal;

/**
 * @description: NFC 设备品牌
 */
public enum NfcDeviceBrand {
    UNKNOWN(-1), OPLUS(0), APPLE(1);

    private final int value;

    NfcDeviceBrand(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
