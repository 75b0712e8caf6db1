package com.oplus.ocs.location.enhance;

/**
 * Told when the location service drops a Wi-Fi fence because it expired. LocationFenceClient wraps
 * it in WifiFenceStatusStub, which drops the event when no callback was given.
 */
public interface IWifiFenceStatusCallback {
    void onExpiredWifiFence(String requestId);
}
