/*
 * Index constants into the COUIListView attribute array, whose entries are the R$attr IDs; for
 * example, COUIListView[2] is 2130969353, which is couiScrollbars.
 */
package com.support.listview;

public final class R$styleable {
    public static final int COUIListView_couiScrollbarSize = 0;
    public static final int COUIListView_couiScrollbarThumbVertical = 1;
    public static final int COUIListView_couiScrollbars = 2;
    public static final int[] COUIListView = {2130969351, 2130969352, 2130969353};
}
