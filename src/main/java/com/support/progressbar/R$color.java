/*
 * Lists integer ids of the color resources used by the progress and loading widgets in this
 * package; a widget passes one of these to the platform's resource lookup to get the actual color
 * at run time.
 */
package com.support.progressbar;

/**
 * Final, with only static compile-time constants, so callers hold the number itself and see a
 * changed id only after they are rebuilt.
 */
public final class R$color {
    public static final int couiLoadingViewMediumColor = 2131099933;
    public static final int coui_circular_progress_shadow_color = 2131100322;
    public static final int coui_circular_progressbar_default_track_primary_tint = 2131100323;
    public static final int coui_circular_progressbar_default_track_secondary_tint = 2131100324;
    public static final int coui_install_load_progress_circle_color_pause = 2131100799;
    public static final int coui_install_load_progress_circle_color_reload = 2131100800;
    public static final int coui_install_load_progress_text_color_in_progress = 2131100801;
    public static final int coui_loading_view_backgroud_circle__default_color = 2131100821;
    public static final int coui_loading_view_default_color = 2131100822;
    /**
     * None of these ids appears in an R$styleable array, so a color here is fetched by passing its
     * id straight to the resource lookup rather than through an attribute array.
     */
    public static final int coui_progressbar_background_color_disabled = 2131100883;
    public static final int coui_progressbar_background_color_normal = 2131100884;
    public static final int coui_progressbar_background_dark_color_disabled = 2131100885;
    public static final int coui_progressbar_background_dark_color_normal = 2131100886;
    public static final int coui_progressbar_background_light_color_disabled = 2131100887;
    public static final int coui_progressbar_background_light_color_normal = 2131100888;
    public static final int coui_progressbar_background_selector = 2131100889;
    public static final int coui_progressbar_color_disabled = 2131100890;
    public static final int coui_progressbar_dark_color_disabled = 2131100891;
    public static final int coui_progressbar_light_color_disabled = 2131100892;
    public static final int coui_progressbar_progress_color_disabled = 2131100893;
    public static final int coui_progressbar_progress_dark_color_disabled = 2131100894;
    public static final int coui_progressbar_progress_light_color_disabled = 2131100895;
    public static final int coui_progressbar_progress_selector = 2131100896;
    public static final int coui_tint_selector = 2131100960;
    public static final int coui_upload_or_download_paintcolor = 2131100964;
}
