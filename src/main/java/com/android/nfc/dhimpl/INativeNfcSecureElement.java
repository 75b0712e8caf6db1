package com.android.nfc.dhimpl;

/**
 * A wired (host) connection to the embedded secure element, as each chip library offers it.
 */
public interface INativeNfcSecureElement {
    /**
     * Returns the handle of the opened connection, or a negative value on failure.
     */
    int doOpenSecureElementConnection();

    boolean doDisconnect(int handle);
}
