/*
 * Style resource IDs for the stepper view's default style and its default text style.
 */
package com.support.stepper;

public final class R$style {
    public static final int COUIStepperViewDefStyle = 2131886554;
    public static final int COUIStepperViewTextDefStyle = 2131886555;
}
