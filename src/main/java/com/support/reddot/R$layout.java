/*
 * Holds one layout resource ID, passed to LayoutInflater.inflate to build a view tree.
 */
package com.support.reddot;

public final class R$layout {
    public static final int coui_tag_view_layout = 2131493014;
}
