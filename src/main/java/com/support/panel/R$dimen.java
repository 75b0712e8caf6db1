/*
 * Integer resource IDs for bottom sheet and panel dimensions: corner radii, margins, paddings,
 * drag view and bar sizes, peek heights and maximum heights. Each field is only a handle, and the
 * size lives in the resource it names. The numbers therefore carry no unit or magnitude of their
 * own.
 */
package com.support.panel;

public final class R$dimen {
    public static final int coui_bottom_sheet_bg_bottom_corner_radius = 2131165449;
    public static final int coui_bottom_sheet_bg_top_corner_radius = 2131165450;
    public static final int coui_bottom_sheet_content_horizontal_padding_with_card = 2131165451;
    public static final int coui_bottom_sheet_dialog_elevation = 2131165452;
    public static final int coui_bottom_sheet_ime_half_threshold = 2131165456;
    /**
     * The bottom margin has separate IDs for the default case, for small landscape and for when a
     * navigation bar is present.
     */
    public static final int coui_bottom_sheet_margin_bottom_default = 2131165457;
    public static final int coui_bottom_sheet_margin_bottom_smallland_default = 2131165458;
    public static final int coui_bottom_sheet_margin_bottom_with_navigationbar = 2131165459;
    public static final int coui_bottom_sheet_margin_top_default = 2131165460;
    public static final int coui_bottom_sheet_margin_vertical_without_status_bar = 2131165461;
    public static final int coui_handle_bottom_sheet_margin_top_default = 2131165755;
    public static final int coui_panel_bar_height = 2131165920;
    public static final int coui_panel_bar_margin_top = 2131165921;
    public static final int coui_panel_bar_total_width = 2131165922;
    public static final int coui_panel_bar_width = 2131165923;
    public static final int coui_panel_bottom_bar_padding_bottom = 2131165924;
    public static final int coui_panel_bottom_bar_padding_top = 2131165925;
    public static final int coui_panel_bottom_button_vertical_padding = 2131165926;
    /**
     * Peek height has a default ID and a separate ID for gesture navigation.
     */
    public static final int coui_panel_default_peek_height = 2131165927;
    public static final int coui_panel_default_peek_height_in_gesture = 2131165928;
    /**
     * The drag bar maximum offset and the pull-up maximum offset at the end are separate
     * resources.
     */
    public static final int coui_panel_drag_bar_max_offset = 2131165929;
    public static final int coui_panel_drag_view_height = 2131165930;
    /**
     * The drag view has its own height, hide height, paddings, width and shadow sizes, each a
     * distinct ID.
     */
    public static final int coui_panel_drag_view_hide_height = 2131165931;
    public static final int coui_panel_drag_view_padding_horizontal = 2131165932;
    public static final int coui_panel_drag_view_padding_vertical = 2131165933;
    public static final int coui_panel_drag_view_shadow_height = 2131165934;
    public static final int coui_panel_drag_view_shadow_margin_top = 2131165935;
    public static final int coui_panel_drag_view_shadow_width = 2131165936;
    public static final int coui_panel_drag_view_width = 2131165937;
    public static final int coui_panel_full_screen_padding_top = 2131165938;
    /**
     * Maximum height and each top padding pair a normal ID with a tiny-screen ID. Tiny screens
     * also get an extra over-max-height ID.
     */
    public static final int coui_panel_max_height = 2131165939;
    public static final int coui_panel_max_height_tiny_screen = 2131165940;
    public static final int coui_panel_min_padding_top = 2131165941;
    public static final int coui_panel_min_padding_top_tiny_screen = 2131165942;
    public static final int coui_panel_normal_padding_top = 2131165943;
    public static final int coui_panel_normal_padding_top_tiny_screen = 2131165944;
    public static final int coui_panel_over_max_height_tiny_screen = 2131165945;
    public static final int coui_panel_pull_up_max_offset = 2131165946;
}
