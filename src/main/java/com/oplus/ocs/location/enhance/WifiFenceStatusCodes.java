/*
 * Maps the Wi-Fi fence status codes 1000–1002, 1004, 1005 and 1007 to fixed names. Codes 1003,
 * 1006 and any other value get the unknown name.
 */
package com.oplus.ocs.location.enhance;

import com.oplus.ocs.base.common.constant.CommonStatusCodes;

public abstract class WifiFenceStatusCodes extends CommonStatusCodes {
    public static String getStatusCodeString(int statusCode) {
        if (statusCode == 1000) {
            return "WIFIFENCE_NOT_AVAILABLE";
        }
        if (statusCode == 1001) {
            return "WIFIFENCE_TOO_MANY_WIFIFENCES";
        }
        if (statusCode == 1002) {
            return "WIFIFENCE_TOO_MANY_PENDING_INTENTS";
        }
        if (statusCode == 1004) {
            return "WIFIFENCE_INSUFFICIENT_LOCATION_PERMISSION";
        }
        if (statusCode == 1005) {
            return "WIFIFENCE_REQUEST_TOO_FREQUENT";
        }
        if (statusCode == 1007) {
            return "WIFIFENCE_NO_ACCESS";
        }
        return "WIFIFENCE_STATUS_UNKNOW";
    }
}
