/*
 * Drawable resource IDs for the stepper's minus and plus images, including separate disabled
 * variants of both signs.
 */
package com.support.stepper;

public final class R$drawable {
    public static final int coui_stepper_minus = 2131231472;
    public static final int coui_stepper_plus = 2131231473;
    public static final int ic_minus_sign = 2131231523;
    public static final int ic_minus_sign_disable = 2131231524;
    public static final int ic_plus_sign = 2131231529;
    public static final int ic_plus_sign_disable = 2131231530;
}
