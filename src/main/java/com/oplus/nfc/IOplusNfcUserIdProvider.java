/*
 * Declares a single accessor that supplies a user id as an int.
 */
package com.oplus.nfc;

public interface IOplusNfcUserIdProvider {
    int getUserId();
}
