/*
 * Attribute array for the stepper view, paired with index constants that locate each attribute's
 * value among the values read for it.
 */
package com.support.stepper;

public final class R$styleable {
    public static final int[] COUIStepperView = new int[]{R$attr.couiDefStep, R$attr.couiMaximum, R$attr.couiMinimum, R$attr.couiStepperMinusImage, R$attr.couiStepperPlusImage, R$attr.couiStepperTextStyle, R$attr.couiUnit};
    /**
     * Each index equals the attribute's position in the array; for example couiMaximum is second,
     * so its index is 1.
     */
    public static final int COUIStepperView_couiDefStep = 0;
    public static final int COUIStepperView_couiMaximum = 1;
    public static final int COUIStepperView_couiMinimum = 2;
    public static final int COUIStepperView_couiStepperMinusImage = 3;
    public static final int COUIStepperView_couiStepperPlusImage = 4;
    public static final int COUIStepperView_couiStepperTextStyle = 5;
    public static final int COUIStepperView_couiUnit = 6;
}
