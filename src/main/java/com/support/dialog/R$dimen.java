/*
 * Assigns each dialog dimension name a distinct int identifier; the values rise with declaration
 * order from 2131165265 to 2131167122, in consecutive runs separated by gaps. A value here names a
 * size but is not one: the length has to be resolved through the resources, for example with
 * Resources.getDimensionPixelSize, before it is used as pixels.
 */
package com.support.dialog;

/**
 * Every field is a compile-time int constant, so javac writes the number into each reading class;
 * a value changed here is seen by a reader only after that reader is recompiled.
 */
public final class R$dimen {
	/**
	 * The alert_dialog_ entries form one consecutive run of 22 values, 2131165265 through
	 * 2131165286; the next entry, bottom_choice_dialog_message_margin_end, starts at 2131165294, 8
	 * higher.
	 */
	public static final int alert_dialog_bottom_corner_radius = 2131165265;
	public static final int alert_dialog_center_corner_radius = 2131165266;
	/**
	 * The central maximum height has a plain, a big-screen and a normal-screen entry at
	 * 2131165267, 2131165268 and 2131165269; they are three independent identifiers, and nothing
	 * in this class chooses among them.
	 */
	public static final int alert_dialog_central_max_height = 2131165267;
	public static final int alert_dialog_central_max_height_big_screen = 2131165268;
	public static final int alert_dialog_central_max_height_normal_screen = 2131165269;
	public static final int alert_dialog_first_item_padding_top_offset = 2131165270;
	public static final int alert_dialog_item_padding_offset = 2131165271;
	public static final int alert_dialog_list_item_min_height = 2131165272;
	public static final int alert_dialog_list_item_padding_bottom = 2131165273;
	public static final int alert_dialog_list_item_padding_left = 2131165274;
	public static final int alert_dialog_list_item_padding_right = 2131165275;
	public static final int alert_dialog_list_item_padding_top = 2131165276;
	public static final int alert_dialog_list_last_item_padding_offset = 2131165277;
	public static final int alert_dialog_padding_bottom = 2131165278;
	public static final int alert_dialog_single_list_icon_padding_vertical = 2131165279;
	public static final int alert_dialog_single_list_last_item_padding_bottom = 2131165280;
	public static final int alert_dialog_single_list_padding_left = 2131165281;
	public static final int alert_dialog_single_list_padding_right = 2131165282;
	public static final int alert_dialog_single_list_padding_vertical = 2131165283;
	public static final int alert_dialog_single_list_text_margin_end = 2131165284;
	public static final int alert_dialog_summary_min_height = 2131165285;
	public static final int alert_dialog_title_min_height = 2131165286;
	public static final int bottom_choice_dialog_message_margin_end = 2131165294;
	public static final int bottom_choice_dialog_message_margin_start = 2131165295;
	/**
	 * bottom_dialog_scroll_padding_top and bottom_dialog_scroll_padding_top_withtitle are adjacent
	 * identifiers, 2131165298 and 2131165299, and each has to be requested by its own name.
	 */
	public static final int bottom_dialog_scroll_fading_edge_length = 2131165296;
	public static final int bottom_dialog_scroll_padding_bottom = 2131165297;
	public static final int bottom_dialog_scroll_padding_top = 2131165298;
	public static final int bottom_dialog_scroll_padding_top_withtitle = 2131165299;
	/**
	 * The center_dialog_scroll_ group runs 2131165304 to 2131165308, 5 above the last
	 * bottom_dialog_scroll_ entry at 2131165299.
	 */
	public static final int center_dialog_scroll_fading_edge_length = 2131165304;
	public static final int center_dialog_scroll_margin_bottom = 2131165305;
	public static final int center_dialog_scroll_padding_bottom_withouttitle = 2131165306;
	public static final int center_dialog_scroll_padding_bottom_withtitle = 2131165307;
	public static final int center_dialog_scroll_padding_top = 2131165308;
	/**
	 * The coui_alert_dialog_ prefix covers one consecutive run of 58 identifiers, 2131165335
	 * through 2131165392, with no value skipped.
	 */
	public static final int coui_alert_dialog_bg_padding_left = 2131165335;
	public static final int coui_alert_dialog_bg_radius = 2131165336;
	/**
	 * Content maximum height comes in three entries, default 2131165337, tiny-screen 2131165338
	 * and with-adapter 2131165339; which one applies is decided by the code that reads them, not
	 * here.
	 */
	public static final int coui_alert_dialog_builder_content_max_height = 2131165337;
	public static final int coui_alert_dialog_builder_content_max_height_tiny_screen = 2131165338;
	public static final int coui_alert_dialog_builder_content_max_height_with_adapter = 2131165339;
	public static final int coui_alert_dialog_builder_content_min_height = 2131165340;
	public static final int coui_alert_dialog_builder_customstyle_padding_top_withouttitle = 2131165341;
	public static final int coui_alert_dialog_builder_message_min_height = 2131165342;
	public static final int coui_alert_dialog_builder_message_text_size = 2131165343;
	public static final int coui_alert_dialog_builder_parent_panel_min_height_normal = 2131165344;
	public static final int coui_alert_dialog_builder_parent_panel_min_height_reset_padding = 2131165345;
	public static final int coui_alert_dialog_builder_title_scroll_max_height = 2131165346;
	public static final int coui_alert_dialog_builder_title_scroll_max_height_normal = 2131165347;
	public static final int coui_alert_dialog_builder_title_scroll_min_height = 2131165348;
	public static final int coui_alert_dialog_builder_title_scroll_min_height_no_message = 2131165349;
	public static final int coui_alert_dialog_builder_title_scroll_min_height_no_message_recommend = 2131165350;
	public static final int coui_alert_dialog_builder_with_button_min_height = 2131165351;
	public static final int coui_alert_dialog_builder_with_button_min_height_hor = 2131165352;
	public static final int coui_alert_dialog_button_height = 2131165353;
	public static final int coui_alert_dialog_button_horizontal_padding = 2131165354;
	public static final int coui_alert_dialog_button_horizontal_padding_with_recommend = 2131165355;
	public static final int coui_alert_dialog_button_padding = 2131165356;
	public static final int coui_alert_dialog_button_padding_bottom = 2131165357;
	public static final int coui_alert_dialog_button_padding_top = 2131165358;
	public static final int coui_alert_dialog_button_vertical_padding = 2131165359;
	public static final int coui_alert_dialog_button_vertical_padding_with_recommend = 2131165360;
	public static final int coui_alert_dialog_checkbox_margin_left = 2131165361;
	public static final int coui_alert_dialog_content_panel_padding_top = 2131165362;
	public static final int coui_alert_dialog_customer_layout_imageview_margin_bottom = 2131165363;
	public static final int coui_alert_dialog_customer_layout_imageview_margin_end = 2131165364;
	public static final int coui_alert_dialog_customer_layout_imageview_margin_start = 2131165365;
	public static final int coui_alert_dialog_customer_layout_imageview_margin_top = 2131165366;
	public static final int coui_alert_dialog_customer_layout_padding_bottom = 2131165367;
	public static final int coui_alert_dialog_customer_layout_padding_top = 2131165368;
	public static final int coui_alert_dialog_customer_layout_textview1_margin_bottom = 2131165369;
	public static final int coui_alert_dialog_customer_layout_textview1_margin_top = 2131165370;
	public static final int coui_alert_dialog_divider_margin_top = 2131165371;
	public static final int coui_alert_dialog_editext_padding_bottom = 2131165372;
	public static final int coui_alert_dialog_horizontal_button_divider_vertical_margin = 2131165373;
	public static final int coui_alert_dialog_layout_anchor_view_padding_top = 2131165374;
	public static final int coui_alert_dialog_message_padding_left = 2131165375;
	public static final int coui_alert_dialog_neg_vertical_button_padding_vertical_bottom = 2131165376;
	public static final int coui_alert_dialog_neg_vertical_button_padding_vertical_top = 2131165377;
	public static final int coui_alert_dialog_scroll_padding_bottom_message = 2131165378;
	public static final int coui_alert_dialog_scroll_padding_bottom_message_has_title_in_assignment = 2131165379;
	public static final int coui_alert_dialog_scroll_padding_bottom_message_no_title = 2131165380;
	public static final int coui_alert_dialog_scroll_padding_bottom_message_tallDialog = 2131165381;
	public static final int coui_alert_dialog_scroll_padding_top_message = 2131165382;
	public static final int coui_alert_dialog_scroll_padding_top_message_no_title = 2131165383;
	public static final int coui_alert_dialog_scroll_padding_top_message_tallDialog = 2131165384;
	public static final int coui_alert_dialog_summary_text_size = 2131165385;
	public static final int coui_alert_dialog_title_margin_bottom = 2131165386;
	public static final int coui_alert_dialog_title_margin_top = 2131165387;
	public static final int coui_alert_dialog_vertical_button_divider_horizontal_margin = 2131165388;
	public static final int coui_alert_dialog_vertical_button_divider_vertical_margin = 2131165389;
	public static final int coui_alert_dialog_vertical_button_divider_vertical_margin_bottom = 2131165390;
	public static final int coui_alert_dialog_vertical_button_divider_vertical_margin_top = 2131165391;
	public static final int coui_alert_dialog_vertical_button_min_height = 2131165392;
	/**
	 * The coui_bottom_alert_dialog_ entries are consecutive from 2131165427 to 2131165447, 21
	 * values, after a jump of 35 from 2131165392.
	 */
	public static final int coui_bottom_alert_dialog_button_recommend_height = 2131165427;
	public static final int coui_bottom_alert_dialog_buttonbar_margintop = 2131165428;
	public static final int coui_bottom_alert_dialog_horizontal_button_margin_default = 2131165429;
	public static final int coui_bottom_alert_dialog_horizontal_button_margin_recommend = 2131165430;
	public static final int coui_bottom_alert_dialog_horizontal_button_padding_bottom_extra_divider_new = 2131165431;
	public static final int coui_bottom_alert_dialog_horizontal_button_padding_bottom_extra_new = 2131165432;
	public static final int coui_bottom_alert_dialog_horizontal_button_padding_top_extra_divider_new = 2131165433;
	public static final int coui_bottom_alert_dialog_horizontal_button_padding_top_extra_new = 2131165434;
	public static final int coui_bottom_alert_dialog_message_text_size = 2131165435;
	public static final int coui_bottom_alert_dialog_nonrecommend_bottom_extra = 2131165436;
	public static final int coui_bottom_alert_dialog_recommend_bottom_extra = 2131165437;
	public static final int coui_bottom_alert_dialog_recommend_button_center_margin = 2131165438;
	public static final int coui_bottom_alert_dialog_recommend_button_edge_margin = 2131165439;
	public static final int coui_bottom_alert_dialog_recommend_button_padding_vertical = 2131165440;
	public static final int coui_bottom_alert_dialog_recommend_button_padding_vertical_multi_line = 2131165441;
	public static final int coui_bottom_alert_dialog_vertical_button_margin_nonrecommend = 2131165442;
	public static final int coui_bottom_alert_dialog_vertical_button_margin_recommend = 2131165443;
	public static final int coui_bottom_alert_dialog_vertical_button_padding_bottom_extra_new = 2131165444;
	public static final int coui_bottom_alert_dialog_vertical_button_padding_top_extra_new = 2131165445;
	public static final int coui_bottom_alert_dialog_vertical_button_padding_vertical = 2131165446;
	public static final int coui_bottom_alert_dialog_vertical_button_padding_vertical_new = 2131165447;
	public static final int coui_bottom_dialog_button_panel_text_size = 2131165448;
	/**
	 * The three follow-hand margins are 2131165453 to 2131165455; 2131165449 to 2131165452 belong
	 * to no name in this class.
	 */
	public static final int coui_bottom_sheet_dialog_follow_hand_margin_bottom = 2131165453;
	public static final int coui_bottom_sheet_dialog_follow_hand_margin_left = 2131165454;
	public static final int coui_bottom_sheet_dialog_follow_hand_margin_right = 2131165455;
	public static final int coui_button_alert_dialog_builder_message_text_size = 2131165485;
	/**
	 * The coui_center_ entries run 2131165498 to 2131165503, consecutive, including two tiny
	 * maximum heights at the end.
	 */
	public static final int coui_center_alert_dialog_vertical_button_padding_vertical = 2131165498;
	public static final int coui_center_alert_dialog_vertical_button_padding_vertical_offset = 2131165499;
	public static final int coui_center_alert_dialog_vertical_button_paddingbottom_vertical_extra = 2131165500;
	public static final int coui_center_dialog_button_panel_text_size = 2131165501;
	public static final int coui_center_tiny_max_height = 2131165502;
	public static final int coui_center_tiny_title_max_height = 2131165503;
	/**
	 * The coui_delete_alert_dialog_ group (2131165627 to 2131165632) holds four divider heights,
	 * plain, horizontal-button, tiny and vertical-button, each a separate identifier.
	 */
	public static final int coui_delete_alert_dialog_button_height = 2131165627;
	public static final int coui_delete_alert_dialog_button_text_size = 2131165628;
	public static final int coui_delete_alert_dialog_divider_height = 2131165629;
	public static final int coui_delete_alert_dialog_divider_height_horizontalbutton = 2131165630;
	public static final int coui_delete_alert_dialog_divider_height_tiny = 2131165631;
	public static final int coui_delete_alert_dialog_divider_height_verticalbutton = 2131165632;
	public static final int coui_dialog_background_corner_radius = 2131165633;
	public static final int coui_dialog_background_corner_radius_rotate = 2131165634;
	public static final int coui_dialog_builder_button_content_divider_margin_bottom = 2131165635;
	public static final int coui_dialog_builder_button_content_divider_margin_horizontal = 2131165636;
	public static final int coui_dialog_builder_button_content_divider_margin_top = 2131165637;
	public static final int coui_dialog_builder_divider_margin_horizontal = 2131165638;
	/**
	 * From coui_dialog_content_max_width at 2131165642 through coui_dialog_title_text_size at
	 * 2131165659 the values are consecutive, 18 entries; 2131165639 to 2131165641 sit between this
	 * run and the builder margins before it with no name.
	 */
	public static final int coui_dialog_content_max_width = 2131165642;
	public static final int coui_dialog_content_text_size_large = 2131165643;
	public static final int coui_dialog_content_text_size_small = 2131165644;
	public static final int coui_dialog_layout_content_panel_layout_min_height = 2131165645;
	public static final int coui_dialog_layout_customview_min_height = 2131165646;
	public static final int coui_dialog_layout_margin_horizontal = 2131165647;
	public static final int coui_dialog_layout_margin_vertical = 2131165648;
	public static final int coui_dialog_layout_max_width_big_screen = 2131165649;
	public static final int coui_dialog_max_height = 2131165650;
	public static final int coui_dialog_max_height_landscape = 2131165651;
	public static final int coui_dialog_max_width = 2131165652;
	public static final int coui_dialog_max_width_in_bottom_free = 2131165653;
	public static final int coui_dialog_msg_text_size = 2131165654;
	public static final int coui_dialog_scrollview_height = 2131165655;
	public static final int coui_dialog_tiny_layout_margin_end_horizontal = 2131165656;
	public static final int coui_dialog_tiny_layout_margin_start_horizontal = 2131165657;
	public static final int coui_dialog_title_min_height = 2131165658;
	public static final int coui_dialog_title_text_size = 2131165659;
	/**
	 * The free and full-page entries continue at 2131165715, 56 above coui_dialog_title_text_size
	 * at 2131165659.
	 */
	public static final int coui_free_alert_dialog_single_btn_padding_bottom_offset = 2131165715;
	public static final int coui_free_alert_dialog_single_btn_padding_vertical = 2131165716;
	public static final int coui_full_page_dialog_scroll_fade_length = 2131165717;
	/**
	 * The coui_list_dialog_ entries are 2131165852 to 2131165854, and
	 * coui_list_tiny_dialog_scroll_padding_top follows at 2131165865, not at the next value.
	 */
	public static final int coui_list_dialog_list_margin_bottom = 2131165852;
	public static final int coui_list_dialog_list_panel_margin_top = 2131165853;
	public static final int coui_list_dialog_toolbar_height = 2131165854;
	public static final int coui_list_tiny_dialog_scroll_padding_top = 2131165865;
	/**
	 * The loading entries skip 2131165873 and 2131165874:
	 * coui_loading_alert_dialog_max_width_cancelable is 2131165872 and
	 * coui_loading_cancelable_dialog_padding_bottom is 2131165875.
	 */
	public static final int coui_loading_alert_dialog_max_width = 2131165871;
	public static final int coui_loading_alert_dialog_max_width_cancelable = 2131165872;
	public static final int coui_loading_cancelable_dialog_padding_bottom = 2131165875;
	public static final int coui_loading_dialog_min_width = 2131165876;
	public static final int coui_loading_dialog_padding_bottom = 2131165877;
	public static final int coui_loading_dialog_padding_top = 2131165878;
	public static final int coui_loading_dialog_progress_height = 2131165879;
	public static final int coui_loading_dialog_progress_width = 2131165880;
	public static final int coui_no_message_alert_dialog_title_margin_bottom = 2131165917;
	public static final int coui_no_message_alert_dialog_title_margin_top = 2131165918;
	public static final int coui_option_dialog_listview_text2_padding_top = 2131165919;
	/**
	 * The progress paddings move to 2131166042, 123 above
	 * coui_option_dialog_listview_text2_padding_top at 2131165919.
	 */
	public static final int coui_progress_cancelable_dialog_padding_bottom = 2131166042;
	public static final int coui_progress_dialog_padding_bottom = 2131166043;
	public static final int coui_progress_dialog_padding_top = 2131166044;
	public static final int coui_security_alert_dialog_checkbox_margin_top = 2131166140;
	public static final int coui_security_alert_dialog_checkbox_text_size = 2131166141;
	public static final int coui_security_alert_dialog_content_panel_padding_bottom = 2131166142;
	public static final int coui_security_alert_dialog_statement_text_size = 2131166143;
	/**
	 * The coui_spinner_ entries are ten consecutive values, 2131166200 to 2131166209, each sizing
	 * or spacing one part on its own.
	 */
	public static final int coui_spinner_layout_min_height = 2131166200;
	public static final int coui_spinner_layout_width = 2131166201;
	public static final int coui_spinner_loading_anim_height = 2131166202;
	public static final int coui_spinner_loading_anim_width = 2131166203;
	public static final int coui_spinner_loading_height = 2131166204;
	public static final int coui_spinner_loading_width = 2131166205;
	public static final int coui_spinner_margin_bottom = 2131166206;
	public static final int coui_spinner_margin_top = 2131166207;
	public static final int coui_spinner_text_margin_bottom = 2131166208;
	public static final int coui_spinner_text_margin_horizontal = 2131166209;
	/**
	 * The coui_tiny_dialog_ entries are eleven consecutive values, 2131166230 to 2131166240; there
	 * is no fixed offset to the normal-size entries (coui_tiny_dialog_max_height is 2131166234,
	 * coui_dialog_max_height is 2131165650), so each tiny form has to be named.
	 */
	public static final int coui_tiny_dialog_btn_bar_padding_vertical = 2131166230;
	public static final int coui_tiny_dialog_btn_margin_vertical = 2131166231;
	public static final int coui_tiny_dialog_layout_margin_horizontal = 2131166232;
	public static final int coui_tiny_dialog_layout_margin_vertical = 2131166233;
	public static final int coui_tiny_dialog_max_height = 2131166234;
	public static final int coui_tiny_dialog_message_padding_horizontal = 2131166235;
	public static final int coui_tiny_dialog_scroll_padding_bottom = 2131166236;
	public static final int coui_tiny_dialog_scroll_padding_top = 2131166237;
	public static final int coui_tiny_dialog_scroll_padding_top_without_title = 2131166238;
	public static final int coui_tiny_dialog_title_margin_bottom = 2131166239;
	public static final int coui_tiny_dialog_title_margin_top = 2131166240;
	public static final int dim_background = 2131166322;
	/**
	 * These three security_dialog_ text sizes, 2131167114 to 2131167116, are separate from the
	 * coui_security_alert_dialog_ text sizes at 2131166141 and 2131166143.
	 */
	public static final int security_dialog_checkbox_text_size = 2131167114;
	public static final int security_dialog_msg_text_size = 2131167115;
	public static final int security_dialog_statement_text_size = 2131167116;
	/**
	 * support_abc_dialog_padding_material, 2131167122, is the largest value and closes the
	 * ascending run.
	 */
	public static final int support_abc_dialog_padding_material = 2131167122;
}
