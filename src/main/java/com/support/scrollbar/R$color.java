/*
 * Holds the single int identifier of the scrollbar color resource as a constant.
 */
package com.support.scrollbar;

public final class R$color {
    public static final int coui_scrollbar_color = 2131100900;

    public R$color() {
    }
}
