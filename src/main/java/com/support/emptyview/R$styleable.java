/*
 * Maps the empty-state view's attribute set to positions. COUIEmptyStateView lists attribute IDs,
 * and each COUIEmptyStateView_* constant is an index into that array, so reading attributes by
 * index depends on the two staying in step.
 */
package com.support.emptyview;

public final class R$styleable {
  /**
   * Entry 0 is not one of this package's R$attr values. Entries 1 to 9 match those values in
   * ascending order.
   */
  public static final int[] COUIEmptyStateView = new int[] { 16843033, 2130968614, 2130968638, 2130968640, 2130968641, 2130968648, 2130968653, 2130969580, 2130970394, 2130970603 };
  
  public static final int COUIEmptyStateView_actionText = 1;
  
  public static final int COUIEmptyStateView_android_src = 0;
  
  public static final int COUIEmptyStateView_animHeight = 2;
  
  public static final int COUIEmptyStateView_animWidth = 3;
  
  public static final int COUIEmptyStateView_anim_autoPlay = 4;
  
  public static final int COUIEmptyStateView_anim_fileName = 5;
  
  public static final int COUIEmptyStateView_anim_rawRes = 6;
  
  public static final int COUIEmptyStateView_emptyViewSizeType = 7;
  
  public static final int COUIEmptyStateView_subtitleText = 8;
  
  public static final int COUIEmptyStateView_titleText = 9;
}
