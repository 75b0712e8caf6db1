/*
 * Integer view IDs for bottom sheet and panel layouts, such as the coordinator, containers,
 * toolbar, drag handle and areas outside the panel.
 */
package com.support.panel;

public final class R$id {
    public static final int bottom_bar = 2131296381;
    public static final int bottom_sheet_dialog = 2131296383;
    public static final int bottom_sheet_toolbar = 2131296384;
    public static final int container = 2131296443;
    public static final int coordinator = 2131296448;
    /**
     * The two dialog button divider IDs differ only by suffix and are distinct IDs.
     */
    public static final int coui_dialog_button_divider_1 = 2131296453;
    public static final int coui_dialog_button_divider_2 = 2131296454;
    public static final int coui_draggable_vertical_linear_layout = 2131296455;
    public static final int coui_panel_content_layout = 2131296463;
    public static final int divider_line = 2131296518;
    public static final int drag_img = 2131296527;
    public static final int drag_layout = 2131296528;
    /**
     * first_panel_container, container, panel_container, panel_content and panel_content_wrapper
     * are all distinct IDs, so a lookup by one never matches a view tagged with another.
     */
    public static final int first_panel_container = 2131296561;
    public static final int panel_container = 2131296785;
    public static final int panel_content = 2131296786;
    public static final int panel_content_wrapper = 2131296787;
    public static final int panel_drag_bar = 2131296788;
    /**
     * panel_outside and touch_outside are separate IDs.
     */
    public static final int panel_outside = 2131296789;
    public static final int select_dialog_listview = 2131296897;
    public static final int title_view_container = 2131297024;
    public static final int toolbar = 2131297026;
    public static final int touch_outside = 2131297031;
    public static final int tv_drag_press_bg = 2131297043;
}
