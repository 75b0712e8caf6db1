/*
 * Holds one color resource ID, resolved with calls such as getColor.
 */
package com.support.reddot;

public final class R$color {
    public static final int coui_hint_red_dot_text_color = 2131100795;
}
