/*
 * Two string resource IDs, read with getString or getText.
 */
package com.support.reddot;

public final class R$string {
    public static final int red_dot_description = 2131820860;
    public static final int red_dot_more = 2131820861;
}
