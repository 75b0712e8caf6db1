/*
 * Draws an image in one of three shapes chosen by mType: 0 a circle, 1 a rounded rectangle, 2 a
 * prebuilt bitmap of image plus shadow. updateDrawable turns the current drawable into mBitmap and
 * shaders whenever the image changes, falling back to a contact picture when allowed. onMeasure
 * and onSizeChanged fix the circle radius and content rects, and onDraw scales a shader with
 * mMatrix and fills the shape with imagePaint. For type 2, updateInnerRect and updateMatrix place
 * the image inside the shadow artwork before createShadowedBitmap bakes both into one bitmap.
 */
package com.calvofen.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.calvofen.resources.R;
import com.calvofen.support.util.ColorShapePathUtil;

public class ColorRoundImageView extends ImageView
{
  private Drawable mDrawable;
  private float mScale;
  private Matrix mMatrix;
  private Bitmap mBitmap;
  private Context mContext;
  private Paint imagePaint;
  private Paint outlinePaint;
  private Paint borderPaint;
  private Drawable defaultDrawable;
  private boolean hasDefaultPic;
  private int srcWidth;
  private int srcHeight;

  private int borderRadius;
  /**
   * 圆形边框的半径
   */
  private float mRadius;
  /**
   * 控件的宽度
   */
  private int mWidth;
  //控件的类型，圆形、圆角或带阴影
  private int mType;
  // 绘图的Bitmap
  private Bitmap shapeBitmap;
  // 计算绘图分辨率
  private int minSize;
  private boolean hasBorder;

  private RectF borderRect;
  private final RectF shadowBounds = new RectF();
  private RectF contentRect;

  private Drawable shadowDrawable;
  private int shadowWidth;
  private int shadowHeight;
  private int shadowPadding;
  private final RectF innerRect = new RectF();

  private BitmapShader bitmapShader;
  private BitmapShader tileShader;
  private int drawableWidth;
  private int drawableHeight;

  public ColorRoundImageView(Context paramContext) {
    super(paramContext);
    mMatrix = new Matrix();
    mContext=paramContext;

    imagePaint = new Paint();
    imagePaint.setAntiAlias(true);

    initPaints();
    outlinePaint = new Paint();
    outlinePaint.setAntiAlias(true);
    outlinePaint.setColor(getResources().getColor(R.color.color_roundimageview_outcircle_color));
    outlinePaint.setStrokeWidth(1);
    outlinePaint.setStyle(Paint.Style.STROKE);

    mType = 0;
    // In this constructor mWidth starts at the default dimension, so onMeasure has a fallback when
    // the measured size is 0.
    mWidth = getResources().getDimensionPixelSize(R.dimen.color_roundimageview_default_radius);
    updateDrawable(getDrawable());
  }

  public ColorRoundImageView(Context paramContext, AttributeSet paramAttributeSet) {
    super(paramContext, paramAttributeSet);
    mMatrix = new Matrix();

    imagePaint = new Paint();
    imagePaint.setAntiAlias(true);
    imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    initPaints();

    mContext = paramContext;

    outlinePaint = new Paint();
    outlinePaint.setAntiAlias(true);
    outlinePaint.setStrokeWidth(2.0f);
    outlinePaint.setStyle(Paint.Style.STROKE);

    // Shadow size and srcWidth must be known before updateInnerRect and updateDrawable below,
    // because the shadowed bitmap is laid out from them.
    shadowDrawable = paramContext.getResources().getDrawable(R.drawable.color_round_image_view_shadow);
    shadowWidth = shadowDrawable.getIntrinsicWidth();
    shadowHeight = shadowDrawable.getIntrinsicHeight();
    srcWidth = (int) paramContext.getResources().getDimension(R.dimen.color_roundimageView_src_width);
    srcHeight = srcWidth;

    outlinePaint.setColor(getResources().getColor(R.color.color_roundimageview_outcircle_color));

    TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, R.styleable.ColorRoundImageView);
    // The default is 1 dp in pixels, since unit 1 is TypedValue.COMPLEX_UNIT_DIP.
    borderRadius =
            localTypedArray.getDimensionPixelSize(
                    R.styleable.ColorRoundImageView_colorBorderRadius,
                    (int)TypedValue.applyDimension(1, 1.0F, this.getResources().getDisplayMetrics()));
    mType = localTypedArray.getInt(R.styleable.ColorRoundImageView_colorType, 0);
    hasBorder = localTypedArray.getBoolean(R.styleable.ColorRoundImageView_colorHasBorder, false);
    // Defaults to true here; the other constructors leave it false, so they never load the
    // fallback picture.
    hasDefaultPic = localTypedArray.getBoolean(R.styleable.ColorRoundImageView_colorHasDefaultPic, true);
    updateInnerRect();

    updateDrawable(getDrawable());
    localTypedArray.recycle();
  }

public ColorRoundImageView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    mMatrix = new Matrix();
    mContext = paramContext;
    initPaints();
    outlinePaint = new Paint();
    outlinePaint.setAntiAlias(true);
    outlinePaint.setStrokeWidth(2.0f);
    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setColor(getResources().getColor(R.color.color_roundimageview_outcircle_color));
    updateInnerRect();
  }

/**
 * A BitmapDrawable returns its own bitmap. Other drawables are rendered at their intrinsic size,
 * and a size of 0 or -1 is rendered as 1 pixel.
 */
private Bitmap drawableToBitmap(Drawable paramDrawable)
  {
    if (paramDrawable instanceof BitmapDrawable)
      return ((BitmapDrawable)paramDrawable).getBitmap();
    int i = Math.max(1, paramDrawable.getIntrinsicHeight());
    int j = Math.max(1, paramDrawable.getIntrinsicWidth());
    Bitmap localBitmap = Bitmap.createBitmap(j, i, Bitmap.Config.ARGB_8888);
    Canvas localCanvas = new Canvas(localBitmap);
    paramDrawable.setBounds(0, 0, j, i);
    paramDrawable.draw(localCanvas);
    return localBitmap;
  }

private void updateDrawable(Drawable paramDrawable)
  {
    // mDrawable is first synced with what ImageView holds; both setters call this after the super
    // setter, so it is already the new drawable.
    this.mDrawable = getDrawable();
    if ((this.mDrawable == null) || (paramDrawable == null))
    {
      // With no drawable, the contact picture is loaded at most once and only when hasDefaultPic
      // is set; otherwise the method returns and the previous bitmap and shaders stay in place.
      if ((this.defaultDrawable != null) || (!this.hasDefaultPic))
        return;
      this.mDrawable = getResources().getDrawable(R.drawable.color_ic_contact_picture);
      this.defaultDrawable = getResources().getDrawable(R.drawable.color_ic_contact_picture);
    }
    else if (this.mDrawable != paramDrawable)
    {
      // When the two differ the argument wins; setImageResource passes its own freshly loaded
      // drawable and ends up here.
      this.mDrawable = paramDrawable;
    }
    drawableWidth = this.mDrawable.getIntrinsicWidth();
    drawableHeight = this.mDrawable.getIntrinsicHeight();
    this.mBitmap = drawableToBitmap(this.mDrawable);
    // tileShader is replaced with a shader over the baked bitmap, overriding the plain-image
    // shader that createShadowedBitmap left in that field.
    if (this.mType == 2)
    {
      shapeBitmap = createShadowedBitmap();
      tileShader = new BitmapShader(shapeBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }
    if (this.mBitmap != null)
    {
      this.bitmapShader = new BitmapShader(this.mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }
  }

  private void initPaints() {
    imagePaint = new Paint();
    imagePaint.setAntiAlias(true);

    borderPaint = new Paint();
    borderPaint.setStrokeWidth(2);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setAntiAlias(true);
    borderPaint.setColor(this.getResources().getColor(R.color.color_border));
  }

  /**
   * Scales the drawable up, never down, until it covers srcWidth by srcHeight, then centres it and
   * shifts it by half the shadow padding. Example: srcWidth 100 and a 50 by 80 drawable give scale
   * 2, dx 0 and dy -30, which becomes -29 after the cast toward zero. An intrinsic size of -1
   * gives a negative ratio and keeps scale 1.
   */
  private void updateMatrix() {
    mMatrix.reset();

    float scaleX;
    float scaleY;
    if ((srcWidth * 1.0 / drawableWidth) > 1.0f) {
      scaleX = (float) (srcWidth * 1.0 / drawableWidth);
    } else {
      scaleX = 1.0f;
    }
    if ((srcHeight * 1.0 / drawableHeight) > 1.0f) {
      scaleY = (float) (srcHeight * 1.0 / drawableHeight);
    } else {
      scaleY = 1.0f;
    }

    float scale = Math.max(scaleX, scaleY);
    float dx = ((srcWidth - drawableWidth * scale) * 0.5f);
    float dy = ((srcHeight - drawableHeight * scale) * 0.5f);
    mMatrix.setScale(scale, scale);
    mMatrix.postTranslate((int) (dx + 0.5f) + shadowPadding / 2, (int) (dy + 0.5f) + shadowPadding / 2);
  }

  /**
   * The image is painted into the inner rect first and the shadow artwork is drawn over it.
   * borderRadius is set to half of srcWidth for the clip and keeps that value afterwards.
   */
  public Bitmap createShadowedBitmap() {
    updateMatrix();

    tileShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    tileShader.setLocalMatrix(mMatrix);
    imagePaint.setShader(tileShader);

    Bitmap bitmap = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bitmap);
    borderRadius = srcWidth / 2;
    Path currentPath = ColorShapePathUtil.getInstance().getPath(this.innerRect, borderRadius);
    c.drawPath(currentPath, imagePaint);

    shadowDrawable.setBounds(0, 0, (int) (shadowWidth), (int) (shadowHeight));
    shadowDrawable.draw(c);

    return bitmap;
  }

  /**
   * Centres a srcWidth-wide hole inside the shadow bounds. Example: shadow width 120 and srcWidth
   * 100 give padding 20 and an inner rect from 10 to 110; an odd padding of 21 still insets 10 per
   * side through integer division.
   */
  public void updateInnerRect() {
    this.shadowBounds.set(0.0F, 0.0F, (float) this.shadowWidth, (float) this.shadowHeight);
    this.shadowPadding = (this.shadowWidth - this.srcWidth);
    this.innerRect.set(this.shadowBounds);
    this.innerRect.inset((float) (this.shadowPadding / 2), (float) (this.shadowPadding / 2));
  }

  @Override
  protected void onDraw(Canvas paramCanvas) {
    // mScale restarts at 1 each frame; without a bitmap, the shader and matrix keep their earlier
    // settings.
    mScale = 1.0F;
    if (this.mBitmap != null) {
      switch (this.mType) {
        default:
          break;
        case 2:
          // Scales the baked bitmap until it covers the view, fills contentRect and returns,
          // skipping the shape drawing below.
          mScale = Math.max(getWidth() * 1.0f / shadowWidth, getHeight() * 1.0f / shadowHeight);
          mMatrix.reset();
          mMatrix.setScale(mScale, mScale);
          this.tileShader.setLocalMatrix(this.mMatrix);
          this.imagePaint.setShader(this.tileShader);
          paramCanvas.drawRect(this.contentRect,  this.imagePaint);

          return;
        case 1:
          // Cover scaling anchored at the top-left, since the matrix has no translation: a 200 by
          // 100 bitmap in a 100 by 100 view gets max(0.5, 1) = 1, and its right half is cut off.
          mScale = Math.max(getWidth() * 1.0F / this.mBitmap.getWidth(), getHeight() * 1.0F / this.mBitmap.getHeight());
          break;
        case 0:
          // The shorter bitmap side is scaled to mWidth: 200 by 300 with mWidth 100 gives scale
          // 0.5, so the circle shows the top-left 100 by 100 of a 100 by 150 image.
          minSize = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
          mScale = (mWidth * 1.0F / minSize);
      }

      mMatrix.setScale(mScale, mScale);
      if (this.bitmapShader != null) {
        bitmapShader.setLocalMatrix(mMatrix);
        imagePaint.setShader(bitmapShader);
      }
    }

     // Circles use mRadius from onMeasure, so type 0 needs a measure pass before it draws.
     if (mType == 0) {
      if (hasBorder) {
        paramCanvas.drawCircle(mRadius, mRadius, mRadius, imagePaint);
        // The outline radius is 0.5 smaller, pulling the stroke inward from the edge of the image
        // circle.
        paramCanvas.drawCircle(mRadius, mRadius, mRadius - 0.5f, outlinePaint);
      } else {
        paramCanvas.drawCircle(mRadius, mRadius, mRadius, imagePaint);
      }
    } else if (mType == 1){
       // Created here only when onSizeChanged has not built them yet.
       if (this.contentRect == null) {
      this.contentRect = new RectF(0.0F, 0.0F, (float)getWidth(), (float)getHeight());
  }

       if (this.borderRect == null) {
        this.borderRect = new RectF(1.0F, 1.0F, getWidth() - 1.0F, getHeight() - 1.0F);
       }

    Path currentPath;
    Paint currentPaint;
      if (hasBorder) {
        paramCanvas.drawPath(ColorShapePathUtil.getInstance().getPath(this.contentRect, borderRadius), imagePaint);
        paramCanvas.drawPath(ColorShapePathUtil.getInstance().getPath(this.contentRect, borderRadius), imagePaint);
        // The outline follows borderRect, 1 pixel inside the view on each side, with a radius 1
        // smaller to match that inset.
        currentPath = ColorShapePathUtil.getInstance().getPath(this.borderRect, borderRadius - 1.0F);
        currentPaint = outlinePaint;
  } else {
        currentPath = ColorShapePathUtil.getInstance().getPath(this.contentRect, borderRadius);
        currentPaint = imagePaint;
  }

      paramCanvas.drawPath(currentPath, currentPaint);
    }
  }

  @Override
  protected void onMeasure(int paramInt1, int paramInt2) {
    super.onMeasure(paramInt1, paramInt2);
    if (this.mType  ==  0) {
      // Type 0 forces a square of the smaller measured side; a result of 0 falls back to mWidth,
      // which holds the previous size or the starting value.
      int theSize = Math.min(getMeasuredHeight(), getMeasuredWidth());
      if (theSize  ==  0) {
        theSize = mWidth;
      }
      mWidth = theSize;
      mRadius = (mWidth / 2.0F);
      setMeasuredDimension(mWidth, mWidth);
    }
  }

  @Override
  protected void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
    switch (this.mType) {
      default:
        return;
      case 1:
      case 2:
        // Rebuilt on every size change for types 1 and 2; the border rect sits 1 pixel inside the
        // view.
        contentRect = new RectF(0.0F, 0.0F, getWidth(), getHeight());
        borderRect = new RectF(1.0F, 1.0F, getWidth() - 1.0F, getHeight() - 1.0F);
    }
  }

  @Override
  public void setImageDrawable(Drawable paramDrawable) {
    // super runs first so that getDrawable inside updateDrawable already returns the new drawable.
    super.setImageDrawable(paramDrawable);
    updateDrawable(paramDrawable);
  }

  @Override
  public void setImageResource(int paramInt) {
    super.setImageResource(paramInt);
    // The resource is loaded a second time here, so updateDrawable usually sees a different object
    // from ImageView's and uses this one.
    this.updateDrawable(this.mContext.getResources().getDrawable(paramInt));
  }

}
