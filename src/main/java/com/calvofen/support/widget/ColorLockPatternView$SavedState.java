/*
 * Holds a lock pattern view's saved state: a serialized pattern, a display mode and three flags.
 * They are written to a Parcel after the base view state.
 */
package com.calvofen.support.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class ColorLockPatternView$SavedState extends View.BaseSavedState {

  public static final Parcelable.Creator CREATOR = new LockPatternSavedStateCreator();

  private final String serializedPattern;

  private final int displayMode;

  private final boolean inStealthMode;

  private final boolean tactileFeedbackEnabled;

  private final boolean inputEnabled;

  /* Reconstruct from parcel */
  ColorLockPatternView$SavedState(Parcel in) {
    // Fields are read in exactly the order writeToParcel writes them, and the booleans travel as
    // boxed values through writeValue and readValue, so both methods must change together.
    super(in);
    this.serializedPattern = in.readString();
    this.displayMode = in.readInt();
    this.inStealthMode = (Boolean) in.readValue(null);
    this.tactileFeedbackEnabled = (Boolean) in.readValue(null);
    this.inputEnabled = (Boolean) in.readValue(null);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(serializedPattern);
    dest.writeInt(displayMode);
    dest.writeValue(inStealthMode);
    dest.writeValue(tactileFeedbackEnabled);
    dest.writeValue(inputEnabled);
  }
}
