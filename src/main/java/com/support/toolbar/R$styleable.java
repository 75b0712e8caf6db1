/*
 * Groups attribute IDs from R$attr into int arrays, one per styled widget, each paired with index
 * constants that give every attribute's position in its array. Code passes an array when reading
 * styled attributes and then indexes the returned values with the matching constant, so array
 * order and index constants must always agree. Each array lists its IDs in ascending order.
 */
package com.support.toolbar;

public final class R$styleable {
    /**
     * Indices 0 to 3 follow the alphabetical attribute names. For example, slot 1 (mode) holds
     * 2130970085, which is R$attr.mode.
     */
    public static final int COUICollapsableAppBarLayout_endPaddingBottom = 0;
    public static final int COUICollapsableAppBarLayout_mode = 1;
    public static final int COUICollapsableAppBarLayout_startPaddingBottom = 2;
    public static final int COUICollapsableAppBarLayout_subtitleHideEnable = 3;
    /**
     * The final modifier fixes only the array reference; its elements can still be assigned, and
     * all readers share this one array, so callers must treat it as read-only.
     */
    public static final int[] COUICollapsableAppBarLayout = {2130969594, 2130970085, 2130970367, 2130970393};
    public static final int COUICollapsingToolbarLayout_iconView = 0;
    /**
     * This is a one-element array: index 0, iconView, addresses 2130969774.
     */
    public static final int[] COUICollapsingToolbarLayout = {2130969774};
    public static final int COUIDividerAppBarLayout_dividerEndAlpha = 0;
    public static final int COUIDividerAppBarLayout_dividerEndMarginHorizontal = 1;
    public static final int COUIDividerAppBarLayout_dividerStartAlpha = 2;
    public static final int COUIDividerAppBarLayout_dividerStartMarginHorizontal = 3;
    public static final int COUIDividerAppBarLayout_hasDivider = 4;
    /**
     * The five slots run from dividerEndAlpha (2130969529) to hasDivider (2130969732), so here
     * alphabetical order and ascending value order coincide.
     */
    public static final int[] COUIDividerAppBarLayout = {2130969529, 2130969530, 2130969535, 2130969536, 2130969732};
    public static final int COUISearchBar_couiHideFunctionalButton = 0;
    public static final int COUISearchBar_couiSearchClearSelector = 1;
    public static final int COUISearchBar_couiSearchIcon = 2;
    public static final int COUISearchBar_functionalButtonText = 3;
    public static final int COUISearchBar_functionalButtonTextColor = 4;
    public static final int COUISearchBar_inputTextColor = 5;
    public static final int COUISearchBar_inputTextSize = 6;
    public static final int COUISearchBar_normalHintColor = 7;
    public static final int COUISearchBar_searchHint = 8;
    /**
     * The same attribute can sit at different indices in different arrays: couiSearchClearSelector
     * (2130969355) is index 1 here but index 2 in COUISearchViewAnimate, so an index constant is
     * valid only with its own array.
     */
    public static final int[] COUISearchBar = {2130969230, 2130969355, 2130969356, 2130969709, 2130969710, 2130969810, 2130969811, 2130970145, 2130970277};
    public static final int COUISearchViewAnimate_android_gravity = 0;
    public static final int COUISearchViewAnimate_buttonDivider = 1;
    public static final int COUISearchViewAnimate_couiSearchClearSelector = 2;
    public static final int COUISearchViewAnimate_couiSearchIcon = 3;
    public static final int COUISearchViewAnimate_couiSearchViewAnimateType = 4;
    public static final int COUISearchViewAnimate_couiSearchViewMainIcon = 5;
    public static final int COUISearchViewAnimate_couiSearchViewSubIcon = 6;
    public static final int COUISearchViewAnimate_functionalButtonText = 7;
    public static final int COUISearchViewAnimate_functionalButtonTextColor = 8;
    public static final int COUISearchViewAnimate_inputHintTextColor = 9;
    public static final int COUISearchViewAnimate_inputTextColor = 10;
    public static final int COUISearchViewAnimate_inputTextSize = 11;
    public static final int COUISearchViewAnimate_normalBackground = 12;
    public static final int COUISearchViewAnimate_normalHintColor = 13;
    public static final int COUISearchViewAnimate_searchBackground = 14;
    public static final int COUISearchViewAnimate_searchHint = 15;
    /**
     * Slot 0 holds 16842927, which is not one of R$attr's values; its index constant is named
     * COUISearchViewAnimate_android_gravity, and its smaller value keeps it first in ascending
     * order.
     */
    public static final int[] COUISearchViewAnimate = {16842927, 2130968779, 2130969355, 2130969356, 2130969358, 2130969359, 2130969362, 2130969709, 2130969710, 2130969809, 2130969810, 2130969811, 2130970144, 2130970145, 2130970276, 2130970277};
    public static final int COUIToolbar_android_gravity = 0;
    public static final int COUIToolbar_minTitleTextSize = 1;
    public static final int COUIToolbar_supportButtonGravity = 2;
    public static final int COUIToolbar_supportCollapseContentDescription = 3;
    public static final int COUIToolbar_supportCollapseIcon = 4;
    public static final int COUIToolbar_supportContentInsetEnd = 5;
    public static final int COUIToolbar_supportContentInsetLeft = 6;
    public static final int COUIToolbar_supportContentInsetRight = 7;
    public static final int COUIToolbar_supportContentInsetStart = 8;
    public static final int COUIToolbar_supportIsTiny = 9;
    public static final int COUIToolbar_supportMaxButtonHeight = 10;
    public static final int COUIToolbar_supportMaxTitleWidth = 11;
    public static final int COUIToolbar_supportNavigationContentDescription = 12;
    public static final int COUIToolbar_supportNavigationIcon = 13;
    public static final int COUIToolbar_supportPanelStyle = 14;
    public static final int COUIToolbar_supportPopupTheme = 15;
    public static final int COUIToolbar_supportSubtitle = 16;
    public static final int COUIToolbar_supportSubtitleTextAppearance = 17;
    public static final int COUIToolbar_supportTitle = 18;
    public static final int COUIToolbar_supportTitleMarginBottom = 19;
    public static final int COUIToolbar_supportTitleMarginEnd = 20;
    public static final int COUIToolbar_supportTitleMarginStart = 21;
    public static final int COUIToolbar_supportTitleMarginTop = 22;
    public static final int COUIToolbar_supportTitleMargins = 23;
    public static final int COUIToolbar_supportTitlePaddingBottom = 24;
    public static final int COUIToolbar_supportTitlePaddingTop = 25;
    public static final int COUIToolbar_supportTitleTextAppearance = 26;
    public static final int COUIToolbar_supportToolbarNavigationDividerStyle = 27;
    public static final int COUIToolbar_titleCenter = 28;
    public static final int COUIToolbar_titleType = 29;
    /**
     * This array has 30 slots, indices 0 to 29. COUIToolbar_titleType, which is 29, addresses the
     * last element, 2130970608, equal to R$attr.titleType, while index 14 holds 2130970417 and
     * index 15 holds 2130970419.
     */
    public static final int[] COUIToolbar = {16842927, 2130970076, 2130970405, 2130970406, 2130970407, 2130970408, 2130970409, 2130970410, 2130970411, 2130970412, 2130970413, 2130970414, 2130970415, 2130970416, 2130970417, 2130970419, 2130970420, 2130970421, 2130970422, 2130970423, 2130970424, 2130970425, 2130970426, 2130970427, 2130970428, 2130970429, 2130970430, 2130970431, 2130970592, 2130970608};
}
