/*
 * Pairs attribute id arrays with index constants, so a value read from the styled attributes is
 * fetched by slot number. Each index constant must equal the position of its id in the array.
 */
package com.support.statement;

public final class R$styleable {
    /**
     * Slot 0 holds 16842994, which is not among this package's R$attr ids. The entries after it
     * rise in order, so index 1 for appStatement picks 2130968667, the R$attr appStatement id.
     */
    public static final int COUIFullPageStatement_android_layout = 0;
    public static final int COUIFullPageStatement_appStatement = 1;
    public static final int COUIFullPageStatement_bottomButtonText = 2;
    public static final int COUIFullPageStatement_couiFullPageStatementDividerColor = 3;
    public static final int COUIFullPageStatement_couiFullPageStatementPrivacyIcon = 4;
    /**
     * Index 5 goes to couiFullPageStatementTextButtonColor because couiFullPageStatementStyle,
     * 2130969222, has no slot in the array.
     */
    public static final int COUIFullPageStatement_couiFullPageStatementTextButtonColor = 5;
    public static final int COUIFullPageStatement_couiFullPageStatementTextColor = 6;
    public static final int COUIFullPageStatement_couiFullPageStatementTitleText = 7;
    public static final int COUIFullPageStatement_exitButtonText = 8;
    /**
     * COUIComponentMaxHeightScrollView has no entries, so there are no index constants for it.
     */
    public static final int[] COUIComponentMaxHeightScrollView = new int[]{};
    public static final int[] COUIFullPageStatement = new int[]{
            16842994, 2130968667, 2130968749, 2130969220, 2130969221, 2130969223, 2130969224, 2130969225, 2130969612
    };

    public R$styleable() {
    }
}
