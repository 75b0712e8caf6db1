/*
 * Lists integer ID constants for styles in rising character-code order, so names starting with
 * COUI come first, then Widget_COUI_*, then couiInputTextAppearance with the highest value.
 */
package com.support.input;

public final class R$style {
    public static final int COUICardSingleInputViewStyle = 2131886478;
    public static final int COUIInputTitleStyle = 2131886492;
    public static final int COUIInputViewStyle = 2131886493;
    public static final int COUIMultiInputViewStyle = 2131886496;
    public static final int Widget_COUI_EditText_SearchBarStyle = 2131887379;
    public static final int Widget_COUI_EditText_SearchBarStyle_HintText = 2131887380;
    public static final int Widget_COUI_Input = 2131887384;
    public static final int Widget_COUI_InputPreference = 2131887385;
    /**
     * Each Widget_COUI_* style with a _Desktop or _HintText suffix has its own ID right after its
     * base, such as 2131887395 after 2131887394.
     */
    public static final int Widget_COUI_LockScreeenPwdInputEdit = 2131887394;
    public static final int Widget_COUI_LockScreeenPwdInputEdit_Desktop = 2131887395;
    public static final int Widget_COUI_MultiInput = 2131887396;
    public static final int Widget_COUI_SingleInput = 2131887408;
    public static final int couiInputTextAppearance = 2131887738;
}
