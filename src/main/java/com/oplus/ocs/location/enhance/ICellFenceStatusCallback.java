package com.oplus.ocs.location.enhance;

/**
 * Told when the location service drops a cell fence because it expired. LocationFenceClient wraps
 * it in CellFenceStatusStub, which drops the event when no callback was given.
 */
public interface ICellFenceStatusCallback {
    void onExpiredCellFence(String requestId);
}
