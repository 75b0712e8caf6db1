/*
 * Holds int identifiers for named style and theme entries as public static final constants that
 * other code passes wherever a style or theme identifier is expected. The names fall into
 * families: animations, text appearances, colour-ranked overlay themes, full themes with Light and
 * Dark forms, widget styles for buttons, check boxes, edit texts and lists, and a lowercase
 * couiText scale. There are no methods or mutable state. Each constant is inlined by javac into
 * the code that reads it, so that code must be recompiled after any value changes.
 */
package com.support.appcompat;

public final class R$style {
    /**
     * Animation_COUI and its two Activity variants take consecutive values, 2131886109 to
     * 2131886111. Throughout the class, values rise with the alphabetical order of names except
     * where noted below.
     */
    public static final int Animation_COUI = 2131886109;
    public static final int Animation_COUI_Activity = 2131886110;
    public static final int Animation_COUI_Activity_NoAlpha = 2131886111;
    /**
     * This family runs without gaps from 2131886186 to 2131886195, ten entries. Large, Medium and
     * Small are each followed directly by their Inverse form.
     */
    public static final int Base_TextAppearance_AppCompatSupport = 2131886186;
    public static final int Base_TextAppearance_AppCompatSupport_Headline = 2131886187;
    public static final int Base_TextAppearance_AppCompatSupport_Inverse = 2131886188;
    public static final int Base_TextAppearance_AppCompatSupport_Large = 2131886189;
    public static final int Base_TextAppearance_AppCompatSupport_Large_Inverse = 2131886190;
    public static final int Base_TextAppearance_AppCompatSupport_Medium = 2131886191;
    public static final int Base_TextAppearance_AppCompatSupport_Medium_Inverse = 2131886192;
    public static final int Base_TextAppearance_AppCompatSupport_Small = 2131886193;
    public static final int Base_TextAppearance_AppCompatSupport_Small_Inverse = 2131886194;
    public static final int Base_TextAppearance_AppCompatSupport_Subhead = 2131886195;
    /**
     * ButtonBar_COUI, at 2131886417, is 222 above the previous value, 2131886195, so gaps are
     * normal and no value can be predicted from its neighbour.
     */
    public static final int ButtonBar_COUI = 2131886417;
    /**
     * Blue, Green, Orange, Red, SkyBlue and Yellow each have Default, First, Second, Third, Fourth
     * and Fifth overlays. Within a colour, values follow the alphabetical order of the rank word,
     * so Fifth (2131886498) comes before First (2131886499) and the rank does not match the
     * numeric order.
     */
    public static final int COUIOverlay_Theme_Blue_Default = 2131886497;
    public static final int COUIOverlay_Theme_Blue_Fifth = 2131886498;
    public static final int COUIOverlay_Theme_Blue_First = 2131886499;
    public static final int COUIOverlay_Theme_Blue_Fourth = 2131886500;
    public static final int COUIOverlay_Theme_Blue_Second = 2131886501;
    public static final int COUIOverlay_Theme_Blue_Third = 2131886502;
    /**
     * Default_Patch_R sorts between Blue and Green and takes 2131886503. That makes Green_Default
     * 2131886504, one above where a strict six-per-colour pattern would put it.
     */
    public static final int COUIOverlay_Theme_Default_Patch_R = 2131886503;
    public static final int COUIOverlay_Theme_Green_Default = 2131886504;
    public static final int COUIOverlay_Theme_Green_Fifth = 2131886505;
    public static final int COUIOverlay_Theme_Green_First = 2131886506;
    public static final int COUIOverlay_Theme_Green_Fourth = 2131886507;
    public static final int COUIOverlay_Theme_Green_Second = 2131886508;
    public static final int COUIOverlay_Theme_Green_Third = 2131886509;
    public static final int COUIOverlay_Theme_Orange_Default = 2131886510;
    public static final int COUIOverlay_Theme_Orange_Fifth = 2131886511;
    public static final int COUIOverlay_Theme_Orange_First = 2131886512;
    public static final int COUIOverlay_Theme_Orange_Fourth = 2131886513;
    public static final int COUIOverlay_Theme_Orange_Second = 2131886514;
    public static final int COUIOverlay_Theme_Orange_Third = 2131886515;
    public static final int COUIOverlay_Theme_Red_Default = 2131886516;
    public static final int COUIOverlay_Theme_Red_Fifth = 2131886517;
    public static final int COUIOverlay_Theme_Red_First = 2131886518;
    public static final int COUIOverlay_Theme_Red_Fourth = 2131886519;
    public static final int COUIOverlay_Theme_Red_Second = 2131886520;
    public static final int COUIOverlay_Theme_Red_Third = 2131886521;
    /**
     * The Single family has ten ranks, again numbered alphabetically. Eighth is lowest at
     * 2131886522 and Third is highest at 2131886531, so choosing a rank by arithmetic on these
     * values would pick the wrong style.
     */
    public static final int COUIOverlay_Theme_Single_Eighth = 2131886522;
    public static final int COUIOverlay_Theme_Single_Fifth = 2131886523;
    public static final int COUIOverlay_Theme_Single_First = 2131886524;
    public static final int COUIOverlay_Theme_Single_Fourth = 2131886525;
    public static final int COUIOverlay_Theme_Single_Ninth = 2131886526;
    public static final int COUIOverlay_Theme_Single_Second = 2131886527;
    public static final int COUIOverlay_Theme_Single_Seventh = 2131886528;
    public static final int COUIOverlay_Theme_Single_Sixth = 2131886529;
    public static final int COUIOverlay_Theme_Single_Tenth = 2131886530;
    public static final int COUIOverlay_Theme_Single_Third = 2131886531;
    public static final int COUIOverlay_Theme_SkyBlue_Default = 2131886532;
    public static final int COUIOverlay_Theme_SkyBlue_Fifth = 2131886533;
    public static final int COUIOverlay_Theme_SkyBlue_First = 2131886534;
    public static final int COUIOverlay_Theme_SkyBlue_Fourth = 2131886535;
    public static final int COUIOverlay_Theme_SkyBlue_Second = 2131886536;
    public static final int COUIOverlay_Theme_SkyBlue_Third = 2131886537;
    public static final int COUIOverlay_Theme_Yellow_Default = 2131886538;
    public static final int COUIOverlay_Theme_Yellow_Fifth = 2131886539;
    public static final int COUIOverlay_Theme_Yellow_First = 2131886540;
    public static final int COUIOverlay_Theme_Yellow_Fourth = 2131886541;
    public static final int COUIOverlay_Theme_Yellow_Second = 2131886542;
    public static final int COUIOverlay_Theme_Yellow_Third = 2131886543;
    /**
     * The switch style and its Dark and Light forms are consecutive, 2131886556 to 2131886558.
     * COUIWindowTitle at 2131886560 then skips 2131886559.
     */
    public static final int COUISwitchStyle = 2131886556;
    public static final int COUISwitchStyle_Dark = 2131886557;
    public static final int COUISwitchStyle_Light = 2131886558;
    public static final int COUIWindowTitle = 2131886560;
    public static final int COUIWindowTitleBackground = 2131886561;
    public static final int OverFlowMenuStyle = 2131886598;
    /**
     * TextAppearance_COUI values are not consecutive: the base is 2131886831, Inverse is six
     * higher at 2131886837, and the PopupMenu trio takes 2131886850 to 2131886852.
     */
    public static final int TextAppearance_COUI = 2131886831;
    public static final int TextAppearance_COUI_Inverse = 2131886837;
    public static final int TextAppearance_COUI_List_Title = 2131886843;
    public static final int TextAppearance_COUI_Preference_Summary = 2131886847;
    public static final int TextAppearance_COUI_Widget_PopupMenu = 2131886850;
    public static final int TextAppearance_COUI_Widget_PopupMenu_Large = 2131886851;
    public static final int TextAppearance_COUI_Widget_PopupMenu_Small = 2131886852;
    public static final int TextAppearance_COUI_WindowTitle = 2131886853;
    public static final int Theme_COUI = 2131886978;
    /**
     * ThemeOverrideBase is the only field declared out of value order. At 2131887218 it is larger
     * than every Theme_COUI value listed after it, so code must not assume the declarations are
     * sorted by value.
     */
    public static final int ThemeOverrideBase = 2131887218;
    /**
     * Blue, Orange, Red and Yellow each have an Alert and a COUIBottomSheetDialog variant at the
     * next two values; for example Blue is 2131886980, Blue_Alert 2131886981 and
     * Blue_COUIBottomSheetDialog 2131886982. Green, Purple and Skyblue have no such variants here.
     */
    public static final int Theme_COUI_Blue = 2131886980;
    public static final int Theme_COUI_Blue_Alert = 2131886981;
    public static final int Theme_COUI_Blue_COUIBottomSheetDialog = 2131886982;
    /**
     * Dark and Light each list seven colour forms (Blue, Green, Orange, Purple, Red, Skyblue,
     * Yellow) directly after the plain entry, Dark at 2131886983 and Light at 2131886997.
     */
    public static final int Theme_COUI_Dark = 2131886983;
    public static final int Theme_COUI_Dark_Blue = 2131886984;
    public static final int Theme_COUI_Dark_Green = 2131886985;
    public static final int Theme_COUI_Dark_Orange = 2131886986;
    public static final int Theme_COUI_Dark_Purple = 2131886987;
    public static final int Theme_COUI_Dark_Red = 2131886988;
    public static final int Theme_COUI_Dark_Skyblue = 2131886989;
    public static final int Theme_COUI_Dark_Yellow = 2131886990;
    /**
     * Theme_COUI_Green is 2131886994, four above Theme_COUI_Dark_Yellow, so the three values in
     * between belong to no name here.
     */
    public static final int Theme_COUI_Green = 2131886994;
    public static final int Theme_COUI_Light = 2131886997;
    public static final int Theme_COUI_Light_Blue = 2131886998;
    public static final int Theme_COUI_Light_Green = 2131886999;
    public static final int Theme_COUI_Light_Orange = 2131887000;
    public static final int Theme_COUI_Light_Purple = 2131887001;
    public static final int Theme_COUI_Light_Red = 2131887002;
    public static final int Theme_COUI_Light_Skyblue = 2131887003;
    public static final int Theme_COUI_Light_Yellow = 2131887004;
    /**
     * The Main theme and its Dark and Light forms take 2131887005 to 2131887007, between
     * Light_Yellow and Orange.
     */
    public static final int Theme_COUI_Main = 2131887005;
    public static final int Theme_COUI_Main_Dark = 2131887006;
    public static final int Theme_COUI_Main_Light = 2131887007;
    public static final int Theme_COUI_Orange = 2131887008;
    public static final int Theme_COUI_Orange_Alert = 2131887009;
    public static final int Theme_COUI_Orange_COUIBottomSheetDialog = 2131887010;
    public static final int Theme_COUI_Purple = 2131887011;
    public static final int Theme_COUI_Red = 2131887012;
    public static final int Theme_COUI_Red_Alert = 2131887013;
    public static final int Theme_COUI_Red_COUIBottomSheetDialog = 2131887014;
    public static final int Theme_COUI_Skyblue = 2131887015;
    public static final int Theme_COUI_Yellow = 2131887016;
    public static final int Theme_COUI_Yellow_Alert = 2131887017;
    public static final int Theme_COUI_Yellow_COUIBottomSheetDialog = 2131887018;
    /**
     * The Widget_COUI_ identifiers start at 2131887296, well above the theme block, and the Button
     * group that follows runs without gaps up to 2131887321.
     */
    public static final int Widget_COUI_AutoCompleteTextView = 2131887296;
    /**
     * Button names nest size, then kind, then colour or spacing. Each combination is its own field
     * with its own value, for example Large_ButtonNew at 2131887301 and Large_ButtonNew_Secondary
     * at 2131887303, and no value is derived from its parent's.
     */
    public static final int Widget_COUI_Button = 2131887297;
    public static final int Widget_COUI_Button_Dark = 2131887298;
    public static final int Widget_COUI_Button_Large = 2131887299;
    public static final int Widget_COUI_Button_Large_Borderless = 2131887300;
    public static final int Widget_COUI_Button_Large_ButtonNew = 2131887301;
    public static final int Widget_COUI_Button_Large_ButtonNew_HalfColor = 2131887302;
    public static final int Widget_COUI_Button_Large_ButtonNew_Secondary = 2131887303;
    public static final int Widget_COUI_Button_Large_ButtonNew_Secondary_NoMargin = 2131887304;
    public static final int Widget_COUI_Button_Large_ButtonNew_Translate = 2131887305;
    public static final int Widget_COUI_Button_Large_Light = 2131887306;
    public static final int Widget_COUI_Button_Large_TinyFull = 2131887307;
    public static final int Widget_COUI_Button_Large_TinyFull_Dark = 2131887308;
    public static final int Widget_COUI_Button_Large_TinyFull_Light = 2131887309;
    public static final int Widget_COUI_Button_Large_TinyFull_Secondary = 2131887310;
    public static final int Widget_COUI_Button_Small = 2131887311;
    public static final int Widget_COUI_Button_Small_Borderless = 2131887312;
    public static final int Widget_COUI_Button_Small_ButtonNew = 2131887313;
    public static final int Widget_COUI_Button_Small_ButtonNew_HalfColor = 2131887314;
    public static final int Widget_COUI_Button_Small_ButtonNew_Secondary = 2131887315;
    public static final int Widget_COUI_Button_Small_ButtonNew_Translate = 2131887316;
    public static final int Widget_COUI_Button_Small_Light = 2131887317;
    public static final int Widget_COUI_Button_Small_TinySmall = 2131887318;
    public static final int Widget_COUI_Button_Small_TinySmall_HalfColor = 2131887319;
    public static final int Widget_COUI_Button_Small_TinySmall_Secondary = 2131887320;
    public static final int Widget_COUI_Button_Small_TinySmall_Translate = 2131887321;
    /**
     * COUINoContentStyle, at 2131887356, comes 35 after the last Button value, 2131887321.
     */
    public static final int Widget_COUI_COUINoContentStyle = 2131887356;
    /**
     * COUICheckBox and CheckBox are separate name families. COUICheckBox_Shape (2131887362) and
     * CheckBox_Shape (2131887365) are distinct fields, and one cannot stand in for the other.
     */
    public static final int Widget_COUI_CompoundButton_COUICheckBox = 2131887361;
    public static final int Widget_COUI_CompoundButton_COUICheckBox_Shape = 2131887362;
    public static final int Widget_COUI_CompoundButton_CheckBox = 2131887363;
    public static final int Widget_COUI_CompoundButton_CheckBox_Icon = 2131887364;
    public static final int Widget_COUI_CompoundButton_CheckBox_Shape = 2131887365;
    public static final int Widget_COUI_CompoundButton_RadioButton = 2131887366;
    public static final int Widget_COUI_CoreToolbar = 2131887367;
    /**
     * The EditText variants run consecutively from 2131887368 to 2131887378. The Dark branch and
     * the plain HintAnim branch each hold Line, Line_HintDisable and Rectangle forms, four values
     * apart.
     */
    public static final int Widget_COUI_EditText = 2131887368;
    public static final int Widget_COUI_EditText_Dark = 2131887369;
    public static final int Widget_COUI_EditText_Dark_HintAnim = 2131887370;
    public static final int Widget_COUI_EditText_Dark_HintAnim_Line = 2131887371;
    public static final int Widget_COUI_EditText_Dark_HintAnim_Line_HintDisable = 2131887372;
    public static final int Widget_COUI_EditText_Dark_HintAnim_Rectangle = 2131887373;
    public static final int Widget_COUI_EditText_HintAnim = 2131887374;
    public static final int Widget_COUI_EditText_HintAnim_Line = 2131887375;
    public static final int Widget_COUI_EditText_HintAnim_Line_HintDisable = 2131887376;
    public static final int Widget_COUI_EditText_HintAnim_Rectangle = 2131887377;
    public static final int Widget_COUI_EditText_Light = 2131887378;
    /**
     * ListView and its DropDown form are 2131887390 and 2131887391. ListSeparator and WebTextView
     * follow at 2131887409 and 2131887413.
     */
    public static final int Widget_COUI_ListView = 2131887390;
    public static final int Widget_COUI_ListView_DropDown = 2131887391;
    public static final int Widget_COUI_TextView_ListSeparator = 2131887409;
    public static final int Widget_COUI_WebTextView = 2131887413;
    /**
     * The lowercase coui names sort after every uppercase name and hold the largest values in the
     * class, from 2131887737 up.
     */
    public static final int couiEditTextTextAppearance = 2131887737;
    /**
     * couiTextAppearance is 2131887739, two above couiEditTextTextAppearance, which leaves
     * 2131887738 unnamed. From here the couiTextAppearance variants run consecutively to
     * 2131887760.
     */
    public static final int couiTextAppearance = 2131887739;
    public static final int couiTextAppearanceArticleBody = 2131887740;
    public static final int couiTextAppearanceBody = 2131887741;
    public static final int couiTextAppearanceBodyL = 2131887742;
    public static final int couiTextAppearanceButton = 2131887743;
    public static final int couiTextAppearanceButtonL = 2131887744;
    public static final int couiTextAppearanceCaption = 2131887745;
    public static final int couiTextAppearanceDescription = 2131887746;
    public static final int couiTextAppearanceDisplay = 2131887747;
    public static final int couiTextAppearanceDisplayL = 2131887748;
    public static final int couiTextAppearanceDisplayM = 2131887749;
    /**
     * Headline1 to Headline6 take 2131887750 to 2131887755 in digit order. Unlike the word-ranked
     * overlays above, the digit here does track the value, but each entry should still be
     * referenced by name.
     */
    public static final int couiTextAppearanceHeadline1 = 2131887750;
    public static final int couiTextAppearanceHeadline2 = 2131887751;
    public static final int couiTextAppearanceHeadline3 = 2131887752;
    public static final int couiTextAppearanceHeadline4 = 2131887753;
    public static final int couiTextAppearanceHeadline5 = 2131887754;
    public static final int couiTextAppearanceHeadline6 = 2131887755;
    public static final int couiTextAppearanceSmallButton = 2131887756;
    public static final int couiTextAppearanceTag = 2131887757;
    public static final int couiTextAppearanceTinyHeadline1 = 2131887758;
    public static final int couiTextAppearanceTinyHeadline2 = 2131887759;
    public static final int couiTextAppearanceTinyHeadline3 = 2131887760;
    /**
     * The couiText scale pairs the sizes L, M, S and XS with families such as Body, Display and
     * Headline. Alphabetical order puts L first, so BodyL at 2131887761 is lower than BodyXS at
     * 2131887764, and the value does not tell you the text size.
     */
    public static final int couiTextBodyL = 2131887761;
    public static final int couiTextBodyM = 2131887762;
    public static final int couiTextBodyS = 2131887763;
    public static final int couiTextBodyXS = 2131887764;
    public static final int couiTextButtonL = 2131887765;
    public static final int couiTextButtonM = 2131887766;
    public static final int couiTextButtonS = 2131887767;
    /**
     * Caption and Description sit between the Button and Display scales at 2131887768 and
     * 2131887769, each a single entry with no size letters.
     */
    public static final int couiTextCaption = 2131887768;
    public static final int couiTextDescription = 2131887769;
    public static final int couiTextDisplayL = 2131887770;
    public static final int couiTextDisplayM = 2131887771;
    public static final int couiTextDisplayS = 2131887772;
    public static final int couiTextDisplayXS = 2131887773;
    public static final int couiTextHeadlineL = 2131887774;
    public static final int couiTextHeadlineM = 2131887775;
    public static final int couiTextHeadlineS = 2131887776;
    public static final int couiTextHeadlineXS = 2131887777;
    /**
     * couiTextTag, at 2131887778, holds the largest value in the class, above even the
     * out-of-order ThemeOverrideBase.
     */
    public static final int couiTextTag = 2131887778;
}
