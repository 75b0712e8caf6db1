/*
 * Lists the integer IDs of drawable resources for the search view's icons, cursor, clear and voice
 * buttons, and the toolbar menu backgrounds; each is a key for a drawable lookup, and values rise
 * with the field names.
 */
package com.support.toolbar;

public final class R$drawable {
    public static final int coui_search_clear_selector = 2131231445;
    public static final int coui_search_view_close_button_selector = 2131231446;
    public static final int coui_search_view_cursor = 2131231447;
    public static final int coui_search_view_icon = 2131231448;
    public static final int coui_search_view_voice_icon = 2131231449;
    public static final int coui_searchview_cancel_button_bg = 2131231450;
    public static final int coui_searchview_corner_rect_bg = 2131231451;
    public static final int coui_searchview_edit_background = 2131231452;
    public static final int coui_searchview_textfield_default = 2131231453;
    public static final int coui_searchview_textfield_disable = 2131231454;
    public static final int coui_searchview_voice = 2131231455;
    public static final int coui_searchview_voice_normal = 2131231456;
    public static final int coui_searchview_voice_pressed = 2131231457;
    /**
     * The toolbar menu backgrounds jump from 2131231457 to 2131231481, so the IDs here are not
     * contiguous and none may be computed from another.
     */
    public static final int coui_toolbar_menu_bg = 2131231481;
    public static final int coui_toolbar_text_menu_bg = 2131231486;
    public static final int ic_edit_text_delete_search_view = 2131231514;
    public static final int ic_search_clear_normal = 2131231532;
    public static final int ic_search_clear_pressed = 2131231533;
    public static final int search_linear_divider = 2131231616;
}
