/*
 * Holds shared string keys and the two SIM slot indices, 0 and 1.
 */
package com.android.nfc.st;

public class PhoneConstants {

    public static final String PHONE_KEY = "phone";

    public static final String GEMINI_SIM_ID_KEY = "simId";

    public static final int GEMINI_SIM_1 = 0;
    public static final int GEMINI_SIM_2 = 1;
}
