/*
 * Holds the identifier of the empty view's vertical handle drawable resource.
 */
package com.support.emptyview;

public final class R$drawable {
  public static final int coui_emptyview_handle_vertical = 2131231372;
}
