/*
 * String resource IDs for the stepper's minus and plus content text.
 */
package com.support.stepper;

public final class R$string {
    public static final int minus_content = 2131820748;
    public static final int plus_content = 2131820855;
}
