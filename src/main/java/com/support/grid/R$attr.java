/*
 * Holds integer identifiers for the grid package's attributes, which R$styleable groups for the
 * grid layout, the grid recycler view and the percent-width widgets. gridNumber,
 * couiListGridNumber and couiRecyclerGridNumber have separate IDs, so each percent-width widget
 * reads only the one in its own array.
 */
package com.support.grid;

public final class R$attr {
  public static final int childGridNumber = 2130968831;
  
  public static final int childHeight = 2130968832;
  
  public static final int childMinHeight = 2130968833;
  
  public static final int childMinWidth = 2130968834;
  
  public static final int childWidth = 2130968835;
  
  public static final int couiHorizontalGap = 2130969243;
  
  public static final int couiListGridNumber = 2130969278;
  
  public static final int couiRecyclerGridNumber = 2130969323;
  
  public static final int couiVerticalGap = 2130969462;
  
  public static final int gridMarginType = 2130969714;
  
  public static final int gridNumber = 2130969715;
  
  public static final int isParentChildHierarchy = 2130969833;
  
  /**
   * layout_gridNumber and layout_percentMode appear only in the *_Layout arrays of R$styleable,
   * never in a widget-level array.
   */
  public static final int layout_gridNumber = 2130969951;
  
  public static final int layout_percentMode = 2130969956;
  
  public static final int maxHorizontalGap = 2130970057;
  
  public static final int minHorizontalGap = 2130970074;
  
  public static final int paddingSize = 2130970171;
  
  public static final int paddingType = 2130970176;
  
  public static final int percentIndentEnabled = 2130970191;
  
  public static final int percentMode = 2130970192;
  
  public static final int specificType = 2130970336;
  
  public static final int underParent = 2130970658;
}
