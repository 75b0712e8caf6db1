/*
 * Holds the layout resource identifier for the empty-state component.
 */
package com.support.emptyview;

public final class R$layout {
  public static final int coui_component_empty_state = 2131492919;
}
