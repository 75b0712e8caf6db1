/*
 * Three style resource IDs, usable as the defStyleRes argument of obtainStyledAttributes.
 */
package com.support.reddot;

public final class R$style {
    public static final int Widget_COUI_COUIHintRedDot = 2131887338;
    public static final int Widget_COUI_COUIHintRedDot_Small = 2131887339;
    public static final int Widget_COUI_COUIHintRedDot_Stroke = 2131887340;
}
