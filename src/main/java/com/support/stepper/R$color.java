/*
 * Resource ID of the stepper's selected text color.
 */
package com.support.stepper;

public final class R$color {
    public static final int coui_stepper_text_color_select = 2131100943;
}
