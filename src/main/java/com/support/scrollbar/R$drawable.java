/*
 * Holds three consecutive int identifiers of drawable resources for the scrollbar handle and
 * thumb, read by id.
 */
package com.support.scrollbar;

public final class R$drawable {
    public static final int coui_scrollbar_handle_vertical = 2131231442;
    public static final int coui_scrollbar_handle_vertical_dark = 2131231443;
    public static final int coui_scrollbar_thumb = 2131231444;

    public R$drawable() {
    }
}
