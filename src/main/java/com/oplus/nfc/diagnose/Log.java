/*
 * Routes NFC diagnostic logging to android.util.Log and adds two switches. Verbose output is
 * written only when the NfcDiagnose tag is loggable at VERBOSE or strict debug mode is on. While
 * strict mode is on, wtf calls also raise a diagnostic report through OplusNfcDiagnostics. Debug,
 * info, warn and error calls pass straight through with no filtering. OplusNfcDiagnostics pushes
 * the strict flag in when it toggles the mode, so this class holds a copy rather than reading the
 * system property itself.
 */
package com.oplus.nfc.diagnose;

import android.annotation.NonNull;
import android.annotation.Nullable;

/**
 * Wrapper for android.util.Log, for adding high level control for Nfc stack
 */
public final class Log {
  public static final int VERBOSE = android.util.Log.VERBOSE;
  public static final int DEBUG = android.util.Log.DEBUG;
  public static final int INFO = android.util.Log.INFO;
  public static final int WARN = android.util.Log.WARN;
  public static final int ERROR = android.util.Log.ERROR;
  public static final int ASSERT = android.util.Log.ASSERT;

  private static final String TAG = "NfcDiagnose";
  /**
   * Evaluated once at class load, so later changes to the tag's log level are not picked up by
   * verbose filtering.
   */
  private static final boolean VDBG = isLoggable(TAG, VERBOSE);

  /**
   * Volatile because setStrictDebugMode may run on a different thread from the callers that read
   * the flag in v and wtf.
   */
  private static volatile boolean sStrictDebugModeOn = false;

  public static void setStrictDebugMode(boolean enable) {
    sStrictDebugModeOn = enable;
  }

  public static boolean isLoggable(String tag, int level) {
    return android.util.Log.isLoggable(tag, level);
  }

  public static int v(@Nullable String tag, @NonNull String msg) {
    if (VDBG || sStrictDebugModeOn) {
      return android.util.Log.v(tag, msg);
    }
    // -1 signals that nothing was written, whereas the android.util.Log calls return the number of
    // bytes written.
    return -1;
  }

  public static int v(
      @Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
    if (VDBG || sStrictDebugModeOn) {
      return android.util.Log.v(tag, msg, tr);
    }
    return -1;
  }

  public static int d(@Nullable String tag, @NonNull String msg) {
    return android.util.Log.d(tag, msg);
  }

  public static int d(
      @Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
    return android.util.Log.d(tag, msg, tr);
  }

  public static int i(@Nullable String tag, @NonNull String msg) {
    return android.util.Log.i(tag, msg);
  }

  public static int i(
      @Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
    return android.util.Log.i(tag, msg, tr);
  }

  public static int w(@Nullable String tag, @NonNull String msg) {
    return android.util.Log.w(tag, msg);
  }

  public static int w(
      @Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
    return android.util.Log.w(tag, msg, tr);
  }

  public static int e(@Nullable String tag, @NonNull String msg) {
    return android.util.Log.e(tag, msg);
  }

  public static int e(
      @Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
    return android.util.Log.e(tag, msg, tr);
  }

  public static int wtf(@Nullable String tag, @Nullable String msg) {
    if (sStrictDebugModeOn) {
      // The report is sent only if OplusNfcDiagnostics' own flag is also on; the wtf line itself
      // is logged regardless of either flag.
      OplusNfcDiagnostics.reportExceptionWithAssertTip(tag, msg);
    }
    return android.util.Log.wtf(tag, msg);
  }

  public static int wtf(@Nullable String tag, @NonNull Throwable tr) {
    if (sStrictDebugModeOn) {
      // In strict mode tr must be non-null because getMessage is called on it; a null message is
      // forwarded as the report reason.
      OplusNfcDiagnostics.reportExceptionWithAssertTip(
          tag, tr.getMessage());
    }
    return android.util.Log.wtf(tag, tr);
  }

  public static int wtf(
      @Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
    if (sStrictDebugModeOn) {
      OplusNfcDiagnostics.reportExceptionWithAssertTip(tag, msg);
    }
    return android.util.Log.wtf(tag, msg, tr);
  }

  public static String getStackTraceString(@Nullable Throwable tr) {
    return android.util.Log.getStackTraceString(tr);
  }
}
