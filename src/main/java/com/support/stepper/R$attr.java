/*
 * Integer resource IDs for the stepper view's attributes; all of them except couiStepperViewStyle
 * also appear in R$styleable.COUIStepperView.
 */
package com.support.stepper;

public final class R$attr {
    public static final int couiDefStep = 2130969189;
    public static final int couiMaximum = 2130969303;
    public static final int couiMinimum = 2130969307;
    public static final int couiStepperMinusImage = 2130969379;
    public static final int couiStepperPlusImage = 2130969380;
    public static final int couiStepperTextStyle = 2130969382;
    public static final int couiStepperViewStyle = 2130969383;
    public static final int couiUnit = 2130969460;
}
