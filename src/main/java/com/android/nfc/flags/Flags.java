/*
 * Gives the NFC code static access to each flag: a public constant holds the flag's full name, and
 * a static method returns its value as a literal. The name constants are the keys
 * CustomFeatureFlags and FakeFeatureFlagsImpl use. The literals match FeatureFlagsImpl and the
 * annotations on FeatureFlags: thirteen flags read true, and two, testFlag and
 * useDeviceLockListener, read false. Because the static methods return literals, setting a flag
 * through FakeFeatureFlagsImpl does not change what they return.
 */
package com.android.nfc.flags;

import android.compat.annotation.UnsupportedAppUsage;

import com.android.aconfig.annotations.AconfigFlagAccessor;
import com.android.aconfig.annotations.AssumeFalseForR8;
import com.android.aconfig.annotations.AssumeTrueForR8;

/**
 * All flags in this file are read-only.
 */
public final class Flags {
    private static FeatureFlags FEATURE_FLAGS = new FeatureFlagsImpl();

    /**
     * Each name constant must match its entry in the read-only set of CustomFeatureFlags, or
     * isFlagReadOnlyOptimized returns false for that flag; getFlagNames and the accessors there
     * read these constants directly.
     */
    public static final String FLAG_ALLOW_MULTIPLE_HCE_BINDINGS = "com.android.nfc.flags.allow_multiple_hce_bindings";

    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean allowMultipleHceBindings() {
        // Returns the literal directly, so no FeatureFlags instance, fake or otherwise, affects
        // the result; code that needs to vary a flag must call through a FeatureFlags instance.
        return true;
    }

    public static final String FLAG_AUTO_DISABLE_OBSERVE_MODE = "com.android.nfc.flags.auto_disable_observe_mode";

    /**
     * Returns whether to auto disable observe mode
     */
    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean autoDisableObserveMode() {
        return true;
    }

    public static final String FLAG_CHECK_PASSED_IN_PACKAGE = "com.android.nfc.flags.check_passed_in_package";

    /**
     * Returns whether to check passed in packages
     */
    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean checkPassedInPackage() {
        return true;
    }

    public static final String FLAG_COALESCE_RF_EVENTS = "com.android.nfc.flags.coalesce_rf_events";

    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean coalesceRfEvents() {
        return true;
    }

    public static final String FLAG_EE_AID_SELECT = "com.android.nfc.flags.ee_aid_select";

    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean eeAidSelect() {
        return true;
    }

    public static final String FLAG_ENABLE_DIRECT_BOOT_AWARE = "com.android.nfc.flags.enable_direct_boot_aware";

    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean enableDirectBootAware() {
        return true;
    }

    public static final String FLAG_EXIT_FRAMES = "com.android.nfc.flags.exit_frames";

    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean exitFrames() {
        return true;
    }

    public static final String FLAG_NFC_ALERT_TAG_APP_LAUNCH = "com.android.nfc.flags.nfc_alert_tag_app_launch";

    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean nfcAlertTagAppLaunch() {
        return true;
    }

    /**
     * Its true value agrees with AssumeTrueForR8 above and with FeatureFlagsImpl, as for all
     * thirteen true flags.
     */
    public static final String FLAG_OBSERVE_MODE_WITHOUT_RF = "com.android.nfc.flags.observe_mode_without_rf";

    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean observeModeWithoutRf() {
        return true;
    }

    public static final String FLAG_POST_CALLBACKS = "com.android.nfc.flags.post_callbacks";

    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean postCallbacks() {
        return true;
    }

    public static final String FLAG_REDUCE_STATE_TRANSITION = "com.android.nfc.flags.reduce_state_transition";

    /**
     * Reduces state transition
     */
    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean reduceStateTransition() {
        return true;
    }

    public static final String FLAG_SEND_VIEW_INTENT_FOR_URL_TAG_DISPATCH = "com.android.nfc.flags.send_view_intent_for_url_tag_dispatch";

    /**
     * Send ACTION_VIEW Intent for URL tag dispatch
     */
    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean sendViewIntentForUrlTagDispatch() {
        return true;
    }

    /**
     * The FLAG_ names follow one pattern: the package name plus the snake_case form of the
     * accessor, as here with statsdCeEventsFlag and statsd_ce_events_flag.
     */
    public static final String FLAG_STATSD_CE_EVENTS_FLAG = "com.android.nfc.flags.statsd_ce_events_flag";

    /**
     * Returns whether to enable StatsdCeEvents
     */
    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeTrueForR8
    public static boolean statsdCeEventsFlag() {
        return true;
    }

    public static final String FLAG_TEST_FLAG = "com.android.nfc.flags.test_flag";

    /**
     * Returns whether this flag is enabled
     */
    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeFalseForR8
    public static boolean testFlag() {
        // False, matching AssumeFalseForR8 above and FeatureFlagsImpl.testFlag; returning true
        // here alone would contradict the annotation.
        return false;
    }

    public static final String FLAG_USE_DEVICE_LOCK_LISTENER = "com.android.nfc.flags.use_device_lock_listener";

    @UnsupportedAppUsage
    @AconfigFlagAccessor
    @AssumeFalseForR8
    public static boolean useDeviceLockListener() {
        // Also false, the second of the two false flags; keep it in step with the annotation on
        // FeatureFlags.useDeviceLockListener and with FeatureFlagsImpl.
        return false;
    }

}
