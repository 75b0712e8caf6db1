package com.support.poplist;

public final class R {
    private R() {
    }

    /**
     * attr class
     */
    public static final class attr {
        public static final int couiAutoCompleteWindowBackground = 0x7f0401c4;
        /**
         * PopupWindow背景色
         */
        public static final int couiPopupWindowBackground = 0x7f0402e2;
        /**
         * PopupListWindow的文字normal颜色
         */
        public static final int couiPopupListWindowTextColorNormal = 0x7f0402e1;
        /**
         * PopupListWindow的文字disable颜色
         */
        public static final int couiPopupListWindowTextColorDisabled = 0x7f0402e0;
        /**
         * PopupListWindow的文字颜色
         */
        public static final int couiPopupListWindowTextColor = 0x7f0402df;
        public static final int supportPopupElevation = 0x7f040732;
        /**
         * @attr ref : R.styleable#RoundFrameLayout_couiClipType
         */
        public static final int couiClipType = 0x7f040202;
        /**
         * @attr ref : R.styleable#RoundFrameLayout_couiRoundCornerRadius
         */
        public static final int couiRoundCornerRadius = 0x7f0402f6;
        /**
         * @attr ref : R.styleable#RoundFrameLayout_couirfRoundCornerWeight
         */
        public static final int couirfRoundCornerWeight = 0x7f040385;
        /**
         * @attr ref : R.styleable#RoundFrameLayout_rfRadius
         */
        public static final int rfRadius = 0x7f040696;
    }

    public static final class drawable {

        /**
         * A background for the auto complete window
         */
        public static final int coui_auto_complete_popup_window_background = 0x7f08024c;

        public static final int coui_divider_popuplist = 0x7f080281;

        public static final int coui_free_bottom_alert_poplist_background = 0x7f080291;

        public static final int coui_menu_dropdown_panel = 0x7f0802af;

        public static final int coui_menu_ic_checkbox = 0x7f0802b0;

        public static final int coui_menu_ic_checkbox_selected = 0x7f0802b1;

        public static final int coui_popup_list_selector = 0x7f0802bf;

        public static final int coui_popup_window_background = 0x7f0802c0;

        public static final int coui_popup_window_bg = 0x7f0802c1;

    }

    /**
     * dimen class
     */
    public static final class dimen {
        public static final int coui_list_popupwindow_horizontal_off = 0x7f0702a7;
        public static final int coui_list_popupwindow_vertical_off = 0x7f0702a8;
        public static final int coui_popup_list_default_divider_margin_horizontal = 0x7f0702ff;
        public static final int coui_popup_list_default_divider_margin_start_with_icon = 0x7f070300;
        /**
         * 列表间隔线高
         */
        public static final int coui_popup_list_divider_height = 0x7f070301;
        public static final int coui_popup_list_fading_edge_length = 0x7f070302;
        /**
         * 列表首尾内边距
         */
        public static final int coui_popup_list_padding_vertical = 0x7f070305;

        /**
         * 分组间隔线高度
         */
        public static final int coui_popup_list_group_divider_height = 0x7f070303;
        /**
         * 操作图标首部DEFAULT边距
         */
        public static final int coui_popup_list_operateicon_margin_start = 0x7f070304;
        /**
         * 图标红点首边距
         */
        public static final int coui_popup_list_reddot_margin_start = 0x7f070306;
        /**
         * 箭头高
         */
        public static final int coui_popup_list_window_arrow_height = 0x7f070307;
        /**
         * 箭头宽
         */
        public static final int coui_popup_list_window_arrow_width = 0x7f070308;
        /**
         * 底部导航模块
         */
        public static final int coui_popup_list_window_bottom_navigation_bar_margin = 0x7f070309;
        public static final int coui_popup_list_window_checkbox_height = 0x7f07030a;
        public static final int coui_popup_list_window_checkbox_width = 0x7f07030b;
        public static final int coui_popup_list_window_content_min_width_with_checkbox = 0x7f07030c;
        public static final int coui_popup_list_window_content_radius = 0x7f07030d;
        public static final int coui_popup_list_window_default_vertical_gap_to_anchor = 0x7f07030e;
        public static final int coui_popup_list_window_fade_edge_length = 0x7f07030f;
        /**
         * 列表头部的最小高度
         */
        public static final int coui_popup_list_window_header_item_min_height = 0x7f070310;
        /**
         * 子菜单的水平偏移大小
         */
        public static final int coui_popup_list_window_horizontal_overlap_between_main_and_sub_menu = 0x7f070311;
        public static final int coui_popup_list_window_item_checkbox_margin_end = 0x7f070312;
        public static final int coui_popup_list_window_item_icon_extra_width = 0x7f070313;
        public static final int coui_popup_list_window_item_icon_margin_left = 0x7f070314;
        public static final int coui_popup_list_window_item_icon_margin_right = 0x7f070315;
        public static final int coui_popup_list_window_item_max_width = 0x7f070316;
        /**
         * 列表项的最小高度
         */
        public static final int coui_popup_list_window_item_min_height = 0x7f070317;
        /**
         * 列表项的上下内边距
         */
        public static final int coui_popup_list_window_item_padding_top_and_bottom = 0x7f070318;
        public static final int coui_popup_list_window_item_title_margin_left = 0x7f070319;
        public static final int coui_popup_list_window_item_title_margin_right = 0x7f07031a;
        public static final int coui_popup_list_window_item_title_margin_with_no_icon = 0x7f07031b;
        public static final int coui_popup_list_window_item_title_text_size = 0x7f07031c;
        /**
         * 超出屏幕时容器的收缩宽度
         */
        public static final int coui_popup_list_window_main_menu_shrink_width = 0x7f07031d;
        public static final int coui_popup_list_window_margin_bottom = 0x7f07031e;
        public static final int coui_popup_list_window_margin_bottom_new = 0x7f07031f;
        public static final int coui_popup_list_window_margin_horizontal = 0x7f070320;
        public static final int coui_popup_list_window_margin_top = 0x7f070321;
        /**
         * 容器的最大宽度
         */
        public static final int coui_popup_list_window_max_width = 0x7f070322;
        /**
         * 恢复容器与屏幕上方距离的最小距离
         */
        public static final int coui_popup_list_window_min_gap_to_top = 0x7f070323;
        /**
         * 压缩宽度模式下的最小宽度
         */
        public static final int coui_popup_list_window_min_width = 0x7f070324;
        /**
         * 允许纵向触边的最小窗口高度
         */
        public static final int coui_popup_list_window_min_window_height_to_apply_vertical_barrier = 0x7f070325;
        public static final int coui_popup_list_window_red_dot_margin_end = 0x7f070326;
        public static final int coui_popup_list_window_red_dot_margin_start = 0x7f070327;
        public static final int coui_popup_list_window_scrollbar_vertical_padding = 0x7f070328;
        public static final int coui_popup_list_window_top_status_bar_margin = 0x7f070329;
        public static final int coui_popup_list_window_vertical_overlap_between_main_and_sub_menu = 0x7f07032a;
        /**
         * 存在图标时最小的容器宽度
         */
        public static final int coui_popup_list_window_width_with_icon = 0x7f07032b;
        public static final int coui_poup_list_margin_type_navigation = 0x7f07032c;
        public static final int coui_poup_list_margin_type_toolbar = 0x7f07032d;
        public static final int coui_sub_action_menu_offset_top = 0x7f070402;
        public static final int coui_sub_action_menu_overlay_offset_x = 0x7f070403;
        public static final int coui_sub_action_menu_overlay_offset_y = 0x7f070404;
        public static final int coui_sub_action_menu_rtl_offset = 0x7f070405;

    }

    public static final class id {
        public static final int coui_popup_list_view = 0x7f0900d0;
        public static final int popup_list_window_header_item_title = 0x7f09022a;

        /**
         * 描述
         */
        public static final int popup_list_window_item_description = 0x7f09022b;
        /**
         * 列表项末尾信息的尾部与容器尾部的边距
         */
        public static final int popup_list_window_item_hint_end_gap = 0x7f09022c;
        /**
         * 列表项末尾信息容器
         */
        public static final int popup_list_window_item_hint_layout = 0x7f09022d;

        public static final int popup_list_window_item_icon = 0x7f09022e;
        /**
         * 多选状态的标识容器
         */
        public static final int popup_list_window_item_state_icon = 0x7f09022f;
        /**
         * 标题
         */
        public static final int popup_list_window_item_title = 0x7f090230;
        /**
         * 列表项标题的尾部与容器尾部的边距
         */
        public static final int popup_list_window_item_title_end_gap = 0x7f090231;
        public static final int coui_popup_wrapper = 0x7f0900d1;
        /**
         * 角丸专用（基于Outline）
         */
        public static final int outlineClip = 0x7f09020c;
        /**
         * 角丸专用（基于Canvas）
         */
        public static final int canvasClip = 0x7f090094;

        public static final int selected = 0x7f090283;

    }

    public static final class anim {
        public static final int android_decelerate_quint = 0x7f01000e;
        public static final int android_grow_fade_in = 0x7f01000f;
        public static final int android_shrink_fade_out = 0x7f010010;
        public static final int coui_curve_opacity_inout = 0x7f01002c;
        public static final int coui_decelerate_cubic = 0x7f01002d;
        public static final int coui_grow_fade_in_from_bottom = 0x7f010034;
        public static final int coui_popup_list_enter = 0x7f01003d;
        public static final int coui_popup_list_exit = 0x7f01003e;
        public static final int coui_shrink_fade_out_from_bottom = 0x7f010044;

    }

    public static final class integer {

        public static final int coui_animation_time_flashing = 0x7f0a000c;
        public static final int coui_animation_time_loop = 0x7f0a000d;
        public static final int coui_animation_time_moment = 0x7f0a000e;
        public static final int coui_animation_time_move = 0x7f0a000f;
        public static final int coui_animation_time_move_fast = 0x7f0a0010;
        public static final int coui_animation_time_move_slow = 0x7f0a0011;
        public static final int coui_animation_time_move_veryfast = 0x7f0a0012;
        public static final int coui_animation_time_move_veryslow = 0x7f0a0013;

        public static final int support_abc_config_activityDefaultDur = 0x7f0a0073;
        public static final int support_abc_config_activityShortDur = 0x7f0a0074;
        public static final int support_menu_click_select_time = 0x7f0a0075;
    }

    /**
     * layout class
     */
    public static final class layout {

        /**
         * 列表容器
         */
        public static final int coui_popup_list_window_layout = 0x7f0c0059;
        /**
         * 列表容器
         */
        public static final int coui_popup_list_window_layout_compat = 0x7f0c005a;
        /**
         * 列表容器
         */
        public static final int coui_popup_list_window_layout_with_divider = 0x7f0c005b;
        /**
         * 列表项布局
         */
        public static final int coui_popup_list_window_item = 0x7f0c0058;
        /**
         * 列表头部项布局
         */
        public static final int coui_popup_list_window_header_item = 0x7f0c0057;

    }

    public static final class style {

        /**
         * 默认的浮窗列表动画
         */
        public static final int Animation_COUI_PopupListWindow = 0x7f120027;
        /**
         * main menu 向下打开
         */
        public static final int Animation_COUI_DropDownDown = 2131886117;
        /**
         * main menu 向上打开
         */
        public static final int Animation_COUI_DropDownUp = 2131886118;
        public static final int Animation_COUI_PopupWindow = 2131886120;

        public static final int Widget_AppCompatSupport_ListPopupWindow = 2131887292;

        /**
         * The style resource for the popup list window
         */
        public static final int Widget_COUI_ListPopupWindow = 0x7f12051d;

        public static final int Widget_COUI_PopupMenu = 0x7f120526;

        public static final int Widget_COUI_PopupWindow = 0x7f120527;

    }

    public static final class styleable {
        /**
         * Attributes that can be assigned to a PopupWindowCompat.
         */
        public static final int[] PopupWindowCompat = new int[]{
                0x010102c9, // android:popupAnimationStyle
                0x7f040732, // supportPopupElevation
        };

        /**
         * <p>此索引包括 {@link #PopupWindowCompat_android_popupAnimationStyle} 属性
         *
         * @attr android:popupAnimationStyle
         * @see #PopupWindowCompat
         */
        public static final int PopupWindowCompat_android_popupAnimationStyle = 0;

        /**
         * <p>此索引包括 {@link #PopupWindowCompat_supportPopupElevation} 属性
         *
         * @attr supportPopupElevation
         * @see #PopupWindowCompat
         */
        public static final int PopupWindowCompat_supportPopupElevation = 1;

        /**
         * Attributes that can be assigned to a RoundFrameLayout.
         */
        public static final int[] RoundFrameLayout = new int[]{
                0x7f040202, // couiClipType
                0x7f0402f6, // couiRoundCornerRadius
                0x7f040385, // couirfRoundCornerWeight
                0x7f040696, // rfRadius
        };

        /**
         * <p>此索引包括 {@link #RoundFrameLayout_couiClipType} 属性
         *
         * @attr ref : R.attr#couiClipType
         * @see #RoundFrameLayout
         */
        public static final int RoundFrameLayout_couiClipType = 0;

        /**
         * <p>此索引包括 {@link #RoundFrameLayout_couiRoundCornerRadius} 属性
         *
         * @attr ref : R.attr#couiRoundCornerRadius
         * @see #RoundFrameLayout
         */
        public static final int RoundFrameLayout_couiRoundCornerRadius = 1;

        /**
         * <p>此索引包括 {@link #RoundFrameLayout_couirfRoundCornerWeight} 属性
         *
         * @attr ref : R.attr#couirfRoundCornerWeight
         * @see #RoundFrameLayout
         */
        public static final int RoundFrameLayout_couirfRoundCornerWeight = 2;

        /**
         * <p>此索引包括 {@link #RoundFrameLayout_rfRadius} 属性
         *
         * @attr ref : R.attr#rfRadius
         * @see #RoundFrameLayout
         */
        public static final int RoundFrameLayout_rfRadius = 3;

    }

    public static final class color {
        /**
         * 按压颜色，正常
         */
        public static final int coui_popup_list_selector_color_normal = 0x7f0604ae;
        /**
         * 按压颜色，按压
         */
        public static final int coui_popup_list_selector_color_pressed = 0x7f0604af;
        /**
         * 按压颜色，禁用
         */
        public static final int coui_popup_list_selector_color_disable = 0x7f0604ad;
        /**
         * 按压颜色，深色
         */
        public static final int coui_popup_list_selector_color_pressed_dark = 0x7f0604b0;
        /**
         * 按压颜色，浅色
         */
        public static final int coui_popup_list_selector_color_pressed_light = 0x7f0604b1;
        /**
         * 分组间隔线颜色
         */
        public static final int coui_popup_list_group_divider_color = 0x7f0604a9;

        /**
         * 列表背景色
         */
        public static final int coui_popup_list_background_color = 0x7f0604a6;
        public static final int coui_popup_list_selected_text_color = 0x7f0604ac;
        public static final int coui_popup_list_window_item_status_icon_tint_selector = 0x7f0604b2;
        public static final int coui_popup_list_window_item_tint_selector = 0x7f0604b3;
        public static final int coui_popup_outline_spot_shadow_color = 0x7f0604bd;
        public static final int coui_popup_outline_spot_shadow_color_touch_search = 0x7f0604be;
        /**
         * 文字按压色
         */
        public static final int coui_popup_list_window_text_pressed_color = 0x7f0604bc;
        public static final int coui_popup_list_window_text_color_normal = 0x7f0604b8;
        public static final int coui_popup_list_window_text_color_normal_dark = 0x7f0604b9;
        public static final int coui_popup_list_window_text_color_normal_light = 0x7f0604ba;
        public static final int coui_popup_list_window_text_color_disabled = 0x7f0604b4;
        public static final int coui_popup_list_window_text_color_disabled_dark = 0x7f0604b5;
        public static final int coui_popup_list_window_text_color_disabled_light = 0x7f0604b6;
        public static final int coui_popup_list_window_text_color_light = 0x7f0604b7;
        public static final int coui_popup_list_window_text_color_selector = 0x7f0604bb;

    }

}
