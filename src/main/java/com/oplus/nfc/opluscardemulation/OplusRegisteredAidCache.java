/*
 * Lazily created singleton exposing power and screen state flags, each a separate bit so they can
 * be combined with OR and tested with AND.
 */
package com.oplus.nfc.opluscardemulation;

public class OplusRegisteredAidCache {
    String TAG = "OplusRegisteredAidCache";
    public static final int POWER_STATE_SCREEN_OFF_UNLOCKED = 1 << 3;
    public static final int POWER_STATE_SCREEN_OFF_LOCKED = 1 << 5;
    public static final int POWER_STATE_SWITCH_ON = 1 << 0;
    static final int SCREEN_STATE_INVALID = 0;
    /**
     * Bits 1, 2 and 4 combined (value 22), disjoint from the single-bit constants above (values 8,
     * 32 and 1).
     */
    public static final int SCREEN_STATE_DEFAULT_MASK = 1 << 1 | 1 << 2 | 1 << 4;

    static OplusRegisteredAidCache mInstance;

    private OplusRegisteredAidCache() {
    }

    public static OplusRegisteredAidCache getInstance() {
        if (mInstance == null) {
            mInstance = new OplusRegisteredAidCache();
        }
        return mInstance;
    }
}
