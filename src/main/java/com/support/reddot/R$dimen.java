/*
 * Integer IDs of dimension resources for dots, hint badges, ellipses and tags, resolved through
 * Resources calls such as getDimensionPixelSize or getDimension. Many come as a plain, a _small
 * and a _large variant. These are separate resources, so calling code has to pick the ID for the
 * size it wants. The class only maps names to IDs and has no behavior.
 */
package com.support.reddot;

public final class R$dimen {
    public static final int coui_corner_radius = 2131165624;
    public static final int coui_corner_radius_small = 2131165625;
    public static final int coui_default_tag_textsize = 2131165626;
    /**
     * The three dot diameters are distinct resources. Nothing here requires the small value to be
     * below the plain value or the plain value below the large one.
     */
    public static final int coui_dot_diameter = 2131165660;
    public static final int coui_dot_diameter_large = 2131165661;
    public static final int coui_dot_diameter_small = 2131165662;
    public static final int coui_dot_horizontal_offset = 2131165663;
    public static final int coui_dot_stroke_width = 2131165664;
    public static final int coui_dot_vertical_offset_number_red = 2131165665;
    public static final int coui_dot_vertical_offset_only_red = 2131165666;
    public static final int coui_ellipsis_diameter = 2131165674;
    public static final int coui_ellipsis_diameter_small = 2131165675;
    public static final int coui_height = 2131165756;
    public static final int coui_height_large = 2131165757;
    public static final int coui_height_small = 2131165758;
    public static final int coui_hint_red_dot_ellipsis_spacing = 2131165759;
    public static final int coui_hint_red_dot_large_icon_size = 2131165760;
    /**
     * The top-end margin entries come in small, medium and large forms, each with a circle or a
     * rectangle version. Each pair has its own ID, so changing the value for one pair leaves the
     * others unchanged.
     */
    public static final int coui_hint_red_dot_large_icon_topend_margin_circle = 2131165761;
    public static final int coui_hint_red_dot_large_icon_topend_margin_rectangle = 2131165762;
    public static final int coui_hint_red_dot_large_number_topend_margin_rectangle = 2131165763;
    public static final int coui_hint_red_dot_large_reddot_size = 2131165764;
    public static final int coui_hint_red_dot_large_text_size = 2131165765;
    public static final int coui_hint_red_dot_medialarge_reddot_topend_margin = 2131165766;
    public static final int coui_hint_red_dot_medium_icon_size = 2131165767;
    public static final int coui_hint_red_dot_medium_icon_topend_margin_circle = 2131165768;
    public static final int coui_hint_red_dot_medium_icon_topend_margin_rectangle = 2131165769;
    public static final int coui_hint_red_dot_medium_number_topend_margin_rectangle = 2131165770;
    public static final int coui_hint_red_dot_medium_reddot_size = 2131165771;
    /**
     * This extra diameter is its own resource. Code that needs the stroked dot size has to add it
     * to a base diameter itself; nothing here does the sum.
     */
    public static final int coui_hint_red_dot_mode_stroke_extra_diameter = 2131165772;
    public static final int coui_hint_red_dot_navi_small_width = 2131165773;
    public static final int coui_hint_red_dot_rect_radius = 2131165774;
    public static final int coui_hint_red_dot_small_icon_topend_margin_circle = 2131165775;
    public static final int coui_hint_red_dot_small_icon_topend_margin_rectangle = 2131165776;
    public static final int coui_hint_red_dot_small_number_topend_margin_rectangle = 2131165777;
    public static final int coui_hint_red_dot_small_reddot_size = 2131165778;
    public static final int coui_hint_red_dot_small_reddot_topend_margin = 2131165779;
    public static final int coui_hint_red_dot_small_text_size = 2131165780;
    /**
     * Two hint text sizes, plain and small, read as dimensions. A caller that passes the value to
     * TextView.setTextSize has to match the unit it asks for.
     */
    public static final int coui_hint_text_size = 2131165781;
    public static final int coui_hint_text_size_small = 2131165782;
    public static final int coui_large_width = 2131165844;
    public static final int coui_large_width_small = 2131165845;
    public static final int coui_medium_width = 2131165914;
    public static final int coui_medium_width_small = 2131165915;
    public static final int coui_small_width = 2131166180;
    public static final int coui_small_width_small = 2131166181;
    public static final int coui_switch_preference_dot_margin_start = 2131166215;
}
