/*
 * Assigns each dialog layout name a distinct int identifier, ascending from 2131492897 to
 * 2131493009, for inflating the matching layout. Six layouts have a _tiny sibling at the next
 * value, such as coui_bottom_alert_dialog_layout 2131492902 and
 * coui_bottom_alert_dialog_layout_tiny 2131492903; the pairing exists only in the names, so
 * switching to a tiny form means naming that sibling.
 */
package com.support.dialog;

public final class R$layout {
	public static final int coui_alert_dialog_list_layout = 2131492897;
	public static final int coui_alert_dialog_summary_item = 2131492898;
	public static final int coui_bottom_alert_dialog_button_panel = 2131492900;
	public static final int coui_bottom_alert_dialog_button_panel_tiny = 2131492901;
	public static final int coui_bottom_alert_dialog_layout = 2131492902;
	public static final int coui_bottom_alert_dialog_layout_tiny = 2131492903;
	public static final int coui_bottom_assignment_alert_dialog_layout = 2131492904;
	public static final int coui_bottom_list_alert_dialog_layout = 2131492905;
	public static final int coui_bottom_list_alert_dialog_layout_tiny = 2131492906;
	/**
	 * The cancelable progress layouts (2131492909, 2131492910) and the plain ones (2131492999,
	 * 2131493000) each come as horizontal and rotating entries, four separate identifiers.
	 */
	public static final int coui_cancelable_progress_dialog_horizontal = 2131492909;
	public static final int coui_cancelable_progress_dialog_rotating = 2131492910;
	public static final int coui_center_alert_dialog_button_panel = 2131492911;
	public static final int coui_center_alert_dialog_button_panel_tiny = 2131492912;
	public static final int coui_center_alert_dialog_layout = 2131492913;
	public static final int coui_center_alert_dialog_layout_tiny = 2131492914;
	public static final int coui_center_list_alert_dialog_layout = 2131492915;
	public static final int coui_center_list_alert_dialog_layout_tiny = 2131492916;
	public static final int coui_custom_style_icon_with_two_text = 2131492928;
	public static final int coui_list_dialog_item = 2131492939;
	public static final int coui_list_dialog_item_recommend = 2131492940;
	public static final int coui_list_dialog_item_recommend_normal = 2131492941;
	public static final int coui_progress_dialog_horizontal = 2131492999;
	public static final int coui_progress_dialog_rotating = 2131493000;
	public static final int coui_rotate_alert_dialog_layout = 2131493002;
	public static final int coui_security_alert_dialog_statement_or_checkbox = 2131493005;
	/**
	 * The three select-dialog item layouts, plain, multichoice and singlechoice, are consecutive
	 * at 2131493006 to 2131493008.
	 */
	public static final int coui_select_dialog_item = 2131493006;
	public static final int coui_select_dialog_multichoice = 2131493007;
	public static final int coui_select_dialog_singlechoice = 2131493008;
	public static final int coui_single_edit_bottom_alert_dialog_layout = 2131493009;
}
