// Stand-in for the awareness SDK's registration result codes (com.oplus.deepthinker.sdk.app.aidl.eventfountain).
package com.oplus.deepthinker.sdk.app.aidl.eventfountain;

public class EventFountainRegisterCode {
    public static final int SUCCESS = 0;
    public static final int NO_SERVICE = -1;

    public static String resultCodeToString(int code) {
        switch (code) {
            case SUCCESS:
                return "SUCCESS";
            case NO_SERVICE:
                return "NO_SERVICE";
            default:
                return "UNKNOWN(" + code + ")";
        }
    }
}
