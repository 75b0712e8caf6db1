/*
 * Callback receiving a list of cell fences with a result code and message.
 */
package com.oplus.ocs.location.enhance;

import java.util.List;

public interface ICellFenceResultCallback {
    void onResult(List<CellFence> results, int code, String message);
}
