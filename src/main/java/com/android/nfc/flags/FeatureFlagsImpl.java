package com.android.nfc.flags;

import android.compat.annotation.UnsupportedAppUsage;

import com.android.aconfig.annotations.AconfigFlagAccessor;

/**
 * An implementation of {@link FeatureFlags}
 *
 */
public final class FeatureFlagsImpl implements FeatureFlags {

  /**
   * Holds no state, and every accessor returns a constant, so instances are interchangeable and
   * need no setup.
   */
  public FeatureFlagsImpl() {
  }

  /**
   * Each value here must equal the one returned by the static method of the same name in Flags and
   * the R8 assumption declared in FeatureFlags. Otherwise instance calls and static calls disagree
   * for the same flag.
   */
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean allowMultipleHceBindings() {
        // Always running using the default:
        // com.android.nfc.flags.allow_multiple_hce_bindings
        return true;
    }
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean autoDisableObserveMode() {
        // Always running using the default:
        // com.android.nfc.flags.auto_disable_observe_mode
        return true;
    }
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean checkPassedInPackage() {
        // Always running using the default:
        // com.android.nfc.flags.check_passed_in_package
        return true;
    }
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean coalesceRfEvents() {
        // Always running using the default:
        // com.android.nfc.flags.coalesce_rf_events
        return true;
    }
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean eeAidSelect() {
        // Always running using the default:
        // com.android.nfc.flags.ee_aid_select
        return true;
    }
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean enableDirectBootAware() {
        // Always running using the default:
        // com.android.nfc.flags.enable_direct_boot_aware
        return true;
    }
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean exitFrames() {
        // Always running using the default:
        // com.android.nfc.flags.exit_frames
        return true;
    }
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean nfcAlertTagAppLaunch() {
        // Always running using the default:
        // com.android.nfc.flags.nfc_alert_tag_app_launch
        return true;
    }
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean observeModeWithoutRf() {
        // Always running using the default:
        // com.android.nfc.flags.observe_mode_without_rf
        return true;
    }
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean postCallbacks() {
        // Always running using the default:
        // com.android.nfc.flags.post_callbacks
        return true;
    }
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean reduceStateTransition() {
        // Always running using the default:
        // com.android.nfc.flags.reduce_state_transition
        return true;
    }
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean sendViewIntentForUrlTagDispatch() {
        // Always running using the default:
        // com.android.nfc.flags.send_view_intent_for_url_tag_dispatch
        return true;
    }
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean statsdCeEventsFlag() {
        // Always running using the default:
        // com.android.nfc.flags.statsd_ce_events_flag
        return true;
    }
  /**
   * One of only two accessors that return false. The AssumeFalseForR8 annotation in FeatureFlags
   * relies on that.
   */
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean testFlag() {
        // Always running using the default:
        // com.android.nfc.flags.test_flag
        return false;
    }
  /**
   * Returns false like testFlag. Changing it means updating the annotation in FeatureFlags and the
   * method in Flags.
   */
  @Override
  @UnsupportedAppUsage
  @AconfigFlagAccessor
    public boolean useDeviceLockListener() {
        // Always running using the default:
        // com.android.nfc.flags.use_device_lock_listener
        return false;
    }
    }
