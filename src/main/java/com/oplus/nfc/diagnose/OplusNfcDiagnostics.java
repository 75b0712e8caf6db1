/*
 * Reports NFC faults while a persisted strict debug mode is on. Each report is broadcast as a
 * permission-guarded intent to the current user, and some paths also show a toast or request an
 * on-screen assert tip through reflection. The mode starts from a system property read at class
 * load. setStrictDebugModeIfNeed must be called to push that value into the handler runner, the
 * Log wrapper, both event dispatchers and the thread runner's timeout policy, since they keep
 * their own copies. Every public report method does nothing while the mode is off, and dump can
 * both print the flag and switch the mode.
 */
package com.oplus.nfc.diagnose;

import android.content.Intent;
import android.os.Handler;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.widget.Toast;

import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcCardEmulationEventDispatcher;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.util.ReflectUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/** Nfc foolproof exception reporter. */
public class OplusNfcDiagnostics {
  private static final String TAG = "OplusNfcDiagnostics";

  private static final String NFC_DIAGNOSE_PROP_KEY =
      "persist.sys.oplus.nfc.strict_mode_on";
  private static final int ASSERT_LOG_PRIORITY = 3;
  public static final String DUMP_ARG = "diagnostics";

  public static final String ACTION_NFC_EXCEPTION_REPORT =
      "oplus.intent.action.NFC_EXCEPTION_REPORT";
  public static final String EXCEPTION_TAG = "exception_tag";
  public static final String EXCEPTION_REASON = "exception_reason";
  public static final String PERMISSION_NFC_EXCEPTION_REPORT =
      "oplus.permission.NFC_EXCEPTION_REPORT";

  public static final String EVENT_TYPE = "EVENT_TYPE";
  public static final String EVENT_EXTRA_FIRST = "EVENT_EXTRA_FIRST";
  public static final String EVENT_EXTRA_SECOND = "EVENT_EXTRA_SECOND";
  public static final String EVENT_EXTRA_THIRD = "EVENT_EXTRA_THIRD";

  public static final String LOG_TYPE = "log_type";
  public static final String LOG_DURATION = "log_duration";
  public static final String FEEDBACK_LOG_PATH = "log_path";

  /**
   * Read from the persisted property when the class loads, so a value set before a restart takes
   * effect here without any call.
   */
  private static volatile boolean sStrictDebugModeOn =
      SystemProperties.getBoolean(NFC_DIAGNOSE_PROP_KEY, false);

  public static void setStrictDebugModeIfNeed() {
    setStrictDebugModeInner(sStrictDebugModeOn);
  }

  // Enable/disable StrictDebugMode across the NFC subsystem
  private static void setStrictDebugModeInner(boolean enable) {
    Log.d(TAG, " setStrictDebugMode " + enable);
    // The property is written before the in-memory copies are updated, so the new value survives a
    // restart through the class-load read above.
    SystemProperties.set(NFC_DIAGNOSE_PROP_KEY, Boolean.toString(enable));
    sStrictDebugModeOn = enable;
    RunnerHandler.setStrictDebugMode(enable);
    Log.setStrictDebugMode(enable);
    NfcStackEventDispatcher.setStrictDebugMode(enable);
    NfcCardEmulationEventDispatcher.setStrictDebugMode(enable);
    OplusNfcInjector.getInstance()
        .getNfcThreadRunner()
        .setTimeoutsAreErrors(enable);
  }

  /**
   * Sends the broadcast with a null reason extra.
   */
  public static void reportExceptionEvent(String tag) {
    reportExceptionEvent(tag, null);
  }

  public static void reportExceptionWithToast(String tag, String reason) {
    if (!sStrictDebugModeOn) {
      return;
    }
    reportExceptionEvent(tag, reason);
    // For tag "HCE" and reason "timeout" the toast text is "HCE:timeout"; a null reason appears as
    // "null".
    final String toast = tag + ":" + reason;
    Log.d(TAG, " reportExceptionWithToast");
    if (!isToastEnable()) {
      return;
    }
    // A toast needs a looper thread, so it is posted to the main handler rather than created on
    // the caller's thread.
    Handler.getMain()
        .post(
            () -> {
              Toast toast1 =
                  Toast.makeText(
                      OplusNfcInjector.getInstance().getContext(),
                      toast,
                      Toast.LENGTH_LONG);
              toast1.show();
            });
  }

  public static void reportExceptionWithAssertTip(String tag) {
    if (!sStrictDebugModeOn) {
      return;
    }
    reportExceptionEvent(tag);
    reportAssertTip();
  }

  public static void reportExceptionWithAssertTip(
      String tag, String exception) {
    if (!sStrictDebugModeOn) {
      return;
    }
    reportExceptionEvent(tag, exception);
    reportAssertTip();
  }

  public static void reportExceptionEvent(String tag, String reason) {
    if (!sStrictDebugModeOn) {
      return;
    }
    // Receivers must hold the report permission, and the broadcast targets only the current user,
    // not all users.
    Intent intent = new Intent(ACTION_NFC_EXCEPTION_REPORT);
    intent.putExtra(EXCEPTION_TAG, tag);
    intent.putExtra(EXCEPTION_REASON, reason);
    OplusNfcInjector.getInstance()
        .getContext()
        .sendBroadcastAsUser(
            intent,
            UserHandle.CURRENT,
            PERMISSION_NFC_EXCEPTION_REPORT);
  }

  public static void reportEvent(String type, String first, String second, String third) {
    if (!sStrictDebugModeOn) {
      return;
    }
    // Uses the same action as exception reports but carries event extras instead of the exception
    // tag and reason, so receivers can tell the two kinds apart by their extras.
    Intent intent = new Intent(ACTION_NFC_EXCEPTION_REPORT);
    intent.putExtra(EVENT_TYPE, type);
    intent.putExtra(EVENT_EXTRA_FIRST, first);
    intent.putExtra(EVENT_EXTRA_SECOND, second);
    intent.putExtra(EVENT_EXTRA_THIRD, third);
    OplusNfcInjector.getInstance()
        .getContext()
        .sendBroadcastAsUser(
            intent,
            UserHandle.CURRENT,
            PERMISSION_NFC_EXCEPTION_REPORT);
  }

  private static boolean isToastEnable() {
    // Devices that advertise the oplus.cta.support feature get no toast; the check runs again on
    // each call rather than being cached.
    if (OplusNfcInjector.getInstance()
        .getContext()
        .getPackageManager()
        .hasSystemFeature("oplus.cta.support")) {
      Log.d(TAG, " CTA version don't reportFoolProofException");
      return false;
    }
    return true;
  }

  private static boolean isAssertTipEnable() {
    if (OplusNfcInjector.getInstance()
        .getContext()
        .getPackageManager()
        .hasSystemFeature("oplus.cta.support")) {
      Log.d(TAG, " CTA version don't reportFoolProofException");
      return false;
    }
    return true;
  }

  private static void reportAssertTip() {
    if (isAssertTipEnable()) {
      // The exception is never thrown; it only captures the current stack so the tip shows where
      // the report came from.
      RuntimeException runtimeException =
          new RuntimeException("Please send this log to Nfc team, thank you!");
      runtimeException.fillInStackTrace();
      String detailExceptionMessage =
          Log.getStackTraceString(runtimeException);
      Log.d(TAG, " reportAssertTip " + detailExceptionMessage);
      // The null receiver means getInstance is invoked as a static method; if it yields null, the
      // tip is skipped.
      Object oplusAssertTip =
          ReflectUtils.callMethodOnObjectWithClassName(
              null, "android.os.OplusAssertTip", "getInstance");
      if (oplusAssertTip != null) {
        // The full stack-trace text is passed along with ASSERT_LOG_PRIORITY, which is 3.
        ReflectUtils.callMethodOnObjectWithClassName(
            oplusAssertTip,
            "android.os.OplusAssertTip",
            "requestShowAssertMessagePrio",
            detailExceptionMessage,
            ASSERT_LOG_PRIORITY);
      }
    }
  }

  public static void dump(
      FileDescriptor fd, PrintWriter pw, String[] args) {
    // The current flag is printed before any argument is handled, so it shows the state before a
    // switch.
    pw.println("NfcFoolProofExceptionReporter:");
    pw.println("  sStrictDebugModeOn = " + sStrictDebugModeOn);
    if (args == null || args.length <= 0) {
      return;
    }
    // Every argument, including the leading diagnostics one, reapplies the mode, so the last
    // argument decides the result. For {diagnostics, enable} the mode is set false and then true,
    // ending on; {diagnostics} alone ends off. Each pass rewrites the property and notifies all
    // components.
    if (DUMP_ARG.equals(args[0])) {
      for (String arg : args) {
        setStrictDebugModeInner(arg.equals("enable"));
      }
    }
  }
}
