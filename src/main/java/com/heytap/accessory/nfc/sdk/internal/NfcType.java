/*
 * NFC types with int codes from getValue: TYPE_A is 0, TYPE_F is 1.
 */
package com.heytap.accessory.nfc.sdk.internal;

/**
 * @description: Nfc 类型
 */
 public enum NfcType {
     TYPE_A(0), TYPE_F(1);

    private final int value;

    NfcType(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
