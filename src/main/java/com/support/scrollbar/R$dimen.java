/*
 * Holds six int identifiers of scrollbar dimension resources, numbered one apart from 2131166066
 * to 2131166071 in the alphabetical order of their names.
 */
package com.support.scrollbar;

public final class R$dimen {
    public static final int coui_scrollbar_drawable_default_inset = 2131166066;
    public static final int coui_scrollbar_drawable_pressed_inset = 2131166067;
    public static final int coui_scrollbar_margin_bottom = 2131166068;
    public static final int coui_scrollbar_margin_top = 2131166069;
    public static final int coui_scrollbar_min_height = 2131166070;
    public static final int coui_scrollbar_wight = 2131166071;

    public R$dimen() {
    }
}
