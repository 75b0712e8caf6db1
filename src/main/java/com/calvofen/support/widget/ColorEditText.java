/*
 * An EditText subclass that draws a floating label from the hint, an optional outlined box or
 * bottom underline, and a tap-to-clear icon at the end of the field. The constructor reads the
 * clear-button and error-color attributes, sets up the clear icon and its accessibility helper,
 * then initAttributes configures the label helper, background mode, stroke colors and paints
 * before setupHint puts the label in its starting position. After that, drawableStateChanged,
 * focus, key and touch events update the label position, stroke color, focus-line animation and
 * clear icon. onLayout sizes the box and the label bounds, and draw paints the label, box or line
 * before the normal text drawing. The label, box and line drawing only run on API 23 and above,
 * and the decorator takes over drawing while it reports an error state.
 */
package com.calvofen.support.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import a.d.f.G;
import androidx.appcompat.widget.D;
import androidx.appcompat.widget.Db;
import common.ui.util.theme.DarkModeUtil;
import common.ui.util.theme.ThemeColorUtil;
import support.theme.res.values.attr;
import support.theme.res.values.color;
import support.theme.res.values.dimen;
import support.theme.res.values.drawable;
import support.theme.res.values.string;
import support.theme.res.values.style;
import support.theme.res.values.styleable;

public class ColorEditText extends D {
    private Context mContext;
    /**
     * Set when ACTION_DOWN lands on the visible icon; ACTION_UP clears the text only if this is
     * set, so a press has to start on the icon.
     */
    private boolean clearPressed = false;
    private boolean clearButtonEnabled = false;
    /**
     * Tracks whether clearIcon is installed as the end compound drawable, so updateClearIcon does
     * not re-set drawables that are already in place.
     */
    private boolean clearIconVisible = false;
    private DeleteInterceptor clearListener = null;
    private DeleteKeyListener deleteKeyListener = null;
    private Drawable clearIcon;
    private Drawable clearIconPressed;
    private static final String TAG = "ColorEditText";
    private boolean temporarilyDetached = false;
    /**
     * Width of the current end compound drawable's bounds, kept up to date by the
     * setCompoundDrawables override and used for the touch hit test.
     */
    private int mDrawableSizeRight;
    private int mDrawablePadding;
    String clearDescription = null;
    private ClearIconWatcher clearWatcher = null;
    private ClearIconAccessibilityHelper clearAccessibilityHelper;
    private CharSequence mHint;
    private boolean hintEnabled;
    private boolean hintAnimationEnabled;
    /**
     * True after collapseLabel (expansion fraction 0), false after expandLabel (fraction 1); an
     * unforced updateLabelState only runs a transition when this disagrees with the wanted state.
     */
    private boolean labelCollapsed;
    private CharSequence originalHint;
    private boolean initialized;
    private float cornerTopLeft;
    private float cornerTopRight;
    private float cornerBottomLeft;
    private float cornerBottomRight;
    /**
     * 0 means no box; 1 means a bottom line drawn in draw over a zero-width-stroke
     * GradientDrawable; 2 means an outlined box, with a LineBoxDrawable that can cut out the label
     * when the hint is enabled.
     */
    private int backgroundMode;
    /**
     * In mode 1, resolveStrokeColor forces this to 0 on the first box styling, so draw positions
     * the underline with baseStrokeWidth, which keeps the attribute value.
     */
    private int mStrokeWidth = 3;
    private int baseStrokeWidth;
    private int focusedStrokeColor;
    private int currentStrokeColor;
    private int defaultStrokeColor;
    private int disabledStrokeColor;
    private int labelCutoutPadding;
    private Paint normalLinePaint;
    private Paint disabledLinePaint;
    private Paint focusLinePaint;
    private int linePaddingTop;
    private int linePaddingMiddle;
    private int rectModePaddingTop;
    private GradientDrawable boxBackground;
    private RectF boundsRect = new RectF();
    private Interpolator labelInterpolator;
    private ValueAnimator mAnimator;
    private ValueAnimator fadeInAnimator;
    private ValueAnimator fadeOutAnimator;
    private Interpolator fadeInterpolator;
    final FloatingLabelHelper labelHelper = new FloatingLabelHelper(this);
    private ColorStateList hintTextColors;
    private ColorStateList hintTextColor;
    /**
     * Read in draw as the focus line paint alpha (0 to 255) and as the fraction of the width the
     * focus line covers.
     */
    int focusLineAlpha;
    float focusLineProgress;
    private boolean focusLineShown;
    /**
     * Re-entry guard: while set, nested drawableStateChanged calls return at once instead of
     * updating the label and box again.
     */
    private boolean inDrawableStateChanged;
    private EditTextDecorator decorator;


    public ColorEditText(Context context) {
        this(context, null);
    }

    public ColorEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    @SuppressLint("WrongConstant")
    public ColorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        // Turns off forced dark for this view, so the colors read below are drawn as given.
        DarkModeUtil.setForceDarkAllow(this, false);

        boolean quickDelete;
        int errorColor;
        // This first read uses no default style, so quickDelete and the error color come only from
        // the XML attributes or these fallbacks.
        TypedArray a = context.obtainStyledAttributes(attrs, styleable.ColorEditText, 0, 0);
        quickDelete = a.getBoolean(styleable.ColorEditText_quickDelete, false);
        errorColor = a.getColor(styleable.ColorEditText_colorEditTextErrorColor, getResources().getColor(color.color_error_color_default));
        a.recycle();


        setClearButtonEnabled(quickDelete);

        clearIcon = getResources().getDrawable(drawable.color_edit_text_delete_icon_normal);
        clearIconPressed = getResources().getDrawable(drawable.color_edit_text_delete_icon_pressed);

        // The pressed icon gets the normal icon's size, so swapping the two on touch does not
        // shift the layout; if clearIcon is null, the pressed icon gets 0x0 bounds.
        int clearIconWidth = 0;
        int clearIconHeight = 0;
        if(clearIcon != null) {
            clearIconWidth = clearIcon.getIntrinsicWidth();
            clearIconHeight = clearIcon.getIntrinsicHeight();
            clearIcon.setBounds(0, 0, clearIconWidth, clearIconHeight);
        }
        if (clearIconPressed != null) {
            clearIconPressed.setBounds(0, 0, clearIconWidth, clearIconHeight);
        }

        // The helper exposes the clear icon to accessibility services; the root is invalidated
        // after clearDescription is set so the helper picks up the new text.
        clearAccessibilityHelper = new ClearIconAccessibilityHelper(this, this);
        G.a(this, clearAccessibilityHelper);
        G.c(this, 1);
        clearDescription = mContext.getString(string.color_slide_delete);
        clearAccessibilityHelper.invalidateRoot();

        // The decorator must exist before initAttributes, because setCollapsedTextColor forwards
        // to it; it is initialised afterwards so it receives the final stroke width, mode and
        // radii.
        decorator = new EditTextDecorator(this);
        initAttributes(context, attrs, defStyleAttr);

        decorator.init(errorColor, mStrokeWidth, backgroundMode,
                getCornerRadii(), labelHelper);
    }

    /**
     * Empty text removes every compound drawable; text with focus installs the clear icon once;
     * text without focus removes it. Every call replaces all four compound drawables, not just the
     * end one.
     */
    final void updateClearIcon(boolean focused) {
        if (getText().toString().equals("")) {
            setCompoundDrawables(null, null, null, null);
            clearIconVisible = false;
            return;
        }
        if (focused) {
            if ((clearIcon != null) && !clearIconVisible) {
                setCompoundDrawables(null, null, clearIcon, null);
                clearIconVisible = true;
            }
        } else if (clearIconVisible) {
            setCompoundDrawables(null, null, null, null);
            clearIconVisible = false;
        }
    }

    /**
     * Above API 16 this follows the resolved layout direction; on older versions it always reports
     * LTR.
     */
    private boolean isRtl() {
        if (Build.VERSION.SDK_INT > 16) {
            return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return false;
    }

    /**
     * The animator is built once and reused; it animates an int from 255 to 0 over 250 ms.
     * focusLineShown is cleared at once, so updateFocusLine will not start the fade again while it
     * runs.
     */
    private void fadeOutLine() {
        if (fadeOutAnimator == null) {
            fadeOutAnimator = new ValueAnimator();
            fadeOutAnimator.setInterpolator(fadeInterpolator);
            fadeOutAnimator.setDuration(250);
            fadeOutAnimator.addUpdateListener(new FadeOutListener(this));
        }
        fadeOutAnimator.setIntValues(0xff, 0);
        fadeOutAnimator.start();
        focusLineShown = false;
    }

    /**
     * Alpha is reset to fully opaque before animating a float from 0 to 1, so a fade-in that
     * interrupts a fade-out starts at full opacity.
     */
    private void fadeInLine() {
        if (fadeInAnimator == null) {
            fadeInAnimator = new ValueAnimator();
            fadeInAnimator.setInterpolator(fadeInterpolator);
            fadeInAnimator.setDuration(250);
            fadeInAnimator.addUpdateListener(new FadeInListener(this));
        }

        focusLineAlpha = 255;
        fadeInAnimator.setFloatValues(0, 1);
        fadeInAnimator.start();
        focusLineShown = true;
    }

    /**
     * A stroke is set only for a width above -1 and a non-zero color. currentStrokeColor is only
     * assigned in mode 2, so in mode 1 it stays 0 and no stroke is applied.
     */
    private void applyBoxStyle() {
        if (boxBackground == null) {
            return;
        }

        resolveStrokeColor();
        if (mStrokeWidth > -1 && currentStrokeColor != 0) {
            boxBackground.setStroke(mStrokeWidth, currentStrokeColor);
        }

        boxBackground.setCornerRadii(getCornerRadii());

        invalidate();
    }


    /**
     * Mode 2 with the hint enabled needs a LineBoxDrawable so the label can cut a gap in the
     * border. Otherwise an existing drawable is kept and a plain GradientDrawable is created only
     * when there is none.
     */
    private void createBoxBackground() {
        if (backgroundMode == 0) {
            boxBackground = null;
        } else if (backgroundMode == 2 && hintEnabled && !(boxBackground instanceof LineBoxDrawable)) {
            boxBackground = new LineBoxDrawable();
        } else if (boxBackground == null) {
            boxBackground = new GradientDrawable();
        }
    }

    /**
     * Gives the top of the collapsed label; in mode 2 it is raised by half the collapsed label
     * height so the label sits centred on the box's top border.
     */
    private int getBoxTop() {
        switch (backgroundMode) {
            case 1:
                return getBoxDrawable().getBounds().top;
            case 2:
                return getBoxDrawable().getBounds().top - getHintHalfHeight();
            default:
                return getPaddingTop();
        }
    }

    private void restoreHintCutout() {
        if (shouldUseHintCutout()) {
            LineBoxDrawable rectDrawable = (LineBoxDrawable) boxBackground;
            rectDrawable.removeCutout();
        }
    }

    /**
     * Below API 23 there is never a cutout; after that, it takes an enabled, non-empty hint and a
     * box that supports cutouts.
     */
    private boolean shouldUseHintCutout() {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        return hintEnabled && !TextUtils.isEmpty(mHint) && (boxBackground instanceof LineBoxDrawable);
    }

    /**
     * In mode 2 the box starts half the collapsed label height down, so the label straddles its
     * top edge; in mode 1 the line padding is used.
     */
    private int getTopPaddingForBackground() {
        switch (backgroundMode) {
            case 1:
                return linePaddingTop;
            case 2:
                return (int) (labelHelper.getCollapsedTextHeight() / 2);
            default:
                return 0;
        }
    }

    private Drawable getBoxDrawable() {
        if (backgroundMode == 1 || backgroundMode == 2) {
            return boxBackground;
        }
        return null;
    }

    /**
     * GradientDrawable wants x/y radius pairs in the order top-left, top-right, bottom-right,
     * bottom-left; with a 8px radius everywhere, this yields eight values of 8.
     */
    private float[] getCornerRadii() {
        float[] radii = new float[8];
        radii[1] = radii[0] = cornerTopLeft;
        radii[3] = radii[2] = cornerTopRight;
        radii[5] = radii[4] = cornerBottomRight;
        radii[7] = radii[6] = cornerBottomLeft;
        return radii;
    }

    /**
     * Top padding that pushes the text below the label. Example: in mode 1 with label height 40,
     * linePaddingTop 10 and linePaddingMiddle 6, the text starts 56 px down.
     */
    private int getContentTopOffset() {
        switch (backgroundMode) {
            case 1:
                return (int) labelHelper.getLabelHeight() + linePaddingTop + linePaddingMiddle;

            case 2:
                return rectModePaddingTop + (int) (labelHelper.getCollapsedTextHeight() / 2);

            default:
                return 0;

        }
    }

    private void rebuildBackground() {
        createBoxBackground();
        updateBoxBounds();
    }

    /**
     * Empties the editable first and then resets the text, so the setText override puts the cursor
     * at position 0.
     */
    final void clearText() {
        Editable editable = getText();
        editable.delete(0, editable.length());
        setText("");
    }

    /**
     * Reuses boundsRect to avoid an allocation; the gap is cut from the collapsed label's bounds
     * plus padding.
     */
    private void updateCutoutBounds() {
        if (shouldUseHintCutout()) {
            // 获取文本的位置
            RectF cutoutBounds = boundsRect;
            labelHelper.getCollapsedTextBounds(cutoutBounds);
            // 对文本横向位置的裁剪值增加一个缓冲padding
            padCutoutRect(cutoutBounds);
            ((LineBoxDrawable) boxBackground).setCutout(cutoutBounds);
        }
    }

    /**
     * In mode 2 with no focused stroke color (0), it falls back to the hint color for the current
     * drawable state.
     */
    private void resolveStrokeColor() {
        switch (backgroundMode) {
            case 1:
                //SOFT区域的高设置为0
                mStrokeWidth = 0;
                break;
            case 2:
                if (focusedStrokeColor == 0) {
                    focusedStrokeColor = hintTextColor.getColorForState(getDrawableState(), hintTextColor.getDefaultColor());
                }
                break;

        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        labelHelper.setTextSizeInterpolator(new LinearInterpolator());
        labelHelper.setPositionInterpolator(new LinearInterpolator());
        labelHelper.setCollapsedTextGravity(8388659);

        // Below API 21 PathInterpolator is not available, so both animations run linearly.
        if (Build.VERSION.SDK_INT >= 21) {
            labelInterpolator = new PathInterpolator(0.3f, 0.0f, 0.1f, 1.0f);
            fadeInterpolator = new PathInterpolator(0.0f, 0.0f, 0.1f, 1.0f);
        } else {
            labelInterpolator = new LinearInterpolator();
            fadeInterpolator = new LinearInterpolator();
        }

        // This second read falls back to the given style attribute and then the line hint style,
        // unlike the constructor's read.
        final TypedArray a = context.obtainStyledAttributes(attrs, styleable.ColorEditText, defStyleAttr,
                style.Widget_ColorSupport_EditText_HintAnim_Line);

        hintEnabled = a.getBoolean(styleable.ColorEditText_colorHintEnabled,false);

        // Below API 23 the floating label is turned off and padding is zeroed, and the method
        // returns before any paint, background or label setup, leaving those fields unset.
        if (Build.VERSION.SDK_INT < 23) {
            hintEnabled = false;
            setPadding(0, 0, 0, 0);
            a.recycle();
            return;
        }

        // The XML hint is moved into the floating label; setupHint later clears the platform hint
        // so it is not drawn twice.
        CharSequence hint = a.getText(styleable.ColorEditText_android_hint);
        setFloatingHint(hint);

        if (hintEnabled) {
            hintAnimationEnabled = a.getBoolean(styleable.ColorEditText_colorHintAnimationEnabled, true);

        }
        rectModePaddingTop = a.getDimensionPixelOffset(styleable.ColorEditText_rectModePaddingTop, 0);

        // A single corner radius attribute is copied to all four corners.
        final float defaultRadius = a.getDimension(styleable.ColorEditText_cornerRadius, 0f);
        cornerTopRight = defaultRadius;
        cornerTopLeft = defaultRadius;
        cornerBottomLeft = defaultRadius;
        cornerBottomRight = defaultRadius;
        this.focusedStrokeColor = a.getColor(styleable.ColorEditText_colorStrokeColor,
                ThemeColorUtil.getAttrColor(context, attr.colorPrimaryColor, Color.TRANSPARENT));

        mStrokeWidth = a.getDimensionPixelOffset(styleable.ColorEditText_colorStrokeWidth, 0);
        baseStrokeWidth = mStrokeWidth;

        // These dimensions are only loaded when the hint is enabled; otherwise they stay 0, and
        // the cutout padding and mode 1 offsets collapse to nothing.
        if (hintEnabled) {
            labelCutoutPadding = context.getResources()
                    .getDimensionPixelOffset(dimen.color_textinput_label_cutout_padding);
            linePaddingTop = context.getResources()
                    .getDimensionPixelOffset(dimen.color_textinput_line_padding_top);
            linePaddingMiddle = context.getResources().getDimensionPixelOffset(
                    dimen.color_textinput_line_padding_middle);

        }



        // setBackgroundMode ignores a value equal to the current one, so mode 0 (the field's
        // default) triggers no rebuild.
        final int boxBackgroundMode = a.getInt(styleable.ColorEditText_colorBackgroundMode, 0);
        setBackgroundMode(boxBackgroundMode);

        // Any box or line mode removes the platform background, so only this view's own decoration
        // shows.
        if (backgroundMode != 0) {
            setBackgroundDrawable(null);
        }

        // Both color fields start from textColorHint, but setCollapsedTextColor below replaces
        // hintTextColor with the label helper's collapsed color.
        if (a.hasValue(styleable.ColorEditText_android_textColorHint)) {
            hintTextColor = a.getColorStateList(styleable.ColorEditText_android_textColorHint);
            hintTextColors = hintTextColor;
        }

        //读取偏色
        this.defaultStrokeColor = a.getColor(styleable.ColorEditText_colorDefaultStrokeColor,
                getResources().getColor(color.color_textinput_stroke_color_default));

        //disabled时候下滑线的偏色
        this.disabledStrokeColor = a.getColor(styleable.ColorEditText_colorDisabledStrokeColor,
                getResources().getColor(color.color_textinput_stroke_color_disabled));

        // The collapsed label takes its size from collapsedTextSize and its colors from the stroke
        // color attribute.
        setCollapsedTextColor(a.getDimensionPixelSize(styleable.ColorEditText_collapsedTextSize, 0),
                a.getColorStateList(styleable.ColorEditText_colorStrokeColor));

        if (backgroundMode == 2) {
            final Typeface typeface = Typeface
                    .create("sans-serif-medium", Typeface.NORMAL);
            labelHelper.setTypeface(typeface);
        }
        a.recycle();

        // The paints copy the attribute stroke width now. updateBoxBounds returns early before
        // layout, so mStrokeWidth has not yet been zeroed for mode 1.
        normalLinePaint = new Paint();
        normalLinePaint.setColor(defaultStrokeColor);
        normalLinePaint.setStrokeWidth(mStrokeWidth);

        disabledLinePaint = new Paint();
        disabledLinePaint.setColor(disabledStrokeColor);
        disabledLinePaint.setStrokeWidth(mStrokeWidth);

        focusLinePaint = new Paint();
        focusLinePaint.setColor(focusedStrokeColor);
        focusLinePaint.setStrokeWidth(mStrokeWidth);

        setupHint();
    }

    private void setupHint() {
        rebuildBackground();

        labelHelper.setExpandedTextSize(getTextSize());
        final int gravity = getGravity();
        // The collapsed label keeps the field's horizontal gravity but is always pinned to the
        // top.
        labelHelper.setCollapsedTextGravity((gravity & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.TOP);
        labelHelper.setExpandedTextGravity(gravity);

        if (hintTextColors == null) {
            hintTextColors = getHintTextColors();
        }

        // Clears the platform hint so only the floating label draws it.
        setHint(null);

        if (TextUtils.isEmpty(mHint)) {
            originalHint = getHint();
            setFloatingHint(originalHint);
            setHint(null);
        }

        // The forced, unanimated update places the label straight in its starting state; no
        // transition plays.
        initialized = true;
        updateLabelState(false, true);

        if (hintEnabled) {
            updateCompoundPadding();
        }
    }

    /**
     * Colors are applied in priority order: base hint colors, then the disabled color for both
     * states, or the focused collapsed color. Text present, or enabled with focus, calls
     * expandLabel; otherwise collapseLabel runs. Example: empty and unfocused with labelCollapsed
     * true, gaining focus expands the label.
     */
    private void updateLabelState(boolean animate, boolean force) {
        boolean isEnabled = isEnabled();
        boolean hasText = !TextUtils.isEmpty(getText());
        if(hintTextColors != null) {
            labelHelper.setCollapsedTextColor(hintTextColors);
            labelHelper.setExpandedTextColor(hintTextColors);
        }

        if(!isEnabled) {
            labelHelper.setCollapsedTextColor(ColorStateList.valueOf(disabledStrokeColor));
            labelHelper.setExpandedTextColor(ColorStateList.valueOf(disabledStrokeColor));
        } else if(hasFocus()) {
            if(hintTextColor != null) {
                labelHelper.setCollapsedTextColor(hintTextColor);
            }
        }


        if (hasText || (isEnabled() && hasFocus())) {
            if (force || labelCollapsed) {
                expandLabel(animate);
            }
        } else if (force || !labelCollapsed) {
            collapseLabel(animate);
        }

        if (decorator != null) {
            decorator.onLabelStateChanged(labelHelper);
        }
    }

    /**
     * Null counts as non-empty; only a zero-length string returns true.
     */
    private boolean isEmptyString(String s) {
        if (s == null) return false;
        return TextUtils.isEmpty(s);
    }

    /**
     * A running animation is cancelled first so two animators never fight over the fraction. The
     * cutout is set at once, even while the animation is still moving the label.
     */
    private void expandLabel(boolean animate) {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }

        if (animate && hintAnimationEnabled) {
            animateLabelTo(1f);
        } else {
            labelHelper.setExpansionFraction(1f);
        }

        labelCollapsed = false;
        if (shouldUseHintCutout()) {
            updateCutoutBounds();
        }
    }

    /**
     * Removes the cutout only when one is present, so the box border closes again once the label
     * moves back.
     */
    private void collapseLabel(boolean animate) {
        if(boxBackground != null) {
            Log.d(TAG, "mBoxBackground: " + boxBackground.getBounds());
        }
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }

        if (animate && hintAnimationEnabled) {
            animateLabelTo(0f);
        } else {
            labelHelper.setExpansionFraction(0f);
        }

        if (shouldUseHintCutout()) {
            if (((LineBoxDrawable) boxBackground).hasCutout()) {
                restoreHintCutout();
            }
        }
        labelCollapsed = true;
    }

    /**
     * Only mode 1 has a focus line. Disabling resets its progress to 0 with no animation, and
     * focusLineShown stays as it was.
     */
    private void updateFocusLine() {
        if (backgroundMode != 1) {
            return;
        }
        if (isEnabled()) {
            if (hasFocus()) {
                if (!focusLineShown) {
                    fadeInLine();
                }
            } else {
                if(focusLineShown) {
                    fadeOutLine();
                }
            }
        } else {
            focusLineProgress = 0;
        }
    }

    /**
     * Example: with padding 4, the rect (10, 0, 60, 20) becomes (-6... no: (6, -4, 64, 24),
     * leaving a gap a little larger than the label text.
     */
    private void padCutoutRect(RectF cutoutBounds) {
        cutoutBounds.left -= labelCutoutPadding;
        cutoutBounds.top -= labelCutoutPadding;
        cutoutBounds.right += labelCutoutPadding;
        cutoutBounds.bottom += labelCutoutPadding;
    }

    /**
     * Top padding is replaced by the content offset; left and right padding are passed swapped
     * under RTL.
     */
    private void updateCompoundPadding() {
        int topOffset = getContentTopOffset();

        G.a(this, isRtl() ? getPaddingRight() : getPaddingLeft(),
                topOffset,
                isRtl() ? getPaddingLeft() : getPaddingRight(),
                getPaddingBottom());
    }

    /**
     * Skipped before layout, when getRight is 0; the box spans the full width and height below the
     * mode's top offset, and is restyled each time.
     */
    private void updateBoxBounds() {
        if (backgroundMode == 0 || boxBackground == null || getRight() == 0) {
            return;
        }

        int top = getTopPaddingForBackground();
        int right = getWidth();
        int bottom = getHeight();
        boxBackground.setBounds(0, top, right, bottom);

        applyBoxStyle();
    }

    /**
     * Only mode 2 changes stroke color; priority is disabled, then focused, then default.
     */
    private void updateStrokeColorState() {
        if (boxBackground != null && backgroundMode != 0) {
            if (backgroundMode == 2) {
                currentStrokeColor = !isEnabled() ?
                        disabledStrokeColor :
                        hasFocus() ? focusedStrokeColor : defaultStrokeColor;
                applyBoxStyle();
            }

        }
    }

    /**
     * Animates from the current fraction over 200 ms, so reversing mid-way continues from where
     * the label is; it does nothing when already at the target.
     */
    private void animateLabelTo(float target) {
        if (labelHelper.getExpansionFraction() == target) {
            return;
        }
        if (mAnimator == null) {
            mAnimator = new ValueAnimator();
            mAnimator.setInterpolator(labelInterpolator);
            mAnimator.setDuration(200);
            mAnimator.addUpdateListener(new LabelPositionListener(this));
        }
        mAnimator.setFloatValues(labelHelper.getExpansionFraction(), target);
        mAnimator.start();
    }

    /**
     * Runs only when the text really changes (TextUtils.equals also handles null). The cutout is
     * refreshed only while labelCollapsed is false, the state in which a cutout is used.
     */
    private void applyHintText(CharSequence text) {
        if (!TextUtils.equals(text, mHint)) {
            mHint = text;
            labelHelper.setText(text);
            if (!labelCollapsed) {
                updateCutoutBounds();
            }
            if (decorator != null) {
                decorator.onHintChanged(labelHelper);
            }
        }
    }

    /**
     * The first argument goes to the label helper as its collapsed text size. The decorator must
     * already exist when this is called.
     */
    public void setCollapsedTextColor(int offset, ColorStateList states) {
        labelHelper.setCollapsedTextAppearance(offset, states);
        hintTextColor = labelHelper.getCollapsedTextColor();
        refreshLabelState(false);
        decorator.setCollapsedTextAppearance(offset, states);

    }

    /**
     * Ignored below API 23, where there is no floating label.
     */
    public void setFloatingHint(CharSequence hint) {
        if (Build.VERSION.SDK_INT >= 23) {
            applyHintText(hint);
        }
    }

    /**
     * Set to show or hide clear icon.
     *
     * @param set true, show clear icon; false, hide clear icon
     */
    public void setClearButtonEnabled(boolean set) {
        // Turning the button on attaches the text watcher once and applies the drawable padding;
        // turning it off only clears the flag.
        if (clearButtonEnabled != set) {
            clearButtonEnabled = set;
            if (clearButtonEnabled) {
                if (clearWatcher == null) {
                    clearWatcher = new ClearIconWatcher(this);
                    addTextChangedListener(clearWatcher);
                }
                mDrawablePadding = mContext.getResources().getDimensionPixelSize(dimen.oppo_edit_text_drawable_padding);
                setCompoundDrawablePadding(mDrawablePadding);
            }
        }
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        // The accessibility helper sees hover events first, and only while the clear icon should
        // be shown.
        if (shouldShowClearIcon() && clearAccessibilityHelper != null
                && clearAccessibilityHelper.dispatchHoverEvent(event)) {
            return true;
        }
        return super.dispatchHoverEvent(event);
    }

    @Override
    public void dispatchStartTemporaryDetach() {
        super.dispatchStartTemporaryDetach();
        if (temporarilyDetached) {
            onStartTemporaryDetach();
        }
    }


    @Override
    public void draw(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= 23) {
            // Translating by the scroll offset keeps the label, box and line fixed while the text
            // scrolls. They are drawn before super.draw, so the text paints over them.
            int save = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            if (hintEnabled || TextUtils.isEmpty(getText())) {
                if(!decorator.isErrorState()) {
                    labelHelper.draw(canvas);
                } else {
                    decorator.drawLabel(canvas, labelHelper);
                }
            }
            // A horizontal scroll refreshes the box bounds before drawing.
            if (boxBackground != null && backgroundMode == 2) {
                if (getScrollX() != 0) {
                    updateBoxBounds();
                }
                if(!decorator.isErrorState()) {
                    boxBackground.draw(canvas);
                } else {
                    decorator.drawBox(canvas, boxBackground, currentStrokeColor);
                }
            }
            if(backgroundMode == 1) {
                // Centres the line on its stroke: with baseStrokeWidth 3, (int)(1.5 + 0.5) = 2, so
                // the line sits 2 px above the bottom.
                int strokeY = (int)((double)baseStrokeWidth / 2 + 0.5);
                strokeY = getHeight() - strokeY;
                focusLinePaint.setAlpha(focusLineAlpha);
                if(!isEnabled()) {
                    canvas.drawLine(0, strokeY, getWidth(), strokeY, disabledLinePaint);
                }else if(!decorator.isErrorState()) {
                    canvas.drawLine(0, strokeY, getWidth(), strokeY, normalLinePaint);
                    // The gray line spans the full width and the focus line covers
                    // focusLineProgress of it, drawn on top of the gray line.
                    canvas.drawLine(0, strokeY, getWidth() * focusLineProgress, strokeY, focusLinePaint);
                } else {
                    decorator.drawLine(canvas, strokeY, getWidth(), (int)(getWidth() * focusLineProgress),
                            normalLinePaint, focusLinePaint);
                }


            }
            canvas.restoreToCount(save);
        }
        super.draw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        // Below API 23 only the platform behaviour runs.
        if (Build.VERSION.SDK_INT < 23) {
            super.drawableStateChanged();
            return;
        }
        if (inDrawableStateChanged) {
            return;
        }
        inDrawableStateChanged = true;
        super.drawableStateChanged();
        final int[] state = getDrawableState();
        boolean shouldUpdateLabel = false;
        if (hintEnabled) {
            // Animation is asked for only when the view is enabled and G.C returns true.
            refreshLabelState(isEnabled() && G.C(this));
        }

        updateFocusLine();

        if (hintEnabled) {
            updateBoxBounds();
            updateStrokeColorState();
            if (labelHelper != null) {
                // shouldUpdateLabel becomes true only when the label helper reports that the new
                // state changed its colors.
                shouldUpdateLabel |= labelHelper.setState(state);
                decorator.setDrawableState(state);
            }
        }

        if (shouldUpdateLabel) {
            invalidate();
        }

        inDrawableStateChanged = false;
    }

    public void refreshLabelState(boolean animate) {
        updateLabelState(animate, false);
    }

    @Override
    public CharSequence getHint() {
        // With the hint disabled this reports no hint, even if mHint holds text.
        return hintEnabled ? mHint : null;
    }


    /**
     * X position of the icon's left edge in view coordinates. Example: width 300, right padding 16
     * and a 24 px icon give 260.
     */
    public int getClearIconLeft() {
        int iconWidth = 0;
        if (clearIcon != null) {
            iconWidth = clearIcon.getIntrinsicWidth();
        }
        return getRight() - getLeft() - getPaddingRight() - iconWidth;
    }

    public int getHintHalfHeight() {
        if (hintEnabled) {
            return (int) (labelHelper.getCollapsedTextHeight() / 2);
        } else {
            return 0;
        }
    }

    /**
     * Whether show clear icon or not.
     *
     * @return true, show clear icon; false, hide clear icon
     */
    public boolean shouldShowClearIcon() {
        // Because isEmptyString treats null as non-empty, only a zero-length text hides the icon
        // here.
        return clearButtonEnabled && (!isEmptyString(getText().toString())) && hasFocus();
    }

    public void setBackgroundMode(int mode) {
        if (mode == backgroundMode) {
            return;
        }
        this.backgroundMode = mode;

        rebuildBackground();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        decorator.onDraw(canvas);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The icon only follows focus when the clear button is on.
        if (clearButtonEnabled) {
            updateClearIcon(focused);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the delete key with the clear button on, the platform handles the key first, then
        // the listener is told, and the event is always reported as consumed.
        if (!clearButtonEnabled || keyCode != KeyEvent.KEYCODE_DEL) {
            return super.onKeyDown(keyCode, event);
        } else {
            super.onKeyDown(keyCode, event);
            if (deleteKeyListener != null) {
                deleteKeyListener.onDeleteKey();
            }
            return true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Order matters: box bounds and padding are updated before the label bounds read the
        // compound padding and box top, and recalculate runs before the cutout reads the collapsed
        // label bounds.
        if (Build.VERSION.SDK_INT >= 23) {
            if(boxBackground != null) {
                updateBoxBounds();
            }

            if (hintEnabled) {
                updateCompoundPadding();
            }

            int l = getCompoundPaddingLeft();
            int r = getWidth() - getCompoundPaddingRight();
            int paddingTop = getBoxTop();
            // Expanded bounds fill the text area; collapsed bounds start at the box top, so the
            // label ends on the border in mode 2.
            labelHelper.setExpandedBounds(l, getCompoundPaddingTop(), r, getHeight() - getCompoundPaddingBottom());
            labelHelper.setCollapsedBounds(l, paddingTop, r, getHeight() - getCompoundPaddingBottom());

            labelHelper.recalculate();
            if (shouldUseHintCutout() && !labelCollapsed) {
                updateCutoutBounds();
            }

            decorator.onLabelLayout(labelHelper);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clearButtonEnabled) {
            if (!TextUtils.isEmpty(getText()) && hasFocus()) {
                // Hit region: in LTR x must be right of the icon's left edge; in RTL x must fall
                // within the left padding plus the icon width. Example: width 300, right padding
                // 16, icon 24 gives rightPosition 260, so x 270 hits.
                int rightPosition = getRight() - getLeft() - getPaddingRight() - mDrawableSizeRight;
                boolean isRtl = Db.i(this);

                // Too narrow a view to fit the icon and padding returns false, so the event is not
                // consumed.
                if (getWidth() < mDrawableSizeRight + getPaddingRight() + getPaddingLeft()) {
                    return false;
                }

                final int x = (int) event.getX();
                final int y = (int) event.getY();
                final boolean xyInRight = isRtl ? (x < (getPaddingLeft() + mDrawableSizeRight)) :
                        (x > rightPosition);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press on the visible icon shows the pressed drawable and consumes the
                        // event, so the text does not move the cursor.
                        if (xyInRight && clearIconVisible) {
                            clearPressed = true;
                            if (clearIconPressed != null) {
                                setCompoundDrawables(null, null, clearIconPressed, null);
                            }
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (xyInRight && clearIconVisible && clearPressed) {
                            if (clearIcon != null) {
                                setCompoundDrawables(null, null, clearIcon, null);
                            }
                            // When the interceptor returns true, the text is kept, clearPressed
                            // stays set, and the event falls through to the platform.
                            if (null == clearListener || !clearListener.interceptDelete()) {
                                clearText();
                                clearPressed = false;
                                return true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Sliding off the icon, or outside the view vertically, restores the
                        // normal drawable; clearPressed stays set, so a release back over the icon
                        // still clears.
                        if (xyInRight && (y >= 0) && (y <= getHeight())) {
                        } else {
                            if (clearIcon != null) {
                                setCompoundDrawables(null, null, clearIcon, null);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        if (clearIcon != null) {
                            setCompoundDrawables(null, null, clearIcon, null);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Routing through the relative setter places the "right" drawable at the end side, so it
        // moves to the left under RTL.
        setCompoundDrawablesRelative(left, top, right, bottom);
        mDrawableSizeRight = right != null ? right.getBounds().width() : 0;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Each setText moves the cursor to the end of the new text.
        Selection.setSelection(getText(), length());
    }
}
