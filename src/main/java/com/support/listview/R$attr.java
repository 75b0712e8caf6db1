/*
 * Integer IDs of list view attributes; R$styleable.COUIListView repeats these three values in the
 * same order.
 */
package com.support.listview;

public final class R$attr {
    public static final int couiScrollbarSize = 2130969351;
    public static final int couiScrollbarThumbVertical = 2130969352;
    public static final int couiScrollbars = 2130969353;
}
