/*
 * Integer IDs of three drawable resources for a fast scroller, loaded with calls such as
 * getDrawable.
 */
package com.support.recyclerview;

public final class R$drawable {
    public static final int coui_fast_scroller_message_background = 2131231373;
    public static final int coui_fast_scroller_slide_bar_background = 2131231374;
    public static final int coui_fast_scroller_union = 2131231375;
}
