/*
 * Integer resource ID of the string that names the bottom sheet behavior.
 */
package com.support.panel;

public final class R$string {
    public static final int bottom_sheet_behavior = 2131820595;
}
