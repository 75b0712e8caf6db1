/*
 * Holds identifiers of integer resources for grid guide column settings and the percent list
 * flags. The integers themselves are read from resources.
 */
package com.support.grid;

public final class R$integer {
  public static final int grid_guide_column_bottom_sheet_dialog = 2131361823;
  
  public static final int grid_guide_column_preference = 2131361824;
  
  public static final int grid_percent_card_list_flag = 2131361825;
  
  public static final int grid_percent_list_flag = 2131361826;
}
