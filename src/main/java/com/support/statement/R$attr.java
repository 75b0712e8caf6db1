/*
 * Holds int identifiers of nine attributes as static final constants. Each of them except one also
 * appears by value in R$styleable.COUIFullPageStatement.
 */
package com.support.statement;

public final class R$attr {
    public static final int appStatement = 2130968667;
    public static final int bottomButtonText = 2130968749;
    public static final int couiFullPageStatementDividerColor = 2130969220;
    public static final int couiFullPageStatementPrivacyIcon = 2130969221;
    /**
     * This id, 2130969222, is the one missing from R$styleable.COUIFullPageStatement, so it has no
     * index constant there.
     */
    public static final int couiFullPageStatementStyle = 2130969222;
    public static final int couiFullPageStatementTextButtonColor = 2130969223;
    public static final int couiFullPageStatementTextColor = 2130969224;
    public static final int couiFullPageStatementTitleText = 2130969225;
    public static final int exitButtonText = 2130969612;

    public R$attr() {
    }
}
