/*
 * Lists the IDs of style resources applied to this library's toolbars, app bar titles and search
 * widgets; each is passed wherever a style resource ID is expected. Values rise with name order,
 * and uppercase names sort before lowercase ones, so textAppearanceLargestTitle comes last.
 */
package com.support.toolbar;

public final class R$style {
    public static final int BackgroundMaskStyle = 2131886128;
    public static final int COUIAppBarSubtitleStyle = 2131886474;
    public static final int COUIAppbarTitleStyle = 2131886475;
    /**
     * Underscored names such as COUIAppbarTitleStyle_Collapsed stand for styles whose resource
     * names use dots in those places, because a Java field name cannot contain a dot.
     */
    public static final int COUIAppbarTitleStyle_Collapsed = 2131886476;
    public static final int COUIAppbarTitleStyle_Expanded = 2131886477;
    public static final int COUICollapsedToolbarStyle = 2131886479;
    public static final int COUICollapsingToolbarLayoutStyle = 2131886480;
    public static final int COUIMenuItemStyle = 2131886495;
    public static final int MenuItemTextAppearance = 2131886596;
    public static final int RtlOverlay_Widget_AppCompatSupport_Toolbar_Button_Navigation = 2131886715;
    public static final int TextAppearance_COUI_AppCompatSupport_Toolbar_SubTitle = 2131886832;
    public static final int TextAppearance_COUI_AppCompatSupport_Toolbar_Title = 2131886833;
    public static final int TextAppearance_COUI_AppCompatSupport_Toolbar_Title_Panel = 2131886834;
    public static final int TextAppearance_COUI_AppCompatSupport_Toolbar_Title_Panel_Second = 2131886835;
    public static final int TextAppearance_COUI_Toolbar_LargestTitle = 2131886848;
    public static final int TextAppearance_COUI_Toolbar_SecondTitle = 2131886849;
    public static final int Widget_AppCompatSupport_SearchView = 2131887293;
    public static final int Widget_AppCompatSupport_Toolbar_Button_Navigation = 2131887294;
    public static final int Widget_COUI_AppCompatSupport_SearchView = 2131887295;
    public static final int Widget_COUI_COUISearchBar = 2131887357;
    /**
     * Each _Dark variant sits directly after its base style, as with 2131887357 and 2131887358 for
     * the search bar; the two are separate resources, so switching between them means passing a
     * different ID.
     */
    public static final int Widget_COUI_COUISearchBar_Dark = 2131887358;
    public static final int Widget_COUI_COUISearchViewAnimate = 2131887359;
    public static final int Widget_COUI_COUISearchViewAnimate_Dark = 2131887360;
    public static final int Widget_COUI_EditText_SearchViewStyle = 2131887381;
    public static final int Widget_COUI_EditText_SearchViewStyle_HintText = 2131887382;
    public static final int Widget_COUI_Navigation_Divider = 2131887397;
    public static final int Widget_COUI_Toolbar = 2131887410;
    public static final int Widget_COUI_Toolbar_Button_Navigation = 2131887411;
    public static final int Widget_COUI_Toolbar_Panel = 2131887412;
    public static final int textAppearanceLargestTitle = 2131887781;
    public static final int textAppearanceSecondTitle = 2131887782;
}
