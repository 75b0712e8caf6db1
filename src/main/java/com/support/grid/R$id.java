/*
 * Holds identifiers named for grid list types, size names and measure modes. The large and small
 * entries have the same values as the empty-view package's ids of the same name.
 */
package com.support.grid;

public final class R$id {
  public static final int cardListType = 2131296405;
  
  public static final int defaultType = 2131296495;
  
  public static final int grid = 2131296582;
  
  public static final int large = 2131296636;
  
  public static final int listType = 2131296655;
  
  public static final int paddingMode = 2131296784;
  
  public static final int reMeasureMode = 2131296835;
  
  public static final int small = 2131296922;
  
  public static final int specificGapMode = 2131296941;
  
  public static final int specificSizeMode = 2131296942;
}
