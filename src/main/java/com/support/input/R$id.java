/*
 * Lists integer ID constants that name views and option values in the input layouts, rising in
 * name order from button_layout to title.
 */
package com.support.input;

public final class R$id {
    public static final int button_layout = 2131296397;
    public static final int checkbox_password = 2131296420;
    public static final int close = 2131296433;
    public static final int code_container_edittext = 2131296435;
    public static final int code_container_layout = 2131296436;
    public static final int coui_lock_screen_pwd_input_view = 2131296462;
    public static final int delete_button = 2131296499;
    public static final int desktop = 2131296507;
    public static final int edittext_container = 2131296538;
    public static final int header_container = 2131296588;
    public static final int input_count = 2131296618;
    public static final int input_layout = 2131296620;
    public static final int iv_intput_next = 2131296628;
    public static final int lock_screen_pwd_card = 2131296661;
    /**
     * Short names such as number, numberPassword, off, on, open, close, desktop, setting and
     * setting_number are plain IDs like the rest. Nothing here ties them to each other or to any
     * attribute, so any such link lives in the code that reads them.
     */
    public static final int number = 2131296757;
    public static final int numberPassword = 2131296758;
    public static final int off = 2131296759;
    public static final int on = 2131296760;
    public static final int open = 2131296764;
    public static final int setting = 2131296903;
    public static final int setting_number = 2131296904;
    public static final int single_card = 2131296917;
    public static final int text = 2131296998;
    public static final int text_input_error = 2131297009;
    public static final int title = 2131297020;
}
