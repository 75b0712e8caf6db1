/*
 * Groups attribute identifiers into five int arrays and gives each element's position a named
 * index constant, so an attribute read with one of these arrays is found by index rather than by
 * value. Every element equals an R$attr value except the first elements of COUIAlertDialog and
 * COUIAlertDialogBuilder, and within each array the elements ascend, so an index constant equals
 * the number of smaller values in its array.
 */
package com.support.dialog;

/**
 * The index constants are compile-time ints inlined into readers, but the arrays are public static
 * final references: final fixes which array a field points to, not its contents, so writing an
 * element through any of these fields changes it for every reader.
 */
public final class R$styleable {
    /**
     * The COUIAlertDialogBuilder_ indices here run 1 to 10 against an 11-element array; index 0,
     * COUIAlertDialogBuilder_android_gravity, is declared after the arrays.
     */
    public static final int COUIAlertDialogBuilder_contentMaxHeight = 0x00000001;
    public static final int COUIAlertDialogBuilder_contentMaxWidth = 0x00000002;
    public static final int COUIAlertDialogBuilder_customContentLayout = 0x00000003;
    public static final int COUIAlertDialogBuilder_hasLoading = 0x00000004;
    public static final int COUIAlertDialogBuilder_isAssignMentLayout = 0x00000005;
    public static final int COUIAlertDialogBuilder_isCustomStyle = 0x00000006;
    public static final int COUIAlertDialogBuilder_isForceCenterStyleInLargeScreen = 0x00000007;
    public static final int COUIAlertDialogBuilder_isNeedToAdaptMessageAndList = 0x00000008;
    public static final int COUIAlertDialogBuilder_isTinyDialog = 0x00000009;
    public static final int COUIAlertDialogBuilder_windowAnimStyle = 0x0000000a;
    /**
     * clip_radius and clip_radius_root are both index 0 but in different arrays:
     * COUIAlertDialogClipCornerLinearLayout[0] is 2130968868 and COUIAlertDialogMaxLinearLayout[0]
     * is 2130968869, so an index is only meaningful with the array its prefix names.
     */
    public static final int COUIAlertDialogClipCornerLinearLayout_clip_radius = 0x00000000;
    public static final int COUIAlertDialogMaxLinearLayout_clip_radius_root = 0x00000000;
    public static final int COUIAlertDialogMaxLinearLayout_maxHeight = 0x00000001;
    public static final int COUIAlertDialogMaxLinearLayout_maxWidth = 0x00000002;
    /**
     * Tracing COUIAlertDialog: index 0 holds 16842994, and indices 1 to 8 hold the R$attr values
     * of buttonIconDimen, buttonPanelSideLayout, layoutBackgroundTint, listItemLayout, listLayout,
     * multiChoiceItemLayout, showTitle and singleChoiceItemLayout, in that order.
     */
    public static final int COUIAlertDialog_android_layout = 0x00000000;
    public static final int COUIAlertDialog_buttonIconDimen = 0x00000001;
    public static final int COUIAlertDialog_buttonPanelSideLayout = 0x00000002;
    public static final int COUIAlertDialog_layoutBackgroundTint = 0x00000003;
    public static final int COUIAlertDialog_listItemLayout = 0x00000004;
    public static final int COUIAlertDialog_listLayout = 0x00000005;
    public static final int COUIAlertDialog_multiChoiceItemLayout = 0x00000006;
    public static final int COUIAlertDialog_showTitle = 0x00000007;
    public static final int COUIAlertDialog_singleChoiceItemLayout = 0x00000008;
    /**
     * The COUIButtonBarLayout indices 0 to 3 match buttonBarDividerSize 2130968772,
     * buttonBarShowDivider 2130968776, forceVertical 2130969705 and verNegButVerPaddingOffset
     * 2130970668, the four elements of that array.
     */
    public static final int COUIButtonBarLayout_buttonBarDividerSize = 0x00000000;
    public static final int COUIButtonBarLayout_buttonBarShowDivider = 0x00000001;
    public static final int COUIButtonBarLayout_forceVertical = 0x00000002;
    public static final int COUIButtonBarLayout_verNegButVerPaddingOffset = 0x00000003;
    /**
     * Adding an attribute to an array in its ascending place shifts every later element, so each
     * index constant after it has to be raised by one; an entry placed between 2130968785 and
     * 2130969886 here would move layoutBackgroundTint from 3 to 4.
     */
    public static final int[] COUIAlertDialog = new int[]{16842994, 2130968782, 2130968785, 2130969886, 2130969974, 2130969975, 2130970132, 2130970317, 2130970325};
    /**
     * The last element, 2130970696, is R$attr.windowAnimStyle, at index 0x0000000a, which is 10.
     */
    public static final int[] COUIAlertDialogBuilder = new int[]{16842927, 2130968995, 2130968996, 2130969492, 2130969733, 2130969815, 2130969820, 2130969824, 2130969831, 2130969838, 2130970696};
    public static final int[] COUIAlertDialogClipCornerLinearLayout = new int[]{2130968868};
    public static final int COUIAlertDialogBuilder_android_gravity = 0x00000000;
    /**
     * Three elements, the R$attr values of clip_radius_root, maxHeight and maxWidth, at indices 0,
     * 1 and 2.
     */
    public static final int[] COUIAlertDialogMaxLinearLayout = new int[]{2130968869, 2130970056, 2130970064};
    public static final int[] COUIButtonBarLayout = new int[]{2130968772, 2130968776, 2130969705, 2130970668};
}
