/*
 * Describes the grid widgets' attribute sets as pairs. Each int[] lists attribute IDs from R$attr
 * in ascending order, and each Name_attr constant is that attribute's position in the Name array,
 * so a value read by index is correct only while both stay aligned. Several widgets declare arrays
 * with the same contents. The percent-width containers add a *_Layout array for two more
 * attributes, and every widget keeps its own index constants even where their values coincide.
 */
package com.support.grid;

public final class R$styleable {
  /**
   * Eleven entries, at indices 0 to 10. For example, index 5 holds 2130969243, which is
   * R$attr.couiHorizontalGap and matches COUIGridLayout_couiHorizontalGap. gridNumber is not in
   * this set; only childGridNumber is.
   */
  public static final int[] COUIGridLayout = new int[] { 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130969243, 2130969462, 2130969714, 2130970057, 2130970074, 2130970336 };
  
  /**
   * Holds the same eleven IDs in the same order as COUIGridLayout, so the COUIGridRecyclerView_*
   * indices equal the COUIGridLayout_* ones. A change to either array needs the matching change to
   * that array's own index constants.
   */
  public static final int[] COUIGridRecyclerView = new int[] { 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130969243, 2130969462, 2130969714, 2130970057, 2130970074, 2130970336 };
  
  /**
   * Indices follow array position, so inserting an attribute ahead of others shifts every later
   * index.
   */
  public static final int COUIGridLayout_childGridNumber = 0;
  
  public static final int COUIGridLayout_childHeight = 1;
  
  public static final int COUIGridLayout_childMinHeight = 2;
  
  public static final int COUIGridLayout_childMinWidth = 3;
  
  public static final int COUIGridLayout_childWidth = 4;
  
  public static final int COUIGridLayout_couiHorizontalGap = 5;
  
  public static final int COUIGridLayout_couiVerticalGap = 6;
  
  /**
   * gridMarginType sits at 7, between the vertical gap and the max gap, because entries are
   * ordered by ID and not by meaning.
   */
  public static final int COUIGridLayout_gridMarginType = 7;
  
  public static final int COUIGridLayout_maxHorizontalGap = 8;
  
  public static final int COUIGridLayout_minHorizontalGap = 9;
  
  /**
   * 10 is the last valid index, since the array has eleven entries.
   */
  public static final int COUIGridLayout_specificType = 10;
  
  public static final int COUIGridRecyclerView_childGridNumber = 0;
  
  public static final int COUIGridRecyclerView_childHeight = 1;
  
  public static final int COUIGridRecyclerView_childMinHeight = 2;
  
  public static final int COUIGridRecyclerView_childMinWidth = 3;
  
  public static final int COUIGridRecyclerView_childWidth = 4;
  
  public static final int COUIGridRecyclerView_couiHorizontalGap = 5;
  
  public static final int COUIGridRecyclerView_couiVerticalGap = 6;
  
  public static final int COUIGridRecyclerView_gridMarginType = 7;
  
  public static final int COUIGridRecyclerView_maxHorizontalGap = 8;
  
  public static final int COUIGridRecyclerView_minHorizontalGap = 9;
  
  public static final int COUIGridRecyclerView_specificType = 10;
  
  /**
   * Widget-level attributes of the percent-width constraint layout. The frame, linear and relative
   * layouts use the same six IDs in the same order.
   */
  public static final int[] COUIPercentWidthConstraintLayout = new int[] { 2130969715, 2130969833, 2130970171, 2130970176, 2130970191, 2130970192 };
  
  /**
   * Holds only layout_gridNumber and layout_percentMode, kept apart from the widget-level set, so
   * its indices start again at 0.
   */
  public static final int[] COUIPercentWidthConstraintLayout_Layout = new int[] { 2130969951, 2130969956 };
  
  public static final int COUIPercentWidthConstraintLayout_Layout_layout_gridNumber = 0;
  
  public static final int COUIPercentWidthConstraintLayout_Layout_layout_percentMode = 1;
  
  /**
   * gridNumber is at index 0 here, the same position that layout_gridNumber has in the _Layout
   * array, but the two are different attribute IDs.
   */
  public static final int COUIPercentWidthConstraintLayout_gridNumber = 0;
  
  public static final int COUIPercentWidthConstraintLayout_isParentChildHierarchy = 1;
  
  public static final int COUIPercentWidthConstraintLayout_paddingSize = 2;
  
  public static final int COUIPercentWidthConstraintLayout_paddingType = 3;
  
  public static final int COUIPercentWidthConstraintLayout_percentIndentEnabled = 4;
  
  /**
   * percentMode is at 5 in the widget array, while layout_percentMode is at 1 in the _Layout
   * array, so each index must be used with its own array.
   */
  public static final int COUIPercentWidthConstraintLayout_percentMode = 5;
  
  /**
   * Same contents as COUIPercentWidthConstraintLayout, and the frame layout's index constants have
   * the same values.
   */
  public static final int[] COUIPercentWidthFrameLayout = new int[] { 2130969715, 2130969833, 2130970171, 2130970176, 2130970191, 2130970192 };
  
  public static final int[] COUIPercentWidthFrameLayout_Layout = new int[] { 2130969951, 2130969956 };
  
  public static final int COUIPercentWidthFrameLayout_Layout_layout_gridNumber = 0;
  
  public static final int COUIPercentWidthFrameLayout_Layout_layout_percentMode = 1;
  
  public static final int COUIPercentWidthFrameLayout_gridNumber = 0;
  
  public static final int COUIPercentWidthFrameLayout_isParentChildHierarchy = 1;
  
  public static final int COUIPercentWidthFrameLayout_paddingSize = 2;
  
  public static final int COUIPercentWidthFrameLayout_paddingType = 3;
  
  public static final int COUIPercentWidthFrameLayout_percentIndentEnabled = 4;
  
  public static final int COUIPercentWidthFrameLayout_percentMode = 5;
  
  /**
   * Same contents again, and the index constants match the constraint layout's.
   */
  public static final int[] COUIPercentWidthLinearLayout = new int[] { 2130969715, 2130969833, 2130970171, 2130970176, 2130970191, 2130970192 };
  
  public static final int[] COUIPercentWidthLinearLayout_Layout = new int[] { 2130969951, 2130969956 };
  
  public static final int COUIPercentWidthLinearLayout_Layout_layout_gridNumber = 0;
  
  public static final int COUIPercentWidthLinearLayout_Layout_layout_percentMode = 1;
  
  public static final int COUIPercentWidthLinearLayout_gridNumber = 0;
  
  public static final int COUIPercentWidthLinearLayout_isParentChildHierarchy = 1;
  
  public static final int COUIPercentWidthLinearLayout_paddingSize = 2;
  
  public static final int COUIPercentWidthLinearLayout_paddingType = 3;
  
  public static final int COUIPercentWidthLinearLayout_percentIndentEnabled = 4;
  
  public static final int COUIPercentWidthLinearLayout_percentMode = 5;
  
  /**
   * Differs from the other percent-width arrays only at index 0, which holds couiListGridNumber
   * instead of gridNumber. The list view has no _Layout array.
   */
  public static final int[] COUIPercentWidthListView = new int[] { 2130969278, 2130969833, 2130970171, 2130970176, 2130970191, 2130970192 };
  
  public static final int COUIPercentWidthListView_couiListGridNumber = 0;
  
  public static final int COUIPercentWidthListView_isParentChildHierarchy = 1;
  
  public static final int COUIPercentWidthListView_paddingSize = 2;
  
  public static final int COUIPercentWidthListView_paddingType = 3;
  
  public static final int COUIPercentWidthListView_percentIndentEnabled = 4;
  
  public static final int COUIPercentWidthListView_percentMode = 5;
  
  /**
   * Has only four entries, at indices 0 to 3, with no percentIndentEnabled or percentMode. An
   * index of 4 or 5 taken from another percent-width widget would be out of range here.
   */
  public static final int[] COUIPercentWidthRecyclerView = new int[] { 2130969323, 2130969833, 2130970171, 2130970176 };
  
  public static final int COUIPercentWidthRecyclerView_couiRecyclerGridNumber = 0;
  
  public static final int COUIPercentWidthRecyclerView_isParentChildHierarchy = 1;
  
  public static final int COUIPercentWidthRecyclerView_paddingSize = 2;
  
  public static final int COUIPercentWidthRecyclerView_paddingType = 3;
  
  /**
   * Same contents as the constraint, frame and linear arrays, and it has its own _Layout array.
   */
  public static final int[] COUIPercentWidthRelativeLayout = new int[] { 2130969715, 2130969833, 2130970171, 2130970176, 2130970191, 2130970192 };
  
  public static final int[] COUIPercentWidthRelativeLayout_Layout = new int[] { 2130969951, 2130969956 };
  
  public static final int COUIPercentWidthRelativeLayout_Layout_layout_gridNumber = 0;
  
  public static final int COUIPercentWidthRelativeLayout_Layout_layout_percentMode = 1;
  
  public static final int COUIPercentWidthRelativeLayout_gridNumber = 0;
  
  public static final int COUIPercentWidthRelativeLayout_isParentChildHierarchy = 1;
  
  public static final int COUIPercentWidthRelativeLayout_paddingSize = 2;
  
  public static final int COUIPercentWidthRelativeLayout_paddingType = 3;
  
  public static final int COUIPercentWidthRelativeLayout_percentIndentEnabled = 4;
  
  /**
   * As in the other six-entry percent-width sets, 5 is the last index.
   */
  public static final int COUIPercentWidthRelativeLayout_percentMode = 5;
}
