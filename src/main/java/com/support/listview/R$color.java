/*
 * Integer resource IDs for list colors, for code that takes a color resource reference rather than
 * a color value.
 */
package com.support.listview;

public final class R$color {
    public static final int coui_list_color_pressed = 2131100806;
    public static final int coui_list_overscroll_background_color = 2131100809;
    public static final int coui_list_selector_color_pressed_dark = 2131100812;
}
