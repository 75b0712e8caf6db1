/*
 * Holds integer ID constants for attributes, and R$styleable builds its lookup arrays from them,
 * so a value here fixes what those arrays contain. Values rise in the same order as the names
 * sorted by character code, so the uppercase names such as COUICardLockScreenPwdInputStyleEdit
 * come first and listIsTiny comes last.
 */
package com.support.input;

public final class R$attr {
    public static final int COUICardLockScreenPwdInputStyleEdit = 2130968576;
    public static final int COUICardLockScreenPwdInputStyleEditDesktop = 2130968577;
    public static final int couiBtnEyeColorNormal = 2130969039;
    public static final int couiBtnEyeSlashColorLeftTop = 2130969040;
    public static final int couiCardMultiInputEditTextStyle = 2130969057;
    public static final int couiCardSingleInputEditTextStyle = 2130969059;
    public static final int couiCodeInputCount = 2130969091;
    public static final int couiEditLineColor = 2130969200;
    public static final int couiEditTextWarningBackground = 2130969211;
    public static final int couiEnableError = 2130969214;
    public static final int couiEnableInputCount = 2130969215;
    public static final int couiEnablePassword = 2130969216;
    public static final int couiEnableSecurityInput = 2130969217;
    public static final int couiHint = 2130969231;
    public static final int couiInputCustomFormat = 2130969250;
    public static final int couiInputListHorizontalMargin = 2130969251;
    public static final int couiInputMaxCount = 2130969252;
    /**
     * couiInputMinCount and couiIsScenesMode are used only in
     * R$styleable.COUILockScreenPwdInputLayout, and couiCodeInputCount and couiEnableSecurityInput
     * together make up R$styleable.COUICodeInputView.
     */
    public static final int couiInputMinCount = 2130969253;
    public static final int couiInputPreferenceEditTextStyle = 2130969254;
    public static final int couiInputRadius = 2130969256;
    public static final int couiInputType = 2130969257;
    public static final int couiIsScenesMode = 2130969271;
    public static final int couiPasswordType = 2130969310;
    public static final int couiTitle = 2130969455;
    public static final int listIsTiny = 2130969973;
}
