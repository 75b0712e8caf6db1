/*
 * Lists the integer IDs that this library's layouts assign to views; each is a key matched against
 * a view's own ID when searching the view tree, and values rise with name order.
 */
package com.support.toolbar;

public final class R$id {
    /**
     * The three animated_ IDs have consecutive values, 2131296347 to 2131296349. A lookup with any
     * of them finds a view only in a tree whose layout assigns that ID; otherwise the standard
     * view lookup returns null.
     */
    public static final int animated_cancel_button = 2131296347;
    public static final int animated_search_icon = 2131296348;
    public static final int animated_search_view = 2131296349;
    public static final int bottom = 2131296379;
    public static final int button_divider = 2131296396;
    public static final int center_vertical = 2131296412;
    public static final int collapsable = 2131296437;
    public static final int coui_appbar_subtitle_content = 2131296451;
    public static final int coui_hint_text_view_first = 2131296458;
    public static final int coui_hint_text_view_then = 2131296459;
    public static final int coui_search_view_wrapper = 2131296469;
    public static final int coui_toolbar_back_view = 2131296476;
    public static final int coui_toolbar_more_view = 2131296477;
    public static final int divider_line = 2131296518;
    public static final int fixedCollapsed = 2131296568;
    public static final int fixedExpanded = 2131296569;
    public static final int head = 2131296587;
    public static final int search_animation_layout = 2131296881;
    public static final int search_badge = 2131296882;
    /**
     * The search_ IDs run from 2131296881 to 2131296893, but search_badge is 2131296882 and
     * search_button is 2131296884, skipping 2131296883, so names that look adjacent do not
     * guarantee adjacent values.
     */
    public static final int search_button = 2131296884;
    public static final int search_close_btn = 2131296885;
    public static final int search_edit_frame = 2131296886;
    public static final int search_go_btn = 2131296887;
    public static final int search_mag_icon = 2131296888;
    public static final int search_main_icon_btn = 2131296889;
    public static final int search_plate = 2131296890;
    public static final int search_src_text = 2131296891;
    public static final int search_sub_icon_btn = 2131296892;
    public static final int search_voice_btn = 2131296893;
    public static final int secondary = 2131296894;
    public static final int submit_area = 2131296969;
    public static final int top = 2131297027;
    public static final int typeInstantSearch = 2131297062;
    public static final int typeNonInstantSearch = 2131297063;
}
