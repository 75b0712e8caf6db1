/*
 * Integer IDs of dimension resources for a fast scroller. Code passes one of them to a Resources
 * call such as getDimensionPixelSize or getDimension to get a size for the current display. The
 * class holds only these constants and does nothing else. Each field is a static final int set
 * from a literal, so Java treats it as a compile-time constant and copies the number into every
 * class that reads it. A class built against an old value keeps that value until it is rebuilt.
 */
package com.support.recyclerview;

public final class R$dimen {
    /**
     * Offsets and shadow paddings for the bar and thumb. Each ID names its own resource, so
     * changing the value behind one ID leaves the others as they were.
     */
    public static final int coui_fast_scroller_bar_background_scale_x_offset = 2131165678;
    public static final int coui_fast_scroller_bar_thumb_shadow_padding_x = 2131165679;
    public static final int coui_fast_scroller_bar_thumb_shadow_padding_y = 2131165680;
    public static final int coui_fast_scroller_bar_thumb_translate_x = 2131165681;
    public static final int coui_fast_scroller_bar_thumb_translate_y = 2131165682;
    public static final int coui_fast_scroller_default_height = 2131165683;
    public static final int coui_fast_scroller_default_vertical_margin_end = 2131165684;
    public static final int coui_fast_scroller_default_width = 2131165685;
    public static final int coui_fast_scroller_margin = 2131165686;
    /**
     * Size limits, paddings and text size for the message shown beside the scroller. The minimum
     * and maximum entries are separate resources, and nothing here keeps the minimum below the
     * maximum.
     */
    public static final int coui_fast_scroller_max_message_width = 2131165687;
    public static final int coui_fast_scroller_message_background_center_y = 2131165688;
    public static final int coui_fast_scroller_message_background_internal_padding = 2131165689;
    public static final int coui_fast_scroller_message_background_top_offset = 2131165690;
    public static final int coui_fast_scroller_message_margin_end = 2131165691;
    public static final int coui_fast_scroller_message_minimum_height = 2131165692;
    public static final int coui_fast_scroller_message_minimum_width = 2131165693;
    public static final int coui_fast_scroller_message_shadow_padding_end = 2131165694;
    public static final int coui_fast_scroller_message_shadow_padding_top = 2131165695;
    public static final int coui_fast_scroller_message_text_padding = 2131165696;
    public static final int coui_fast_scroller_message_text_shadow_padding_top = 2131165697;
    public static final int coui_fast_scroller_message_text_size = 2131165698;
    public static final int coui_fast_scroller_minimum_range = 2131165699;
    public static final int coui_fast_scroller_scale_end_height = 2131165700;
    public static final int coui_fast_scroller_scale_end_width = 2131165701;
    public static final int coui_fast_scroller_scale_shadow_padding_end = 2131165702;
    public static final int coui_fast_scroller_scale_shadow_padding_top = 2131165703;
    public static final int coui_fast_scroller_thumb_bottom_margin = 2131165704;
    public static final int coui_fast_scroller_thumb_top_margin = 2131165705;
    public static final int coui_fast_scroller_union_clip_rect_top = 2131165706;
    public static final int coui_fast_scroller_union_height = 2131165707;
    public static final int coui_fast_scroller_union_width = 2131165708;
}
