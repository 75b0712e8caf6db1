/*
 * Lists integer ID constants for colors, one per name, with values rising in name order from
 * 2131100259 to 2131100950.
 */
package com.support.input;

public final class R$color {
    /**
     * Each field is a static final int set from a constant, so Java inlines the number into every
     * class that reads it, and a changed value here reaches those classes only after they are
     * recompiled.
     */
    public static final int coui_btn_eye_color_disabled = 2131100259;
    public static final int coui_btn_eye_color_normal = 2131100260;
    public static final int coui_btn_eye_color_pressed = 2131100261;
    /**
     * The eye and eye-slash colors have normal, dark and light variants with separate IDs, so
     * picking a variant means reading a different constant.
     */
    public static final int coui_btn_eye_dark_color_normal = 2131100262;
    public static final int coui_btn_eye_light_color_normal = 2131100263;
    public static final int coui_btn_eye_slash_color_left_top = 2131100264;
    public static final int coui_btn_eye_slash_dark_color_left_top = 2131100265;
    public static final int coui_btn_eye_slash_light_color_left_top = 2131100266;
    public static final int coui_code_input_security_circle_color = 2131100325;
    public static final int coui_edit_text_color_focused_black = 2131100779;
    public static final int coui_edit_text_color_hint = 2131100780;
    public static final int coui_edit_text_color_unfocused_black = 2131100782;
    public static final int coui_edit_text_delete_bg_color_normal = 2131100783;
    public static final int coui_edit_text_delete_bg_color_normal_dark = 2131100784;
    public static final int coui_edit_text_delete_bg_color_normal_light = 2131100785;
    public static final int coui_edit_text_delete_bg_color_pressed_dark = 2131100786;
    public static final int coui_input_lock_screen_pwd_view_bg_color_desktop = 2131100796;
    public static final int coui_input_lock_screen_pwd_view_edittext_text_color_desktop = 2131100797;
    public static final int coui_input_title_color = 2131100798;
    public static final int coui_textinput_stroke_color_default = 2131100949;
    public static final int coui_textinput_stroke_color_default_dark = 2131100950;
}
