/*
 * Lists the IDs of string resources used for search and toolbar labels and accessibility
 * descriptions. Each is a lookup key, so the text users see comes from resolving it against the
 * current configuration, not from this int.
 */
package com.support.toolbar;

public final class R$string {
    public static final int coui_search_clear_button_description = 2131820656;
    public static final int coui_search_edit_box_description = 2131820657;
    public static final int coui_search_share_button_description = 2131820658;
    public static final int coui_search_view_cancel = 2131820659;
    public static final int coui_search_view_text = 2131820660;
    public static final int coui_voice_input_description = 2131820667;
    public static final int support_abc_searchview_description_clear = 2131820878;
    public static final int support_abc_searchview_description_search = 2131820879;
    public static final int support_abc_searchview_description_submit = 2131820880;
    public static final int support_abc_searchview_description_voice = 2131820881;
    public static final int support_abc_toolbar_collapse_description = 2131820882;
    /**
     * The toolbar_ strings run consecutively from 2131820909 to 2131820913, after a jump from
     * 2131820882.
     */
    public static final int toolbar_cancel = 2131820909;
    public static final int toolbar_close = 2131820910;
    public static final int toolbar_deselect_all = 2131820911;
    public static final int toolbar_done = 2131820912;
    public static final int toolbar_select_all = 2131820913;
}
