/*
 * Lists integer ID constants for dimensions of the input widgets, one per name. Values rise in the
 * same order as the names sorted by character code, so coui_inputView_* with a capital V sits
 * before coui_input_*, and coui_inputview_* with a lowercase v sits after it. The names fall into
 * families by shared prefix: code input cells, edit-text padding with and without a title, the
 * lock-screen password card, the input preference and the single input.
 */
package com.support.input;

public final class R$dimen {
    public static final int coui_card_input_password_margin_start = 2131165488;
    public static final int coui_card_multi_edittext_padding = 2131165491;
    public static final int coui_card_multi_input_height = 2131165492;
    public static final int coui_card_multi_input_margin_vertical = 2131165493;
    public static final int coui_card_single_input_padding_top = 2131165494;
    /**
     * The coui_code_input_cell_* family covers a cell's height, width, radius, stroke width, text
     * size and security circle radius. The horizontal margin has three separate IDs: the plain
     * value, a minimum and a maximum.
     */
    public static final int coui_code_input_cell_height = 2131165529;
    public static final int coui_code_input_cell_margin_horizontal = 2131165530;
    public static final int coui_code_input_cell_max_margin_horizontal = 2131165531;
    public static final int coui_code_input_cell_min_margin_horizontal = 2131165532;
    public static final int coui_code_input_cell_radius = 2131165533;
    public static final int coui_code_input_cell_security_circle_radius = 2131165534;
    public static final int coui_code_input_cell_stroke_width = 2131165535;
    public static final int coui_code_input_cell_text_size = 2131165536;
    public static final int coui_code_input_cell_width = 2131165537;
    public static final int coui_code_input_layout_margin_start = 2131165538;
    public static final int coui_inputView_edittext_content_minheight = 2131165786;
    public static final int coui_inputView_title_minheight = 2131165787;
    public static final int coui_input_button_layout_margin_start = 2131165788;
    public static final int coui_input_edit_count_margin_bottom = 2131165789;
    public static final int coui_input_edit_count_margin_top = 2131165790;
    /**
     * Padding is split by whether a title is shown (has_title or no_title), and some entries are
     * also split by context (inPreference), so the same spacing in two cases is still two
     * constants to look up.
     */
    public static final int coui_input_edit_error_text_has_title_padding_bottom = 2131165791;
    public static final int coui_input_edit_error_text_no_title_padding_bottom = 2131165792;
    public static final int coui_input_edit_text_error_padding_bottom = 2131165793;
    public static final int coui_input_edit_text_has_title_padding_bottom = 2131165794;
    public static final int coui_input_edit_text_has_title_padding_top = 2131165795;
    public static final int coui_input_edit_text_no_title_padding_bottom_inPreference = 2131165799;
    public static final int coui_input_edit_text_no_title_padding_top_inPreference = 2131165801;
    public static final int coui_input_edit_text_padding_end = 2131165802;
    public static final int coui_input_eye_has_title_padding_top = 2131165803;
    public static final int coui_input_eye_no_title_padding_top = 2131165804;
    /**
     * The coui_input_lock_screen_pwd_* constants cover the card's maximum height and padding, the
     * desktop and setting widths, the edit and icon margins and the title padding. setting1_width
     * is 2131165811 and setting_width is 2131165812, so setting1 comes first because '1' sorts
     * before '_'.
     */
    public static final int coui_input_lock_screen_pwd_card_max_height = 2131165805;
    public static final int coui_input_lock_screen_pwd_card_padding = 2131165806;
    public static final int coui_input_lock_screen_pwd_desktop_width = 2131165807;
    public static final int coui_input_lock_screen_pwd_edit_margin = 2131165808;
    public static final int coui_input_lock_screen_pwd_height = 2131165809;
    public static final int coui_input_lock_screen_pwd_icon_margin = 2131165810;
    public static final int coui_input_lock_screen_pwd_setting1_width = 2131165811;
    public static final int coui_input_lock_screen_pwd_setting_width = 2131165812;
    public static final int coui_input_lock_screen_pwd_title_padding_bottom = 2131165813;
    public static final int coui_input_lock_screen_pwd_title_padding_top = 2131165814;
    public static final int coui_input_preference_button_margin_start = 2131165816;
    public static final int coui_input_preference_padding_end = 2131165817;
    public static final int coui_input_preference_padding_start = 2131165818;
    public static final int coui_input_preference_single_title_padding_bottom = 2131165819;
    public static final int coui_input_preference_single_title_padding_top = 2131165820;
    /**
     * Besides paddings, the input preference group holds the stroke width, text size and title
     * maximum width, all in one run from 2131165816 to 2131165825.
     */
    public static final int coui_input_preference_stroke_width = 2131165821;
    public static final int coui_input_preference_text_size = 2131165822;
    public static final int coui_input_preference_title_max_width = 2131165823;
    public static final int coui_input_preference_title_padding_bottom = 2131165824;
    public static final int coui_input_preference_title_padding_top = 2131165825;
    public static final int coui_inputview_count_margin_end = 2131165826;
    public static final int coui_inputview_custom_button_size = 2131165827;
    public static final int coui_inputview_delete_button_margin_end_with_passwordicon = 2131165828;
    public static final int coui_inputview_password_size = 2131165829;
    public static final int coui_list_input_head_or_tail_padding = 2131165856;
    /**
     * The tiny variant has its own ID directly after the normal one, 2131166033 after 2131166032.
     */
    public static final int coui_preference_input_margin_horizontal = 2131166032;
    public static final int coui_preference_input_margin_horizontal_tiny = 2131166033;
    public static final int coui_single_input_edit_text_has_title_button_padding_bottom = 2131166167;
    public static final int coui_single_input_edit_text_has_title_padding_bottom = 2131166168;
    public static final int coui_single_input_edit_text_has_title_padding_top = 2131166169;
    public static final int coui_single_input_edit_text_padding_vertical = 2131166170;
    public static final int coui_single_input_edit_text_padding_verticalBottom = 2131166171;
    public static final int coui_single_input_edit_text_padding_verticalTop = 2131166172;
    public static final int coui_single_input_title_padding_top = 2131166173;
    public static final int coui_textinput_rect_padding_middle = 2131166225;
    /**
     * This is the only name here without the coui_ prefix, so it sorts last and has the highest
     * value.
     */
    public static final int support_preference_category_layout_title_margin_start = 2131167150;
}
