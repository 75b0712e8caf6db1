/*
 * Holds int identifiers of ten layout resources, each handed to an inflater to build a view tree.
 * Forms of the same screen such as _tiny and _small_land get their own ids. The run jumps from
 * 2131492927 to 2131492931 before the coui_full_page_statement entries.
 */
package com.support.statement;

public final class R$layout {
    public static final int coui_component_full_page_function_privacy = 2131492920;
    public static final int coui_component_full_page_statement_with_protocol = 2131492921;
    public static final int coui_component_full_page_statement_with_protocol_small_land = 2131492922;
    public static final int coui_component_layout_privacy_checkbox = 2131492923;
    public static final int coui_component_statement_content_item = 2131492924;
    public static final int coui_component_statement_list_item = 2131492925;
    public static final int coui_component_statement_with_protocol_fixed = 2131492926;
    public static final int coui_component_statement_with_protocol_fixed_tiny = 2131492927;
    public static final int coui_full_page_statement = 2131492931;
    public static final int coui_full_page_statement_tiny = 2131492932;

    public R$layout() {
    }
}
