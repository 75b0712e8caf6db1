/*
 * Logging interface: implementations receive a severity Level, a tag and a message.
 */
package com.heytap.accessory.nfc.sdk.internal.logger;

/**
 * @description: 日志接口
 */
public interface Logger {
    enum Level {
        DEBUG, INFO, WARNING, ERROR
    }

    void log(Level level, String tag, String message);
}
