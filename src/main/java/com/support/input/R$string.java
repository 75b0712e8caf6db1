/*
 * Holds three integer ID constants for text: the show and hide password descriptions and a
 * lock-screen next button description.
 */
package com.support.input;

public final class R$string {
    public static final int coui_inputview_hide_password_description = 2131820638;
    public static final int coui_inputview_show_password_description = 2131820639;
    public static final int coui_lock_screen_next_button_description = 2131820646;
}
