/*
 * Holds one boolean resource ID; the int is a lookup key, not the boolean value itself.
 */
package com.support.toolbar;

public final class R$bool {
    public static final int coui_config_actionMenuItemAllCaps = 2131034119;
}
