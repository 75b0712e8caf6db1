/*
 * Extends RecyclerView so it can deliver scroll-state and scroll events itself, and so overscroll
 * moves the view's own scroll offset. Each listener registration first goes to the superclass and
 * is then mirrored into mScrollListener or mScrollListeners. The two dispatch methods walk those
 * mirrors after notifying the layout manager and the view's own hooks. setScrollState is where
 * state changes enter. overScrollBy computes a target offset and hands it to onOverScrolled, which
 * writes it only when the position actually changed.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;

import support.internal.view.scroll.util.ViewOffsetHelper;

import com.calvofen.support.widget.OverScrollerCompat;

import java.util.ArrayList;
import java.util.List;

public class ColorRecyclerView extends RecyclerView {
    /**
     * Set to the display height in pixels by initOverflingDistance, the same value as
     * mOverscrollDistance.
     */
    int mOverflingDistance;
    private int mOverscrollDistance;
    final a_2 mViewFlinger;
    private final ArrayList mOnItemTouchListeners;
    private RecyclerView.OnScrollListener mScrollListener;
    private List mScrollListeners;
    private int mTouchSlop;
    boolean mOverScrollEnable;
    OverScrollerCompat mOverScroller;
    /**
     * Constants 0 to 3 labelling kinds of scrolling.
     */
    final int SCROLLING = 0;
    final int FLING = 1;
    final int OVER_SCROLLING = 2;

    final int OVER_FLING = 3;
    int mScrollType;
    /**
     * Raised at the start of dispatchOnScrolled and lowered at its end, so it is nonzero only
     * while scroll listeners are being notified.
     */
    private int mDispatchScrollCounter;
    private int mScrollState;
    private int mScrollPointerId;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final int[] mScrollOffset;

    private final int[] mNestedOffsets;

    public ColorRecyclerView(Context context) {
        this(context, null);
    }

    public ColorRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mOnItemTouchListeners = new ArrayList<>();
        mOverScrollEnable = true;
        mDispatchScrollCounter = 0;
        mScrollState = SCROLL_STATE_IDLE;
        // Starts at -1, before any pointer has been recorded.
        mScrollPointerId = -1;
        mViewFlinger = new a_2(this);
        mScrollOffset = new int[2];
        mNestedOffsets = new int[2];
        // Touch slop and fling velocity limits come from ViewConfiguration, scaled for the
        // device's density.
        final ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        initOverflingDistance(context);
        mOverScroller = new OverScrollerCompat(context);
    }

    @Override
    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        super.setOnScrollListener(listener);
        // Mirrored here so dispatchOnScrollStateChanged and dispatchOnScrolled reach the same
        // listener the superclass holds.
        mScrollListener = listener;
    }

    @Override
    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        super.addOnScrollListener(listener);
        // Created lazily on the first add, which is why remove and clear check for null.
        if (mScrollListeners == null) {
            mScrollListeners = new ArrayList();
        }
        mScrollListeners.add(listener);
    }

    @Override
    public void removeOnScrollListener(RecyclerView.OnScrollListener listener) {
        super.removeOnScrollListener(listener);
        if (mScrollListeners != null) {
            mScrollListeners.remove(listener);
        }
    }

    @Override
    public void clearOnScrollListeners() {
        super.clearOnScrollListeners();
        if (mScrollListeners != null) {
            mScrollListeners.clear();
        }
    }

    private void invalidateParent() {
        // The parent is asked to redraw only when hardware acceleration is on and the parent is a
        // View.
        if (isHardwareAccelerated() && (getParent() instanceof View)) {
            ((View) getParent()).invalidate();
        }
    }

    private void stopScrolling() {
        mViewFlinger.stop();
        if (mLayout != null) {
            mLayout.stopSmoothScroller();
        }
    }

    private void initOverflingDistance(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Both distances equal the screen height, for example 2340 on a 1080×2340 display.
        mOverscrollDistance = dm.heightPixels;
        mOverflingDistance = mOverscrollDistance;
    }

    void dispatchOnScrollStateChanged(int state) {
        // Order is the layout manager, then this view's onScrollStateChanged hook, then the single
        // listener, then the list.
        if (mLayout != null) {
            mLayout.onScrollStateChanged(state);
        }
        onScrollStateChanged(state);
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(this, state);
        }
        if (mScrollListeners != null) {
            // Goes from last to first, so later-added listeners hear first, and a listener that
            // removes itself mid-loop does not cause the next one to be skipped.
            for (int i = mScrollListeners.size() - 1; i >= 0; i--) {
                ((RecyclerView.OnScrollListener) mScrollListeners.get(i)).onScrollStateChanged(this, state);
            }
        }
    }

    void dispatchOnScrolled(int hresult, int vresult) {
        mDispatchScrollCounter++;
        final int scrollX = getScrollX();
        final int scrollY = getScrollY();
        onScrollChanged(scrollX, scrollY, scrollX, scrollY);
        onScrolled(hresult, vresult);

        if (mScrollListener != null) {
            mScrollListener.onScrolled(this, hresult, vresult);
        }
        if (mScrollListeners != null) {
            for (int i = mScrollListeners.size() - 1; i >= 0; i--) {
                ((RecyclerView.OnScrollListener) mScrollListeners.get(i)).onScrolled(this, hresult,
                        vresult);
            }
        }
        // Lowered only after every listener has returned.
        mDispatchScrollCounter--;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Nothing runs when the position is unchanged, so there is no redundant callback or
        // invalidation.
        if (getScrollY() != scrollY || getScrollX() != scrollX) {
            // Old values are read before ViewOffsetHelper writes the new ones, so this order must
            // be kept.
            onScrollChanged(scrollX, scrollY, getScrollX(), getScrollY());
            ViewOffsetHelper.setScrollX(this, scrollX);
            ViewOffsetHelper.setScrollY(this, scrollY);
            invalidateParent();
            awakenScrollBars();
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Example: scrollY -30 with deltaY 50 gives ny 20, which crosses the origin, so 0 is
        // passed on; with deltaY 10, ny -20 passes through unchanged. The method always reports
        // that nothing was clamped.
        final int nx = scrollX + deltaX;
        final int ny = scrollY + deltaY;
        // A scroll that would cross the origin stops at 0.
        onOverScrolled(!(scrollX < 0 && nx > 0 || scrollX > 0 && nx < 0) ? nx : 0,
                !(scrollY < 0 && ny > 0 || scrollY > 0 && ny < 0) ? ny : 0, false, false);
        return false;
    }

    void setScrollState(int state) {
        // A repeated state is ignored, so listeners see each change once.
        if (state == mScrollState) {
            return;
        }
        mScrollState = state;
        // Any state other than settling halts the flinger and the layout manager's smooth
        // scroller, so switching to dragging cancels a running fling.
        if (state != SCROLL_STATE_SETTLING) {
            stopScrolling();
        }
        dispatchOnScrollStateChanged(state);
    }
}
