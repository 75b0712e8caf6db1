/*
 * Holds one plurals ID; getQuantityString picks the form that matches a count.
 */
package com.support.reddot;

public final class R$plurals {
    public static final int red_dot_with_number_description = 2131689473;
}
