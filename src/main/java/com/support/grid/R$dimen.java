/*
 * Holds identifiers for dimension resources: fragment widths and gap, and the grid guide's column
 * margins and gap. The sizes come from resolving these IDs, not from the numbers themselves.
 */
package com.support.grid;

public final class R$dimen {
  public static final int coui_fragment_gap_width = 2131165714;
  
  public static final int coui_main_fragment_max_width = 2131165906;
  
  public static final int coui_main_fragment_min_width = 2131165907;
  
  public static final int grid_guide_column_card_margin_end = 2131166329;
  
  public static final int grid_guide_column_card_margin_start = 2131166330;
  
  public static final int grid_guide_column_default_margin_end = 2131166331;
  
  public static final int grid_guide_column_default_margin_start = 2131166332;
  
  public static final int grid_guide_column_gap = 2131166333;
}
