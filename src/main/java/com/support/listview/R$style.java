/*
 * Integer resource IDs for a text appearance and for grid and list widget styles.
 */
package com.support.listview;

public final class R$style {
    public static final int COUIListViewTextAppearance_Large = 2131886494;
    public static final int Widget_COUI_GridView = 2131887383;
    public static final int Widget_COUI_ListView_White = 2131887393;
}
