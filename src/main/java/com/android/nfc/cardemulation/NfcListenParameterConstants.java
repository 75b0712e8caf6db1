/*
 * Integer codes shared by the routing classes: bitmasks for listen technologies, protocols, power
 * and screen states, routing modes 1 to 5, and three entry flags.
 */
package com.android.nfc.cardemulation;

public class NfcListenParameterConstants {
    //Technology
    public static final int NFC_LISTEN_TECH_A = (0x01 << 0);
    public static final int NFC_LISTEN_TECH_B = (0x01 << 1);
    public static final int NFC_LISTEN_TECH_F = (0x01 << 2);

    //Protocol
    public static final int NFC_LISTEN_PROTO_ISO_DEP = (0x01 << 0);
    public static final int NFC_LISTEN_PROTO_NFC_DEP = (0x01 << 1);

    //Routing Mode
    public static final int ROUTE_OFF = 1;
    /**
     * Routing modes are ordered numbers, not bits; setRoutingMode accepts only 1 to 5, and
     * shouldEnableNfcEe compares modes 2 and 3 directly with a screen state.
     */
    public static final int ROUTE_ON_WHEN_SCREEN_ON = 2;
    public static final int ROUTE_ON_WHEN_SCREEN_UNLOCK = 3;
    public static final int ROUTE_ON_WHEN_POWER_ON = 4;
    public static final int ROUTE_ON_ALWAYS = 5;

    //Power State
    public static final int ROUTE_POWER_SWICHED_ON = (0x01 << 0);
    public static final int ROUTE_POWER_SWICHED_OFF = (0x01 << 1);
    public static final int ROUTE_POWER_BATTERY_OFF = (0x01 << 2);

    //Screen State
    public static final int ROUTE_SCREEN_OFF = (0x01 << 3);
    /**
     * Screen values occupy bits 3–5, so they never collide with power bits 0–2 when NfcEeObject
     * ORs the two.
     */
    public static final int ROUTE_SCREEN_ON_LOCKED = (0x01 << 4);
    public static final int ROUTE_SCREEN_ON_UNLOCKED = (0x01 << 5);

    public static final int TECH_ENTRY = 1;
    public static final int PROTOCOL_ETNRY = 2;
    public static final int AID_ENTRY = 4;

}
