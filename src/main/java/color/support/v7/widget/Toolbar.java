/*
 * Shows a toolbar whose navigation button, collapse button, logo, title, subtitle and action menu
 * are created on demand and placed by its own measuring and layout code, with an optional centered
 * title and an optional bottom divider. The constructor reads styled attributes into fields, and
 * the setters create each system view lazily and add it with view type 1. onMeasure sums child
 * widths while trading spare content insets against child margins through the shared mTempMargins
 * array. In centered mode it also fills mCurrentContentInsets, which onLayout reads, so a measure
 * pass must precede layout. onLayout places start-side and end-side buttons, then the title block,
 * then custom children grouped by gravity.
 */
package color.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Db;
import androidx.appcompat.widget.DecorToolbar;
import androidx.appcompat.widget.TintTypedArray;
import androidx.appcompat.widget.ToolbarWidgetWrapper;
import androidx.appcompat.widget.rb;

import color.support.design.widget.DividerHandler;
import color.support.v7.internal.widget.ContentInsetsHelper;
import color.support.v7.internal.widget.InsetsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Overrides measuring, layout, touch and hover handling and the title, subtitle, logo, navigation
 * and menu setters of the androidx Toolbar it extends, keeping its own references to the child
 * views in the fields below.
 */
public class Toolbar extends androidx.appcompat.widget.Toolbar {

    /**
     * Built with this toolbar and passed to the menu view when ensureMenuView creates it.
     */
    private final androidx.appcompat.widget.v mMenuItemClickListener = new MenuViewItemClickListener(this);
    private ImageButton mNavButtonView;
    private ImageView mLogoView;
    private TextView mTitleTextView;
    private TextView mSubtitleTextView;
    private CharSequence mTitleText;
    private CharSequence mSubtitleText;
    private int mTitleTextAppearance;
    private int mSubtitleTextAppearance;
    private int mTitleTextColor;
    private int mSubtitleTextColor;
    /**
     * Created lazily by ensureCollapseButton with view type 2, so setChildrenVisibility and
     * updateViewVisibility never hide it.
     */
    ImageButton mCollapseButtonView;
    /**
     * While this is non-null, updateViewVisibility sets each newly added system view to GONE.
     */
    View mExpandedActionView;
    /**
     * Context handed to the expanded-item presenter in ensureMenu; it is getContext() when
     * mPopupTheme is 0, otherwise a ContextThemeWrapper with that theme.
     */
    private Context mPopupContext;
    private int mPopupTheme;
    /**
     * The four title margins are seeded from one attribute in the constructor; onLayout uses them
     * around the title block when the title is not centered.
     */
    private int mTitleMarginStart;
    private int mTitleMarginEnd;
    private int mTitleMarginTop;
    private int mTitleMarginBottom;

    private ActionMenuView mMenuView;
    /**
     * Package-private so helper classes sharing this package can reach it.
     */
    rb mOuterActionMenuPresenter;
    private ExpandedMenuPresenter mExpandedMenuPresenter;
    /**
     * Both menu callbacks are handed to the menu view together, once, when ensureMenuView creates
     * it.
     */
    private androidx.appcompat.view.menu.E mActionMenuPresenterCallback;
    private androidx.appcompat.view.menu.o mMenuBuilderCallback;

    private boolean mCollapsible;
    /**
     * When true, children whose ToolbarLayoutParams.mSpecialOrder is set are measured against the
     * content insets and laid out from the content-inset edges instead of following the other
     * children.
     */
    boolean mRtlSpecialOrder = false;
    /**
     * Read from the titleCenter attribute; switches onMeasure and onLayout to their centered-title
     * paths and makes a new menu view MATCH_PARENT wide.
     */
    private boolean mTitleCentered = false;

    /**
     * Only its vertical bits are used, combined with START or END, when the navigation, collapse,
     * menu and title views get their gravity.
     */
    int mButtonGravity;

    /**
     * A negative value means no cap; measureChildWithSpec skips the height constraint below zero.
     */
    private int mMaxButtonHeight;

    private CharSequence mCollapseDescription;
    private Drawable mCollapseIcon;
    private final ContentInsetsHelper mContentInsets = new ContentInsetsHelper();

    /**
     * Reused on every layout pass so no list is allocated per frame; onLayout clears it when done.
     */
    private final ArrayList<View> mTempViews = new ArrayList<>();
    /**
     * Collapsing margins carried between children: index 0 is the left side, index 1 the right
     * side, holding spare inset that later child margins may absorb.
     */
    private final int[] mTempMargins = new int[2];
    /**
     * Filled by computeInsets during a centered-title measure: index 0 is the left x and index 1
     * the right x of the span left free for the title.
     */
    private int[] mCurrentContentInsets = new int[2];

    /**
     * A separate carry array for special-order children, so they neither use nor change the
     * collapsing margins of the other children.
     */
    private final int[] mTempRelativeInsets = new int[2];
    private final InsetsHelper mInsetsHelper;
    /**
     * Removed from the message queue when the view is detached.
     */
    private final Runnable mRelayoutRunnable = new DismissRunnable(this);

    /**
     * Set when a hover or touch sequence began unhandled by the superclass; further events of that
     * sequence then skip the superclass.
     */
    private boolean mHoverIgnored;
    private boolean mTouchIgnored;
    private boolean mShowBottomDivider = false;

    /**
     * Value 1 makes title sizes pass through getSuitableFontSize with the current font scale.
     */
    private int mTitleType;
    /**
     * Padding values applied by updateMenuPadding: the normal one on both sides, the overflow one
     * on the end side when the menu has overflow items.
     */
    private int mNormalMenuPadding;
    private int mOverflowMenuPadding;

    /**
     * Mirrors setMinimumHeight; getMinimumHeightCompat reads it on releases before JELLY_BEAN.
     */
    private int mMinHeight;

    private DividerHandler mBottomDivider;

    /**
     * Its vertical part places the title block in onLayout and is the fallback vertical gravity
     * for children that set none.
     */
    private int mGravity = Gravity.START | Gravity.CENTER_VERTICAL;

    private int mDefaultCollapseWidth = -1;
    /**
     * Created lazily by getWrapper and then reused.
     */
    private ToolbarWidgetWrapper mWrapper;

    private float mMinTitleTextSize;
    /**
     * Captured from the title view after each setText or appearance change; onMeasure reapplies it
     * on every pass so the title starts each measure from this size.
     */
    private float mTitleTextSize = 0.0f;
    private float mDefaultTitleSize;

    public Toolbar(Context context) {
        this(context, null);
    }

    public Toolbar(Context context, AttributeSet set) {
        // Delegates with the toolbarStyle theme attribute as the default style.
        this(context, set, b.a.b.a.b_2.toolbarStyle);
    }

    public Toolbar(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        // Read with a default style resource of 0, so values come from the XML set, the style
        // named by the theme attribute, and the theme; recycled near the end of the constructor.
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(getContext(), set, b.a.b.a.n.Toolbar, defStyleAttr, 0);
        // Only overwritten when present, so mTitleType otherwise keeps its default of 0.
        if (a.hasValue(b.a.b.a.n.Toolbar_titleType)) {
            mTitleType = a.getInt(b.a.b.a.n.Toolbar_titleType, 0);
        }
        mTitleTextAppearance = a.getResourceId(b.a.b.a.n.Toolbar_supportTitleTextAppearance, 0);
        mSubtitleTextAppearance = a.getResourceId(b.a.b.a.n.Toolbar_supportSubtitleTextAppearance, 0);
        mGravity = a.getInteger(b.a.b.a.n.Toolbar_android_gravity, mGravity);
        // 48 equals Gravity.TOP, so buttons default to the top unless the attribute says
        // otherwise.
        mButtonGravity = a.getInteger(b.a.b.a.n.Toolbar_supportButtonGravity, 48);
        // One margins value seeds all four sides; each side-specific attribute then overrides it
        // only when it is 0 or more, since -1 marks it as absent. With margins 16 and marginStart
        // 8, start becomes 8 and the other three stay 16.
        int margins = a.getDimensionPixelOffset(b.a.b.a.n.Toolbar_supportTitleMargins, 0);
        mTitleMarginBottom = margins;
        mTitleMarginTop = margins;
        mTitleMarginEnd = margins;
        mTitleMarginStart = margins;
        int marginStart = a.getDimensionPixelOffset(b.a.b.a.n.Toolbar_supportTitleMarginStart, -1);
        if (marginStart >= 0) {
            mTitleMarginStart = marginStart;
        }
        int marginEnd = a.getDimensionPixelOffset(b.a.b.a.n.Toolbar_supportTitleMarginEnd, -1);
        if (marginEnd >= 0) {
            mTitleMarginEnd = marginEnd;
        }
        int marginTop = a.getDimensionPixelOffset(b.a.b.a.n.Toolbar_supportTitleMarginTop, -1);
        if (marginTop >= 0) {
            mTitleMarginTop = marginTop;
        }
        int marginBottom = a.getDimensionPixelOffset(b.a.b.a.n.Toolbar_supportTitleMarginBottom, -1);
        if (marginBottom >= 0) {
            mTitleMarginBottom = marginBottom;
        }
        // -1 when absent, which measureChildWithSpec reads as no height cap.
        mMaxButtonHeight = a.getDimensionPixelSize(b.a.b.a.n.Toolbar_supportMaxButtonHeight, -1);
        // Integer.MIN_VALUE marks an absent attribute, since 0 is a valid inset.
        int contentInsetStart = a.getDimensionPixelOffset(b.a.b.a.n.Toolbar_supportContentInsetStart, Integer.MIN_VALUE);
        int contentInsetEnd = a.getDimensionPixelOffset(b.a.b.a.n.Toolbar_supportContentInsetEnd, Integer.MIN_VALUE);
        // Absolute left and right insets are always set; relative ones are applied afterwards only
        // if start or end was given.
        mContentInsets.setAbsolute(a.getDimensionPixelSize(b.a.b.a.n.Toolbar_supportContentInsetLeft, 0), a.getDimensionPixelSize(b.a.b.a.n.Toolbar_supportContentInsetRight, 0));
        if (contentInsetStart != Integer.MIN_VALUE || contentInsetEnd != Integer.MIN_VALUE) {
            mContentInsets.setRelative(contentInsetStart, contentInsetEnd);
        }
        mCollapseIcon = a.getDrawable(b.a.b.a.n.Toolbar_supportCollapseIcon);
        mCollapseDescription = a.getText(b.a.b.a.n.Toolbar_supportCollapseContentDescription);
        CharSequence title = a.getText(b.a.b.a.n.Toolbar_supportTitle);
        // An empty title is skipped so no title TextView is created for it.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        CharSequence subtitle = a.getText(b.a.b.a.n.Toolbar_supportSubtitle);
        if (!TextUtils.isEmpty(subtitle)) {
            setSubtitle(subtitle);
        }
        // Must be set before setPopupTheme, which returns early when the id matches the current
        // mPopupTheme of 0 and would otherwise leave this field null.
        mPopupContext = getContext();
        setPopupTheme(a.getResourceId(b.a.b.a.n.Toolbar_supportPopupTheme, 0));
        Drawable navIcon = a.getDrawable(b.a.b.a.n.Toolbar_supportNavigationIcon);
        if (navIcon != null) {
            setNavigationIcon(navIcon);
        }
        CharSequence navDesc = a.getText(b.a.b.a.n.Toolbar_supportNavigationContentDescription);
        if (!TextUtils.isEmpty(navDesc)) {
            setNavigationContentDescription(navDesc);
        }
        // Kept in its own field so getMinimumHeightCompat has a value on releases that lack a
        // framework getter.
        mMinHeight = a.getDimensionPixelSize(b.a.b.a.n.Toolbar_android_minHeight, 0);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        mShowBottomDivider = a.getBoolean(b.a.b.a.n.Toolbar_showBottomDivider, false);

        // The default is 16sp in pixels; with scaledDensity 3.0 it is 48px. The attribute path
        // truncates that default to an int.
        if (a.hasValue(b.a.b.a.n.Toolbar_minTitleTextSize)) {
            mMinTitleTextSize = a.getDimensionPixelSize(b.a.b.a.n.Toolbar_minTitleTextSize, (int) (16 * dm.scaledDensity));
        } else {
            mMinTitleTextSize = 16 * dm.scaledDensity;
        }
        // Reads android:textSize from the title text appearance, falling back to 24sp in pixels,
        // to seed mDefaultTitleSize.
        int[] default_textSize = new int[]{android.R.attr.textSize};
        TypedArray ta = context.obtainStyledAttributes(mTitleTextAppearance, default_textSize);
        if (ta != null) {
            mDefaultTitleSize = ta.getDimensionPixelSize(0, (int) (24 * dm.scaledDensity));
            ta.recycle();
        }
        // Type 1 rescales both the default and the minimum title sizes using the configuration
        // font scale.
        if (mTitleType == 1) {
            mDefaultTitleSize = c.a.a.c.b_2.getSuitableFontSize(mDefaultTitleSize, getResources().getConfiguration().fontScale, 2);
            mMinTitleTextSize = c.a.a.c.b_2.getSuitableFontSize(mMinTitleTextSize, getResources().getConfiguration().fontScale, 2);
        }
        // Menu paddings are read once here; updateMenuPadding swaps them into the toolbar padding
        // before each menu measure.
        mNormalMenuPadding = getContext().getResources().getDimensionPixelOffset(
                b.a.b.a.e.toolbar_normal_menu_padding);
        mOverflowMenuPadding = getContext().getResources().getDimensionPixelOffset(
                b.a.b.a.e.toolbar_overflow_menu_padding);
        // The divider helper always exists; its colors change only when the matching attributes
        // are present, otherwise its own defaults stay.
        mBottomDivider = new DividerHandler(this);
        if (a.hasValue(b.a.b.a.n.Toolbar_dividerBackgroundColor)) {
            mBottomDivider.setDividerBackgroundColor(a.getColor(b.a.b.a.n.Toolbar_dividerBackgroundColor, DividerHandler.DEFAULT_DIVIDER_BACKGROUND_COLOR));
        }
        if (a.hasValue(b.a.b.a.n.Toolbar_dividerColor)) {
            mBottomDivider.setDividerColor(a.getColor(b.a.b.a.n.Toolbar_dividerColor, DividerHandler.DEFAULT_DIVIDER_COLOR));
        }
        if (a.hasValue(b.a.b.a.n.Toolbar_titleCenter)) {
            mTitleCentered = a.getBoolean(b.a.b.a.n.Toolbar_titleCenter, false);
        }
        // ViewGroups skip drawing by default; clearing the flag makes the framework run draw(), so
        // the bottom divider paints even without a background.
        setWillNotDraw(false);
        // Recycled only after every attribute is read; reading from a recycled array is not
        // allowed.
        a.recycle();
        mInsetsHelper = InsetsHelper.get(context);
    }

    /**
     * Casts to MarginLayoutParams, which holds for every child because checkLayoutParams forces
     * ToolbarLayoutParams on each added view.
     */
    private int getHorizontalMargins(View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        return a.d.f.j.c(lp) + a.d.f.j.b(lp);
    }

    private int getVerticalMargins(View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        return lp.topMargin + lp.bottomMargin;
    }

    @Override
    public int getContentInsetStart() {
        return mContentInsets.getStart();
    }

    @Override
    public int getContentInsetEnd() {
        return mContentInsets.getEnd();
    }

    public int getContentInsetLeft() {
        return mContentInsets.getLeft();
    }

    public int getContentInsetRight() {
        return mContentInsets.getRight();
    }

    /**
     * Null-safe; a view that was created but later removed (for example the title after an empty
     * setTitle) counts as invisible because its parent is no longer this toolbar.
     */
    private boolean isChildVisible(View child) {
        return child != null && child.getParent() == this && child.getVisibility() != GONE;
    }

    /**
     * Measures a child while letting carried collapsing margins absorb its own margins: with
     * leftMargin 8 and measureInsets[0] 12, marginStart is -4, so no start space is used and 4 is
     * carried to the next child. Returns the width the child adds to the running total.
     */
    private int measureChildHorizontal(View child, int parentWidthSpec, int widthUsed, int parentHeightSpec, int heightUsed, int[] measureInsets) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        int marginStart = lp.leftMargin - measureInsets[0];
        int marginEnd = lp.rightMargin - measureInsets[1];
        int startInset = Math.max(0, marginStart);
        int endInset = Math.max(0, marginEnd);
        int consumedWidth = startInset + endInset;
        measureInsets[0] = Math.max(0, -marginStart);
        measureInsets[1] = Math.max(0, -marginEnd);
        // Special ordering applies only when the toolbar flag and the child's own flag are both
        // set.
        boolean specialOrder = (lp instanceof ToolbarLayoutParams)
                && ((ToolbarLayoutParams) lp).mSpecialOrder
                && mRtlSpecialOrder;
        // Special-order children are measured against the content insets alone, ignoring padding
        // and the width already used by other children.
        child.measure(specialOrder ?
                        ViewGroup.getChildMeasureSpec(parentWidthSpec, getContentInsetStart() + consumedWidth + getContentInsetEnd(), lp.width) :
                        ViewGroup.getChildMeasureSpec(parentWidthSpec, getPaddingLeft() + getPaddingRight() + consumedWidth + widthUsed, lp.width),
                ViewGroup.getChildMeasureSpec(parentHeightSpec, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed, lp.height)
        );
        // Special-order children add only their margins to the total, because onLayout places them
        // from the content-inset edge rather than after the other children.
        return specialOrder ?
                consumedWidth :
                child.getMeasuredWidth() + consumedWidth;
    }

    /**
     * Measures a child with standard specs, then, unless the height spec is EXACTLY, forces an
     * EXACTLY height capped by heightConstraint: AT_MOST 56 with constraint 48 gives EXACTLY 48,
     * UNSPECIFIED gives EXACTLY 48, and a negative constraint leaves the spec unchanged.
     */
    private void measureChildWithSpec(View child, int parentWidthSpec, int widthUsed, int parentHeightSpec, int heightUsed, int heightConstraint) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        int childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(parentWidthSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
        int childHeightMeasureSpec = ViewGroup.getChildMeasureSpec(parentHeightSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed, lp.height);
        int mode = MeasureSpec.getMode(childHeightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY && heightConstraint >= 0) {
            int size = mode != MeasureSpec.UNSPECIFIED ? Math.min(MeasureSpec.getSize(childHeightMeasureSpec), heightConstraint) : heightConstraint;
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Places a child ending at parentRight and returns the new right edge for the next child. With
     * parentRight 300, rightMargin 8 and insets[1] 12, the margin is absorbed (4 carried on), the
     * child of width 40 spans 260 to 300, and 260 minus its left margin is returned.
     */
    private int layoutChildRight(View v, int parentRight, int[] insets, int margins) {
        ToolbarLayoutParams layoutParams = (ToolbarLayoutParams) v.getLayoutParams();
        int rightMargin = layoutParams.rightMargin - insets[1];
        parentRight -= Math.max(0, rightMargin);
        insets[1] = Math.max(0, -rightMargin);

        // margins is the ascent value passed to getChildTop, which uses it only for TOP and BOTTOM
        // gravity.
        int top = getChildTop(v, margins);
        int vw = v.getMeasuredWidth();
        v.layout(parentRight - vw, top, parentRight, v.getMeasuredHeight() + top);
        return parentRight - (vw + layoutParams.leftMargin);
    }

    /**
     * Mirror of layoutChildRight: places the child starting at parentLeft after the margin left
     * over from insets[0], and returns the x just past its right margin.
     */
    private int layoutChildLeft(View v, int parentLeft, int[] insets, int margins) {
        ToolbarLayoutParams layoutParams = (ToolbarLayoutParams) v.getLayoutParams();
        int leftMargin = layoutParams.leftMargin - insets[0];
        parentLeft += Math.max(0, leftMargin);
        insets[0] = Math.max(0, -leftMargin);

        int top = getChildTop(v, margins);
        int vw = v.getMeasuredWidth();
        v.layout(parentLeft, top, parentLeft + vw, v.getMeasuredHeight() + top);
        return parentLeft + (vw + layoutParams.rightMargin);
    }

    /**
     * Sums widths plus margins as layoutChildLeft would lay them out, carrying collapsing margins
     * in local copies so the caller's insets array is left unchanged.
     */
    private int measureViewsWidth(List<View> views, int[] insets) {
        int leftInsets = insets[0];
        int rightInsets = insets[1];
        int width = 0;
        int size = views.size();
        for (int i = 0; i < size; i++) {
            View v = views.get(i);
            ToolbarLayoutParams layoutParams = (ToolbarLayoutParams) v.getLayoutParams();
            int leftMargin = layoutParams.leftMargin - leftInsets;
            int rightMargin = layoutParams.rightMargin - rightInsets;
            int l = Math.max(0, leftMargin);
            int r = Math.max(0, rightMargin);
            leftInsets = Math.max(0, -leftMargin);
            rightInsets = Math.max(0, -rightMargin);
            width += l + v.getMeasuredWidth() + r;
        }

        return width;
    }

    /**
     * Collects visible views of type 0 whose absolute horizontal gravity equals the requested one,
     * clearing the list first; when reversed is true children are visited from the last index
     * down.
     */
    private void collectViewsByGravity(List<View> views, int gravity) {
        boolean reversed = a.d.f.G.u(this) == 1;
        int childCount = getChildCount();
        int absGravity = a.d.f.f.getAbsoluteGravity(gravity, a.d.f.G.u(this));

        views.clear();
        int start;
        if (reversed) {
            for (int i = childCount - 1; i >= 0; i--) {
                View child = getChildAt(i);
                ToolbarLayoutParams lp = (ToolbarLayoutParams) child.getLayoutParams();
                // view type 0: views laid out by their gravity
                if (lp.mViewType == 0 && isChildVisible(child)
                        && getAbsoluteHorizontalGravity(lp.gravity) == absGravity) {
                    views.add(child);
                }
            }
        } else {
            start = 0;
            while (start < childCount) {
                View child = getChildAt(start);
                ToolbarLayoutParams lp = (ToolbarLayoutParams) child.getLayoutParams();
                if (lp.mViewType == 0 && isChildVisible(child)
                        && getAbsoluteHorizontalGravity(lp.gravity) == absGravity) {
                    views.add(child);
                }
                start++;
            }
        }
    }

    /**
     * Returns the top y for a child from its vertical gravity; delta shifts TOP and BOTTOM
     * children by half of the height beyond maxAscent and is 0 when maxAscent is 0 or less.
     */
    private int getChildTop(View child, int maxAscent) {
        ToolbarLayoutParams lp = (ToolbarLayoutParams) child.getLayoutParams();
        int childHeight = child.getMeasuredHeight();

        int delta = maxAscent > 0 ? (childHeight - maxAscent) / 2 : 0;
        int gravity = getVerticalGravity(lp.gravity);
        switch (gravity) {
            default:
                // we do centerVertical layout for default type.
                int paddingTop = getPaddingTop();
                int paddingBottom = getPaddingBottom();
                // The divider height is taken out of the available height so children are centered
                // above the divider.
                int availableHeight = getHeight() - (mShowBottomDivider ? mBottomDivider.getDividerHeight() : 0);
                // Example: height 56 with no padding, divider off, and a 24px child gives
                // spaceAbove 16.
                int spaceAbove = (availableHeight - paddingTop - paddingBottom - childHeight) / 2;
                // Space above is at least the top margin; otherwise, if the space below is short
                // of the bottom margin, the child moves up by the shortfall but not above the
                // padding.
                if (spaceAbove < lp.topMargin) {
                    spaceAbove = lp.topMargin;
                } else {
                    final int spaceBelow = availableHeight - paddingBottom - childHeight - spaceAbove - paddingTop;
                    if (spaceBelow < lp.bottomMargin) {
                        spaceAbove = Math.max(0, spaceAbove - (lp.bottomMargin - spaceBelow));
                    }
                }
                return paddingTop + spaceAbove;
            case Gravity.BOTTOM:
                return getHeight() - (mShowBottomDivider ? mBottomDivider.getDividerHeight() : 0) - getPaddingBottom() - childHeight
                        - lp.bottomMargin - delta;
            case Gravity.TOP:
                return getPaddingTop() - delta;
        }
    }

    /**
     * Children without a valid vertical gravity fall back to the vertical part of mGravity.
     */
    private int getVerticalGravity(int gravity) {
        final int vGrav = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        switch (vGrav) {
            case Gravity.TOP:
            case Gravity.BOTTOM:
            case Gravity.CENTER_VERTICAL:
                return vGrav;
            default:
                return mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        }
    }

    /**
     * Resolves relative gravity to absolute; a child with no horizontal gravity lands on RIGHT
     * when the direction value is 1 and LEFT otherwise.
     */
    private int getAbsoluteHorizontalGravity(int gravity) {
        final int layoutDirection = a.d.f.G.u(this);
        final int absGrav = a.d.f.f.getAbsoluteGravity(gravity, layoutDirection);
        final int hGrav = absGrav & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (hGrav) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
            case Gravity.CENTER_HORIZONTAL:
                return hGrav;
            default:
                return layoutDirection == 1 ? Gravity.RIGHT : Gravity.LEFT;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The divider is drawn after the superclass so it sits over the background and children.
        super.draw(canvas);
        if (mShowBottomDivider) {
            mBottomDivider.draw(canvas);
        }
    }

    /**
     * Default params are WRAP_CONTENT in both directions; callers adjust gravity and width
     * afterwards.
     */
    @Override
    protected ToolbarLayoutParams generateDefaultLayoutParams() {
        return new ToolbarLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ToolbarLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ToolbarLayoutParams(getContext(), attrs);
    }

    /**
     * Converts foreign params while keeping the most specific information available: toolbar
     * params are copied, action bar params keep their gravity, margin params keep margins, and
     * plain params keep only size.
     */
    @Override
    protected ToolbarLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof ToolbarLayoutParams ?
                new ToolbarLayoutParams((ToolbarLayoutParams) p) :
                p instanceof ActionBar.LayoutParams ?
                        new ToolbarLayoutParams((ActionBar.LayoutParams) p) :
                        p instanceof ViewGroup.MarginLayoutParams ?
                                new ToolbarLayoutParams((ViewGroup.MarginLayoutParams) p) :
                                new ToolbarLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        // Requiring ToolbarLayoutParams makes addView convert any other params through
        // generateLayoutParams, so every cast to ToolbarLayoutParams in this class holds.
        return super.checkLayoutParams(lp) && lp instanceof ToolbarLayoutParams;
    }

    /**
     * Overflow can show only when the toolbar is visible and a menu view exists that reserves
     * overflow.
     */
    @Override
    public boolean canShowOverflowMenu() {
        return getVisibility() == VISIBLE
                && mMenuView != null
                && mMenuView.isOverflowReserved();
    }

    @Override
    public void dismissPopupMenus() {
        if (mMenuView != null) {
            mMenuView.dismissPopupMenus();
        }
    }

    @Override
    public boolean hideOverflowMenu() {
        return mMenuView != null
                && mMenuView.hideOverflowMenu();
    }

    @Override
    public boolean isOverflowMenuShowing() {
        return mMenuView != null
                && mMenuView.isOverflowMenuShowing();
    }

    @Override
    public boolean isOverflowMenuShowPending() {
        return mMenuView != null
                && mMenuView.isOverflowMenuShowPending();
    }

    @Override
    public boolean showOverflowMenu() {
        return mMenuView != null
                && mMenuView.showOverflowMenu();
    }

    public boolean isTitleCentered() {
        return mTitleCentered;
    }

    /**
     * Shows or hides every child except views of type 2 and the menu view, so an expanded action
     * view and the menu stay as they are.
     */
    final void setChildrenVisibility(boolean hide) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final ToolbarLayoutParams lp = (ToolbarLayoutParams) child.getLayoutParams();
            // view type 2: expanded action views stay visible
            if (lp.mViewType != 2 && child != mMenuView) {
                child.setVisibility(hide ? GONE : VISIBLE);
            }
        }
    }

    /**
     * Marks the view as type 1 so the measure loops and collectViewsByGravity, which take only
     * type 0, skip it; onLayout places system views explicitly.
     */
    private void addSystemView(View v) {
        final ViewGroup.LayoutParams vlp = v.getLayoutParams();
        final ToolbarLayoutParams lp;
        // Missing params get defaults and foreign params are converted, so the cast in the last
        // branch is known to hold.
        if (vlp == null) {
            lp = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(vlp)) {
            lp = generateLayoutParams(vlp);
        } else {
            lp = (ToolbarLayoutParams) vlp;
        }
        // view type 1: system view
        lp.mViewType = 1;
        addView(v, lp);
    }

    /**
     * Creates the menu view once, wiring the popup theme, item click listener and presenter
     * callbacks before it is added; later popup theme changes do not reach an existing menu view.
     */
    private void ensureMenuView() {
        if (mMenuView == null) {
            mMenuView = new ToolbarActionMenuView(getContext());
            mMenuView.setPopupTheme(mPopupTheme);
            mMenuView.a(mMenuItemClickListener);
            mMenuView.a(mActionMenuPresenterCallback, mMenuBuilderCallback);
            c.a.a.c.d.setForceDarkAllow(mMenuView, false);
            ToolbarLayoutParams lp = generateDefaultLayoutParams();
            // In centered mode the menu spans the full width so its items can be arranged around
            // the centered title.
            lp.width = mTitleCentered ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            // Menus sit at the end, with the vertical part of mButtonGravity.
            lp.gravity = Gravity.END | (mButtonGravity & Gravity.VERTICAL_GRAVITY_MASK);
            mMenuView.setLayoutParams(lp);
            addSystemView(mMenuView);
        }
    }

    private void ensureLogoView() {
        if (mLogoView == null) {
            mLogoView = new ImageView(getContext());
        }
    }

    @Override
    public Menu getMenu() {
        // Creating the menu view and registering the expanded presenter must happen before the
        // menu is returned, so expandable items have a presenter to expand into.
        ensureMenu();
        return mMenuView.getMenu();
    }

    @Override
    public void inflateMenu(int resId) {
        getMenuInflater().inflate(resId, getMenu());
    }

    /**
     * A fresh inflater is built on every call from the toolbar context.
     */
    private MenuInflater getMenuInflater() {
        return new a.a.e.k(getContext());
    }

    /**
     * Runs the presenter setup only while the menu view has no menu yet, so the expanded presenter
     * is registered exactly once per menu.
     */
    private void ensureMenu() {
        ensureMenuView();
        if (mMenuView.peekMenu() == null) {
            MenuBuilder menu = (MenuBuilder) mMenuView.getMenu();
            if (mExpandedMenuPresenter == null) {
                mExpandedMenuPresenter = new ExpandedMenuPresenter(this);
            }

            // Only one action view can be expanded at a time.
            mMenuView.setExpandedActionViewsExclusive(true);
            menu.addMenuPresenter(mExpandedMenuPresenter, mPopupContext);
        }

    }

    /**
     * A null drawable removes the logo from the hierarchy but keeps the instance, so a later logo
     * reuses it.
     */
    @Override
    public void setLogo(Drawable drawable) {
        if (drawable != null) {
            ensureLogoView();
            // Adding a view that already has a parent throws, hence the check; new views also get
            // hidden if an action view is expanded.
            if (mLogoView.getParent() == null) {
                addSystemView(mLogoView);
                updateViewVisibility(mLogoView);
            }
        } else if (mLogoView != null && mLogoView.getParent() != null) {
            removeView(mLogoView);
        }

        if (mLogoView != null) {
            mLogoView.setImageDrawable(drawable);
        }
    }

    /**
     * Creates the logo view for a non-empty description but does not add it; it joins the toolbar
     * only when setLogo gets a drawable.
     */
    @Override
    public void setLogoDescription(CharSequence description) {
        if (!TextUtils.isEmpty(description)) {
            ensureLogoView();
        }

        if (mLogoView != null) {
            mLogoView.setContentDescription(description);
        }
    }

    @Override
    public CharSequence getTitle() {
        return mTitleText;
    }

    @Override
    public DecorToolbar getWrapper() {
        // The wrapper is created once and reused afterwards.
        if (mWrapper == null) {
            mWrapper = new ToolbarWidgetWrapper(this, true);
        }
        return mWrapper;
    }

    /**
     * Creates the title view on first non-empty text, then adds or removes it by whether the text
     * is empty; the appearance is applied before the explicit color so a set color wins.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            if (mTitleTextView == null) {
                final Context context = getContext();
                mTitleTextView = new TextView(context);
                final ToolbarLayoutParams lp = generateDefaultLayoutParams();
                // Only the bottom title margin is stored on the params; the other title margins
                // are applied in onLayout.
                lp.bottomMargin = mTitleMarginBottom;
                lp.gravity = Gravity.END | (mButtonGravity & Gravity.VERTICAL_GRAVITY_MASK);
                mTitleTextView.setLayoutParams(lp);
                mTitleTextView.setSingleLine();
                mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
                if (mTitleTextAppearance != 0) {
                    mTitleTextView.setTextAppearance(context, mTitleTextAppearance);
                }
                if (mTitleTextColor != 0) {
                    mTitleTextView.setTextColor(mTitleTextColor);
                }
                // For title type 1 the size from the text appearance is rescaled by font scale
                // before first use.
                if (mTitleType == 1) {
                    float s = c.a.a.c.b_2.getSuitableFontSize(mTitleTextView.getTextSize(), getContext().getResources().getConfiguration().fontScale, 2);
                    mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);
                }
            }
            if (mTitleTextView.getParent() == null) {
                addSystemView(mTitleTextView);
                updateViewVisibility(mTitleTextView);
            }
        } else if (mTitleTextView != null && mTitleTextView.getParent() != null) {
            removeView(mTitleTextView);
        }

        // An existing view keeps receiving the text even after removal, so it is current when
        // re-added.
        if (mTitleTextView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mTitleTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            }
            mTitleTextView.setText(title);
            // Captured so onMeasure can restore this size on every pass.
            mTitleTextSize = mTitleTextView.getTextSize();
        }
        // Stored as given, so getTitle returns null or empty text unchanged.
        mTitleText = title;
    }

    /**
     * Also resets mDefaultTitleSize and mTitleTextSize from the view, so later measure passes use
     * the new appearance's size.
     */
    @Override
    public void setTitleTextAppearance(Context context, int resId) {
        mTitleTextAppearance = resId;
        if (mTitleTextView != null) {
            mTitleTextView.setTextAppearance(context, resId);
            if (mTitleType == 1) {
                float s = c.a.a.c.b_2.getSuitableFontSize(mTitleTextView.getTextSize(), getContext().getResources().getConfiguration().fontScale, 2);
                mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);
            }
            mDefaultTitleSize = mTitleTextView.getTextSize();
            mTitleTextSize = mTitleTextView.getTextSize();
        }
    }

    /**
     * Newly added system views follow the expanded state: GONE while an action view is expanded,
     * else VISIBLE; type 2 views and the menu are left alone.
     */
    private void updateViewVisibility(View v) {
        final ToolbarLayoutParams lp = (ToolbarLayoutParams) v.getLayoutParams();
        if (lp.mViewType != 2 && v != mMenuView) {
            v.setVisibility(mExpandedActionView != null ? GONE : VISIBLE);
        }
    }

    /**
     * Same lifecycle as setTitle, but the subtitle view gets default params from addSystemView and
     * its size is not rescaled.
     */
    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            if (mSubtitleTextView == null) {
                final Context context = getContext();
                mSubtitleTextView = new TextView(context);
                mSubtitleTextView.setSingleLine();
                mSubtitleTextView.setEllipsize(TextUtils.TruncateAt.END);
                if (mSubtitleTextAppearance != 0) {
                    mSubtitleTextView.setTextAppearance(context, mSubtitleTextAppearance);
                }
                if (mSubtitleTextColor != 0) {
                    mSubtitleTextView.setTextColor(mSubtitleTextColor);
                }
            }
            if (mSubtitleTextView.getParent() == null) {
                addSystemView(mSubtitleTextView);
                updateViewVisibility(mSubtitleTextView);
            }
        } else if (mSubtitleTextView != null && mSubtitleTextView.getParent() != null) {
            removeView(mSubtitleTextView);
        }
        if (mSubtitleTextView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mSubtitleTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            }
            mSubtitleTextView.setText(subtitle);
        }

        mSubtitleText = subtitle;
    }

    @Override
    public void setSubtitleTextAppearance(Context context, int resId) {
        mSubtitleTextAppearance = resId;
        if (mSubtitleTextView != null) {
            mSubtitleTextView.setTextAppearance(context, resId);
        }
    }

    @Override
    public void setContentInsetsRelative(int contentInsetStart, int contentInsetEnd) {
        mContentInsets.setRelative(contentInsetStart, contentInsetEnd);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies mShowBottomDivider to the divider helper once the view is attached.
        updateBottomDivider();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any pending run of mRelayoutRunnable so nothing runs against a detached view.
        removeCallbacks(mRelayoutRunnable);
    }

    /**
     * A null drawable removes the button but keeps the instance for reuse; the drawable is set
     * afterwards either way, so null clears the image.
     */
    @Override
    public void setNavigationIcon(Drawable drawable) {
        if (drawable != null) {
            ensureNavButtonView();
            if (mNavButtonView.getParent() == null) {
                addSystemView(mNavButtonView);
                updateViewVisibility(mNavButtonView);
            }
        } else if (mNavButtonView != null && mNavButtonView.getParent() != null) {
            removeView(mNavButtonView);
        }

        if (mNavButtonView != null) {
            mNavButtonView.setImageDrawable(drawable);
        }
    }

    /**
     * Creates the button for a non-empty description without adding it; it is added only by
     * setNavigationIcon.
     */
    @Override
    public void setNavigationContentDescription(CharSequence description) {
        if (!TextUtils.isEmpty(description)) {
            ensureNavButtonView();
        }
        if (mNavButtonView != null) {
            mNavButtonView.setContentDescription(description);
        }
    }

    @Override
    public void setNavigationContentDescription(int resId) {
        // Resource id 0 clears the description by passing null.
        setNavigationContentDescription(resId != 0 ? getContext().getText(resId) : null);
    }

    @Override
    public Drawable getNavigationIcon() {
        return mNavButtonView != null ? mNavButtonView.getDrawable() : null;
    }

    @Override
    public CharSequence getNavigationContentDescription() {
        return mNavButtonView != null ? mNavButtonView.getContentDescription() : null;
    }

    @Override
    public void setNavigationOnClickListener(View.OnClickListener listener) {
        // Creates the button if needed so the listener is kept even before an icon is set.
        ensureNavButtonView();
        mNavButtonView.setOnClickListener(listener);
    }

    @Override
    public CharSequence getSubtitle() {
        return mSubtitleText;
    }

    @Override
    public boolean hasExpandedActionView() {
        // An action view counts as expanded while the expanded presenter holds a current item.
        return mExpandedMenuPresenter != null
                && mExpandedMenuPresenter.mCurrentExpandedItem != null;
    }

    @Override
    public void collapseActionView() {
        // Collapsing goes through the menu item, so the presenter and listeners see the change.
        final MenuItemImpl item =
                mExpandedMenuPresenter == null ? null : mExpandedMenuPresenter.mCurrentExpandedItem;
        if (item != null) {
            item.collapseActionView();
        }
    }

    @Override
    public void setPopupTheme(int resId) {
        // A repeated id does nothing; id 0 uses the toolbar context itself instead of a themed
        // wrapper.
        if (mPopupTheme != resId) {
            mPopupTheme = resId;
            if (resId == 0) {
                mPopupContext = getContext();
                return;
            }
            mPopupContext = new ContextThemeWrapper(getContext(), resId);
        }
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        // The superclass method exists only from JELLY_BEAN_MR1, so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.onRtlPropertiesChanged(layoutDirection);
        }
        // mContentInsets is assigned only after the superclass constructor returns, so a call made
        // during that constructor finds it null.
        if (mContentInsets != null) {
            mContentInsets.setDirection(layoutDirection == View.LAYOUT_DIRECTION_RTL);
        }
    }

    @Override
    public void setCollapsible(boolean collapsible) {
        // A layout pass is needed because shouldCollapse affects the measured height.
        mCollapsible = collapsible;
        requestLayout();
    }

    /**
     * Fills outInsets with the left and right x of the span free for a centered title: padding or
     * content inset, narrowed by menu items. LTR with width 400, padding 16 and three 48px items
     * with 8 spacing gives 16+56 and 384-112, so [72, 272].
     */
    private void computeInsets(int[] outInsets) {
        final boolean isLayoutRtl = a.d.f.G.u(this) == 1;

        int marginLeft = getResources().getDimensionPixelSize(b.a.b.a.e.color_actionbar_menuitemview_item_spacing);
        outInsets[0] = Math.max(mContentInsets.getLeft(), getPaddingLeft());
        // Reads getMeasuredWidth, so this must run after setMeasuredDimension in the same pass.
        outInsets[1] = getMeasuredWidth() - Math.max(mContentInsets.getRight(), getPaddingRight());

        if (isChildVisible(mMenuView) && mMenuView.getChildCount() != 0) {
            int menuViewWidth;
            int menuViewRight;

            // A single item is counted wholly on the end side; with more, the first item counts on
            // the start side and the rest on the end side, swapped when the layout is
            // right-to-left.
            if (mMenuView.getChildCount() == 1) {
                menuViewWidth = mMenuView.getChildAt(0).getMeasuredWidth() + marginLeft;
                menuViewRight = 0;
            } else {
                // the first item counts on one side, the remaining items on the other
                menuViewRight = mMenuView.getChildAt(0).getMeasuredWidth() + marginLeft;
                menuViewWidth = 0;
                for (int i = 1; i < mMenuView.getChildCount(); i++) {
                    menuViewWidth += mMenuView.getChildAt(i).getMeasuredWidth() + marginLeft;
                }
            }

            if (isLayoutRtl) {
                outInsets[0] += menuViewWidth;
                outInsets[1] -= menuViewRight;
            } else {
                outInsets[0] += menuViewRight;
                outInsets[1] -= menuViewWidth;
            }
        }
    }

    /**
     * Before JELLY_BEAN the framework offers no getter, so the value tracked by setMinimumHeight
     * is used.
     */
    private int getMinimumHeightCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return a.d.f.G.w(this);
        } else {
            return mMinHeight;
        }
    }

    /**
     * Collapses only when collapsible and no visible child has both positive measured width and
     * height; onMeasure then sets height 0.
     */
    private boolean shouldCollapse() {
        if (!mCollapsible) return false;

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (isChildVisible(child) && child.getMeasuredWidth() > 0 && child.getMeasuredHeight() > 0) {
                return false;
            }
        }
        return true;
    }

    // Static entry point for the private ensureCollapseButton()
    static void ensureCollapseButtonOf(Toolbar toolbar) {
        toolbar.ensureCollapseButton();
    }

    /**
     * Builds the collapse button once with type 2 params and a click listener bound to this
     * toolbar; it is not added to the toolbar here.
     */
    private void ensureCollapseButton() {
        if (mCollapseButtonView == null) {
            mCollapseButtonView = new ImageButton(getContext(), null, b.a.b.a.b_2.toolbarNavigationButtonStyle);
            mCollapseButtonView.setImageDrawable(mCollapseIcon);
            mCollapseButtonView.setContentDescription(mCollapseDescription);
            final ToolbarLayoutParams lp = generateDefaultLayoutParams();
            lp.gravity = Gravity.START | (mButtonGravity & Gravity.VERTICAL_GRAVITY_MASK);
            lp.mViewType = 2;
            mCollapseButtonView.setLayoutParams(lp);
            mCollapseButtonView.setOnClickListener(new CollapseClickListener(this));
        }
    }

    /**
     * Creates the navigation button once with START gravity and the toolbar menu background;
     * callers decide whether to add it.
     */
    private void ensureNavButtonView() {
        if (mNavButtonView == null) {
            mNavButtonView = new ImageButton(getContext(), null, b.a.b.a.b_2.toolbarNavigationButtonStyle);
            final ToolbarLayoutParams lp = generateDefaultLayoutParams();
            lp.gravity = Gravity.START | (mButtonGravity & Gravity.VERTICAL_GRAVITY_MASK);
            mNavButtonView.setLayoutParams(lp);
            mNavButtonView.setBackgroundResource(b.a.b.a.f.color_toolbar_menu_bg);
            c.a.a.c.d.setForceDarkAllow(mNavButtonView, false);
        }
    }

    /**
     * Always returns true, so hover events never pass to views behind the toolbar; if the
     * superclass ignores HOVER_ENTER, the rest of that hover sequence skips it until exit or
     * cancel.
     */
    @Override
    public boolean onHoverEvent(MotionEvent ev) {
        final int action = a.d.f.l.a(ev);
        if (action == MotionEvent.ACTION_HOVER_ENTER) {
            mHoverIgnored = false;
        }

        if (!mHoverIgnored) {
            final boolean handled = super.onHoverEvent(ev);
            if (action == MotionEvent.ACTION_HOVER_ENTER && !handled) {
                mHoverIgnored = true;
            }
        }

        if (action == MotionEvent.ACTION_HOVER_EXIT
                || action == MotionEvent.ACTION_CANCEL) {
            mHoverIgnored = false;
        }

        return true;
    }

    /**
     * Always returns true, consuming touches; if the superclass ignores ACTION_DOWN, later events
     * of that gesture skip it until UP or CANCEL resets the flag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = a.d.f.l.a(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchIgnored = false;
        }

        if (!mTouchIgnored) {
            final boolean handled = super.onTouchEvent(ev);
            if (action == MotionEvent.ACTION_DOWN && !handled) {
                mTouchIgnored = true;
            }
        }

        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            mTouchIgnored = false;
        }

        return true;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final boolean isRtl = a.d.f.G.u(this) == 1;

        int width = getWidth();
        // The divider height is excluded so the title and children are placed above the divider.
        int height = getHeight() - (mShowBottomDivider ? mBottomDivider.getDividerHeight() : 0);
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int left = paddingLeft;
        int right = width - paddingRight;

        // Collapsing margins start at zero for each layout pass.
        final int[] collapsingMargins = mTempMargins;
        collapsingMargins[1] = 0;
        collapsingMargins[0] = 0;
        // Passed as maxAscent to getChildTop; it only affects TOP and BOTTOM children.
        final int m = getMinimumHeightCompat();
        // Navigation and collapse buttons go on the start side and the menu on the end side, each
        // advancing left or right.
        if (isChildVisible(mNavButtonView)) {
            if (isRtl) {
                right = layoutChildRight(mNavButtonView, right, collapsingMargins, m);
            } else {
                left = layoutChildLeft(mNavButtonView, left, collapsingMargins, m);
            }
        }

        if (isChildVisible(mCollapseButtonView)) {
            if (isRtl) {
                right = layoutChildRight(mCollapseButtonView, right, collapsingMargins, m);
            } else {
                left = layoutChildLeft(mCollapseButtonView, left, collapsingMargins, m);
            }
        }

        if (isChildVisible(mMenuView)) {
            if (isRtl) {
                left = layoutChildLeft(mMenuView, left, collapsingMargins, m);
            } else {
                right = layoutChildRight(mMenuView, right, collapsingMargins, m);
            }
        }
        // Whatever part of each content inset the buttons did not fill becomes a collapsing
        // margin: with content inset left 72 and left at 56, 16 is carried.
        collapsingMargins[0] = Math.max(0, getContentInsetLeft() - left);
        collapsingMargins[1] = Math.max(0, getContentInsetRight() - (width - paddingRight - right));

        // The remaining span starts no closer to the edges than the content insets.
        final int leftViewsWidth = Math.max(left, getContentInsetLeft());
        final int rightViewsWidth = Math.min(right, (width - paddingRight) - getContentInsetRight());

        left = leftViewsWidth;
        right = rightViewsWidth;
        // Expanded action view and logo follow on the start side, before the title.
        if (isChildVisible(mExpandedActionView)) {
            if (isRtl) {
                right = layoutChildRight(mExpandedActionView, right, collapsingMargins, m);
            } else {
                left = layoutChildLeft(mExpandedActionView, left, collapsingMargins, m);
            }
        }

        if (isChildVisible(mLogoView)) {
            if (isRtl) {
                right = layoutChildRight(mLogoView, right, collapsingMargins, m);
            } else {
                left = layoutChildLeft(mLogoView, left, collapsingMargins, m);
            }
        }

        // Title and subtitle are stacked; titleHeight totals both heights with their margins for
        // vertical placement.
        final boolean titleHasWidth = isChildVisible(mTitleTextView);
        final boolean subtitleHasWidth = isChildVisible(mSubtitleTextView);
        int titleHeight = 0;
        if (titleHasWidth) {
            final ToolbarLayoutParams lp = (ToolbarLayoutParams) mTitleTextView.getLayoutParams();
            titleHeight += lp.topMargin + mTitleTextView.getMeasuredHeight() + lp.bottomMargin;

        }
        if (subtitleHasWidth) {
            final ToolbarLayoutParams lp = (ToolbarLayoutParams) mSubtitleTextView.getLayoutParams();
            titleHeight += lp.topMargin + mSubtitleTextView.getMeasuredHeight() + lp.bottomMargin;
        }

        if (titleHasWidth || subtitleHasWidth) {
            // When only one text is visible both references point to it, so margins below come
            // from the one present view.
            TextView title = titleHasWidth ? mTitleTextView : mSubtitleTextView;
            TextView subtitle = subtitleHasWidth ? mSubtitleTextView : mTitleTextView;
            ToolbarLayoutParams titleLp = (ToolbarLayoutParams) title.getLayoutParams();
            ToolbarLayoutParams subtitleLp = (ToolbarLayoutParams) subtitle.getLayoutParams();
            // True when at least one visible text has positive width; only then are title start
            // margin and end advance applied.
            final boolean titleHasWidth2 = (titleHasWidth && mTitleTextView.getMeasuredWidth() > 0)
                    || (subtitleHasWidth && mSubtitleTextView.getMeasuredWidth() > 0);

            final int vGravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;

            int titleY;
            switch (vGravity) {
                case Gravity.TOP:
                    titleY = getPaddingTop() + titleLp.topMargin + mTitleMarginTop;
                    break;
                default:
                case Gravity.CENTER_VERTICAL:
                    // Example: height 56, no padding, title block 40 and zero margins gives space
                    // 8, so the block starts at y 8.
                    final int space = (((height - paddingTop) - paddingBottom) - titleHeight) / 2;
                    if (space < titleLp.topMargin + mTitleMarginTop) {
                        titleY = titleLp.topMargin + mTitleMarginTop;
                    } else {
                        int spaceBelow = (((height - paddingBottom) - titleHeight) - space) - paddingTop;
                        if (spaceBelow < titleLp.bottomMargin + mTitleMarginBottom) {
                            // If the bottom margins do not fit below, the block moves up by the
                            // shortfall, but not above y 0 before padding is added.
                            titleY = Math.max(0, space - (subtitleLp.bottomMargin + mTitleMarginBottom - spaceBelow));
                        } else {
                            titleY = space;
                        }
                    }
                    titleY += paddingTop;
                    break;
                case Gravity.BOTTOM:
                    // Bottom gravity stacks the block up from the bottom padding and margins.
                    titleY = height - paddingBottom - subtitleLp.bottomMargin - mTitleMarginBottom - titleHeight;
                    break;
            }
            if (mTitleCentered) {
                // The wider of title and subtitle decides whether the pair fits the symmetric
                // span.
                final int titleWidth = Math.max(titleHasWidth ? mTitleTextView.getMeasuredWidth() : 0, subtitleHasWidth ? mSubtitleTextView.getMeasuredWidth() : 0);
                // The widest span centered on the whole toolbar that avoids both inset edges:
                // width 400 with insets [72, 272] gives 400 - 2*max(72, 128) = 144.
                final int availableBarWidth = getWidth() - Math.max(mCurrentContentInsets[0], getWidth() - mCurrentContentInsets[1]) * 2;
                // The plain free span between the inset edges, 200 in the same example.
                final int availableTitleBarWidth = mCurrentContentInsets[1] - mCurrentContentInsets[0];
                if (titleHasWidth) {
                    final ToolbarLayoutParams lp = (ToolbarLayoutParams) mTitleTextView.getLayoutParams();
                    final int tw = mTitleTextView.getMeasuredWidth();
                    // Centered on the whole toolbar by default: width 400 and a 100px title gives
                    // 150 to 250.
                    int titleStart = (getWidth() - tw) / 2;
                    int titleEnd = titleStart + tw;
                    int bottom = mTitleTextView.getMeasuredHeight() + titleY;
                    // When the texts are wider than the symmetric span, the title is centered in
                    // the free span instead, or fills it if too wide: a 180px title with span [72,
                    // 272] starts at 82.
                    if (availableBarWidth < titleWidth) {
                        if (tw >= availableTitleBarWidth) {
                            titleStart = mCurrentContentInsets[0];
                            titleEnd = mCurrentContentInsets[1];
                        } else {
                            titleStart = mCurrentContentInsets[0] + (availableTitleBarWidth - tw) / 2;
                            titleEnd = titleStart + tw;
                        }
                    }
                    mTitleTextView.layout(titleStart, titleY, titleEnd, bottom);
                    // The next text starts below this one plus its bottom margin.
                    titleY = bottom + lp.bottomMargin;
                }

                // The subtitle repeats the same placement rules under the title.
                if (subtitleHasWidth) {
                    final ToolbarLayoutParams lp = (ToolbarLayoutParams) mSubtitleTextView.getLayoutParams();
                    titleY += lp.topMargin;
                    final int titleWidthCurrent = mSubtitleTextView.getMeasuredWidth();
                    int titleStart = (getWidth() - titleWidthCurrent) / 2;
                    int titleEnd = titleStart + titleWidthCurrent;
                    int bottom = mSubtitleTextView.getMeasuredHeight() + titleY;
                    if (availableBarWidth < titleWidth) {
                        if (titleWidthCurrent >= availableTitleBarWidth) {
                            titleStart = mCurrentContentInsets[0];
                            titleEnd = mCurrentContentInsets[1];
                        } else {
                            titleStart = mCurrentContentInsets[0] + (availableTitleBarWidth - titleWidthCurrent) / 2;
                            titleEnd = titleStart + titleWidthCurrent;
                        }
                    }
                    mSubtitleTextView.layout(titleStart, titleY, titleEnd, bottom);
                }
            } else {
                if (isRtl) {
                    // The title start margin first eats the carried collapsing margin: margin 16
                    // with 10 carried moves right by 6 and leaves 0 carried.
                    int rd = (titleHasWidth2 ? mTitleMarginStart : 0) - collapsingMargins[1];
                    right -= Math.max(0, rd);
                    collapsingMargins[1] = Math.max(0, -rd);
                    int titleRight = right;
                    int subtitleRight = right;
                    if (titleHasWidth) {
                        final ToolbarLayoutParams lp = (ToolbarLayoutParams) mTitleTextView.getLayoutParams();
                        final int tw = mTitleTextView.getMeasuredWidth();
                        titleRight = right - tw;
                        int titleBottom = mTitleTextView.getMeasuredHeight() + titleY;
                        mTitleTextView.layout(titleRight, titleY, right, titleBottom);
                        // End margins are added beyond each text so the next views keep that gap.
                        titleRight -= mTitleMarginEnd;
                        titleY = titleBottom + lp.bottomMargin;
                    }
                    if (subtitleHasWidth) {
                        final ToolbarLayoutParams lp = (ToolbarLayoutParams) mSubtitleTextView.getLayoutParams();
                        titleY += lp.topMargin;
                        final int sw = mSubtitleTextView.getMeasuredWidth();
                        int subtitleLeft = right - sw;
                        int bottom = mSubtitleTextView.getMeasuredHeight() + titleY;
                        mSubtitleTextView.layout(subtitleLeft, titleY, right, bottom);
                        subtitleRight = subtitleLeft - mTitleMarginEnd;
                    }
                    // Later start-side views begin beyond the wider of the two texts plus end
                    // margin.
                    if (titleHasWidth2) {
                        right = Math.min(titleRight, subtitleRight);
                    }
                } else {
                    // Left-to-right mirror of the block above.
                    int ld = (titleHasWidth2 ? mTitleMarginStart : 0) - collapsingMargins[0];
                    left += Math.max(0, ld);
                    collapsingMargins[0] = Math.max(0, -ld);
                    int titleLeft = left;
                    int subtitleLeft = left;
                    if (titleHasWidth) {
                        final ToolbarLayoutParams lp = (ToolbarLayoutParams) mTitleTextView.getLayoutParams();
                        final int tw = mTitleTextView.getMeasuredWidth();
                        titleLeft = tw + left;
                        int bottom = mTitleTextView.getMeasuredHeight() + titleY;
                        mTitleTextView.layout(left, titleY, titleLeft, bottom);
                        titleLeft += mTitleMarginEnd;
                        titleY = bottom + lp.bottomMargin;
                    }
                    if (subtitleHasWidth) {
                        final ToolbarLayoutParams lp = (ToolbarLayoutParams) mSubtitleTextView.getLayoutParams();
                        titleY += lp.topMargin;
                        final int sw = mSubtitleTextView.getMeasuredWidth();
                        subtitleLeft = sw + left;
                        int bottom = mSubtitleTextView.getMeasuredHeight() + titleY;
                        mSubtitleTextView.layout(left, titleY, subtitleLeft, bottom);
                        subtitleLeft += mTitleMarginEnd;
                    }
                    if (titleHasWidth2) {
                        left = Math.max(titleLeft, subtitleLeft);
                    }
                }
            }
        }

        // Custom children with left gravity are placed next, continuing from the current left
        // edge.
        collectViewsByGravity(mTempViews, Gravity.LEFT);
        {
            final int size = mTempViews.size();
            if (mRtlSpecialOrder) {
                for (int i = 0; i < size; i++) {
                    final ViewGroup.LayoutParams lp = mTempViews.get(i).getLayoutParams();
                    if (lp != null && lp instanceof ToolbarLayoutParams && ((ToolbarLayoutParams) lp).mSpecialOrder) {
                        // Special-order children start from the content inset left edge with their
                        // own carry array, and left moves to where they end.
                        left = layoutChildLeft(mTempViews.get(i), getContentInsetLeft(), mTempRelativeInsets, 0);
                    } else {
                        left = layoutChildLeft(mTempViews.get(i), left, collapsingMargins, m);
                    }
                }
            } else {
                for (int i = 0; i < size; i++) {
                    left = layoutChildLeft(mTempViews.get(i), left, collapsingMargins, m);
                }
            }
        }

        // Right-gravity children are placed leftwards from the current right edge.
        collectViewsByGravity(mTempViews, Gravity.RIGHT);
        {
            final int size = mTempViews.size();
            if (mRtlSpecialOrder) {
                for (int i = 0; i < size; i++) {
                    final ViewGroup.LayoutParams lp = mTempViews.get(i).getLayoutParams();
                    if (lp != null && lp instanceof ToolbarLayoutParams && ((ToolbarLayoutParams) lp).mSpecialOrder) {
                        right = layoutChildRight(mTempViews.get(i), width - getContentInsetRight(), mTempRelativeInsets, 0);
                    } else {
                        right = layoutChildRight(mTempViews.get(i), right, collapsingMargins, m);
                    }
                }
            } else {
                for (int i = 0; i < size; i++) {
                    right = layoutChildRight(mTempViews.get(i), right, collapsingMargins, m);
                }
            }
        }
        // Center-gravity children are laid out as one group centered in the padded width.
        collectViewsByGravity(mTempViews, Gravity.CENTER_HORIZONTAL);
        {
            final int sysViewsWidth = measureViewsWidth(mTempViews, collapsingMargins);
            // Example: padding 16 each side, width 400 and group width 100 gives start 16 + 184 -
            // 50 = 150.
            final int paddingLeftRight = paddingLeft + (width - paddingLeft - paddingRight) / 2 - sysViewsWidth / 2;
            final int paddingLeftRightEnd = sysViewsWidth + paddingLeftRight;
            // If the centered start clears the left-side views, it is used, shifted left if the
            // group would pass right; otherwise the group follows the left-side views.
            if (paddingLeftRight >= left) {
                if (paddingLeftRightEnd > right) {
                    left = paddingLeftRight - (paddingLeftRightEnd - right);
                } else {
                    left = paddingLeftRight;
                }
            }

            final int size = mTempViews.size();
            for (int i = 0; i < size; i++) {
                left = layoutChildLeft(mTempViews.get(i), left, collapsingMargins, m);
            }
        }
        // Clears the temporary list so it holds no child references between passes.
        mTempViews.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean isLayoutRtl = a.d.f.G.u(this) == 1;

        // Centered mode measures the menu, expanded view, custom children and texts; navigation,
        // collapse and logo views are not measured in this path.
        if (mTitleCentered) {
            int[] collapsingMargins = mTempMargins;
            int marginStartIndex;
            int marginEndIndex;
            // When Db.i(this) is true the start and end indices swap, so the start-side leftover
            // inset is stored in slot 1 and the end-side one in slot 0.
            if (Db.i(this)) {
                marginStartIndex = 1;
                marginEndIndex = 0;
            } else {
                marginEndIndex = 1;
                marginStartIndex = 0;
            }
            int contentInsetStart = getContentInsetStart();
            int width = Math.max(contentInsetStart, 0);
            collapsingMargins[marginStartIndex] = Math.max(0, contentInsetStart);
            int menuWidth;
            int height;
            int childState;
            if (isChildVisible(mMenuView)) {
                // Menu padding is changed on the toolbar before measuring, because the padding
                // goes into every child spec.
                updateMenuPadding((MenuBuilder) mMenuView.getMenu(), isLayoutRtl);
                measureChildWithSpec(mMenuView, widthMeasureSpec, 0, heightMeasureSpec, 0, mMaxButtonHeight);
                menuWidth = mMenuView.getMeasuredWidth() + getHorizontalMargins(mMenuView);
                height = Math.max(0, mMenuView.getMeasuredHeight() + getVerticalMargins(mMenuView));
                childState = View.combineMeasuredStates(0, a.d.f.G.v(mMenuView));
            } else {
                menuWidth = 0;
                childState = 0;
                height = 0;
            }
            int contentInsetEnd = getContentInsetEnd();
            width += Math.max(contentInsetEnd, menuWidth);
            // Only inset left over beyond the menu width is carried: end inset 16 with no menu
            // carries 16, with a 48px menu carries 0.
            collapsingMargins[marginEndIndex] = Math.max(0, contentInsetEnd - menuWidth);
            if (isChildVisible(mExpandedActionView)) {
                width += measureChildHorizontal(mExpandedActionView, widthMeasureSpec, width, heightMeasureSpec, 0, collapsingMargins);
                height = Math.max(height, mExpandedActionView.getMeasuredHeight() + getVerticalMargins(mExpandedActionView));
                childState = View.combineMeasuredStates(childState, a.d.f.G.v(mExpandedActionView));
            }
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (((ToolbarLayoutParams) child.getLayoutParams()).mViewType == 0 && isChildVisible(child)) {
                    width += measureChildHorizontal(child, widthMeasureSpec, width, heightMeasureSpec, 0, collapsingMargins);
                    height = Math.max(height, child.getMeasuredHeight() + getVerticalMargins(child));
                    childState = View.combineMeasuredStates(childState, a.d.f.G.v(child));
                }
            }
            int titleVerticalMargins = mTitleMarginTop + mTitleMarginBottom;
            int titleWidth;
            int titleHeight;
            if (isChildVisible(mTitleTextView)) {
                // Wrap-content lets the title report its natural width, needed to center it; the
                // non-centered path uses MATCH_PARENT instead.
                mTitleTextView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Restores the stored size each pass so an earlier measure cannot leave a
                // different size on the view.
                mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
                measureChildHorizontal(mTitleTextView, widthMeasureSpec, 0, heightMeasureSpec, titleVerticalMargins, collapsingMargins);
                titleWidth = mTitleTextView.getMeasuredWidth() + getHorizontalMargins(mTitleTextView);
                titleHeight = mTitleTextView.getMeasuredHeight() + getVerticalMargins(mTitleTextView);
                childState = View.combineMeasuredStates(childState, a.d.f.G.v(mTitleTextView));
            } else {
                titleHeight = 0;
                titleWidth = 0;
            }
            if (isChildVisible(mSubtitleTextView)) {
                mSubtitleTextView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Subtitle height used includes the title height, since it sits below the title.
                titleWidth = Math.max(titleWidth, measureChildHorizontal(mSubtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, titleHeight + titleVerticalMargins, collapsingMargins));
                height = Math.max(height, titleHeight + mSubtitleTextView.getMeasuredHeight() + getVerticalMargins(mSubtitleTextView));
                childState = View.combineMeasuredStates(childState, a.d.f.G.v(mSubtitleTextView));
            }
            width += titleWidth;
            height = Math.max(height, titleHeight);
            width += getPaddingLeft() + getPaddingRight();
            height += getPaddingTop() + getPaddingBottom();
            // The width state keeps the top byte of the combined states, and the height state is
            // shifted down by 16 bits into the position used for height, as
            // View.combineMeasuredStates packs them.
            int measuredWidth = a.d.f.G.resolveSizeAndState(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec,
                    ~0xffffff & childState);
            int measuredHeight = a.d.f.G.resolveSizeAndState(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec,
                    childState << 16);
            // The divider height is added after resolving, so the toolbar measures taller than its
            // content by that amount.
            measuredHeight = mShowBottomDivider ? measuredHeight + mBottomDivider.getDividerHeight() : measuredHeight;
            setMeasuredDimension(measuredWidth, shouldCollapse() ? 0 : measuredHeight);
            // Runs after setMeasuredDimension because computeInsets reads the measured width;
            // onLayout then uses the result.
            computeInsets(mCurrentContentInsets);
            int availableTitleWidth = mCurrentContentInsets[1] - mCurrentContentInsets[0];
            if (isChildVisible(mTitleTextView)) {
                // A title wider than the free span is remeasured AT_MOST that span so it
                // ellipsizes: span [72, 272] caps it at 200.
                if (mTitleTextView.getMeasuredWidth() > mCurrentContentInsets[1] - mCurrentContentInsets[0]) {
                    measureChildHorizontal(mTitleTextView, MeasureSpec.makeMeasureSpec(availableTitleWidth, MeasureSpec.AT_MOST), 0, heightMeasureSpec, titleVerticalMargins, collapsingMargins);
                }
            }
            if (isChildVisible(mSubtitleTextView)) {
                if (mSubtitleTextView.getMeasuredWidth() > mCurrentContentInsets[1] - mCurrentContentInsets[0]) {
                    measureChildHorizontal(mSubtitleTextView, MeasureSpec.makeMeasureSpec(availableTitleWidth, MeasureSpec.AT_MOST), 0, heightMeasureSpec, titleHeight + titleVerticalMargins, collapsingMargins);
                }
            }
            // The non-centered path below is skipped entirely in centered mode.
            return;
        }
        int[] collapsingMargins = mTempMargins;
        int marginStartIndex;
        int marginEndIndex;
        if (Db.i(this)) {
            marginStartIndex = 1;
            marginEndIndex = 0;
        } else {
            marginEndIndex = 1;
            marginStartIndex = 0;
        }
        int navWidth;
        int height;
        int childState;
        if (isChildVisible(mNavButtonView)) {
            measureChildWithSpec(mNavButtonView, widthMeasureSpec, 0, heightMeasureSpec, 0, mMaxButtonHeight);
            navWidth = mNavButtonView.getMeasuredWidth() + getHorizontalMargins(mNavButtonView);
            height = Math.max(0, mNavButtonView.getMeasuredHeight() + getVerticalMargins(mNavButtonView));
            childState = View.combineMeasuredStates(0, a.d.f.G.v(mNavButtonView));
        } else {
            navWidth = 0;
            height = 0;
            childState = 0;
        }

        if (isChildVisible(mCollapseButtonView)) {
            measureChildWithSpec(mCollapseButtonView, widthMeasureSpec, 0, heightMeasureSpec, 0, mMaxButtonHeight);
            // navWidth is replaced, not summed, so with both buttons visible only the collapse
            // button's width counts.
            navWidth = mCollapseButtonView.getMeasuredWidth() + getHorizontalMargins(mCollapseButtonView);
            height = Math.max(height, mCollapseButtonView.getMeasuredHeight() + getVerticalMargins(mCollapseButtonView));
            childState = View.combineMeasuredStates(childState, a.d.f.G.v(mCollapseButtonView));
        }

        int contentInsetStart = getContentInsetStart();
        // The start side takes the larger of inset and button: inset 16 with a 56px button gives
        // 56 and carries 0; no button gives 16 and carries 16.
        int width = Math.max(contentInsetStart, navWidth);
        collapsingMargins[marginStartIndex] = Math.max(0, contentInsetStart - navWidth);
        int menuWidth;
        if (isChildVisible(mMenuView)) {
            updateMenuPadding((MenuBuilder) mMenuView.getMenu(), isLayoutRtl);
            // The menu is measured after the start side, with that width counted as already used.
            measureChildWithSpec(mMenuView, widthMeasureSpec, width, heightMeasureSpec, 0, mMaxButtonHeight);
            menuWidth = mMenuView.getMeasuredWidth() + getHorizontalMargins(mMenuView);
            height = Math.max(height, mMenuView.getMeasuredHeight() + getVerticalMargins(mMenuView));
            childState = View.combineMeasuredStates(childState, a.d.f.G.v(mMenuView));
        } else {
            menuWidth = 0;
        }

        int contentInsetEnd = getContentInsetEnd();
        width += Math.max(contentInsetEnd, menuWidth);
        collapsingMargins[marginEndIndex] = Math.max(0, contentInsetEnd - menuWidth);
        if (isChildVisible(mExpandedActionView)) {
            width += measureChildHorizontal(mExpandedActionView, widthMeasureSpec, width, heightMeasureSpec, 0, collapsingMargins);
            height = Math.max(height, mExpandedActionView.getMeasuredHeight() + getVerticalMargins(mExpandedActionView));
            childState = View.combineMeasuredStates(childState, a.d.f.G.v(mExpandedActionView));
        }

        if (isChildVisible(mLogoView)) {
            width += measureChildHorizontal(mLogoView, widthMeasureSpec, width, heightMeasureSpec, 0, collapsingMargins);
            height = Math.max(height, mLogoView.getMeasuredHeight() + getVerticalMargins(mLogoView));
            childState = View.combineMeasuredStates(childState, a.d.f.G.v(mLogoView));
        }

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (((ToolbarLayoutParams) child.getLayoutParams()).mViewType == 0 && isChildVisible(child)) {
                width += measureChildHorizontal(child, widthMeasureSpec, width, heightMeasureSpec, 0, collapsingMargins);
                height = Math.max(height, child.getMeasuredHeight() + getVerticalMargins(child));
                childState = View.combineMeasuredStates(childState, a.d.f.G.v(child));
            }
        }

        int titleVerticalMargins = mTitleMarginTop + mTitleMarginBottom;
        int titleHorizontalMargins = mTitleMarginStart + mTitleMarginEnd;
        int titleHeight;
        int titleWidth;
        if (isChildVisible(mTitleTextView)) {
            // MATCH_PARENT with everything measured so far plus the title margins as used width
            // makes the title take the remaining space.
            mTitleTextView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
            measureChildHorizontal(mTitleTextView, widthMeasureSpec, width + titleHorizontalMargins, heightMeasureSpec, titleVerticalMargins, collapsingMargins);
            titleWidth = mTitleTextView.getMeasuredWidth() + getHorizontalMargins(mTitleTextView);
            titleHeight = mTitleTextView.getMeasuredHeight() + getVerticalMargins(mTitleTextView);
            childState = View.combineMeasuredStates(childState, a.d.f.G.v(mTitleTextView));
        } else {
            titleWidth = 0;
            titleHeight = 0;
        }

        if (isChildVisible(mSubtitleTextView)) {
            mSubtitleTextView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The subtitle uses the same remaining width, stacked below the title; the wider of
            // the two counts towards the total width.
            titleWidth = Math.max(titleWidth, measureChildHorizontal(mSubtitleTextView, widthMeasureSpec, width + titleHorizontalMargins, heightMeasureSpec, titleHeight + titleVerticalMargins, collapsingMargins));
            titleHeight += mSubtitleTextView.getMeasuredHeight() + getVerticalMargins(mSubtitleTextView);
            childState = View.combineMeasuredStates(childState, a.d.f.G.v(mSubtitleTextView));
        }

        width += titleWidth;
        height = Math.max(height, titleHeight);
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        int measuredWidth = a.d.f.G.resolveSizeAndState(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec,
                ~0xffffff & childState);
        int measuredHeight = a.d.f.G.resolveSizeAndState(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec,
                childState << 16);

        measuredHeight = mShowBottomDivider ? measuredHeight + mBottomDivider.getDividerHeight() : measuredHeight;
        // A collapsible toolbar with no sized visible child measures height 0.
        setMeasuredDimension(measuredWidth, shouldCollapse() ? 0 : measuredHeight);
    }

    /**
     * Replaces the toolbar's horizontal padding before the menu is measured: with overflow items,
     * only the end side gets the overflow padding and the start side keeps its current padding;
     * without them both sides get the normal padding. Top and bottom are kept.
     */
    private void updateMenuPadding(MenuBuilder currentMenu, boolean isRtl) {
        if (null == currentMenu) {
            return;
        }
        int left;
        int top;
        int right;
        if (!currentMenu.getNonActionItems().isEmpty()) {
            if (isRtl) {
                left = mOverflowMenuPadding;
                top = getPaddingTop();
                right = getPaddingRight();
            } else {
                left = getPaddingLeft();
                top = getPaddingTop();
                right = mOverflowMenuPadding;
            }
        } else {
            left = mNormalMenuPadding;
            top = getPaddingTop();
            right = mNormalMenuPadding;
        }
        setPadding(left, top, right, getPaddingBottom());
    }

    /**
     * Pushes the current mShowBottomDivider value to the divider helper if it exists.
     */
    private void updateBottomDivider() {
        DividerHandler bottomDivider = mBottomDivider;
        if (bottomDivider != null) {
            bottomDivider.setShowDivider(mShowBottomDivider);
        }
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        // Tracked locally as well, for getMinimumHeightCompat on older releases.
        mMinHeight = minHeight;
        super.setMinimumHeight(minHeight);
    }
}
