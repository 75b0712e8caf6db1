/*
 * Draws an indeterminate loading ring: a background circle with an arc on top that rotates and
 * grows and shrinks in length. The constructor fixes size, colours and stroke width from
 * attributes. updateBounds turns the laid-out size into centre, radius and arc rect, and onDraw
 * advances the angle and paints. An endlessly repeating ValueAnimator runs while the view is
 * attached and visible. The two flags animatorCreated and animationStarted keep attach, detach and
 * visibility changes from creating or starting it twice.
 */
package com.calvofen.support.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import a.d.f.G;
import com.calvofen.resources.R;
import com.calvofen.support.util.ColorContextUtil;
import com.calvofen.support.util.ColorDarkModeUtil;
import com.calvofen.support.view.accessibility.ColorViewExploreByTouchHelper;
import com.calvofen.support.view.accessibility.ExploreByTouchCallback;

public class ColorLoadingView extends View {

  private float[] floatBuffer = new float[6];

  private Paint bgPaint;
  private Paint progressPaint;
  private int bgCircleColor;
  private int progressColor;

  private int defaultStrokeWidth;
  private int mediumStrokeWidth;
  private int largeStrokeWidth;

  private int halfStrokeWidth;

  private float radius;
  private ValueAnimator animator;

  private float mCenterX;
  private float mCenterY;

  int mWidth = 0;
  int mHeight = 0;
  //0:defaultStrokeWidth  1:mediumStrokeWidth  2:largeStrokeWidth
  private int loadingType = 1;
  private int mStrokeWidth = 0;
  private int centerX;
  private int centerY;
  private int strokeCenterOffset = 0;
  private float arcSweep = 60;
  private RectF arcRect;

  private ColorViewExploreByTouchHelper accessHelper;
  String  accessDescription = null;
  private float arcStartRatio = 0.1f;
  private float arcEndRatio = 0.4f;

  private float rotateAngle;
  private boolean animatorCreated = false;
  private boolean animationStarted = false;

  /**
   * Built as a field initializer, so it already exists when the constructor body hands it to the
   * accessibility helper.
   */
  private ExploreByTouchCallback callback = new LoadingViewAccessibilityCallback(this);

  public ColorLoadingView(Context context) {
    this(context, null);
  }

  public ColorLoadingView(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.colorLoadingViewStyle);
  }

  public ColorLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public ColorLoadingView(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr);

    ColorDarkModeUtil.setForceDarkAllow(this, false);
    TypedArray a =
        context.obtainStyledAttributes(
            attrs, R.styleable.colorLoadingView, defStyleAttr, 0);
    int defaultWidth =
        this.getResources().getDimensionPixelSize(R.dimen.color_loading_view_default_length);
    mWidth = a.getDimensionPixelSize(R.styleable.colorLoadingView_colorLoadingViewWidth, defaultWidth);
    mHeight = a.getDimensionPixelSize(R.styleable.colorLoadingView_colorLoadingViewHeight, defaultWidth);
    loadingType = a.getInteger(R.styleable.colorLoadingView_colorLoadingViewType, 1);

    int accentColor =
        ColorContextUtil.getAttrColor(context, R.attr.colorLoadingViewColor, 0);
    int accentColorBgcircle =
        ColorContextUtil.getAttrColor(context, R.attr.colorLoadingViewBgCircleColor, 0);

    // Attribute colours win; the theme colours read above are only fallbacks, and those fall back
    // to 0 when the theme lacks them.
    progressColor =
        a.getColor(R.styleable.colorLoadingView_colorLoadingViewColor, accentColor);
    bgCircleColor =
        a.getColor(R.styleable.colorLoadingView_colorLoadingViewBgCircleColor, accentColorBgcircle);
    a.recycle();

    this.defaultStrokeWidth =
        context.getResources().getDimensionPixelSize(R.dimen.color_circle_loading_strokewidth);
    this.mediumStrokeWidth =
        context.getResources()
            .getDimensionPixelSize(R.dimen.color_circle_loading_medium_strokewidth);
    this.largeStrokeWidth =
        context.getResources().getDimensionPixelSize(R.dimen.color_circle_loading_large_strokewidth);

    // Type 1 picks the medium stroke and type 2 the large one; type 0 or any other value keeps the
    // default stroke width.
    mStrokeWidth = defaultStrokeWidth;
    if (1 == loadingType) {
      mStrokeWidth = mediumStrokeWidth;
      arcStartRatio = 0.1f;
      arcEndRatio = 0.4f;
    } else if (2 == loadingType) {
      mStrokeWidth = largeStrokeWidth;
      arcStartRatio = 0.215f;
      arcEndRatio = 1.0f;
    }

    strokeCenterOffset = mStrokeWidth >> 1;
    mCenterX = mWidth >> 1;
    mCenterY = mHeight >> 1;

    this.accessHelper = new ColorViewExploreByTouchHelper(this);
    accessHelper.setCallback(callback);
    G.a(this, accessHelper);
    G.c(this,  View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    accessDescription = context.getString(R.string.color_loading_view_access_string);

    // The paints copy mStrokeWidth and the colours, so they are built only after those are final;
    // both rings share one stroke width and radius, so the arc lies exactly over the background
    // ring.
    initProgressPaint();
    initBgPaint();
  }

  private void initBgPaint() {
    bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bgPaint.setColor(bgCircleColor);
    bgPaint.setStyle(Paint.Style.STROKE);
    bgPaint.setStrokeWidth(mStrokeWidth);
  }

  private void initProgressPaint() {
    progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setColor(progressColor);
    progressPaint.setStrokeWidth(mStrokeWidth);
    progressPaint.setStrokeCap(Paint.Cap.ROUND);
  }

  private void stopAnimation() {
    if (animator != null) {
      animator.cancel();
    }
  }

  private void drawBgCircle(Canvas canvas) {
    canvas.drawCircle(centerX, centerY, radius, bgPaint);
  }

  /**
   * One cycle runs from 0 to 1 over 480 ms and restarts from 0 without end, since a repeat count
   * of -1 is ValueAnimator.INFINITE.
   */
  private void createAnimator() {
    animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(480);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(new LoadingViewUpdateListener(this));
    animator.setRepeatMode(ValueAnimator.RESTART);
    animator.setRepeatCount(-1);
    animator.setInterpolator(new LinearInterpolator());
  }

  /**
   * Unlike stopAnimation, this drops the animator and its listeners, so the next attach must build
   * a new one.
   */
  private void releaseAnimator() {
    if (animator != null) {
      animator.cancel();
      animator.removeAllListeners();
      animator.removeAllUpdateListeners();
      animator = null;
    }
  }

  /**
   * The radius comes from the width alone, pulled in by half the stroke so the stroke stays inside
   * the view. Example: width 48 and stroke 4 give centre 24, radius 22 and an arc rect from 2 to
   * 46.
   */
  private void updateBounds() {
    halfStrokeWidth = mStrokeWidth / 2;
    centerX = getWidth() / 2;
    centerY = getHeight() / 2;

    radius = centerX - halfStrokeWidth;
    arcRect =
        new RectF(
            centerX - radius,
              centerY - radius,
              centerX + radius,
              centerY + radius);
  }

  /**
   * Cancelling a running animator first means each call begins a fresh cycle from 0.
   */
  private void startAnimation() {
    if (animator != null) {
      if (animator.isRunning()) {
        animator.cancel();
      }
      animator.start();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The flags make this a no-op when onVisibilityChanged has already created and started the
    // animator.
    if (!this.animatorCreated) {
      this.createAnimator();
      this.animatorCreated = true;
    }

    if (!this.animationStarted) {
      this.startAnimation();
      this.animationStarted = true;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Clearing both flags after the release lets the next attach create and start a new animator.
    super.onDetachedFromWindow();
    this.releaseAnimator();
    this.animatorCreated = false;
    this.animationStarted = false;
  }

  @Override
  public void onDraw(Canvas canvas) {
    float totalAngle = 360;
    // The angle moves 6 degrees per drawn frame, not per unit of animator progress, so the spin
    // speed follows how often the view is redrawn.
    rotateAngle = (rotateAngle + 6) % totalAngle;

    drawBgCircle(canvas);

    canvas.save();
    // Rotating by -90 moves drawArc's zero angle from three o'clock to twelve o'clock.
    canvas.rotate(-90, centerX, centerY);

    // Covers a draw that happens before onLayout or onSizeChanged has computed the bounds.
    if (arcRect == null) {
      this.updateBounds();
    }

    // The sweep is 60 at angle 0, grows to 120 at angle 180 and shrinks back; at angle 90 it is 60
    // * (2 - 0.5) = 90. The start trails the angle by 30 degrees.
    canvas.drawArc(
        arcRect,
        rotateAngle - 30,
        arcSweep * (2 - Math.abs((180 - rotateAngle) / 180)),
        false,
        progressPaint);
    canvas.restore();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    if (arcRect == null) {
      this.updateBounds();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The specs are ignored; the size is the attribute width and height, or the default length
    // dimension.
    this.setMeasuredDimension(mWidth, mHeight);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Runs on every size change, while onLayout and onDraw only fill in bounds that are still
    // missing.
    this.updateBounds();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);

    // A View subclass cannot hold children, so this passes only when this view's own visibility
    // changed; changes on ancestors are ignored.
    if (!(changedView instanceof ColorLoadingView)) {
      return;
    }

    // 0 is View.VISIBLE. Hiding only cancels the animator and keeps it, so showing the view again
    // just restarts it.
    if (visibility == 0) {
      if (!this.animatorCreated) {
        this.createAnimator();
        this.animatorCreated = true;
      }

      if (!this.animationStarted) {
        this.startAnimation();
        this.animationStarted = true;
      }
    } else {
      this.stopAnimation();
      this.animationStarted = false;
    }
  }
}
