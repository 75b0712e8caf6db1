/*
 * Holds one int identifier for a boolean resource, read by id.
 */
package com.support.statement;

public final class R$bool {
    public static final int is_small_window = 2131034141;

    public R$bool() {
    }
}
