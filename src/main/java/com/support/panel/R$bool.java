/*
 * Integer resource IDs for boolean resources on big-screen bottom sheets and on how the panel
 * adjusts for the input method.
 */
package com.support.panel;

public final class R$bool {
    public static final int is_coui_bottom_sheet_dialog_in_big_screen = 2131034137;
    public static final int is_coui_bottom_sheet_ime_adjust_in_constraint_layout = 2131034138;
    public static final int is_ignore_nav_height_in_panel_ime_adjust = 2131034140;
}
