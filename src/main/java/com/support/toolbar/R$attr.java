/*
 * Holds the integer resource identifiers for the custom attributes that this toolbar and
 * search-bar library declares, one public static final int per attribute, which R$styleable groups
 * into per-widget arrays. Values rise in the same order as the field names. Because they are
 * compile-time constants, Java copies them into every class that reads them, so a changed value
 * takes effect only after those classes are recompiled.
 */
package com.support.toolbar;

public final class R$attr {
    /**
     * buttonDivider's value reappears verbatim as slot 1 of R$styleable.COUISearchViewAnimate,
     * because every styleable array holds these exact numbers; a value changed here must change
     * there too, or the array would request a different attribute.
     */
    public static final int buttonDivider = 2130968779;
    public static final int couiHideFunctionalButton = 2130969230;
    /**
     * couiSearchBarStyle through couiSearchViewAnimateType take consecutive values 2130969354 to
     * 2130969358, but the class as a whole is not contiguous (couiToolbarNavigationButtonStyle
     * jumps to 2130969456), so no code may derive one ID from another by adding an offset.
     */
    public static final int couiSearchBarStyle = 2130969354;
    public static final int couiSearchClearSelector = 2130969355;
    public static final int couiSearchIcon = 2130969356;
    public static final int couiSearchViewAnimateStyle = 2130969357;
    public static final int couiSearchViewAnimateType = 2130969358;
    public static final int couiSearchViewMainIcon = 2130969359;
    public static final int couiSearchViewNormalHintColorDisable = 2130969360;
    public static final int couiSearchViewSelectorColorPressed = 2130969361;
    public static final int couiSearchViewSubIcon = 2130969362;
    public static final int couiSearchviewHintBgColorDisabled = 2130969363;
    public static final int couiSearchviewHintBgColorNormal = 2130969364;
    public static final int couiToolbarNavigationButtonStyle = 2130969456;
    public static final int couiToolbarStyle = 2130969457;
    public static final int dividerEndAlpha = 2130969529;
    public static final int dividerEndMarginHorizontal = 2130969530;
    public static final int dividerStartAlpha = 2130969535;
    public static final int dividerStartMarginHorizontal = 2130969536;
    public static final int endPaddingBottom = 2130969594;
    public static final int functionalButtonText = 2130969709;
    public static final int functionalButtonTextColor = 2130969710;
    public static final int hasDivider = 2130969732;
    public static final int iconView = 2130969774;
    public static final int inputHintTextColor = 2130969809;
    public static final int inputTextColor = 2130969810;
    public static final int inputTextSize = 2130969811;
    public static final int minTitleTextSize = 2130970076;
    public static final int mode = 2130970085;
    public static final int normalBackground = 2130970144;
    public static final int normalHintColor = 2130970145;
    public static final int searchBackground = 2130970276;
    public static final int searchHint = 2130970277;
    public static final int startPaddingBottom = 2130970367;
    public static final int subtitleHideEnable = 2130970393;
    /**
     * The support-prefixed entries from supportButtonGravity to
     * supportToolbarNavigationDividerStyle map one to one onto slots 2 to 27 of
     * R$styleable.COUIToolbar; supportPanelStyle is 2130970417 and supportPopupTheme is
     * 2130970419, and the array skips 2130970418 in the same way between slots 14 and 15.
     */
    public static final int supportButtonGravity = 2130970405;
    public static final int supportCollapseContentDescription = 2130970406;
    public static final int supportCollapseIcon = 2130970407;
    public static final int supportContentInsetEnd = 2130970408;
    public static final int supportContentInsetLeft = 2130970409;
    public static final int supportContentInsetRight = 2130970410;
    public static final int supportContentInsetStart = 2130970411;
    public static final int supportIsTiny = 2130970412;
    public static final int supportMaxButtonHeight = 2130970413;
    public static final int supportMaxTitleWidth = 2130970414;
    public static final int supportNavigationContentDescription = 2130970415;
    public static final int supportNavigationIcon = 2130970416;
    public static final int supportPanelStyle = 2130970417;
    public static final int supportPopupTheme = 2130970419;
    public static final int supportSubtitle = 2130970420;
    public static final int supportSubtitleTextAppearance = 2130970421;
    public static final int supportTitle = 2130970422;
    public static final int supportTitleMarginBottom = 2130970423;
    public static final int supportTitleMarginEnd = 2130970424;
    public static final int supportTitleMarginStart = 2130970425;
    public static final int supportTitleMarginTop = 2130970426;
    public static final int supportTitleMargins = 2130970427;
    public static final int supportTitlePaddingBottom = 2130970428;
    public static final int supportTitlePaddingTop = 2130970429;
    public static final int supportTitleTextAppearance = 2130970430;
    public static final int supportToolbarNavigationDividerStyle = 2130970431;
    public static final int titleCenter = 2130970592;
    public static final int titleType = 2130970608;
    public static final int toolbarMenuIconColor = 2130970613;
}
