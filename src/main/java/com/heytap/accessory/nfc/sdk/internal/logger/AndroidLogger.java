/*
 * Logger that writes to Android logcat through Log.println, mapping each Level to a numeric
 * priority.
 */
package com.heytap.accessory.nfc.sdk.internal.logger;

import android.util.Log;

import kotlin.NoWhenBranchMatchedException;

/**
 * @description: 基于 Android 的 Logger
 */
public final class AndroidLogger implements Logger {
    /**
     * The numbers equal Log.DEBUG (3), INFO (4), WARN (5) and ERROR (6). The default branch is not
     * reached for the four current Levels and throws if a new one is added.
     */
    private final int toPriority(Logger.Level level) {
        switch(level) {
            case DEBUG:
                return 3;
            case INFO:
                return 4;
            case WARNING:
                return 5;
            case ERROR:
                return 6;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public void log(Level level, String tag,
                    String message) {
        Log.println(this.toPriority(level), tag, message);
    }
}
