/*
 * Holds integer identifiers for the dimension resources of the empty-state component: scroll
 * fading edge and padding, animation view size, group width, text scroll height, margins, and
 * height and width thresholds. These numbers are resource IDs, not sizes, so code must resolve
 * them through Resources to get pixel values.
 */
package com.support.emptyview;

public final class R$dimen {
  public static final int center_empty_view_scroll_fading_edge_length = 2131165309;
  
  public static final int coui_alert_emptyview_scroll_padding_bottom_message_tallDialog = 2131165393;
  
  public static final int coui_alert_emptyview_scroll_padding_top_message_tallDialog = 2131165394;
  
  public static final int coui_component_empty_anim_view_height_normal = 2131165546;
  
  public static final int coui_component_empty_anim_view_width_normal = 2131165547;
  
  public static final int coui_component_empty_group_width = 2131165548;
  
  public static final int coui_component_empty_text_scroll_max_height = 2131165549;
  
  public static final int coui_component_empty_view_action_margin_top = 2131165550;
  
  public static final int coui_component_empty_view_subtitle_margin_top = 2131165551;
  
  public static final int coui_component_height_threshold_medium = 2131165552;
  
  public static final int coui_component_height_threshold_small = 2131165553;
  
  public static final int coui_component_width_threshold_medium = 2131165623;
}
