/*
 * Pairs attribute id arrays with index constants, where each index names a slot in its array. For
 * example, index 0 for scrollViewMaxHeight picks 2130970273, the R$attr scrollViewMaxHeight id, so
 * indexes must follow array order.
 */
package com.support.scrollview;

public final class R$styleable {
    public static final int COUIMaxHeightScrollView_scrollViewMaxHeight = 0;
    public static final int COUIMaxHeightScrollView_scrollViewMinHeight = 1;
    public static final int COUIScrollView_couiScrollViewEnableVibrator = 0;
    public static final int[] COUIMaxHeightScrollView = new int[]{
            2130970273, 2130970274
    };
    public static final int[] COUIScrollView = new int[]{
            2130969349
    };

    public R$styleable() {
    }
}
