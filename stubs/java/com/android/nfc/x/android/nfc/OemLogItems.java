// Stand-in for the Android 16 android.nfc.OemLogItems: one log event of the NFC stack.
package com.android.nfc.x.android.nfc;

public final class OemLogItems {
    private final int mAction;
    private final int mEvent;

    public OemLogItems(int action, int event) {
        mAction = action;
        mEvent = event;
    }

    @Override
    public String toString() {
        return "OemLogItems{action=" + mAction + ", event=" + mEvent + "}";
    }
}
