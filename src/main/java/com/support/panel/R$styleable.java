/*
 * Attribute arrays and index constants for four panel view types, used to read styled attributes
 * by position. Each index constant is a position in its array, and each array entry is an R$attr
 * ID.
 */
package com.support.panel;

public final class R$styleable {
    /**
     * For example, COUIBottomSheetDialog[COUIBottomSheetDialog_couiShowMaxHeight] is
     * COUIBottomSheetDialog[2], which is 2130969369, R$attr.couiShowMaxHeight. Reordering either
     * the array or the constants breaks this pairing.
     */
    public static final int COUIBottomSheetDialog_couiHandleViewHasPressAnim = 0;
    public static final int COUIBottomSheetDialog_couiIsHandlePanel = 1;
    public static final int COUIBottomSheetDialog_couiShowMaxHeight = 2;
    public static final int COUIBottomSheetDialog_panelBackground = 3;
    public static final int COUIBottomSheetDialog_panelBackgroundTintColor = 4;
    public static final int COUIBottomSheetDialog_panelDragViewIcon = 5;
    public static final int COUIBottomSheetDialog_panelDragViewTintColor = 6;
    public static final int COUIDraggableVerticalLinearLayout_dragViewIcon = 0;
    public static final int COUIDraggableVerticalLinearLayout_dragViewTintColor = 1;
    public static final int COUIDraggableVerticalLinearLayout_hasShadowNinePatchDrawable = 2;
    public static final int COUIPanelPercentFrameLayout_maxPanelHeight = 0;
    public static final int IgnoreWindowInsetsFrameLayout_ignoreWindowInsetsBottom = 0;
    public static final int IgnoreWindowInsetsFrameLayout_ignoreWindowInsetsLeft = 1;
    public static final int IgnoreWindowInsetsFrameLayout_ignoreWindowInsetsRight = 2;
    public static final int IgnoreWindowInsetsFrameLayout_ignoreWindowInsetsTop = 3;
    /**
     * Each array holds its R$attr IDs in ascending order, which matches the positions the index
     * constants give.
     */
    public static final int[] COUIBottomSheetDialog = {2130969226, 2130969270, 2130969369, 2130970177, 2130970178, 2130970179, 2130970180};
    public static final int[] COUIDraggableVerticalLinearLayout = {2130969544, 2130969545, 2130969734};
    /**
     * COUIPanelPercentFrameLayout has one entry, so its only valid index is 0.
     */
    public static final int[] COUIPanelPercentFrameLayout = {2130970061};
    public static final int[] IgnoreWindowInsetsFrameLayout = {2130969782, 2130969783, 2130969784, 2130969785};
}
