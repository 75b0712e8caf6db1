/*
 * Gives the integer ids of two layout resources, which are passed to an inflater to build their
 * views.
 */
package com.support.progressbar;

public final class R$layout {
    public static final int menu_loading_end = 2131493058;
    public static final int menu_loading_start = 2131493059;
}
