/*
 * Holds integer identifiers for the empty-state view's attributes. Each value reappears in the
 * COUIEmptyStateView array of R$styleable, where the index constants give its position.
 */
package com.support.emptyview;

public final class R$attr {
  public static final int actionText = 2130968614;
  
  public static final int animHeight = 2130968638;
  
  public static final int animWidth = 2130968640;
  
  public static final int anim_autoPlay = 2130968641;
  
  public static final int anim_fileName = 2130968648;
  
  public static final int anim_rawRes = 2130968653;
  
  public static final int emptyViewSizeType = 2130969580;
  
  public static final int subtitleText = 2130970394;
  
  public static final int titleText = 2130970603;
}
