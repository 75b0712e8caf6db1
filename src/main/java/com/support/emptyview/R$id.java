/*
 * Holds view identifiers for the parts of the empty-state layout and for three size names. The
 * large and small entries have the same values as the grid package's ids of the same name.
 */
package com.support.emptyview;

public final class R$id {
  public static final int empty_view_action = 2131296541;
  
  public static final int empty_view_anim = 2131296542;
  
  public static final int empty_view_content = 2131296543;
  
  public static final int empty_view_subtitle = 2131296544;
  
  public static final int empty_view_title = 2131296545;
  
  public static final int large = 2131296636;
  
  public static final int medium = 2131296691;
  
  public static final int small = 2131296922;
}
