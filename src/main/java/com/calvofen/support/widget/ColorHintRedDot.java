/*
 * Shows a hint dot whose size and painting are left to HintRedPointHelper. The constructor reads a
 * mode and a number from attributes, both defaulting to 0. onMeasure asks the helper for the size
 * those two values need, and onDraw passes it the full view bounds.
 */
package com.calvofen.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calvofen.resources.R;
import com.calvofen.support.util.HintRedPointHelper;

public class ColorHintRedDot extends View {

  private int pointMode = 0;
  private int pointNum = 0;

  private RectF mRectF;

  private HintRedPointHelper painter;

  public ColorHintRedDot(Context context) {
    this(context, null);
  }

  public ColorHintRedDot(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.colorHintRedDotStyle);
  }

  public ColorHintRedDot(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray attributesArray =
        context.obtainStyledAttributes(
            attrs,
            R.styleable.ColorHintRedDot,
            defStyle,
            0);
    this.pointMode = attributesArray.getInteger(R.styleable.ColorHintRedDot_colorHintRedPointMode, 0);
    this.pointNum = attributesArray.getInteger(R.styleable.ColorHintRedDot_colorHintRedPointNum, 0);
    attributesArray.recycle();
    // The helper gets the same attributes, styleable and default style as the array above, so it
    // resolves its own styling from the same sources.
    this.painter =
        new HintRedPointHelper(context, attrs, R.styleable.ColorHintRedDot, defStyle, 0);
    this.mRectF = new RectF();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The rect is reused on every frame and reset to the current view size each time, so a resize
    // needs no extra bookkeeping.
    this.mRectF.left = 0.0F;
    this.mRectF.top = 0.0F;
    this.mRectF.right = (float) this.getWidth();
    this.mRectF.bottom = (float) this.getHeight();
    this.painter.drawRedPoint(canvas, this.pointMode, this.pointNum, this.mRectF);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The measure specs are ignored because the size depends only on mode and number, so parent
    // constraints have no effect.
    int theSizeWidth = this.painter.getViewWidth(this.pointMode, this.pointNum);
    int theSizeHeight = this.painter.getViewHeight(this.pointMode);
    setMeasuredDimension(theSizeWidth, theSizeHeight);
  }
}
