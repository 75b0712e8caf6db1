/*
 * Holds integer ids of string resources used by the install progress, loading and lottie loading
 * widgets of this package; each becomes text only when passed to a lookup such as getString, so
 * the shown text is not in this class.
 */
package com.support.progressbar;

public final class R$string {
    public static final int coui_install_load_progress_apostrophe = 2131820641;
    public static final int coui_install_download_progress_textview = 2131820640;
    public static final int coui_loading_view_access_string = 2131820645;
    public static final int coui_lottie_loading_large_dark_json = 2131820647;
    public static final int coui_lottie_loading_large_json = 2131820648;
    public static final int coui_lottie_loading_large_light_json = 2131820649;
    public static final int coui_lottie_loading_small_dark_json = 2131820650;
    public static final int coui_lottie_loading_small_json = 2131820651;
    public static final int coui_lottie_loading_small_light_json = 2131820652;
}
