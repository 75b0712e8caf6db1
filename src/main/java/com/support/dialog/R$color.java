/*
 * Assigns each dialog color name a distinct int identifier, in ascending order from 2131100205 to
 * 2131100882. The values are identifiers, not ARGB colors: the color has to be resolved through
 * the app's resources before it is drawn or compared.
 */
package com.support.dialog;

/**
 * Static final int constants are inlined by javac into every reader, so a value edited here does
 * not reach code compiled earlier.
 */
public final class R$color {
    /**
     * Passing one of these values straight to a setter that takes a color int would treat
     * 2131100205 itself as the color, not the color it names.
     */
    public static final int coui_alert_dialog_background_tint = 2131100205;
    public static final int coui_alert_dialog_background_tint_dark = 2131100206;
    public static final int coui_alert_dialog_button_color_pressed = 2131100207;
    public static final int coui_alert_dialog_button_color_tiny = 2131100208;
    public static final int coui_alert_dialog_button_text_color_tiny = 2131100209;
    /**
     * Light and dark forms are separate entries, as with coui_alert_dialog_content_text_color
     * 2131100210, _dark 2131100211 and _light 2131100212; callers pick the one they need by name.
     */
    public static final int coui_alert_dialog_content_text_color = 2131100210;
    public static final int coui_alert_dialog_content_text_color_dark = 2131100211;
    public static final int coui_alert_dialog_content_text_color_light = 2131100212;
    public static final int coui_alert_dialog_title_text_color = 2131100213;
    public static final int coui_alert_dialog_title_text_color_dark = 2131100214;
    public static final int coui_alert_dialog_title_text_color_light = 2131100215;
    public static final int coui_bottom_alert_dialog_button_text_color = 2131100228;
    public static final int coui_bottom_alert_dialog_button_text_color_dark = 2131100229;
    public static final int coui_bottom_alert_dialog_button_text_color_selector = 2131100230;
    public static final int coui_bottom_alert_dialog_button_warning_color = 2131100231;
    public static final int coui_bottom_alert_dialog_message_text_color_dark = 2131100232;
    public static final int coui_bottom_alert_dialog_summary_text_color = 2131100233;
    public static final int coui_bottom_alert_dialog_summary_text_color_selector = 2131100234;
    public static final int coui_bottom_assignment_alert_dialog_button_text_color = 2131100235;
    public static final int coui_bottom_assignment_alert_dialog_button_text_color_dark = 2131100236;
    public static final int coui_bottom_assignment_alert_dialog_button_text_color_light = 2131100237;
    public static final int coui_bottom_sheet_bottom_btn_text_color = 2131100238;
    /**
     * The run breaks here: coui_center_alert_dialog_button_text_color is 2131100319 while the
     * entry before it is 2131100238, so adding 1 to an identifier does not reliably give the next
     * name.
     */
    public static final int coui_center_alert_dialog_button_text_color = 2131100319;
    public static final int coui_center_alert_dialog_button_text_color_dark = 2131100320;
    public static final int coui_center_alert_dialog_button_text_color_light = 2131100321;
    public static final int coui_delete_alert_dialog_button_focused_color = 2131100764;
    public static final int coui_dialog_content_text_color_large = 2131100766;
    public static final int coui_dialog_content_text_color_small = 2131100767;
    public static final int coui_dialog_follow_hand_spot_shadow_color = 2131100768;
    public static final int coui_dialog_list_background_color_above_blur = 2131100769;
    public static final int coui_dialog_list_background_color_no_blur = 2131100770;
    public static final int coui_dialog_list_blend_blur = 2131100771;
    public static final int coui_dialog_list_blend_blur_dark = 2131100772;
    /**
     * 2131100773 is skipped between coui_dialog_list_blend_blur_dark (2131100772) and
     * coui_dialog_list_mix_blur (2131100774), a gap inside an otherwise consecutive block.
     */
    public static final int coui_dialog_list_mix_blur = 2131100774;
    public static final int coui_dialog_list_mix_blur_dark = 2131100775;
    public static final int coui_dialog_title_text_color = 2131100777;
    public static final int coui_progress_spinner_background_color = 2131100882;
}
