/*
 * Test double for the flag accessors. Each flag starts unset, and setFlag stores an explicit
 * value. getValue returns that value if set; otherwise it asks the optional defaults instance
 * through the accessor's getter, and with no defaults it throws IllegalArgumentException.
 */
package com.android.nfc.flags;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public class FakeFeatureFlagsImpl extends CustomFeatureFlags {
  private final FeatureFlags mDefaults;
  private final Map<String, Boolean> mFlagMap = new HashMap<>();

  public FakeFeatureFlagsImpl() {
    this(null);
  }

  public FakeFeatureFlagsImpl(FeatureFlags defaults) {
    super(null);
    this.mDefaults = defaults;

    for (String flagName : getFlagNames()) {
      mFlagMap.put(flagName, null);
    }
  }

  @Override
  protected boolean getValue(String flagName, Predicate<FeatureFlags> getter) {
    Boolean value = mFlagMap.get(flagName);
    if (value != null) return value;

    if (mDefaults == null) {
      throw new IllegalArgumentException(flagName + " is not set");
    }

    return getter.test(mDefaults);
  }

  public void setFlag(String flagName, boolean value) {
    // Keys come only from getFlagNames, so a misspelled name fails here.
    if (!mFlagMap.containsKey(flagName)) {
      throw new IllegalArgumentException("no such flag " + flagName);
    }

    mFlagMap.put(flagName, value);
  }

  public void resetAll() {
    for (Map.Entry<String, Boolean> entry : mFlagMap.entrySet()) {
      // Nulls the values but keeps the keys, which setFlag still needs.
      entry.setValue(null);
    }
  }
}
