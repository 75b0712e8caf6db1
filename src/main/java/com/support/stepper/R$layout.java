/*
 * Resource ID of the stepper view's layout.
 */
package com.support.stepper;

public final class R$layout {
    public static final int coui_stepper_view = 2131493011;
}
