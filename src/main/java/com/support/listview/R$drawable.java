/*
 * Integer resource IDs for grid selector drawables in normal, focused and pressed forms, plus the
 * expandable list indicator.
 */
package com.support.listview;

public final class R$drawable {
    public static final int coui_grid_selector_background = 2131231378;
    public static final int coui_grid_selector_background_focus = 2131231379;
    public static final int coui_grid_selector_background_pressed = 2131231380;
    public static final int coui_list_expandable_indicator = 2131231399;
}
