/*
 * Assigns each dialog string name a distinct int identifier, ascending from 2131820637 to
 * 2131820663; the int is not the text, which has to be fetched through the resources.
 */
package com.support.dialog;

public final class R$string {
    public static final int coui_allow_text = 2131820637;
    public static final int coui_panel_please_input_text = 2131820653;
    public static final int coui_reject_text = 2131820655;
    public static final int coui_security_alertdailog_privacy = 2131820661;
    public static final int coui_security_alertdailog_statement = 2131820662;
    public static final int coui_security_alertdialog_checkbox_msg = 2131820663;
}
