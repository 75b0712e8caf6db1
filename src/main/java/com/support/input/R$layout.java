/*
 * Holds six integer ID constants for input layouts: the lock-screen password layout and view, the
 * input view, the multi and single input cards, and the phone code layout.
 */
package com.support.input;

public final class R$layout {
    public static final int coui_input_lock_screen_pwd_layout = 2131492933;
    public static final int coui_input_lock_screen_pwd_view = 2131492934;
    public static final int coui_input_view = 2131492937;
    public static final int coui_multi_input_card_view = 2131492944;
    public static final int coui_phone_code_layout = 2131492950;
    public static final int coui_single_input_card_view = 2131493010;
}
