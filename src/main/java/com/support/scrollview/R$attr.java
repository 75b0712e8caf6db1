/*
 * Holds int identifiers of three attributes; R$styleable in this package lists the same numbers in
 * its arrays.
 */
package com.support.scrollview;

public final class R$attr {
    public static final int couiScrollViewEnableVibrator = 2130969349;
    public static final int scrollViewMaxHeight = 2130970273;
    public static final int scrollViewMinHeight = 2130970274;

    public R$attr() {
    }
}
