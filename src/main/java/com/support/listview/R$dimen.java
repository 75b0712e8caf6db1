/*
 * Integer resource IDs for list and list-item dimensions: paddings, divider margins, item height
 * and scroll-choice offsets. Each value is a handle resolved through Android resources, not a size
 * in pixels.
 */
package com.support.listview;

public final class R$dimen {
    public static final int coui_list_item_divider_left_margin = 2131165857;
    public static final int coui_list_item_divider_right_margin = 2131165858;
    public static final int coui_list_item_left_padding = 2131165859;
    public static final int coui_list_item_normal_height = 2131165860;
    public static final int coui_list_item_right_padding = 2131165862;
    public static final int coui_list_to_ex_bottom_padding = 2131165866;
    public static final int coui_list_to_ex_top_padding = 2131165867;
    public static final int coui_listview_scrollchoice_left_offset = 2131165869;
    public static final int coui_listview_scrollchoice_right_offset = 2131165870;
}
