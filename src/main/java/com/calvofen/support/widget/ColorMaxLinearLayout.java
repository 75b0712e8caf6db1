/*
 * A LinearLayout that caps its height at one attribute-given limit in portrait and another in
 * landscape. It measures once normally and measures again at the cap only when the first result is
 * taller.
 */
package com.calvofen.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.calvofen.resources.R;

class ColorMaxLinearLayout extends LinearLayout {

  private int portraitMaxHeight;
  private int landscapeMaxHeight;

  public ColorMaxLinearLayout(Context paramContext) {
    super(paramContext);
  }

  public ColorMaxLinearLayout(Context paramContext, AttributeSet paramAttributeSet) {
    super(paramContext, paramAttributeSet);

    // Load our custom attributes
    TypedArray a =
        paramContext.obtainStyledAttributes(paramAttributeSet, R.styleable.ColorMaxLinearLayout);
    // Both limits are 0 when the attribute is missing, and the one-argument constructor leaves
    // them at 0, so any positive height is then re-measured to 0.
    this.portraitMaxHeight =
        a.getDimensionPixelSize(R.styleable.ColorMaxLinearLayout_portraitMaxHeight, 0);
    this.landscapeMaxHeight =
        a.getDimensionPixelSize(R.styleable.ColorMaxLinearLayout_landscapeMaxHeight, 0);
    a.recycle();
  }

  private int getMaxHeight() {
    DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
    // A square display counts as landscape.
    boolean isPortrait = dm.widthPixels < dm.heightPixels;
    return isPortrait ? this.portraitMaxHeight : this.landscapeMaxHeight;
  }

  @Override
  protected void onMeasure(int paramInt1, int paramInt2) {
    super.onMeasure(paramInt1, paramInt2);
    int measuredWidth = getMeasuredWidth();
    int measuredHeight = getMeasuredHeight();
    paramInt1 = View.MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
    int maxHeight = getMaxHeight();
    // Example: a first pass of 900 pixels against a limit of 600 re-measures with exactly 600, and
    // the width stays pinned to the first pass.
    if (measuredHeight > maxHeight) {
      paramInt2 = View.MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
      super.onMeasure(paramInt1, paramInt2);
    }
  }
}
