/*
 * Holds four layout resource IDs; each is a key passed to layout inflation, not a view ID.
 */
package com.support.toolbar;

public final class R$layout {
    public static final int abc_action_menu_item_layout = 2131492866;
    public static final int coui_appbar_divider_layout = 2131492899;
    public static final int coui_search_view_animate_layout = 2131493003;
    public static final int coui_search_view_animated_support_layout = 2131493004;
}
