/*
 * Routes every NFC flag accessor through one pluggable lookup, so callers can supply flag values
 * at run time instead of using fixed ones. The constructor stores a BiPredicate. Each accessor
 * passes getValue its flag name from Flags together with a method reference to itself, and
 * getValue hands both to the stored predicate, whose answer becomes the result. Subclasses can
 * replace getValue instead, as FakeFeatureFlagsImpl does. getFlagNames lists the fifteen flag
 * names in accessor order, and isFlagReadOnlyOptimized reports whether a name is in a fixed set of
 * read-only names.
 */
package com.android.nfc.flags;

import android.compat.annotation.UnsupportedAppUsage;

import com.android.aconfig.annotations.AssumeTrueForR8;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public class CustomFeatureFlags implements FeatureFlags  {

    /**
     * Decides every accessor's result; it receives the flag's full name and a getter that reads
     * the same flag from any FeatureFlags instance it chooses.
     */
    private BiPredicate<String, Predicate<FeatureFlags>> mGetValueImpl;
    /**
     * Built once per instance and not changed by the code here; isFlagReadOnlyOptimized answers
     * only from this set.
     */
    private Set<String> mReadOnlyFlagsSet = new HashSet<>(Arrays.asList(
  "com.android.nfc.flags.allow_multiple_hce_bindings",
  "com.android.nfc.flags.auto_disable_observe_mode",
  "com.android.nfc.flags.check_passed_in_package",
  "com.android.nfc.flags.coalesce_rf_events",
  "com.android.nfc.flags.ee_aid_select",
  "com.android.nfc.flags.enable_direct_boot_aware",
  "com.android.nfc.flags.exit_frames",
  "com.android.nfc.flags.nfc_alert_tag_app_launch",
  "com.android.nfc.flags.observe_mode_without_rf",
  "com.android.nfc.flags.post_callbacks",
  "com.android.nfc.flags.reduce_state_transition",
  "com.android.nfc.flags.send_view_intent_for_url_tag_dispatch",
  "com.android.nfc.flags.statsd_ce_events_flag",
  "com.android.nfc.flags.test_flag",
  "com.android.nfc.flags.use_device_lock_listener",
  ""));

    /**
     * Stores the predicate without checking it; if it is null, every accessor throws
     * NullPointerException unless a subclass overrides getValue, as FakeFeatureFlagsImpl does
     * after passing null.
     */
    public CustomFeatureFlags(BiPredicate<String, Predicate<FeatureFlags>> getValueImpl) {
        this.mGetValueImpl = getValueImpl;
    }

    @UnsupportedAppUsage
    @Override
    public boolean allowMultipleHceBindings() {
        // Each accessor follows this pattern: the Flags name constant identifies the flag, and the
        // method reference lets the lookup read the same flag from another FeatureFlags, such as
        // FeatureFlagsImpl, without knowing which accessor it came from.
        return getValue(Flags.FLAG_ALLOW_MULTIPLE_HCE_BINDINGS,
                FeatureFlags::allowMultipleHceBindings);
    }
    @UnsupportedAppUsage
    @Override
    public boolean autoDisableObserveMode() {
        return getValue(Flags.FLAG_AUTO_DISABLE_OBSERVE_MODE,
                FeatureFlags::autoDisableObserveMode);
    }
    @UnsupportedAppUsage
    @Override
    public boolean checkPassedInPackage() {
        return getValue(Flags.FLAG_CHECK_PASSED_IN_PACKAGE,
                FeatureFlags::checkPassedInPackage);
    }
    @UnsupportedAppUsage
    @Override
    public boolean coalesceRfEvents() {
        return getValue(Flags.FLAG_COALESCE_RF_EVENTS,
                FeatureFlags::coalesceRfEvents);
    }
    @UnsupportedAppUsage
    @Override
    public boolean eeAidSelect() {
        return getValue(Flags.FLAG_EE_AID_SELECT,
                FeatureFlags::eeAidSelect);
    }
    @UnsupportedAppUsage
    @Override
    public boolean enableDirectBootAware() {
        return getValue(Flags.FLAG_ENABLE_DIRECT_BOOT_AWARE,
                FeatureFlags::enableDirectBootAware);
    }
    @UnsupportedAppUsage
    @Override
    public boolean exitFrames() {
        return getValue(Flags.FLAG_EXIT_FRAMES,
                FeatureFlags::exitFrames);
    }
    @UnsupportedAppUsage
    @Override
    public boolean nfcAlertTagAppLaunch() {
        return getValue(Flags.FLAG_NFC_ALERT_TAG_APP_LAUNCH,
                FeatureFlags::nfcAlertTagAppLaunch);
    }
    @UnsupportedAppUsage
    @Override
    public boolean observeModeWithoutRf() {
        return getValue(Flags.FLAG_OBSERVE_MODE_WITHOUT_RF,
                FeatureFlags::observeModeWithoutRf);
    }
    @UnsupportedAppUsage
    @Override
    public boolean postCallbacks() {
        return getValue(Flags.FLAG_POST_CALLBACKS,
                FeatureFlags::postCallbacks);
    }
    @UnsupportedAppUsage
    @Override
    public boolean reduceStateTransition() {
        return getValue(Flags.FLAG_REDUCE_STATE_TRANSITION,
                FeatureFlags::reduceStateTransition);
    }
    @UnsupportedAppUsage
    @Override
    public boolean sendViewIntentForUrlTagDispatch() {
        return getValue(Flags.FLAG_SEND_VIEW_INTENT_FOR_URL_TAG_DISPATCH,
                FeatureFlags::sendViewIntentForUrlTagDispatch);
    }
    @UnsupportedAppUsage
    @Override
    public boolean statsdCeEventsFlag() {
        return getValue(Flags.FLAG_STATSD_CE_EVENTS_FLAG,
                FeatureFlags::statsdCeEventsFlag);
    }
    @UnsupportedAppUsage
    @Override
    public boolean testFlag() {
        return getValue(Flags.FLAG_TEST_FLAG,
                FeatureFlags::testFlag);
    }
    @UnsupportedAppUsage
    @Override
    public boolean useDeviceLockListener() {
        return getValue(Flags.FLAG_USE_DEVICE_LOCK_LISTENER,
                FeatureFlags::useDeviceLockListener);
    }

    public boolean isFlagReadOnlyOptimized(String flagName) {
        // Matches the full name only: "com.android.nfc.flags.exit_frames" gives true, while
        // "exit_frames" gives false.
        if (mReadOnlyFlagsSet.contains(flagName)) {
            return true;
        }
        return false;
    }

    protected boolean getValue(String flagName, Predicate<FeatureFlags> getter) {
        // The getter is not called here; whether it is invoked, and on which instance, is left to
        // the predicate.
        return mGetValueImpl.test(flagName, getter);
    }

    public List<String> getFlagNames() {
        // Arrays.asList returns a fixed-size list, so add or remove throws
        // UnsupportedOperationException; FakeFeatureFlagsImpl seeds its map from this list, so a
        // name left out here cannot be set there.
        return Arrays.asList(
                Flags.FLAG_ALLOW_MULTIPLE_HCE_BINDINGS,
                Flags.FLAG_AUTO_DISABLE_OBSERVE_MODE,
                Flags.FLAG_CHECK_PASSED_IN_PACKAGE,
                Flags.FLAG_COALESCE_RF_EVENTS,
                Flags.FLAG_EE_AID_SELECT,
                Flags.FLAG_ENABLE_DIRECT_BOOT_AWARE,
                Flags.FLAG_EXIT_FRAMES,
                Flags.FLAG_NFC_ALERT_TAG_APP_LAUNCH,
                Flags.FLAG_OBSERVE_MODE_WITHOUT_RF,
                Flags.FLAG_POST_CALLBACKS,
                Flags.FLAG_REDUCE_STATE_TRANSITION,
                Flags.FLAG_SEND_VIEW_INTENT_FOR_URL_TAG_DISPATCH,
                Flags.FLAG_STATSD_CE_EVENTS_FLAG,
                Flags.FLAG_TEST_FLAG,
                Flags.FLAG_USE_DEVICE_LOCK_LISTENER
        );
    }

    @AssumeTrueForR8
    private boolean isOptimizationEnabled() {
       return false;
    }
}
