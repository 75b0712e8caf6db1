/*
 * Holds int identifiers of integer resources as static final constants, numbered in the
 * alphabetical order of their names.
 */
package com.support.responsiveui;

public final class R$integer {
    /**
     * The inner_ and layout_grid_ entries run one apart from 2131361829 to 2131361837. The
     * responsive_ui_ entries start at 2131361901, so the two groups are not adjacent.
     */
    public static final int inner_responsive_ui_column_12 = 2131361829;
    public static final int inner_responsive_ui_column_2 = 2131361830;
    public static final int inner_responsive_ui_column_4 = 2131361831;
    public static final int inner_responsive_ui_column_8 = 2131361832;
    public static final int inner_responsive_ui_extend_hierarchy_parent_width_300 = 2131361833;
    public static final int inner_responsive_ui_extend_hierarchy_parent_width_360 = 2131361834;
    public static final int layout_grid_column_12 = 2131361835;
    public static final int layout_grid_column_4 = 2131361836;
    public static final int layout_grid_column_8 = 2131361837;
    public static final int responsive_ui_column_count = 2131361901;
    public static final int responsive_ui_extend_hierarchy_child_weight = 2131361902;
    public static final int responsive_ui_extend_hierarchy_parent_weight = 2131361903;

    public R$integer() {
    }
}
