/*
 * Holds int identifiers of four style resources, including plain, _Dark and _Tiny forms of
 * Widget_COUI_COUIFullPageStatement with consecutive ids.
 */
package com.support.statement;

public final class R$style {
    public static final int COUIComponentStatementTitleStyle = 2131886481;
    public static final int Widget_COUI_COUIFullPageStatement = 2131887335;
    public static final int Widget_COUI_COUIFullPageStatement_Dark = 2131887336;
    public static final int Widget_COUI_COUIFullPageStatement_Tiny = 2131887337;

    public R$style() {
    }
}
