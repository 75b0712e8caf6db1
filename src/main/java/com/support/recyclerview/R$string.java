/*
 * Holds the ID of one string resource, read with getString.
 */
package com.support.recyclerview;

public final class R$string {
    public static final int fast_scroller_dots = 2131820686;
}
