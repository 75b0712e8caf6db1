/*
 * Holds two int identifiers of color resources as static final constants, used for lookup by id.
 */
package com.support.responsiveui;

public final class R$color {
    public static final int responsive_ui_column_hint_column = 2131101835;
    public static final int responsive_ui_column_hint_margin = 2131101836;

    public R$color() {
    }
}
