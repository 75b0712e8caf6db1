/*
 * Integer IDs for four theme attributes, referenced by position through the COUIRecyclerView array
 * in R$styleable.
 */
package com.support.recyclerview;

public final class R$attr {
    public static final int couiRecyclerViewEnableVibrator = 2130969324;
    public static final int couiScrollbarSize = 2130969351;
    public static final int couiScrollbarThumbVertical = 2130969352;
    public static final int couiScrollbars = 2130969353;
}
