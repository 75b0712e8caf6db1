/*
 * Assigns each dialog drawable name a distinct int identifier, ascending from 2131231294 to
 * 2131231376; the value names a drawable, which must be resolved through the resources before use.
 */
package com.support.dialog;

public final class R$drawable {
    public static final int coui_alert_bottom_dialog_corner_button_background = 2131231294;
    /**
     * Background entries come in plain, rotate, builder, builder-bottom, builder-rotate and tiny
     * forms at 2131231295 to 2131231302, all consecutive, and each form is its own identifier.
     */
    public static final int coui_alert_dialog_background = 2131231295;
    public static final int coui_alert_dialog_background_rotate = 2131231296;
    public static final int coui_alert_dialog_builder_background = 2131231297;
    public static final int coui_alert_dialog_builder_bottom_background = 2131231298;
    public static final int coui_alert_dialog_builder_rotate_background = 2131231299;
    public static final int coui_alert_dialog_item_background = 2131231300;
    public static final int coui_alert_dialog_tiny_background = 2131231301;
    public static final int coui_alert_dialog_tiny_builder_background = 2131231302;
    public static final int coui_alertdialog_button_background = 2131231303;
    public static final int coui_alertdialog_content_background = 2131231304;
    public static final int coui_alertdialog_content_full_background = 2131231305;
    public static final int coui_alertdialog_list_area = 2131231306;
    public static final int coui_alertdialog_title_bar = 2131231307;
    public static final int coui_bottom_alert_dialog_bg = 2131231313;
    public static final int coui_center_alert_dialog_bg = 2131231347;
    public static final int coui_free_bottom_alert_dialog_background = 2131231376;
}
