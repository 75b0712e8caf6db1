/*
 * Integer resource IDs for panel backgrounds with and without shadow, a nine-patch shadow
 * background, the drag view and a press shadow background.
 */
package com.support.panel;

public final class R$drawable {
    public static final int coui_default_panel_bg_without_shadow = 2131231357;
    public static final int coui_panel_bg_with_shadow = 2131231412;
    public static final int coui_panel_bg_without_shadow = 2131231413;
    public static final int coui_panel_drag_view = 2131231414;
    public static final int coui_panel_nine_patch_bg_with_shadow = 2131231417;
    public static final int coui_pannel_press_shadow_bg = 2131231418;
}
