/*
 * Holds int identifiers of dimension resources as static final constants, which callers pass to a
 * resource lookup to get a size. Values rise with the alphabetical order of the names. For
 * example, layout_grid_gutter is 2131166348 and layout_grid_gutter_expanded follows at 2131166349.
 */
package com.support.responsiveui;

public final class R$dimen {
    /**
     * The step from 2131166328 here to 2131166334 on the next line shows the ids are not
     * contiguous, so an id cannot be derived by adding an offset to a neighbour.
     */
    public static final int grid_card_special_padding = 2131166328;
    public static final int grid_list_special_padding = 2131166334;
    public static final int layout_grid_gutter = 2131166348;
    public static final int layout_grid_gutter_expanded = 2131166349;
    public static final int layout_grid_margin_compat_large = 2131166350;
    public static final int layout_grid_margin_compat_small = 2131166351;
    public static final int layout_grid_margin_expanded_large = 2131166352;
    public static final int layout_grid_margin_expanded_small = 2131166353;
    public static final int layout_grid_margin_large = 2131166354;
    public static final int layout_grid_margin_medium_large = 2131166355;
    public static final int layout_grid_margin_medium_small = 2131166356;
    public static final int layout_grid_margin_small = 2131166357;
    /**
     * After layout_grid_margin_small at 2131166357 the numbering jumps to 2131167101, and from
     * here every responsive_ui_ id climbs by one, ending at 2131167113.
     */
    public static final int responsive_ui_extend_hierarchy_parent_width = 2131167101;
    public static final int responsive_ui_gutter = 2131167102;
    public static final int responsive_ui_gutter_half = 2131167103;
    public static final int responsive_ui_gutter_half_negative = 2131167104;
    public static final int responsive_ui_gutter_negative = 2131167105;
    public static final int responsive_ui_margin_large = 2131167106;
    public static final int responsive_ui_margin_large_half = 2131167107;
    public static final int responsive_ui_margin_negative = 2131167108;
    public static final int responsive_ui_margin_negative_half = 2131167109;
    public static final int responsive_ui_margin_small = 2131167110;
    public static final int responsive_ui_margin_small_half = 2131167111;
    public static final int responsive_ui_margin_small_negative = 2131167112;
    public static final int responsive_ui_margin_small_negative_half = 2131167113;

    public R$dimen() {
    }
}
