/*
 * The COUIRecyclerView array lists four attribute IDs to pass to obtainStyledAttributes. Each
 * index constant is that attribute's position in the returned TypedArray; for example, index 1
 * reads couiScrollbarSize.
 */
package com.support.recyclerview;

public final class R$styleable {
    public static final int COUIRecyclerView_couiRecyclerViewEnableVibrator = 0;
    public static final int COUIRecyclerView_couiScrollbarSize = 1;
    public static final int COUIRecyclerView_couiScrollbarThumbVertical = 2;
    public static final int COUIRecyclerView_couiScrollbars = 3;
    public static final int[] COUIRecyclerView = new int[]{R$attr.couiRecyclerViewEnableVibrator, R$attr.couiScrollbarSize, R$attr.couiScrollbarThumbVertical, R$attr.couiScrollbars};
}
