/*
 * Holds int identifiers of views as static final constants, which a caller passes to a view lookup
 * to find the matching child in an inflated layout. Ids rise in alphabetical name order. Several
 * views come in plain, _land, _tiny and small_land_ forms, each with its own id.
 */
package com.support.statement;

public final class R$id {
    /**
     * btn_confirm, btn_confirm_land and btn_confirm_tiny are three separate ids, 2131296391 to
     * 2131296393. A findViewById call with one of them returns null in a layout that holds only
     * another form.
     */
    public static final int btn_confirm = 2131296391;
    public static final int btn_confirm_land = 2131296392;
    public static final int btn_confirm_tiny = 2131296393;
    public static final int btn_exit_land = 2131296394;
    public static final int button_layout_land = 2131296398;
    public static final int button_layout_normal = 2131296399;
    /**
     * The five checkbox ids run from 2131296417 to 2131296422, with 2131296420 not among them.
     */
    public static final int checkbox = 2131296417;
    public static final int checkbox_layout = 2131296418;
    public static final int checkbox_line = 2131296419;
    public static final int checkbox_summary = 2131296421;
    public static final int checkbox_title = 2131296422;
    public static final int custom_functional_area = 2131296487;
    public static final int custom_functional_area_wrapper = 2131296488;
    public static final int iv_logo = 2131296629;
    public static final int iv_statement_list_icon = 2131296630;
    public static final int layout_scroll_text = 2131296645;
    public static final int ll_list_layout = 2131296657;
    public static final int ll_statement_content_layout = 2131296658;
    public static final int ll_statement_content_layout_child = 2131296659;
    public static final int rl_custom_layout = 2131296856;
    public static final int rl_custom_parent_layout = 2131296857;
    public static final int rl_text_tiny = 2131296858;
    public static final int scroll_button = 2131296875;
    public static final int scroll_button_tiny = 2131296876;
    public static final int scroll_custom_layout = 2131296877;
    public static final int scroll_text = 2131296878;
    public static final int scroll_text_statement_protocol = 2131296879;
    public static final int sl_statement_content_layout = 2131296920;
    /**
     * The three small_land_ ids, 2131296929 to 2131296931, stand apart from btn_confirm_land and
     * btn_exit_land, so a lookup must use the form matching the inflated layout.
     */
    public static final int small_land_btn_confirm = 2131296929;
    public static final int small_land_btn_exit = 2131296930;
    public static final int small_land_button_layout = 2131296931;
    public static final int statement_content_wrapper = 2131296959;
    public static final int statement_content_wrapper_tiny = 2131296960;
    public static final int statement_protocol = 2131296961;
    public static final int title_scroll_view = 2131297022;
    public static final int tv_logo_message = 2131297044;
    public static final int tv_logo_name = 2131297045;
    public static final int tv_logo_sub_title = 2131297046;
    public static final int tv_statement_list_message = 2131297047;
    public static final int tv_statement_list_title = 2131297048;
    /**
     * The txt_ ids come in plain and _tiny pairs for exit, statement and title, numbered
     * 2131297056 to 2131297061.
     */
    public static final int txt_exit = 2131297056;
    public static final int txt_exit_tiny = 2131297057;
    public static final int txt_statement = 2131297058;
    public static final int txt_statement_tiny = 2131297059;
    public static final int txt_title = 2131297060;
    public static final int txt_title_tiny = 2131297061;

    public R$id() {
    }
}
