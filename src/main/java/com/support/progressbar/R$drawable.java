/*
 * Holds integer ids of the image resources for the install-load circle states, the indeterminate
 * horizontal bar and the rating-bar stars used by this package's widgets; each is passed to the
 * platform's drawable lookup at run time.
 */
package com.support.progressbar;

public final class R$drawable {
    public static final int coui_install_load_progress_circle_load = 2131231396;
    public static final int coui_install_load_progress_circle_pause = 2131231397;
    public static final int coui_install_load_progress_circle_reload = 2131231398;
    /**
     * These four are distinct resources with separate ids; the numbering in three of the names
     * does not relate to their values.
     */
    public static final int coui_progress_indeterminate_horizontal = 2131231428;
    public static final int coui_progressbar_indeterminate1 = 2131231429;
    public static final int coui_progressbar_indeterminate2 = 2131231430;
    public static final int coui_progressbar_indeterminate3 = 2131231431;
    public static final int coui_rate_star_big_half = 2131231432;
    public static final int coui_rate_star_big_off = 2131231433;
    public static final int coui_rate_star_big_on = 2131231434;
    public static final int coui_rate_star_small_half = 2131231435;
    public static final int coui_rate_star_small_off = 2131231436;
    public static final int coui_rate_star_small_on = 2131231437;
    public static final int coui_ratingbar_drawable_big = 2131231438;
    public static final int coui_ratingbar_drawable_small = 2131231439;
}
