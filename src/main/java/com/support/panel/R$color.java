/*
 * Integer resource IDs for panel colors: bar, drag view, follow-hand shadow, layout tint and
 * navigation bar.
 */
package com.support.panel;

public final class R$color {
    public static final int coui_panel_bar_view_color = 2131100827;
    public static final int coui_panel_drag_view_color = 2131100828;
    /**
     * Several colors have a base ID plus separate dark and light IDs; each is its own resource,
     * not a value derived from the base.
     */
    public static final int coui_panel_drag_view_color_dark = 2131100829;
    public static final int coui_panel_drag_view_color_light = 2131100830;
    public static final int coui_panel_follow_hand_spot_shadow_color = 2131100831;
    public static final int coui_panel_layout_tint_dark = 2131100832;
    public static final int coui_panel_layout_with_shadow_tint = 2131100833;
    public static final int coui_panel_layout_with_shadow_tint_dark = 2131100834;
    public static final int coui_panel_layout_with_shadow_tint_light = 2131100835;
    public static final int coui_panel_navigation_bar_color = 2131100836;
    public static final int coui_panel_navigation_bar_color_dark = 2131100837;
}
