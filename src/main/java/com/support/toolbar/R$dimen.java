/*
 * Lists the integer IDs of the dimension resources that size and space the toolbar, the app bar
 * title, the search bar and the search view. Each value is a key for a resource lookup that yields
 * a size, not a pixel count, so arithmetic on these ints produces meaningless numbers. Values
 * climb with the alphabetical field order, with large gaps between the coui_appbar, coui_search
 * and toolbar groups.
 */
package com.support.toolbar;

public final class R$dimen {
    /**
     * The coui_action_bar and coui_actionbar entries form one unbroken run from 2131165325 to
     * 2131165334, but the two spellings are separate fields that do not alias each other, so
     * callers must use the exact name.
     */
    public static final int coui_action_bar_menu_max_width = 2131165325;
    public static final int coui_action_bar_navigation_padding_end_material = 2131165326;
    public static final int coui_action_bar_navigation_padding_start_material = 2131165327;
    public static final int coui_action_bar_text_menu_item_max_width = 2131165328;
    public static final int coui_action_bar_title_max_width = 2131165329;
    public static final int coui_action_menu_item_min_width = 2131165330;
    public static final int coui_action_menu_item_view_margin_end = 2131165331;
    public static final int coui_action_menu_text_extra_padding = 2131165332;
    public static final int coui_actionbar_menuitemview_item_spacing = 2131165333;
    public static final int coui_actionbar_menuview_padding = 2131165334;
    /**
     * The collapsed and expanded divider margins are two independent resources, 2131165395 and
     * 2131165396, so editing one leaves the other as it is.
     */
    public static final int coui_appbar_divider_collapsed_margin_horizontal = 2131165395;
    public static final int coui_appbar_divider_expanded_margin_horizontal = 2131165396;
    public static final int coui_appbar_end_padding_bottom = 2131165397;
    public static final int coui_appbar_start_padding_bottom = 2131165398;
    /**
     * The subtitle and collapsed-title sizes run from 2131165399 to 2131165406; they share no base
     * value with the expanded-title entries that follow, so each must be adjusted on its own.
     */
    public static final int coui_appbar_subtitle_collapsed_margin_top = 2131165399;
    public static final int coui_appbar_subtitle_text_size = 2131165400;
    public static final int coui_appbar_tiny_title_collapsed_margin_top = 2131165401;
    public static final int coui_appbar_title_collapsed_margin_bottom = 2131165402;
    public static final int coui_appbar_title_collapsed_margin_end = 2131165403;
    public static final int coui_appbar_title_collapsed_margin_start = 2131165404;
    public static final int coui_appbar_title_collapsed_margin_top = 2131165405;
    public static final int coui_appbar_title_collapsed_text_size = 2131165406;
    public static final int coui_appbar_title_expanded_height = 2131165407;
    public static final int coui_appbar_title_expanded_margin_bottom = 2131165408;
    /**
     * The title's end margin has an unsuffixed entry plus _compat, _expanded and _medium entries,
     * four IDs in a row from 2131165409 to 2131165412; the unsuffixed one is a resource in its own
     * right, not an alias of any suffixed one.
     */
    public static final int coui_appbar_title_expanded_margin_end = 2131165409;
    public static final int coui_appbar_title_expanded_margin_end_compat = 2131165410;
    public static final int coui_appbar_title_expanded_margin_end_expanded = 2131165411;
    public static final int coui_appbar_title_expanded_margin_end_medium = 2131165412;
    /**
     * The start margin repeats the same four-entry pattern, from 2131165413 to 2131165416.
     */
    public static final int coui_appbar_title_expanded_margin_start = 2131165413;
    public static final int coui_appbar_title_expanded_margin_start_compat = 2131165414;
    public static final int coui_appbar_title_expanded_margin_start_expanded = 2131165415;
    public static final int coui_appbar_title_expanded_margin_start_medium = 2131165416;
    public static final int coui_appbar_title_expanded_margin_top = 2131165417;
    public static final int coui_appbar_title_expanded_text_size = 2131165418;
    public static final int coui_appbar_title_icon_margin = 2131165419;
    public static final int coui_appbar_title_icon_size = 2131165420;
    public static final int coui_appbar_title_margin_start = 2131165421;
    public static final int coui_appbar_title_toolbar_height = 2131165422;
    /**
     * The coui_search_bar block begins at 2131166072, 650 above the last app bar entry at
     * 2131165422, so IDs from different groups cannot be ranged over or compared to infer a
     * relationship.
     */
    public static final int coui_search_bar_animation_translate_extra = 2131166072;
    public static final int coui_search_bar_functional_button_divider_height = 2131166073;
    public static final int coui_search_bar_functional_button_divider_width = 2131166074;
    /**
     * The functional button's end gap comes in compat, expanded and medium forms at 2131166075 to
     * 2131166077. They are sorted alphabetically, so expanded falls between compat and medium;
     * code must not assume that ID order follows any size order.
     */
    public static final int coui_search_bar_functional_button_end_gap_compat = 2131166075;
    public static final int coui_search_bar_functional_button_end_gap_expanded = 2131166076;
    public static final int coui_search_bar_functional_button_end_gap_medium = 2131166077;
    public static final int coui_search_bar_functional_button_max_width = 2131166078;
    public static final int coui_search_bar_functional_button_offset_distance = 2131166079;
    public static final int coui_search_bar_functional_button_start_gap = 2131166080;
    public static final int coui_search_bar_height = 2131166081;
    public static final int coui_search_bar_inner_search_icon_size = 2131166082;
    public static final int coui_search_bar_inner_search_icon_start_gap = 2131166083;
    /**
     * The navigation button's start gap uses the same three forms in the same alphabetical order,
     * at 2131166084 to 2131166086.
     */
    public static final int coui_search_bar_navigation_button_start_gap_compat = 2131166084;
    public static final int coui_search_bar_navigation_button_start_gap_expanded = 2131166085;
    public static final int coui_search_bar_navigation_button_start_gap_medium = 2131166086;
    public static final int coui_search_bar_navigation_button_width = 2131166087;
    public static final int coui_search_bar_non_instant_search_inner_gap = 2131166088;
    public static final int coui_search_bar_normal_background_height = 2131166089;
    /**
     * The outer button's end gap repeats the three forms at 2131166090 to 2131166092, and the
     * responsive horizontal padding below repeats them at 2131166095 to 2131166097.
     */
    public static final int coui_search_bar_outer_button_end_gap_compat = 2131166090;
    public static final int coui_search_bar_outer_button_end_gap_expanded = 2131166091;
    public static final int coui_search_bar_outer_button_end_gap_medium = 2131166092;
    public static final int coui_search_bar_outer_button_gap_between_background = 2131166093;
    public static final int coui_search_bar_outer_button_width = 2131166094;
    public static final int coui_search_bar_responsive_horizontal_padding_compat = 2131166095;
    public static final int coui_search_bar_responsive_horizontal_padding_expanded = 2131166096;
    public static final int coui_search_bar_responsive_horizontal_padding_medium = 2131166097;
    /**
     * The cancel button background radius exists both here as coui_search_cancel_button_bg_radius
     * (2131166100) and further down as coui_searchview_cancel_button_bg_radius (2131166137); these
     * are two resources, and changing one does not touch the other.
     */
    public static final int coui_search_cancel_button_bg_padding_horizontal = 2131166098;
    public static final int coui_search_cancel_button_bg_padding_vertical = 2131166099;
    public static final int coui_search_cancel_button_bg_radius = 2131166100;
    public static final int coui_search_function_button_max_width = 2131166101;
    public static final int coui_search_linear_divider_width = 2131166102;
    /**
     * The coui_search_view entries run unbroken from 2131166103 to 2131166136, one ID per field in
     * name order. The animate, collapsed-minimum, plain, minimum and wrapper heights among them
     * are five separate resources.
     */
    public static final int coui_search_view_active_state_inside_panel_top_margin = 2131166103;
    public static final int coui_search_view_active_state_top_margin = 2131166104;
    public static final int coui_search_view_anim_margin_normal = 2131166105;
    public static final int coui_search_view_animate_height = 2131166106;
    public static final int coui_search_view_auto_complete_padding_end = 2131166107;
    public static final int coui_search_view_background_end_gap = 2131166108;
    public static final int coui_search_view_background_start_gap = 2131166109;
    public static final int coui_search_view_button_divider_margin_start = 2131166110;
    public static final int coui_search_view_cancel_btn_margin = 2131166111;
    public static final int coui_search_view_cancel_margin_end = 2131166112;
    public static final int coui_search_view_cancel_margin_large = 2131166113;
    public static final int coui_search_view_cancel_margin_small = 2131166114;
    public static final int coui_search_view_cancel_text_size = 2131166115;
    public static final int coui_search_view_collapsed_min_height = 2131166116;
    public static final int coui_search_view_corner = 2131166117;
    public static final int coui_search_view_cursor_width = 2131166118;
    public static final int coui_search_view_height = 2131166119;
    public static final int coui_search_view_hint_padding_end = 2131166120;
    public static final int coui_search_view_hint_padding_start = 2131166121;
    public static final int coui_search_view_hint_text_paddding_right = 2131166122;
    public static final int coui_search_view_icon_size = 2131166123;
    public static final int coui_search_view_input_text_size = 2131166124;
    public static final int coui_search_view_limit_padding_right = 2131166125;
    public static final int coui_search_view_margin_left = 2131166126;
    public static final int coui_search_view_margin_right = 2131166127;
    public static final int coui_search_view_min_height = 2131166128;
    /**
     * The end and start paddings inside a toolbar each have a plain form and a _with_navigation
     * form, 2131166129 to 2131166132, so a change to the plain padding does not carry over to the
     * navigation form.
     */
    public static final int coui_search_view_padding_end_in_toolbar = 2131166129;
    public static final int coui_search_view_padding_end_in_toolbar_with_navigation = 2131166130;
    public static final int coui_search_view_padding_start_in_toolbar = 2131166131;
    public static final int coui_search_view_padding_start_in_toolbar_with_navigation = 2131166132;
    public static final int coui_search_view_search_icon_margin = 2131166133;
    public static final int coui_search_view_text_hint_size = 2131166134;
    public static final int coui_search_view_text_size = 2131166135;
    public static final int coui_search_view_wrapper_height = 2131166136;
    public static final int coui_searchview_cancel_button_bg_radius = 2131166137;
    public static final int coui_searchview_text_hint_size = 2131166138;
    public static final int coui_searchview_text_size = 2131166139;
    /**
     * The coui_toolbar block is contiguous from 2131166243 to 2131166267, twenty-five entries in
     * name order.
     */
    public static final int coui_toolbar_action_menu_inner_padding = 2131166243;
    public static final int coui_toolbar_back_view_tiny_width = 2131166244;
    public static final int coui_toolbar_gap_between_navigation_and_title = 2131166245;
    public static final int coui_toolbar_gap_between_search_and_menu = 2131166246;
    public static final int coui_toolbar_menu_bg_padding_horizontal = 2131166247;
    public static final int coui_toolbar_menu_bg_padding_vertical = 2131166248;
    public static final int coui_toolbar_menu_bg_radius = 2131166249;
    public static final int coui_toolbar_menu_icon_size = 2131166250;
    public static final int coui_toolbar_menu_icon_top_padding = 2131166251;
    /**
     * The six red-dot offsets, 2131166252 to 2131166257, are split by axis and by number size.
     * Alphabetical order puts the big-number horizontal offset before the plain number one and the
     * small-number one last, so their order says nothing about magnitude.
     */
    public static final int coui_toolbar_menu_red_dot_horizontal_offset = 2131166252;
    public static final int coui_toolbar_menu_red_dot_vertical_offset = 2131166253;
    public static final int coui_toolbar_menu_red_dot_with_big_number_horizontal_offset = 2131166254;
    public static final int coui_toolbar_menu_red_dot_with_number_horizontal_offset = 2131166255;
    public static final int coui_toolbar_menu_red_dot_with_number_vertical_offset = 2131166256;
    public static final int coui_toolbar_menu_red_dot_with_small_number_horizontal_offset = 2131166257;
    /**
     * The segment button's maximum and minimum widths are independent resources; nothing in this
     * class keeps the maximum at or above the minimum, which depends only on the resource values.
     */
    public static final int coui_toolbar_segment_button_max_width = 2131166258;
    public static final int coui_toolbar_segment_button_min_width = 2131166259;
    public static final int coui_toolbar_subtitle_offset_top = 2131166260;
    public static final int coui_toolbar_subtitle_text_size = 2131166261;
    public static final int coui_toolbar_support_margin_start = 2131166262;
    public static final int coui_toolbar_text_menu_bg_padding_horizontal = 2131166263;
    public static final int coui_toolbar_text_menu_bg_padding_vertical = 2131166264;
    public static final int coui_toolbar_text_menu_bg_radius = 2131166265;
    public static final int coui_toolbar_title_min_width = 2131166266;
    public static final int coui_toolbar_title_text_size = 2131166267;
    /**
     * overflow_button_padding_horizontal and the pane_ entries run consecutively from 2131167060
     * to 2131167066.
     */
    public static final int overflow_button_padding_horizontal = 2131167060;
    public static final int pane_item_diff_height = 2131167061;
    public static final int pane_item_text_size_padding_horizontal = 2131167062;
    public static final int pane_item_text_size_padding_top = 2131167063;
    public static final int pane_open_item_height = 2131167064;
    public static final int pane_open_item_padding_bottom = 2131167065;
    public static final int pane_recycler_translate_y_height = 2131167066;
    /**
     * segment_button_height, at 2131167117, sits apart from the coui_toolbar_segment_button widths
     * above and shares no value with them.
     */
    public static final int segment_button_height = 2131167117;
    /**
     * The support_abc entries are 2131167121, 2131167123 and 2131167124, skipping 2131167122,
     * which shows again that neighbouring names need not have neighbouring values.
     */
    public static final int support_abc_action_bar_navigation_padding_start_material = 2131167121;
    public static final int support_abc_dropdownitem_text_padding_left = 2131167123;
    public static final int support_abc_dropdownitem_text_padding_right = 2131167124;
    /**
     * toolBarHeight and toolBarHeightLarge are written in camel case, unlike their neighbours;
     * Java field names are case-sensitive, so references must match exactly.
     */
    public static final int toolBarHeight = 2131167218;
    public static final int toolBarHeightLarge = 2131167219;
    public static final int toolbar_bottom_padding = 2131167220;
    /**
     * The center menu's horizontal padding uses the compat, expanded and medium forms at
     * 2131167221 to 2131167223.
     */
    public static final int toolbar_center_menu_padding_horizontal_compat = 2131167221;
    public static final int toolbar_center_menu_padding_horizontal_expanded = 2131167222;
    public static final int toolbar_center_menu_padding_horizontal_medium = 2131167223;
    public static final int toolbar_center_title_padding_left = 2131167224;
    public static final int toolbar_center_title_padding_right = 2131167225;
    public static final int toolbar_divider_height = 2131167226;
    public static final int toolbar_edge_icon_menu_item_margin = 2131167227;
    public static final int toolbar_edge_text_menu_item_margin = 2131167228;
    public static final int toolbar_horizontal_padding = 2131167229;
    public static final int toolbar_icon_item_horizontal_offset = 2131167230;
    public static final int toolbar_item_vertical_offset = 2131167231;
    public static final int toolbar_menu_overflow_button_padding = 2131167232;
    public static final int toolbar_min_height = 2131167233;
    /**
     * Menu padding has an unsuffixed entry plus three suffixed forms for the left side and again
     * for the right, followed by two tiny forms: ten IDs from 2131167234 to 2131167243.
     */
    public static final int toolbar_normal_menu_padding_left = 2131167234;
    public static final int toolbar_normal_menu_padding_left_compat = 2131167235;
    public static final int toolbar_normal_menu_padding_left_expanded = 2131167236;
    public static final int toolbar_normal_menu_padding_left_medium = 2131167237;
    public static final int toolbar_normal_menu_padding_right = 2131167238;
    public static final int toolbar_normal_menu_padding_right_compat = 2131167239;
    public static final int toolbar_normal_menu_padding_right_expanded = 2131167240;
    public static final int toolbar_normal_menu_padding_right_medium = 2131167241;
    public static final int toolbar_normal_menu_padding_tiny_left = 2131167242;
    public static final int toolbar_normal_menu_padding_tiny_right = 2131167243;
    /**
     * The plain padding, unlike the menu padding above, has only the three suffixed forms per
     * side, with no unsuffixed entry: six IDs from 2131167244 to 2131167249.
     */
    public static final int toolbar_normal_padding_left_compat = 2131167244;
    public static final int toolbar_normal_padding_left_expanded = 2131167245;
    public static final int toolbar_normal_padding_left_medium = 2131167246;
    public static final int toolbar_normal_padding_right_compat = 2131167247;
    public static final int toolbar_normal_padding_right_expanded = 2131167248;
    public static final int toolbar_normal_padding_right_medium = 2131167249;
    public static final int toolbar_overflow_menu_padding = 2131167250;
    /**
     * toolbar_top_padding, at 2131167251, is the highest dimension ID in this class.
     */
    public static final int toolbar_top_padding = 2131167251;
}
