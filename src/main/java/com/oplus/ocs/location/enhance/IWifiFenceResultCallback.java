/*
 * Callback receiving a list of Wi-Fi fences with a result code and message.
 */
package com.oplus.ocs.location.enhance;

import java.util.List;

public interface IWifiFenceResultCallback {
    void onResult(List<WifiFence> results, int code, String message);
}
