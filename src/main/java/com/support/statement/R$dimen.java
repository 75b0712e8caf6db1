/*
 * Holds int identifiers of the dimension resources for the statement layouts, as static final
 * constants that callers pass to a resource lookup to get a size. The names fall into a
 * coui_component_ run and a coui_full_page_ run, each numbered in alphabetical name order. These
 * are compile-time constants, so code reading them gets the number copied in, and a changed value
 * reaches only callers that are compiled again.
 */
package com.support.statement;

public final class R$dimen {
    /**
     * This first id, 2131165545, is followed by 2131165554, so eight numbers are skipped before
     * the individual_padding entries, and ids cannot be derived by adding an offset to this one.
     */
    public static final int coui_component_bottom_sheet_margin = 2131165545;
    /**
     * From here to coui_component_statement_title_vertical_margin, the ids climb by exactly one
     * per line, from 2131165554 to 2131165622, so a name's place in the alphabetical list fixes
     * its number.
     */
    public static final int coui_component_individual_padding_bottom = 2131165554;
    public static final int coui_component_individual_padding_bottom_with_checkbox = 2131165555;
    /**
     * Top padding, like bottom padding above, has a plain id 2131165556 and a _with_checkbox id
     * 2131165557, so the two variants are read separately.
     */
    public static final int coui_component_individual_padding_top = 2131165556;
    public static final int coui_component_individual_padding_top_with_checkbox = 2131165557;
    public static final int coui_component_scrollview_padding_bottom = 2131165558;
    public static final int coui_component_statement_button_width = 2131165559;
    public static final int coui_component_statement_cancel_margin_top = 2131165560;
    public static final int coui_component_statement_confirm_margin_top = 2131165561;
    /**
     * The min_land variant, 2131165562, is a separate id from confirm_margin_top at 2131165561, so
     * each is looked up on its own.
     */
    public static final int coui_component_statement_confirm_margin_top_min_land = 2131165562;
    public static final int coui_component_statement_custom_layout_min_height = 2131165563;
    public static final int coui_component_statement_custom_margin_top = 2131165564;
    public static final int coui_component_statement_custom_padding_top = 2131165565;
    public static final int coui_component_statement_expand_scroll_padding = 2131165566;
    /**
     * The land_panel_ entries span 2131165567 to 2131165577. They cover a bottom sheet margin, a
     * button max width, scroll view and left view margins, a left view width, a scrollbar padding
     * and a top padding.
     */
    public static final int coui_component_statement_land_panel_bottom_sheet_margin = 2131165567;
    public static final int coui_component_statement_land_panel_button_max_width = 2131165568;
    public static final int coui_component_statement_land_panel_left_scroll_view_end_margin = 2131165569;
    public static final int coui_component_statement_land_panel_left_scroll_view_start_margin = 2131165570;
    public static final int coui_component_statement_land_panel_left_view_bottom_margin = 2131165571;
    public static final int coui_component_statement_land_panel_left_view_end_margin = 2131165572;
    public static final int coui_component_statement_land_panel_left_view_layout_width = 2131165573;
    public static final int coui_component_statement_land_panel_left_view_scrollbar_padding_left = 2131165574;
    public static final int coui_component_statement_land_panel_left_view_start_margin = 2131165575;
    public static final int coui_component_statement_land_panel_left_view_top_margin = 2131165576;
    public static final int coui_component_statement_land_panel_top_padding = 2131165577;
    /**
     * The list_ entries, 2131165579 to 2131165589, give an icon size, a layout height and margins,
     * a message top margin, text layout margins and two text sizes.
     */
    public static final int coui_component_statement_large_button_width = 2131165578;
    public static final int coui_component_statement_list_icon_height = 2131165579;
    public static final int coui_component_statement_list_icon_width = 2131165580;
    public static final int coui_component_statement_list_layout_height = 2131165581;
    public static final int coui_component_statement_list_layout_margin_end = 2131165582;
    public static final int coui_component_statement_list_layout_margin_start = 2131165583;
    public static final int coui_component_statement_list_message_margin_top = 2131165584;
    public static final int coui_component_statement_list_message_text_size = 2131165585;
    public static final int coui_component_statement_list_text_layout_margin_bottom = 2131165586;
    public static final int coui_component_statement_list_text_layout_margin_start = 2131165587;
    public static final int coui_component_statement_list_text_layout_margin_top = 2131165588;
    public static final int coui_component_statement_list_title_text_size = 2131165589;
    /**
     * The logo_ entries, 2131165590 to 2131165595, hold the logo height and width, message and
     * name top margins, a message text size and a subtitle margin.
     */
    public static final int coui_component_statement_logo_height = 2131165590;
    public static final int coui_component_statement_logo_message_margin_top = 2131165591;
    public static final int coui_component_statement_logo_message_text_size = 2131165592;
    public static final int coui_component_statement_logo_name_margin_top = 2131165593;
    public static final int coui_component_statement_logo_subtitle_margin = 2131165594;
    public static final int coui_component_statement_logo_width = 2131165595;
    /**
     * Three margin_top entries give a min value and separate max values marked big_screen and
     * small_screen, each a distinct id.
     */
    public static final int coui_component_statement_margin_top_big_screen_max = 2131165596;
    public static final int coui_component_statement_margin_top_min = 2131165597;
    public static final int coui_component_statement_margin_top_small_screen_max = 2131165598;
    public static final int coui_component_statement_max_height = 2131165599;
    public static final int coui_component_statement_message_text_size = 2131165600;
    public static final int coui_component_statement_name_text_size = 2131165601;
    /**
     * The panel paddings give start and end values, each with a land_ form, plus a content item
     * end padding, all as separate ids.
     */
    public static final int coui_component_statement_panel_content_item_end_padding = 2131165602;
    public static final int coui_component_statement_panel_end_padding = 2131165603;
    public static final int coui_component_statement_panel_land_end_padding = 2131165604;
    public static final int coui_component_statement_panel_land_start_padding = 2131165605;
    public static final int coui_component_statement_panel_start_padding = 2131165606;
    public static final int coui_component_statement_protocol_text_size = 2131165607;
    /**
     * The scroll_text_ entries provide max, min_land and normal heights, top and bottom margins,
     * and a max height for the statement protocol.
     */
    public static final int coui_component_statement_scroll_text_height_max = 2131165608;
    public static final int coui_component_statement_scroll_text_height_min_land = 2131165609;
    public static final int coui_component_statement_scroll_text_height_normal = 2131165610;
    public static final int coui_component_statement_scroll_text_margin_bottom = 2131165611;
    public static final int coui_component_statement_scroll_text_margin_top = 2131165612;
    public static final int coui_component_statement_scroll_text_statement_protocol_max_height = 2131165613;
    public static final int coui_component_statement_small_land_confirm_margin_top = 2131165614;
    public static final int coui_component_statement_subtitle_text_size = 2131165615;
    /**
     * The tiny_ entries sort before title_vertical_margin because n precedes t after the shared
     * ti. That is why the last coui_component_ id, 2131165622, belongs to title_vertical_margin.
     */
    public static final int coui_component_statement_tiny_btn_confirm_tiny_margin_bottom = 2131165616;
    public static final int coui_component_statement_tiny_custom_functional_area_padding_top = 2131165617;
    public static final int coui_component_statement_tiny_custom_functional_area_wrapper_padding_top = 2131165618;
    public static final int coui_component_statement_tiny_scroll_button_tiny_margin_top = 2131165619;
    public static final int coui_component_statement_tiny_scrollview_margin_top = 2131165620;
    public static final int coui_component_statement_tiny_txt_exit_tiny_margin_bottom = 2131165621;
    public static final int coui_component_statement_title_vertical_margin = 2131165622;
    /**
     * The coui_full_page_ run starts at 2131165718, well after 2131165622. Its button entries
     * include a landlong family covering a button width and bottom, center, horizontal and top
     * margins.
     */
    public static final int coui_full_page_statement_button_button_width_landlong = 2131165718;
    public static final int coui_full_page_statement_button_margin = 2131165719;
    public static final int coui_full_page_statement_button_margin_bottom_landlong = 2131165720;
    public static final int coui_full_page_statement_button_margin_center_landlong = 2131165721;
    public static final int coui_full_page_statement_button_margin_horizontal_landlong = 2131165722;
    public static final int coui_full_page_statement_button_margin_top = 2131165723;
    public static final int coui_full_page_statement_button_margin_top_landlong = 2131165724;
    public static final int coui_full_page_statement_button_scrollview_height = 2131165725;
    public static final int coui_full_page_statement_button_text_size = 2131165726;
    public static final int coui_full_page_statement_button_width = 2131165727;
    public static final int coui_full_page_statement_content_margin = 2131165728;
    public static final int coui_full_page_statement_content_padding = 2131165729;
    /**
     * The exit entries hold a bottom margin for the exit button and a minimum height.
     */
    public static final int coui_full_page_statement_exit_button_margin_bottom = 2131165730;
    public static final int coui_full_page_statement_exit_min_height = 2131165731;
    public static final int coui_full_page_statement_icon_margin_bottom = 2131165732;
    public static final int coui_full_page_statement_icon_size = 2131165733;
    public static final int coui_full_page_statement_margin_bottom = 2131165734;
    public static final int coui_full_page_statement_margin_top = 2131165735;
    public static final int coui_full_page_statement_padding_bottom = 2131165736;
    public static final int coui_full_page_statement_padding_horizontal = 2131165737;
    public static final int coui_full_page_statement_padding_top = 2131165738;
    /**
     * A plain scroll fade length here and a tiny one at 2131165751 are distinct ids.
     */
    public static final int coui_full_page_statement_scroll_fade_length = 2131165739;
    public static final int coui_full_page_statement_scroll_max_height = 2131165740;
    public static final int coui_full_page_statement_scroll_padding = 2131165741;
    public static final int coui_full_page_statement_text_button_height = 2131165742;
    public static final int coui_full_page_statement_text_button_padding = 2131165743;
    public static final int coui_full_page_statement_text_button_padding_horizontal = 2131165744;
    public static final int coui_full_page_statement_text_size = 2131165745;
    /**
     * The tiny_ full-page entries, 2131165746 to 2131165753, cover button and content top margins,
     * a functional area max height, paddings, a fade length and two text sizes.
     */
    public static final int coui_full_page_statement_tiny_button_margin_top = 2131165746;
    public static final int coui_full_page_statement_tiny_content_margin_top = 2131165747;
    public static final int coui_full_page_statement_tiny_functional_area_max_height = 2131165748;
    public static final int coui_full_page_statement_tiny_padding_horizontal = 2131165749;
    public static final int coui_full_page_statement_tiny_padding_top = 2131165750;
    public static final int coui_full_page_statement_tiny_scroll_fade_length = 2131165751;
    public static final int coui_full_page_statement_tiny_text_size = 2131165752;
    public static final int coui_full_page_statement_tiny_title_text_size = 2131165753;
    /**
     * coui_full_page_title_text_size sorts after every coui_full_page_statement_ name because t
     * follows s, so it closes the run at 2131165754.
     */
    public static final int coui_full_page_title_text_size = 2131165754;

    public R$dimen() {
    }
}
