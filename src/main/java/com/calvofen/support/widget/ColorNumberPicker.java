/*
 * Implements a vertical wheel picker that draws a window of integer values as text on its own
 * canvas and changes the selected value by dragging, flinging, tapping rows, long-pressing, or
 * D-pad keys. Touch and key input all end in scrollBy, either directly or through two Scrollers
 * that computeScroll drains frame by frame. scrollBy shifts the selectorValues window one row at a
 * time and calls changeValue, which notifies the listener and posts sound, haptic and
 * accessibility work to a background handler. Layout must run before input or drawing, because
 * onLayout derives itemHeight, the offsets and the selection bounds that every scroll and draw
 * step reads.
 */
package com.calvofen.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.calvofen.support.res.R;
import com.calvofen.support.util.ForceDarkUtils;
import com.calvofen.support.util.MathUtil;
import com.calvofen.support.util.SoundEffectPlayer;
import com.oppo.util.ColorOSHapticFeedbackUtils;

import java.util.Locale;

/**
 * Keeps one int per visible row in selectorValues and caches their strings in formattedValues.
 * scrollOffset is the pixel drift of that window from initialOffset, and it always stays within
 * about one item of it because scrollBy rotates the values whenever the drift passes itemSpacing.
 */
public class ColorNumberPicker extends LinearLayout {
    /**
     * Each min or max bound below is -1 when the attribute is absent, which makes onMeasure skip
     * that bound.
     */
    private final int mMinHeight;
    private final int mMaxHeight;
    private final int mMinWidth;
    private int mMaxWidth;

    /**
     * Read by onDraw: 1 centres text in a visualWidth-wide strip at the left edge, 2 does the same
     * at the right edge, and any other value keeps the view centre.
     */
    private int alignPosition;
    private int focusTextSize;
    String label;
    private final int normalTextSize;
    private int visualWidth;
    private int paddingLeftOffset;
    private int paddingRightOffset;

    /**
     * ARGB channels of the normal colour (start) and the focus colour (end), split so they can be
     * blended per channel in onDraw.
     */
    private int startAlpha;
    private int endAlpha;
    private int startRed;
    private int endRed;
    private int startGreen;
    private int endGreen;
    private int startBlue;
    private int endBlue;

    private ValueFormatter mFormatter;

    /**
     * Size and gap of the two small bars that onDraw draws in place of text for an
     * Integer.MIN_VALUE slot.
     */
    private float ignoreBarWidth;
    private float ignoreBarHeight;
    private float ignoreBarSpacing;

    /**
     * Pixel band, in the same coordinate system as row tops in onDraw, where a row counts as
     * selected and gets the focus colour and a larger size.
     */
    private int selectedAreaTop;
    private int selectedAreaBottom;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    /**
     * Last Scroller Y already applied by computeScroll; 0 tells computeScroll to reload it from
     * the scroller's start Y.
     */
    private int scrollStartY;
    private float fontTop;
    private float fontBottom;
    private boolean wrapSelectorWheel;
    private boolean wrapEnabled;
    /**
     * Maps a value to its display string; out-of-range values, including the bar slot, map to an
     * empty string.
     */
    final SparseArray formattedValues = new SparseArray();
    /**
     * One value per visible row, top to bottom; Integer.MIN_VALUE marks the extra slot of a
     * wrapping wheel.
     */
    private int[] selectorValues;
    private boolean scrollEnabled = true;
    long scrollDuration = 300;
    /**
     * Stays Integer.MIN_VALUE until the first changed layout resets it to 0 in updateItemSizes.
     */
    private int initialOffset = Integer.MIN_VALUE;
    private int scrollOffset;
    private int itemHeight;
    private int itemSpacing;
    private VelocityTracker mVelocityTracker;
    private final Paint paint;
    /**
     * 0 is idle, 1 is dragging a finger, and 2 is flinging, as set by onTouchEvent and
     * onScrollerFinished.
     */
    private int scrollState = 0;
    private final Scroller scroller;
    private final Scroller decelerateScroller;
    boolean mInitialized;
    private String[] displayedValues;
    /**
     * Key code of the D-pad key currently held, so only the matching ACTION_UP is consumed; -1
     * when none is held.
     */
    private int pressedKeyCode = -1;
    private int visibleItemCount = 5;
    /**
     * Index of the selected row; with 5 rows it is 2.
     */
    private int middleItemIndex = visibleItemCount / 2;
    int mValue;
    private LongPressRunnable mLongPressRunnable;
    private OnValueChangeListener mOnValueChangeListener;
    private OnScrollListener mOnScrollListener;
    private float lastTouchY;
    private int mMaxValue;
    private int mMinValue;
    boolean mDirty;
    private boolean centerPressed;
    private long touchDownTime;
    private float touchDownY;
    /**
     * Touch-area limits in view pixels, half an item above and below the vertical centre, that
     * split taps into upper, centre and lower zones.
     */
    int bottomSelectionBound;
    int topSelectionBound;
    private final ButtonPressHelper buttonPressHelper;
    AccessibilityManager mAccessibilityManager;
    /**
     * -1 means no virtual view is hovered; 0 is the only id that dispatchHoverEvent sets.
     */
    private int lastHoveredVirtualView;
    private AccessibilityProvider accessibilityNodeProvider;
    private HandlerThread touchEffectThread;
    private Handler mHandler;
    private SoundEffectPlayer effectManager;
    private int clickEffectId;

    public ColorNumberPicker(Context context) {
        this(context, null);
    }

    public ColorNumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.colorNumberPickerStyle);
    }

    public ColorNumberPicker(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ColorNumberPicker(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ForceDarkUtils.setForceDarkAllow(this, false);
        // OK, super constructor is done, update the theme
        context.setTheme(R.style.ColorNumberPicker);
        mAccessibilityManager = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        effectManager = SoundEffectPlayer.getInstance();
        // The click sound is loaded once here and replayed by id in playClickEffect.
        clickEffectId = effectManager.loadSound(context, R.raw.color_numberpicker_click);
        selectorValues = new int[visibleItemCount];

        final TypedArray attributesArray = context.obtainStyledAttributes(
                attrs, R.styleable.ColorNumberPicker, defStyleAttr, 0);
        mMinHeight = attributesArray.getDimensionPixelSize(
                R.styleable.ColorNumberPicker_internalMinHeight, -1);
        mMaxHeight = attributesArray.getDimensionPixelSize(
                R.styleable.ColorNumberPicker_internalMaxHeight, -1);
        // Limits are checked only when both are given, so a lone min or max is accepted.
        if (mMinHeight != -1
                && mMaxHeight != -1
                && mMinHeight > mMaxHeight) {
            throw new IllegalArgumentException("minHeight > maxHeight");
        }
        mMinWidth = attributesArray.getDimensionPixelSize(
                R.styleable.ColorNumberPicker_internalMinWidth, -1);
        mMaxWidth = attributesArray.getDimensionPixelSize(
                R.styleable.ColorNumberPicker_internalMaxWidth, -1);
        if (mMinWidth != -1 && mMaxWidth != -1
                && mMinWidth > mMaxWidth) {
            throw new IllegalArgumentException("minWidth > maxWidth");
        }
        alignPosition = attributesArray.getInteger(R.styleable.ColorNumberPicker_colorPickerAlignPosition, -1);
        focusTextSize = attributesArray.getDimensionPixelSize(R.styleable.ColorNumberPicker_focusTextSize, -1);
        normalTextSize = attributesArray.getDimensionPixelSize(R.styleable.ColorNumberPicker_startTextSize, -1);
        visualWidth = attributesArray.getDimensionPixelSize(R.styleable.ColorNumberPicker_colorPickerVisualWidth, -1);
        paddingLeftOffset = attributesArray.getDimensionPixelSize(R.styleable.ColorNumberPicker_colorNOPickerPaddingLeft, 0);
        paddingRightOffset = attributesArray.getDimensionPixelSize(R.styleable.ColorNumberPicker_colorNOPickerPaddingRight, 0);

        // A missing colour falls back to -1, which is opaque white.
        int startColor = attributesArray.getColor(R.styleable.ColorNumberPicker_colorNormalTextColor, -1);
        int endColor = attributesArray.getColor(R.styleable.ColorNumberPicker_colorFocusTextColor, -1);
        setTextColors(startColor, endColor);

        attributesArray.recycle();
        ignoreBarWidth = getResources().getDimension(R.dimen.color_numberpicker_ignore_bar_width);
        ignoreBarHeight = getResources().getDimension(R.dimen.color_numberpicker_ignore_bar_height);
        ignoreBarSpacing = getResources().getDimension(R.dimen.color_numberpicker_ignore_bar_spacing);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // The fling cap is one eighth of the platform maximum, and onTouchEvent doubles the
        // measured velocity before flinging.
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity() / 8;

        final Paint ignoreBarPaint = new Paint();

        ignoreBarPaint.setTextSize(normalTextSize);
        ignoreBarPaint.setAntiAlias(true);
        ignoreBarPaint.setTextAlign(Paint.Align.CENTER);

        // fontTop and fontBottom are read at normalTextSize and cached for placing every row
        // except the middle one.
        final Paint.FontMetrics metrics = ignoreBarPaint.getFontMetrics();
        Typeface font = Typeface.create("sys-sans-en", Typeface.NORMAL);
        ignoreBarPaint.setTypeface(font);
        fontTop = metrics.top;
        fontBottom = metrics.bottom;
        paint = ignoreBarPaint;

        scroller = new Scroller(getContext(), null, true);
        // Runs snap animations; scroller runs flings and one-item steps, and computeScroll prefers
        // scroller whenever both are active.
        decelerateScroller  = new Scroller(getContext(), new DecelerateInterpolator(2.5f));

        // By default Linearlayout that we extend is not drawn. This is
        // its draw() method is not called but dispatchDraw() is called
        // directly (see ViewGroup.drawChild()). However, this class uses
        // the fading edge effect implemented by View and we need our
        // draw() method to be called. Therefore, we declare we will draw.
        if (getImportantForAccessibility() == IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        buttonPressHelper = new ButtonPressHelper(this);
        setWillNotDraw(false);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Animates the leftover drift back to a row boundary and returns true if an animation started.
     * If the drift is over half an item it aims at the neighbouring boundary instead; with
     * itemHeight 100 and scrollOffset -70, deltaY 70 becomes -30, so the offset reaches -100 and
     * scrollBy turns that into one appended row.
     */
    private boolean snapToSelected() {
        int deltaY = initialOffset - scrollOffset;
        if (deltaY != 0) {
            scrollStartY = 0;
            if (Math.abs(deltaY) > itemHeight / 2) {
                deltaY += (deltaY > 0) ? -itemHeight : itemHeight;
            }
            decelerateScroller.startScroll(0, 0, 0, deltaY, 800);
            invalidate();
            return true;
        }
        return false;
    }

    private void updateSelectedArea() {
        // With itemHeight 100, five rows and initialOffset 0 this yields 150 to 250, around the
        // middle row's top at 200.
        selectedAreaTop = (int) (initialOffset + itemHeight * (middleItemIndex - 0.5));
        selectedAreaBottom = (int) (initialOffset + itemHeight * (middleItemIndex + 0.5));
    }

    private void updateFadingEdge() {
        setVerticalFadingEdgeEnabled(true);
        // The fade covers everything outside one normal-size text line centred in the view.
        setFadingEdgeLength((getBottom() - getTop() - normalTextSize) / 2);
    }

    /**
     * Splits the view height evenly among the visible rows. For example, a 500 px view with
     * normalTextSize 40 and 5 rows gives itemSpacing (500 - 200) / 5 = 60 and itemHeight 100; the
     * +0.5f rounds to the nearest pixel.
     */
    private void updateItemSizes() {
        refreshDisplayedValues();
        final int[] values = selectorValues;
        final int ignoreBarTotalHeight = normalTextSize * values.length;
        itemSpacing = (int) ((float) (getBottom() - getTop() - ignoreBarTotalHeight) / (float) values.length + 0.5f);
        itemHeight = normalTextSize + itemSpacing;

        // The window restarts with no drift, so any scroll in progress is dropped when the layout
        // changes.
        initialOffset = 0;
        scrollOffset = 0;

        topSelectionBound = getHeight() / 2 - itemHeight / 2;
        bottomSelectionBound = getHeight() / 2 + itemHeight / 2;
    }

    /**
     * Rebuilds the window from mValue: row i shows the value i - middleItemIndex steps away. That
     * step goes through resolveValue when wrapEnabled is set, or plain addition otherwise, and it
     * passes through wrapValue when wrapSelectorWheel is set.
     */
    private void refreshDisplayedValues() {
        formattedValues.clear();
        final int[] values = selectorValues;
        int current = getValue();

        for (int i = 0; i < selectorValues.length; i++) {
            int selectorIndex = i - middleItemIndex;

            if (wrapEnabled) {
                selectorIndex = resolveValue(current, selectorIndex);
            } else {
                selectorIndex = current + selectorIndex;
            }

            if (wrapSelectorWheel) {
                selectorIndex = wrapValue(selectorIndex);
            }

            values[i] = selectorIndex;

            ensureValueCached(values[i]);
        }
    }

    /**
     * Fills the cache for one value only if it is missing. Values outside min..max become an empty
     * string; otherwise displayedValues is used, indexed from mMinValue, and without it the
     * formatter runs.
     */
    private void ensureValueCached(int current) {
        String format = (String) formattedValues.get(current);

        if (format != null) {
            return;
        }

        if (current < mMinValue || current > mMaxValue) {
            format = "";
        } else {
            if (displayedValues != null) {
                final int index = current - mMinValue;
                format = displayedValues[index];
            } else {
                format = formatValue(current);
            }
        }

        formattedValues.put(current, format);
    }

    /**
     * Fixed haptic arguments passed to the platform helper; these calls are not made from this
     * class, and the handler is what invokes them.
     */
    final void vibrateTick() {
        ColorOSHapticFeedbackUtils.performHapticFeedback(this, 302, 0);
    }

    private String formatValue(int value) {
        // A custom formatter, if set, replaces the locale-aware decimal default.
        return (mFormatter != null) ? mFormatter.format(value) : formatDefault(value);
    }

    final void playClickEffect() {
        effectManager.play(getContext(), clickEffectId, 1.0f, 1.0f,
                0, 0, 1.0f);
    }

    private static String formatDefault(int current) {
        return  String.format(Locale.getDefault(), "%d", current);
    }

    /**
     * Stops both the long-press repeat and any pending press feedback from buttonPressHelper.
     */
    private void cancelPendingActions() {
        if (mLongPressRunnable != null)
            removeCallbacks(mLongPressRunnable);
        buttonPressHelper.cancel();
    }

    /**
     * Whole rows between a row top y and the middle row's top; for any y inside the selected area
     * this is 0.
     */
    private int distanceFromSelected(int y) {
        int deltaY = y - initialOffset - middleItemIndex * itemHeight;
        int dividend = Math.abs(deltaY);
        return dividend / itemHeight;
    }

    private void cancelLongPress() {
        if (mLongPressRunnable != null) {
            removeCallbacks(mLongPressRunnable);
        }
    }

    /**
     * Brings an out-of-range or stepped value back onto the wheel by resolving it with a zero
     * offset.
     */
    private int wrapValue(int selectorIndex) {
        return resolveValue(selectorIndex, 0);
    }

    /**
     * Listeners hear only real transitions, because repeating the same state returns early.
     */
    private void setScrollState(int newState) {
        if (scrollState == newState)
            return;

        scrollState = newState;
        if (mOnScrollListener != null)
            mOnScrollListener.onScrollStateChange(this, newState);
    }

    private int interpolateChannel(int start, int end, float progress) {
        // Blends from end toward start as progress grows; with progress 0, as onDraw always passes
        // inside the selected area, the result is exactly the end (focus) channel.
        return end - (int) ((end - start) * 2 * progress);
    }

    /**
     * Reuses a single runnable, removing any queued copy first, so at most one long-press repeat
     * is pending.
     */
    private void postLongPress(boolean increment, long delay) {
        if (mLongPressRunnable == null)
            mLongPressRunnable = new LongPressRunnable(this);
        else
            removeCallbacks(mLongPressRunnable);

        mLongPressRunnable.setIncrement(increment);
        postDelayed(mLongPressRunnable, delay);
    }

    /**
     * Stops the scroller at once but still applies its remaining distance, rounded to the nearest
     * row boundary, through scrollBy. Example with itemHeight 100: scrollOffset 30 and 40 px left
     * gives part 70 and future -70; that is over half an item, so it becomes 30, and scrolling 70
     * lands on 100, which scrollBy turns into a row shift. It returns false and scrolls nothing
     * when the result already sits on a boundary.
     */
    private boolean settleScroller(Scroller scroller) {
        scroller.forceFinished(true);

        int amountToScroll = scroller.getFinalY() - scroller.getCurrY();
        final int partScrollOffset = (scrollOffset + amountToScroll) % itemHeight;
        int futureScrollOffset = initialOffset - partScrollOffset;

        if (futureScrollOffset != 0) {
            if (Math.abs(futureScrollOffset) > itemHeight / 2) {
                if (futureScrollOffset > 0) {
                    futureScrollOffset -= itemHeight;
                } else {
                    futureScrollOffset += itemHeight;
                }

            }
            amountToScroll += futureScrollOffset;
            scrollBy(0, amountToScroll);
            return true;
        }

        return false;
    }

    /**
     * onDraw passes normal, focus, normal, normal, so rows outside the centre band keep normal
     * size. Inside the band the size peaks at the centre; with normal 40, focus 60 and itemHeight
     * 100, a row 25 px off centre gets 60 - 2*20*25/100 = 50, and at the band edge it falls back
     * to 40.
     */
    private float interpolateTextSize(int startSize, int endSize, int startLeft, int endLeft, int left) {
        final int initPosition = initialOffset + (middleItemIndex * itemHeight);
        final int endPosition = initialOffset + ((selectorValues.length - 1) * itemHeight);
        if (left > initPosition - itemHeight * 0.5 && left < initPosition + itemHeight * 0.5) {
            return endSize - 2.0f * (endSize - startSize) * Math.abs(left - initPosition) / itemHeight;
        } else if (left <= initPosition - itemHeight) {
            return (float) startLeft + (endLeft - startLeft) * 1.0f * (left - initialOffset) / itemHeight / 2.0f;
        } else if (left < initPosition + itemHeight) {
            return endLeft;
        } else {
            return (float) startLeft + (endLeft - startLeft) * 1.0f * (endPosition - left) / itemHeight / 2.0f;
        }
    }

    /**
     * With no minimum (-1) the content size is used as is; otherwise the minimum is enforced and
     * the result is fitted to the parent's spec.
     */
    private int resolveSize(int minSize, int contentSize, int measureSpec) {
        if (minSize == -1) {
            return contentSize;
        } else {
            final int desiredWidth = Math.max(minSize, contentSize);
            return resolveSizeAndState(desiredWidth, measureSpec, 0);
        }
    }

    /**
     * Only the end of a fling or step triggers the snap and the return to idle; the snap animation
     * itself ends silently.
     */
    private void onScrollerFinished(Scroller scroller) {
        if (scroller == this.scroller) {
            snapToSelected();
            setScrollState(0);
        }
    }

    /**
     * Applies a new value, clamped to min..max or wrapped, and redraws. An unchanged value only
     * rebuilds the window. When notifying, messages go to mHandler, which exists only between
     * attach and detach: what 0 on every change, and what 1 carrying the value while accessibility
     * is on.
     */
    private void changeValue(int intValue, boolean notifyChange) {
        if (mValue == intValue) {
            refreshDisplayedValues();
            return;
        }
        final int current;
        if (wrapSelectorWheel) {
            current = wrapValue(intValue);
        } else {
            current = Math.min(Math.max(intValue, mMinValue), mMaxValue);
        }

        int previous = mValue;
        mValue = current;

        if (notifyChange) {
            notifyValueChanged(previous, current);
            mHandler.sendEmptyMessage(0);
            if (mAccessibilityManager != null && mAccessibilityManager.isEnabled()) {
                Message message = new Message();
                message.what = 1;
                message.obj = current;
                mHandler.sendMessage(message);
            }
        }

        refreshDisplayedValues();
        invalidate();
    }

    /**
     * Steps every row one value down, which moves the content downward. Only the new top row can
     * lack a cached string, because the other rows take values that were already on screen.
     */
    private void prependValues(int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = resolveValue(values[i], -1);
        }
        ensureValueCached(values[0]);
    }

    /**
     * Mirror of prependValues: every row steps one value up, and only the new bottom row needs
     * caching.
     */
    private void appendValues(int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = resolveValue(values[i], 1);
        }

        ensureValueCached(values[values.length - 1]);
    }

    /**
     * Starts the fling at 0 when moving down and at Integer.MAX_VALUE when moving up, within the
     * range 0..MAX_VALUE, so travel in either direction is effectively unbounded. Resetting
     * scrollStartY makes computeScroll pick up the new start.
     */
    private void fling(int velocityY) {
        scrollStartY = 0;
        scroller.fling(0, velocityY > 0 ? 0 : Integer.MAX_VALUE, 0, velocityY,
                0, 0, 0, Integer.MAX_VALUE);
        invalidate();
    }

    /**
     * Steps a value by an offset around the wheel. The count of values gets one extra slot when
     * wrapEnabled is set, and the bar slot Integer.MIN_VALUE enters as mMinValue - 1. For min 0
     * and max 9 with wrapEnabled the modulus is 11, so indices 0..9 map to 0..9 and index 10 stays
     * Integer.MIN_VALUE. A range with a single value or an inverted range returns -1.
     */
    private int resolveValue(int current, int selectorIndexOffset) {
        // Integer.MIN_VALUE marks the extra slot of a wrapping wheel, drawn as bars
        int result = Integer.MIN_VALUE;
        if (mMaxValue - mMinValue <= 0) {
            return -1;
        }
        if (current == Integer.MIN_VALUE) {
            current = mMinValue - 1;
        }
        final int selectorValuesCount = mMaxValue - mMinValue + 1;
        current = current - mMinValue;
        selectorIndexOffset = selectorIndexOffset + current;
        // The index is taken relative to mMinValue before reduction, so any range origin works.
        selectorIndexOffset = MathUtil.floorMod(selectorIndexOffset, selectorValuesCount + (wrapEnabled ? 1 : 0));

        if (selectorIndexOffset < selectorValuesCount) {
            result = selectorIndexOffset + mMinValue;
        }
        return result;
    }

    private void notifyValueChanged(int previous, int current) {
        if (mOnValueChangeListener != null)
            mOnValueChangeListener.onValueChange(this, previous, mValue);
    }

    /**
     * Turns a max size into an exact spec: AT_MOST becomes the smaller of the offered size and the
     * max, and UNSPECIFIED becomes the max; EXACTLY specs and an unset max (-1) pass through.
     */
    private int makeMeasureSpec(int measureSpec, int maxSize) {
        if (maxSize == -1) {
            return measureSpec;
        }
        final int size = MeasureSpec.getSize(measureSpec);
        final int mode = MeasureSpec.getMode(measureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                return measureSpec;
            case MeasureSpec.AT_MOST:
                return MeasureSpec.makeMeasureSpec(Math.min(size, maxSize), MeasureSpec.EXACTLY);
            case MeasureSpec.UNSPECIFIED:
                return MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.EXACTLY);
            default:
                throw new IllegalArgumentException("Unknown measure mode: " + mode);
        }
    }

    /**
     * Any running animation is first settled onto a row boundary, so each step starts aligned and
     * moves exactly one item. A negative distance (scrollDown) makes scrollBy append, raising the
     * value by one over 300 ms.
     */
    final void scrollOneItem(boolean scrollDown) {
        if (!settleScroller(scroller)) {
            settleScroller(decelerateScroller);
        }

        scrollStartY = 0;
        if (scrollDown) {
            scroller.startScroll(0, 0, 0, -itemHeight, 300);
        } else {
            scroller.startScroll(0, 0, 0, itemHeight, 300);
        }
        invalidate();
    }

    /**
     * Advances whichever scroller is running, preferring scroller, and feeds only the change since
     * the last frame into scrollBy. It keeps invalidating until the scroller finishes.
     */
    public void computeScroll() {
        Scroller scroller = this.scroller;
        if (scroller.isFinished()) {
            scroller = decelerateScroller;
            if (scroller.isFinished()) {
                return ;
            }
        }
        scroller.computeScrollOffset();
        int currentScrollerY = scroller.getCurrY();
        if (scrollStartY == 0) {
            scrollStartY = scroller.getStartY();
        }
        scrollBy(0, currentScrollerY - scrollStartY);
        scrollStartY = currentScrollerY;
        if (scroller.isFinished()) {
            onScrollerFinished(scroller);
        } else {
            invalidate();
        }
    }

    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    protected int computeVerticalScrollOffset() {
        return scrollOffset;
    }

    protected int computeVerticalScrollRange() {
        // The range is the full list of values laid end to end, used with scrollOffset for the
        // fading edges.
        return (mMaxValue - mMinValue + 1) * itemHeight;
    }

    /**
     * With accessibility on, hover events are turned into enter and exit events for virtual view
     * 0, and focus is moved to it. The method always returns false, so normal hover dispatch does
     * not consume the event.
     */
    protected boolean dispatchHoverEvent(MotionEvent event) {
        if (!mAccessibilityManager.isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        AccessibilityProvider provider = (AccessibilityProvider) getAccessibilityNodeProvider();
        switch (action) {
            case MotionEvent.ACTION_HOVER_EXIT:
                provider.sendAccessibilityEventForVirtualView(0,
                        AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
                lastHoveredVirtualView = -1;
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                if (lastHoveredVirtualView == 0 ||
                        lastHoveredVirtualView == -1) {
                    return false;
                }
                // There is no break here, so after the exit event the move also runs the enter
                // handling below.
                provider.sendAccessibilityEventForVirtualView(lastHoveredVirtualView, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
            case MotionEvent.ACTION_HOVER_ENTER:
                provider.sendAccessibilityEventForVirtualView(0,
                        AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                lastHoveredVirtualView = 0;
                provider.performAction(0,
                        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                break;
        }
        return false;
    }

    /**
     * Up and down keys step the wheel one item per press and consume both the press and its
     * matching release. At a bound of a non-wrapping wheel the key is passed on, so focus can
     * leave the picker.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        boolean needDispatch = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                cancelPendingActions();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                int action = event.getAction();

                if (action == KeyEvent.ACTION_DOWN) {
                    final int value = getValue();
                    if (!wrapSelectorWheel) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? value >= getMaxValue() : value
                                <= getMinValue()) {
                            return super.dispatchKeyEvent(event);
                        }
                    }

                    requestFocus();
                    pressedKeyCode = keyCode;
                    cancelPendingActions();
                    // A new step starts only when the previous fling or step has ended; held-key
                    // repeats that arrive mid-animation are consumed without moving.
                    if (scroller.isFinished()) {
                        scrollOneItem(keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
                    }
                    needDispatch = true;
                } else if (action == KeyEvent.ACTION_UP && pressedKeyCode == keyCode) {
                    pressedKeyCode = -1;
                    needDispatch = true;
                }
        }
        return needDispatch || super.dispatchKeyEvent(event);
    }

    /**
     * Lifting or cancelling a touch always stops pending long-press and button feedback, even if a
     * child receives the event.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelPendingActions();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean dispatchTrackballEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelPendingActions();
                break;
        }
        return super.dispatchTrackballEvent(event);
    }

    public void setTextColors(int startColor, int endColor) {
        this.startAlpha = Color.alpha(startColor);
        this.endAlpha = Color.alpha(endColor);
        this.startRed = Color.red(startColor);
        this.endRed = Color.red(endColor);
        this.startGreen = Color.green(startColor);
        this.endGreen = Color.green(endColor);
        this.startBlue = Color.blue(startColor);
        this.endBlue = Color.blue(endColor);
    }

    /**
     * Created lazily and cached, so every call returns the same provider.
     */
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        if (accessibilityNodeProvider == null) {
            accessibilityNodeProvider = new AccessibilityProvider(this);
        }
        return accessibilityNodeProvider;
    }

    protected float getBottomFadingEdgeStrength() {
        return 0.9f;
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public int getMinValue() {
        return mMinValue;
    }

    protected float getTopFadingEdgeStrength() {
        return 0.9f;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Sound and haptic work triggered by value changes runs on its own audio-priority thread, so
     * mHandler is valid only while attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        touchEffectThread = new HandlerThread("touchEffect", Process.THREAD_PRIORITY_AUDIO);
        touchEffectThread.start();
        mHandler = new TouchHandler(this, touchEffectThread.getLooper());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelPendingActions();
        if (null != touchEffectThread) {
            // Quitting the thread ends its looper; the handler's queued messages are then removed,
            // but the field keeps the stale handler.
            touchEffectThread.quit();
            touchEffectThread = null;
        }
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Draws each row from top to bottom starting at scrollOffset and advancing by itemHeight. The
     * colour and size depend on whether the row top falls in the selected area, and the bar slot
     * gets two small bars instead of text.
     */
    protected void onDraw(Canvas canvas) {
        float x = (getRight() - getLeft()) / 2;
        int y = scrollOffset;

        if (visualWidth != -1 && visualWidth < getRight() - getLeft()) {

            // Example: a 300 px view with visualWidth 100 and alignPosition 2 gives x = 300 - 100
            // + 50 = 250.
            switch (alignPosition) {
                case 0:
                    break;
                case 1:
                    x = visualWidth / 2;
                    break;
                case 2:
                    x = getRight() - getLeft() - visualWidth + visualWidth / 2;
                    break;
            }
        }
        if (paddingLeftOffset != 0) {
            x += paddingLeftOffset;
        }
        if (paddingRightOffset != 0) {
            x -= paddingRightOffset;
        }

        final int[] values = selectorValues;
        for (int i = 0; i < values.length; i++) {
            final int current = values[i];

            int startAlpha = this.startAlpha;
            int startRed = this.startRed;
            int startGreen = this.startGreen;
            int startBlue = this.startBlue;

            if (y > selectedAreaTop && y < selectedAreaBottom) {
                int distance = distanceFromSelected(y);
                startAlpha = interpolateChannel(this.startAlpha, this.endAlpha, (float) distance);
                startRed = interpolateChannel(this.startRed, this.endRed, (float) distance);
                startGreen = interpolateChannel(this.startGreen, this.endGreen, (float) distance);
                startBlue = interpolateChannel(this.startBlue, this.endBlue, (float) distance);
            }
            int color = Color.argb(startAlpha, startRed, startGreen, startBlue);
            // The size is set for every row, so the paint's metrics always match the row being
            // drawn.
            float fontSize = interpolateTextSize(normalTextSize, focusTextSize, normalTextSize, normalTextSize, y);

            paint.setColor(color);
            paint.setTextSize(fontSize);
            if (current != Integer.MIN_VALUE) {
                String targetStr = (String)formattedValues.get(current);

                int textY;
                // textY holds twice the baseline, which is y + itemHeight/2 - (top + bottom)/2 and
                // centres the glyphs in the row. The middle row uses live metrics because its size
                // varies, while other rows use the cached normal-size metrics.
                if (i == this.middleItemIndex) {
                    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                    textY = (int) (y + y +  itemHeight - fontMetrics.top - fontMetrics.bottom);
                } else {
                    textY = (int) (y + y + itemHeight - fontTop - fontBottom);
                }
                canvas.drawText(targetStr, x, textY / 2, paint);
            } else {
                // Bars shrink with the row's text size relative to focusTextSize. The loop runs
                // for j = -0.5 and 0.5, placing two bars either side of x; drawRect takes left,
                // top, right and bottom in that order despite the local names.
                float currentHeight = fontSize / focusTextSize;
                for (float j = -0.5f; j < 1.0f; j += 1.0f) {
                    float cx = x + j * (ignoreBarWidth + ignoreBarSpacing) * currentHeight;
                    float view = cx - ignoreBarWidth * currentHeight / 2;
                    float left = y + itemHeight / 2.0f - ignoreBarHeight * currentHeight / 2;
                    float right = cx + ignoreBarWidth * currentHeight / 2;
                    float bottom = y + itemHeight / 2.0f + ignoreBarHeight * currentHeight / 2;
                    canvas.drawRect(view, left, right, bottom, paint);
                }
            }
            y += itemHeight;
        }
    }

    /**
     * Claims every gesture at ACTION_DOWN, so children never get the rest of it, and blocks the
     * parent from intercepting. A touch while a scroller runs just stops the motion. On an idle
     * wheel, touches above or below the selection zone arm a long-press repeat, and centre touches
     * are remembered for a click.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                cancelPendingActions();
                lastTouchY = touchDownY = event.getY();
                touchDownTime = event.getEventTime();
                centerPressed = false;
                if (touchDownY < topSelectionBound) {
                    // Press feedback is requested only when the wheel is idle; 2 is used above the
                    // selection and 1 below it.
                    if (scrollState == 0)
                        buttonPressHelper.buttonPressDelayed(2);
                } else if (touchDownY > bottomSelectionBound) {
                    if (scrollState == 0)
                        buttonPressHelper.buttonPressDelayed(1);
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    decelerateScroller.forceFinished(true);
                    setScrollState(0);
                } else if (!decelerateScroller.isFinished()) {
                    scroller.forceFinished(true);
                    decelerateScroller.forceFinished(true);
                } else {
                    if (touchDownY < topSelectionBound) {
                        postLongPress(false, ViewConfiguration.getLongPressTimeout());
                    } else if (touchDownY > bottomSelectionBound) {
                        postLongPress(true, ViewConfiguration.getLongPressTimeout());
                    } else {
                        centerPressed = true;
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Item sizes, and so the reset of the scroll offsets, are recomputed only when the bounds
     * change; the selected area is refreshed on every layout.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            updateItemSizes();
            updateFadingEdge();
        }

        updateSelectedArea();
    }

    /**
     * Measures children under the max caps, then raises each side to its minimum. The width grows
     * by twice the sum of the horizontal offsets, so shifting the text leaves room on both sides.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(makeMeasureSpec(widthMeasureSpec, mMaxWidth),
                makeMeasureSpec(heightMeasureSpec, mMaxHeight));
        final int widthSize = resolveSize(mMinWidth, getMeasuredWidth(),
                widthMeasureSpec);
        final int heightSize = resolveSize(mMinHeight, getMeasuredHeight(),
                heightMeasureSpec);
        setMeasuredDimension(widthSize + ((paddingRightOffset + paddingLeftOffset) * 2), heightSize);
    }

    /**
     * Keeps a velocity tracker for the whole gesture. On release, a fast gesture flings, a short
     * quick tap either clicks (centre) or steps one row toward the tapped row, and anything else
     * snaps back to a boundary.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_UP:
                cancelLongPress();
                buttonPressHelper.cancel();
                VelocityTracker velocityTracker = mVelocityTracker;
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocityY = (int) velocityTracker.getYVelocity();

                if (Math.abs(velocityY) > minFlingVelocity) {
                    fling(velocityY * 2);
                    setScrollState(2);
                } else {
                    final int upY = (int) event.getY();
                    int deltaMoveY = (int) Math.abs(upY - touchDownY);
                    long eventDuration = event.getEventTime() - touchDownTime;
                    if (deltaMoveY <= touchSlop
                            && eventDuration < ViewConfiguration.getTapTimeout()) {
                        if (centerPressed) {
                            centerPressed = false;
                            performClick();
                        } else {
                            // Example: a tap at y 420 with itemHeight 100 and middle index 2 gives
                            // 4 - 2 = 2, so the wheel steps one item toward higher values.
                            final int selectorIndexOffset = (upY / itemHeight) - middleItemIndex;
                            if (selectorIndexOffset > 0) {
                                scrollOneItem(true);
                                buttonPressHelper.buttonTapped(1);
                            } else if (selectorIndexOffset < 0) {
                                scrollOneItem(false);
                                buttonPressHelper.buttonTapped(2);
                            }
                            snapToSelected();
                        }
                    } else {
                        snapToSelected();
                    }
                    setScrollState(0);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelPendingActions();
                centerPressed = false;
                snapToSelected();
                setScrollState(0);
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            case MotionEvent.ACTION_MOVE:
                final float currentMoveY = event.getY();
                // The move that first crosses touchSlop only switches to dragging; scrolling
                // starts with the next move, measured from the latest Y.
                if (scrollState == 1) {
                    scrollBy(0, (int) (currentMoveY - lastTouchY));
                    invalidate();
                } else if (((int) Math.abs(currentMoveY - touchDownY)) > touchSlop) {
                    cancelPendingActions();
                    setScrollState(1);
                }
                lastTouchY = currentMoveY;
                break;
        }
        return true;
    }

    /**
     * Moves the wheel by y pixels using its own offset; the view's standard scroll position is not
     * changed. A non-wrapping wheel already at its min refuses positive moves, and one at its max
     * refuses negative moves, by pinning the offset. Each row shift notifies through changeValue.
     */
    public void scrollBy(int x, int y) {
        int[] values = selectorValues;

        int startScrollOffset = scrollOffset;
        if (!wrapSelectorWheel && y > 0
                && values[middleItemIndex] <= mMinValue
                || !wrapSelectorWheel && y < 0
                && values[middleItemIndex] >= mMaxValue) {
            scrollOffset = initialOffset;
            return;
        }

        scrollOffset += y;

        // Drift past itemSpacing rather than a full item triggers the shift. With itemHeight 100
        // and spacing 60, an offset of 65 becomes -35, and the rows step one value down.
        while (scrollOffset - initialOffset > itemSpacing) {
            scrollOffset -= itemHeight;
            prependValues(values);
            changeValue(values[middleItemIndex], true);

            // Reaching the min while shifting drops the remaining drift, so a fling cannot carry
            // past the first value.
            if (!wrapSelectorWheel && values[middleItemIndex] <= mMinValue) {
                scrollOffset = initialOffset;
            }
        }

        while (scrollOffset - initialOffset < -itemSpacing) {
            scrollOffset += itemHeight;
            appendValues(values);
            changeValue(values[middleItemIndex], true);

            if (!wrapSelectorWheel && values[middleItemIndex] >= mMaxValue) {
                scrollOffset = initialOffset;
            }
        }

        // The old offset is reported only if this call changed it, which feeds View's
        // scroll-change bookkeeping.
        if (startScrollOffset != scrollOffset) {
            onScrollChanged(0, scrollOffset, 0, startScrollOffset);
        }
    }
}
