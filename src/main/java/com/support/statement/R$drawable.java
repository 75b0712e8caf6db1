/*
 * Holds two consecutive int identifiers of drawable resources for the panel scroll bar shape and
 * thumb.
 */
package com.support.statement;

public final class R$drawable {
    public static final int coui_panel_land_scroll_bar_shape = 2131231415;
    public static final int coui_panel_land_scroll_bar_thumb = 2131231416;

    public R$drawable() {
    }
}
