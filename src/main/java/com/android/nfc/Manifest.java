/*
 * Holds permission name strings as constants in a nested permission class, so code can refer to
 * them by field name.
 */
package com.android.nfc;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
                "com.android.nfc.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        public static final String HCI_EVENT = "com.miui.nfc.permission.HCI_EVENT";
        public static final String SEND_HCI_EVENT = "com.miui.nfc.permission.SEND_HCI_EVENT";
    }
}
