/*
 * Keeps the lunar date picker's year, month and day across state saves, stored after the base view
 * state.
 */
package com.calvofen.support.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/** Saved instance state of the lunar date picker. */
class ColorLunarDatePicker$SavedState extends View.BaseSavedState {
  public static final Parcelable.Creator CREATOR = new LunarDatePickerSavedStateCreator();

  private final int day;

  private final int month;

  private final int year;

  ColorLunarDatePicker$SavedState(Parcel in) {
    // Reads year, month and day in the same order writeToParcel writes them; reordering either
    // side swaps the values on restore.
    super(in);
    this.year = in.readInt();
    this.month = in.readInt();
    this.day = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(year);
    dest.writeInt(month);
    dest.writeInt(day);
  }
}
