/*
 * Resource ID of the stepper button size dimension.
 */
package com.support.stepper;

public final class R$dimen {
    public static final int stepper_button_size = 2131167120;
}
