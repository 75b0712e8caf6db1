/*
 * Gives integer ids for the size resources that the circular, loading, install-download and
 * upload/download widgets in this package measure and draw with. A widget looks one up through the
 * platform's resources at run time, for example with getDimensionPixelSize, so the pixel value
 * depends on the device and its resources rather than on anything here. The numbers are
 * compile-time constants, so code that uses them holds its own copy and sees a changed id only
 * after it is rebuilt.
 */
package com.support.progressbar;

/**
 * Final and made only of static fields; no code runs in this class, so reading a field does no
 * work beyond taking the number.
 */
public final class R$dimen {
    /**
     * None of the ids in this class appears in an R$styleable array, so they are read directly
     * from resources rather than through an attribute array. That lets one serve as a fixed size
     * or as the fall-back value given to a TypedArray getter.
     */
    public static final int coui_circle_loading_large_strokewidth = 2131165506;
    public static final int coui_circle_loading_medium_strokewidth = 2131165507;
    public static final int coui_circle_loading_strokewidth = 2131165508;
    /**
     * The coui_circular_progress entries down to shadow_y_bias form one consecutive run of ids, as
     * do the install, loading and lottie groups below. Gaps between the groups mean ids are not
     * packed across the class, so no id can be worked out from another by arithmetic.
     */
    public static final int coui_circular_progress_default_length = 2131165509;
    public static final int coui_circular_progress_default_padding = 2131165510;
    public static final int coui_circular_progress_error_diameter = 2131165511;
    public static final int coui_circular_progress_error_icon_circle_bias = 2131165512;
    public static final int coui_circular_progress_error_icon_circle_radius = 2131165513;
    public static final int coui_circular_progress_error_icon_rect_bias = 2131165514;
    public static final int coui_circular_progress_error_icon_rect_height = 2131165515;
    public static final int coui_circular_progress_error_icon_rect_width = 2131165516;
    public static final int coui_circular_progress_error_stroke_width = 2131165517;
    public static final int coui_circular_progress_large_length = 2131165518;
    public static final int coui_circular_progress_large_stroke_width = 2131165519;
    public static final int coui_circular_progress_medium_length = 2131165520;
    public static final int coui_circular_progress_medium_stroke_width = 2131165521;
    public static final int coui_circular_progress_pause_icon_rect_gap = 2131165522;
    public static final int coui_circular_progress_pause_icon_rect_height = 2131165523;
    public static final int coui_circular_progress_pause_icon_rect_radius = 2131165524;
    public static final int coui_circular_progress_pause_icon_rect_width = 2131165525;
    public static final int coui_circular_progress_shadow_radius = 2131165526;
    public static final int coui_circular_progress_shadow_x_bias = 2131165527;
    public static final int coui_circular_progress_shadow_y_bias = 2131165528;
    /**
     * The install-download sizes come in plain, large, small and in_foreign_language variants of
     * the same measure; each is its own resource, so a widget must ask for the variant it wants by
     * its id.
     */
    public static final int coui_install_download_progress_circle_height = 2131165830;
    public static final int coui_install_download_progress_circle_round_border_radius = 2131165831;
    public static final int coui_install_download_progress_circle_width = 2131165832;
    public static final int coui_install_download_progress_default_circle_radius = 2131165833;
    public static final int coui_install_download_progress_height = 2131165834;
    public static final int coui_install_download_progress_height_large = 2131165835;
    public static final int coui_install_download_progress_round_border_radius = 2131165836;
    public static final int coui_install_download_progress_round_border_radius_offset = 2131165837;
    public static final int coui_install_download_progress_round_border_radius_small = 2131165838;
    public static final int coui_install_download_progress_textsize = 2131165839;
    public static final int coui_install_download_progress_textsize_large = 2131165840;
    public static final int coui_install_download_progress_width = 2131165841;
    public static final int coui_install_download_progress_width_in_foreign_language = 2131165842;
    public static final int coui_install_download_progress_width_large = 2131165843;
    /**
     * coui_loading_* and coui_loading_view_* are separate sets of ids even where names differ only
     * by the word view, for example coui_loading_large_height 2131165881 against
     * coui_loading_view_large_height 2131165896.
     */
    public static final int coui_loading_large_height = 2131165881;
    public static final int coui_loading_large_width = 2131165882;
    public static final int coui_loading_max_large_height = 2131165883;
    public static final int coui_loading_max_large_width = 2131165884;
    public static final int coui_loading_menu_icon_margin_horizontal = 2131165885;
    public static final int coui_loading_small_height = 2131165886;
    public static final int coui_loading_small_width = 2131165887;
    public static final int coui_loading_small_width_in_menu = 2131165888;
    public static final int coui_loading_textview_bottom_margin = 2131165889;
    public static final int coui_loading_textview_left_margin = 2131165890;
    public static final int coui_loading_textview_top_margin = 2131165891;
    public static final int coui_loading_textview_top_margin_small = 2131165892;
    public static final int coui_loading_view_default_height = 2131165893;
    public static final int coui_loading_view_default_length = 2131165894;
    public static final int coui_loading_view_default_width = 2131165895;
    public static final int coui_loading_view_large_height = 2131165896;
    public static final int coui_loading_view_large_width = 2131165897;
    public static final int coui_loading_view_medium_height = 2131165898;
    public static final int coui_loading_view_medium_width = 2131165899;
    public static final int coui_loading_view_refresh_height = 2131165900;
    public static final int coui_loading_view_refresh_width = 2131165901;
    public static final int coui_lottie_loading_view_large_height = 2131165902;
    public static final int coui_lottie_loading_view_large_width = 2131165903;
    public static final int coui_lottie_loading_view_small_height = 2131165904;
    public static final int coui_lottie_loading_view_small_width = 2131165905;
    public static final int coui_upload_or_download_strokewidth = 2131166268;
}
