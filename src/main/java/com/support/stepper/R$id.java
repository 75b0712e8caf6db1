/*
 * View IDs for the stepper's minus, plus and indicator children.
 */
package com.support.stepper;

public final class R$id {
    public static final int indicator = 2131296616;
    public static final int minus = 2131296701;
    public static final int plus = 2131296804;
}
