/*
 * Gives each dialog attribute name a fixed int identifier, listed in ascending value order.
 * Twenty-six of the thirty-four values reappear as elements of the arrays in R$styleable, where a
 * separate index constant names each element's position, so a value here and its array element
 * have to stay equal.
 */
package com.support.dialog;

/**
 * The number itself, not a reference to the field, is compiled into every reader, so after a value
 * changes each reader and the matching R$styleable element must be rebuilt from the same values.
 */
public final class R$attr {
    public static final int buttonBarDividerSize = 2130968772;
    public static final int buttonBarShowDivider = 2130968776;
    /**
     * 2130968782 is element 1 of R$styleable.COUIAlertDialog, which is why
     * COUIAlertDialog_buttonIconDimen there equals 1.
     */
    public static final int buttonIconDimen = 2130968782;
    public static final int buttonPanelSideLayout = 2130968785;
    public static final int clip_radius = 2130968868;
    public static final int clip_radius_root = 2130968869;
    public static final int contentMaxHeight = 2130968995;
    public static final int contentMaxWidth = 2130968996;
    public static final int couiAlertDialogContentTextColor = 2130969022;
    public static final int couiAlertDialogStyle = 2130969023;
    public static final int couiAlertDialogTheme = 2130969024;
    public static final int couiBottomAlertDialogButtonTextColor = 2130969034;
    public static final int couiBottomAssignmentAlertDialogButtonTextColor = 2130969035;
    public static final int couiCenterAlertDialogButtonTextColor = 2130969060;
    public static final int couiScrollbarHandleVertical = 2130969350;
    public static final int customContentLayout = 2130969492;
    /**
     * forceVertical (2130969705) is element 2 of R$styleable.COUIButtonBarLayout, between
     * buttonBarShowDivider (2130968776) and verNegButVerPaddingOffset (2130970668), which keeps
     * that array ascending.
     */
    public static final int forceVertical = 2130969705;
    public static final int hasLoading = 2130969733;
    public static final int isAssignMentLayout = 2130969815;
    public static final int isCustomStyle = 2130969820;
    public static final int isForceCenterStyleInLargeScreen = 2130969824;
    public static final int isNeedToAdaptMessageAndList = 2130969831;
    public static final int isTinyDialog = 2130969838;
    public static final int layoutBackgroundTint = 2130969886;
    public static final int listItemLayout = 2130969974;
    public static final int listLayout = 2130969975;
    public static final int maxHeight = 2130970056;
    public static final int maxWidth = 2130970064;
    public static final int multiChoiceItemLayout = 2130970132;
    public static final int selectSystemForceDarkType = 2130970287;
    public static final int showTitle = 2130970317;
    public static final int singleChoiceItemLayout = 2130970325;
    public static final int verNegButVerPaddingOffset = 2130970668;
    /**
     * windowAnimStyle is the largest value here and the last element of
     * R$styleable.COUIAlertDialogBuilder, at index 0x0000000a, which is 10.
     */
    public static final int windowAnimStyle = 2130970696;
}
