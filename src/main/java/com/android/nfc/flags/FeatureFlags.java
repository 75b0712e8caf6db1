/*
 * Declares one boolean accessor per NFC flag. FeatureFlagsImpl implements them with fixed values,
 * while CustomFeatureFlags and its test subclass FakeFeatureFlagsImpl implement them with a
 * delegating lookup. Thirteen accessors carry AssumeTrueForR8 and two carry AssumeFalseForR8, each
 * matching the value FeatureFlagsImpl returns and the literal in the same-named static method of
 * Flags.
 */
package com.android.nfc.flags;

import android.compat.annotation.UnsupportedAppUsage;

import com.android.aconfig.annotations.AconfigFlagAccessor;
import com.android.aconfig.annotations.AssumeFalseForR8;
import com.android.aconfig.annotations.AssumeTrueForR8;

public interface FeatureFlags {

  /**
   * Each annotation states the value an accessor is assumed to return, so changing a flag's
   * default means changing the annotation here, in Flags and in FeatureFlagsImpl together.
   */
  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean allowMultipleHceBindings();

  /** Returns whether to auto disable observe mode */
  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean autoDisableObserveMode();

  /** Returns whether to check passed in packages */
  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean checkPassedInPackage();

  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean coalesceRfEvents();

  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean eeAidSelect();

  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean enableDirectBootAware();

  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean exitFrames();

  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean nfcAlertTagAppLaunch();

  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean observeModeWithoutRf();

  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean postCallbacks();

  /** Reduces state transition */
  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean reduceStateTransition();

  /** Send ACTION_VIEW Intent for URL tag dispatch */
  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean sendViewIntentForUrlTagDispatch();

  /** Returns whether to enable StatsdCeEvents */
  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeTrueForR8
  boolean statsdCeEventsFlag();

  /** Returns whether this flag is enabled */
  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeFalseForR8
  boolean testFlag();

  /**
   * One of the two false-assumed accessors, alongside testFlag.
   */
  @UnsupportedAppUsage
  @AconfigFlagAccessor
  @AssumeFalseForR8
  boolean useDeviceLockListener();

}
