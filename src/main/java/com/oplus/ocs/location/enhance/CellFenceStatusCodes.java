/*
 * Maps the cell-fence status codes 1000–1002 and 1004–1007 to fixed names for logging or display.
 * Code 1003 and any other value get the unknown name.
 */
package com.oplus.ocs.location.enhance;

import com.oplus.ocs.base.common.constant.CommonStatusCodes;

public abstract class CellFenceStatusCodes extends CommonStatusCodes {
    public static String getStatusCodeString(int statusCode) {
        if (statusCode == 1000) {
            return "CELLFENCE_NOT_AVAILABLE";
        }
        if (statusCode == 1001) {
            return "CELLFENCE_TOO_MANY_CELLFENCES";
        }
        if (statusCode == 1002) {
            return "CELLFENCE_TOO_MANY_PENDING_INTENTS";
        }
        if (statusCode == 1004) {
            return "CELLFENCE_INSUFFICIENT_LOCATION_PERMISSION";
        }
        if (statusCode == 1005) {
            return "CELLFENCE_REQUEST_TOO_FREQUENT";
        }
        if (statusCode == 1006) {
            return "CELLFENCE_NO_SERVING_CELL_INFOS";
        }
        if (statusCode == 1007) {
            return "CELLFENCE_NO_ACCESS";
        }
        return "CELLFENCE_STATUS_UNKNOW";
    }
}
