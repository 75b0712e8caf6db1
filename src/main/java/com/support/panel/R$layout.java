/*
 * Integer layout resource IDs for bottom sheet dialogs, a max-height variant, a list dialog, and
 * panel layouts including a tiny-screen version.
 */
package com.support.panel;

public final class R$layout {
    public static final int coui_bottom_sheet_dialog = 2131492907;
    public static final int coui_bottom_sheet_dialog_max_height = 2131492908;
    public static final int coui_list_bottom_sheet_dialog_layout = 2131492938;
    public static final int coui_panel_layout = 2131492947;
    public static final int coui_panel_view_layout = 2131492948;
    public static final int coui_panel_view_layout_tiny = 2131492949;
    public static final int design_bottom_sheet_dialog = 2131493017;
}
