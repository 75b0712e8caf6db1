/*
 * Gives each dialog animation name a fixed int identifier; the twelve values rise in declaration
 * order from 2130771980 to 2130772015 but are not contiguous, so code has to use the names rather
 * than step from one value to the next.
 */
package com.support.dialog;

/**
 * Every field is a static final int compile-time constant, which javac copies into each class that
 * reads it; a changed value reaches such a class only when it is recompiled.
 */
public final class R$anim {
    public static final int android_alert_dialog_enter = 2130771980;
    public static final int android_alert_dialog_exit = 2130771981;
    public static final int coui_bottom_dialog_enter = 2130771997;
    public static final int coui_bottom_dialog_enter_auto_show_keyboard = 2130771998;
    public static final int coui_bottom_dialog_enter_auto_show_keyboard_interpolator = 2130771999;
    public static final int coui_bottom_dialog_exit = 2130772000;
    public static final int coui_bottom_dialog_exit_auto_show_keyboard = 2130772001;
    public static final int coui_bottom_dialog_exit_auto_show_keyboard_interpolator = 2130772002;
    public static final int coui_center_dialog_enter = 2130772003;
    public static final int coui_center_dialog_exit = 2130772004;
    public static final int coui_dialog_list_enter = 2130772014;
    public static final int coui_dialog_list_exit = 2130772015;
}
