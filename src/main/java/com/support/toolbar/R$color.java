/*
 * Lists the integer IDs of the color resources used by the toolbar and search views. Each field is
 * a key to pass to a resource lookup, not an ARGB color, so using one directly as a color would
 * paint with an unrelated number. Names sort in the same order as their values.
 */
package com.support.toolbar;

public final class R$color {
    /**
     * Several colors come as a base entry followed by _dark and _light entries with consecutive
     * IDs, for example coui_search_view_hint_color at 2131100905 with its dark and light forms at
     * 2131100906 and 2131100907; each is its own resource, and nothing here links a base to its
     * variants.
     */
    public static final int coui_edit_text_delete_icon_color_normal = 2131100787;
    public static final int coui_edit_text_delete_icon_color_pressed = 2131100788;
    public static final int coui_menu_btn_text_color_selector = 2131100825;
    public static final int coui_menu_text_color_selector = 2131100826;
    public static final int coui_search_icon_color = 2131100901;
    public static final int coui_search_view_bg_color = 2131100902;
    public static final int coui_search_view_cancel_button_color_disabled = 2131100903;
    public static final int coui_search_view_cancel_button_solid_color = 2131100904;
    public static final int coui_search_view_hint_color = 2131100905;
    public static final int coui_search_view_hint_color_dark = 2131100906;
    public static final int coui_search_view_hint_color_light = 2131100907;
    public static final int coui_search_view_hint_color_selector = 2131100908;
    public static final int coui_search_view_input_text_color = 2131100909;
    public static final int coui_search_view_input_text_color_dark = 2131100910;
    public static final int coui_search_view_input_text_color_light = 2131100911;
    public static final int coui_search_view_linear_divider_color = 2131100912;
    public static final int coui_search_view_linear_divider_color_dark = 2131100913;
    public static final int coui_search_view_linear_divider_color_light = 2131100914;
    public static final int coui_search_view_normal_hint_color_disable = 2131100915;
    public static final int coui_search_view_normal_hint_color_disable_dark = 2131100916;
    public static final int coui_search_view_normal_hint_color_disable_light = 2131100917;
    public static final int coui_search_view_search_background = 2131100918;
    public static final int coui_search_view_search_background_dark = 2131100919;
    public static final int coui_search_view_search_background_light = 2131100920;
    public static final int coui_search_view_selector_color_normal = 2131100921;
    public static final int coui_search_view_selector_color_pressed = 2131100922;
    public static final int coui_search_view_text_color = 2131100923;
    /**
     * The entries spelled searchview, from here on, are resources distinct from those spelled
     * search_view above, each with its own ID. For example, coui_searchview_cancel_button_color is
     * 2131100924 while coui_search_view_cancel_button_color_disabled is 2131100903, so writing a
     * field name with the other spelling either resolves to a different color or fails to compile.
     */
    public static final int coui_searchview_cancel_button_color = 2131100924;
    public static final int coui_searchview_cancel_text_color = 2131100925;
    public static final int coui_searchview_cancel_text_color_dark = 2131100926;
    public static final int coui_searchview_cancel_text_color_light = 2131100927;
    public static final int coui_searchview_hint_background = 2131100928;
    public static final int coui_searchview_hint_bg_color_disabled = 2131100929;
    public static final int coui_searchview_hint_bg_color_disabled_dark = 2131100930;
    public static final int coui_searchview_hint_bg_color_disabled_light = 2131100931;
    public static final int coui_searchview_hint_bg_color_normal = 2131100932;
    public static final int coui_searchview_hint_bg_color_normal_dark = 2131100933;
    public static final int coui_searchview_hint_bg_color_normal_light = 2131100934;
    public static final int coui_toolbar_text_menu_bg_color = 2131100962;
    public static final int search_view_window_mask = 2131101839;
    /**
     * toolbar_menu_icon_color heads another base, dark and light group, 2131101882 to 2131101884.
     */
    public static final int toolbar_menu_icon_color = 2131101882;
    public static final int toolbar_menu_icon_color_dark = 2131101883;
    public static final int toolbar_menu_icon_color_light = 2131101884;
}
