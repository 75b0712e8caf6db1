/*
 * Lists integer ID constants for drawables of the input widgets, with values rising in name order,
 * so each base name is followed directly by its suffixed variants.
 */
package com.support.input;

public final class R$drawable {
    /**
     * The eye icons come as off and on, each with _anim, _anim_desktop, _desktop and _disabled
     * forms. For example, coui_btn_eye_off is 2131231320, its four variants take 2131231321
     * through 2131231324, and coui_btn_eye_on follows at 2131231325.
     */
    public static final int coui_btn_eye_off = 2131231320;
    public static final int coui_btn_eye_off_anim = 2131231321;
    public static final int coui_btn_eye_off_anim_desktop = 2131231322;
    public static final int coui_btn_eye_off_desktop = 2131231323;
    public static final int coui_btn_eye_off_disabled = 2131231324;
    public static final int coui_btn_eye_on = 2131231325;
    public static final int coui_btn_eye_on_anim = 2131231326;
    public static final int coui_btn_eye_on_anim_desktop = 2131231327;
    public static final int coui_btn_eye_on_desktop = 2131231328;
    public static final int coui_btn_eye_on_disabled = 2131231329;
    public static final int coui_edittext_password_icon = 2131231368;
    public static final int coui_edittext_password_icon_desktop = 2131231369;
    public static final int coui_edittext_warning_background = 2131231370;
    public static final int coui_edittext_warning_background_normal = 2131231371;
    /**
     * The lock-screen next background comes in plain, desktop and desktop _allow forms, while the
     * source drawable also has a plain _allow form, and each form has its own ID.
     */
    public static final int coui_input_lock_screen_pwd_next_bg = 2131231389;
    public static final int coui_input_lock_screen_pwd_next_desktop_bg = 2131231390;
    public static final int coui_input_lock_screen_pwd_next_desktop_bg_allow = 2131231391;
    public static final int coui_input_lock_screen_pwd_next_desktop_src = 2131231392;
    public static final int coui_input_lock_screen_pwd_next_desktop_src_allow = 2131231393;
    public static final int coui_input_lock_screen_pwd_next_src = 2131231394;
    public static final int coui_input_lock_screen_pwd_next_src_allow = 2131231395;
    public static final int coui_number_text_cursor_default = 2131231410;
    public static final int coui_number_text_select_middle_tint = 2131231411;
    public static final int ic_default_delete = 2131231511;
    public static final int ic_edit_text_delete_desk_white = 2131231513;
    public static final int ic_lock_screen_pwd_input_desktop_cursor = 2131231518;
}
