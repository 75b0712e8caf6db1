/*
 * Holds int identifiers of seven color resources as static final constants. Several names have a
 * _dark form, but the ids are not always adjacent: coui_text_button_color is 2131100946 and its
 * _dark form is 2131100948.
 */
package com.support.statement;

public final class R$color {
    public static final int coui_full_page_statement_divider_line_color = 2131100790;
    public static final int coui_full_page_statement_divider_line_dark_color = 2131100791;
    public static final int coui_full_page_statement_privacy_icon_color = 2131100792;
    public static final int coui_full_page_statement_privacy_icon_light_color = 2131100793;
    public static final int coui_full_page_statement_privacy_icon_light_dark_color = 2131100794;
    public static final int coui_text_button_color = 2131100946;
    public static final int coui_text_button_dark_color = 2131100948;

    public R$color() {
    }
}
