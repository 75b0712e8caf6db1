/*
 * Assigns each dialog view name a distinct int identifier, ascending from 2131296334 to
 * 2131297028, for finding views by ID. Names are listed in character-code order, which is why
 * alertTitle (2131296334) precedes alert_title_scroll_view (2131296335): uppercase T sorts before
 * the underscore.
 */
package com.support.dialog;

public final class R$id {
	public static final int alertTitle = 2131296334;
	public static final int alert_title_scroll_view = 2131296335;
	public static final int alertdialog_choice_icon = 2131296336;
	public static final int body = 2131296378;
	public static final int buttonPanel = 2131296395;
	/**
	 * checkbox (2131296417) and coui_security_alert_dialog_checkbox (2131296470) are different
	 * identifiers, so a lookup with one will not find a view tagged with the other.
	 */
	public static final int checkbox = 2131296417;
	public static final int contentPanel = 2131296445;
	public static final int coui_dialog_button_divider_1 = 2131296453;
	public static final int coui_dialog_button_divider_2 = 2131296454;
	public static final int coui_security_alert_dialog_checkbox = 2131296470;
	public static final int coui_security_alertdialog_statement = 2131296471;
	public static final int custom = 2131296481;
	public static final int customImageview = 2131296482;
	/**
	 * customMessage is 2131296484 while customImageview is 2131296482; 2131296483 belongs to no
	 * name in this class.
	 */
	public static final int customMessage = 2131296484;
	public static final int customPanel = 2131296485;
	public static final int customTitle = 2131296486;
	public static final int input_first = 2131296619;
	public static final int item_divider = 2131296626;
	public static final int listPanel = 2131296654;
	public static final int main_layout = 2131296665;
	public static final int parentPanel = 2131296792;
	public static final int progress = 2131296825;
	public static final int progress_tips = 2131296828;
	public static final int radio_button = 2131296830;
	public static final int radio_layout = 2131296831;
	public static final int rootView = 2131296859;
	public static final int scrollView = 2131296874;
	public static final int select_dialogx_listview = 2131296898;
	public static final int summary_text2 = 2131296970;
	public static final int text_layout = 2131297012;
	public static final int title_template = 2131297023;
	public static final int topPanel = 2131297028;
}
