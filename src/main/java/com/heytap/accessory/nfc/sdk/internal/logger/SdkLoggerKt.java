package com.heytap.accessory.nfc.sdk.internal.logger;

/**
 * @description: SDK logger
 */
public final class SdkLoggerKt {
}
