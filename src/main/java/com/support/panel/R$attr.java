/*
 * Integer resource IDs for panel and bottom sheet attributes; R$styleable groups some of them into
 * arrays for four view types.
 */
package com.support.panel;

public final class R$attr {
    public static final int couiBottomSheetDialogStyle = 2130969036;
    public static final int couiDraggableVerticalLinearLayoutStyle = 2130969197;
    public static final int couiHandleViewHasPressAnim = 2130969226;
    public static final int couiIsHandlePanel = 2130969270;
    public static final int couiPanelLayoutWithShadowTint = 2130969309;
    public static final int couiShowMaxHeight = 2130969369;
    public static final int dragViewIcon = 2130969544;
    public static final int dragViewTintColor = 2130969545;
    public static final int hasShadowNinePatchDrawable = 2130969734;
    /**
     * The four ignoreWindowInsets IDs make up the IgnoreWindowInsetsFrameLayout array in
     * R$styleable, in the order bottom, left, right, top, which matches their index constants.
     */
    public static final int ignoreWindowInsetsBottom = 2130969782;
    public static final int ignoreWindowInsetsLeft = 2130969783;
    public static final int ignoreWindowInsetsRight = 2130969784;
    public static final int ignoreWindowInsetsTop = 2130969785;
    public static final int maxPanelHeight = 2130970061;
    /**
     * panelBackground through panelDragViewTintColor are the last four entries of the
     * COUIBottomSheetDialog array, at indices 3 to 6.
     */
    public static final int panelBackground = 2130970177;
    public static final int panelBackgroundTintColor = 2130970178;
    public static final int panelDragViewIcon = 2130970179;
    public static final int panelDragViewTintColor = 2130970180;
}
