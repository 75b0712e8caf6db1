/*
 * Assigns each dialog style and theme name a distinct int identifier. Unlike the other identifier
 * classes here, declaration order is not value order: names are listed in character-code order,
 * while in value order a name's underscore extensions come right after it, ahead of names that
 * continue with a letter. AlertDialogBuildStyle_Bottom is 2131886090, _Bottom_ListDialog
 * 2131886091, _Bottom_ListDialog_Tiny 2131886092, _Bottom_Tiny 2131886093, and only then
 * _BottomAssignment 2131886094, even though _BottomAssignment is declared first because 'A' sorts
 * before '_'.
 */
package com.support.dialog;

/**
 * As compile-time constants these values are inlined into readers, so a reader sees a changed
 * value only after recompiling.
 */
public final class R$style {
    public static final int AlertController = 2131886080;
    /**
     * AlertDialog is 2131886081, and its underscore extensions AlertDialog_AppCompatSupport_Light
     * to AlertDialog_Style_Light take 2131886084 to 2131886088, yet they are declared further
     * down, after AlertDialogCustomImageViewStyle (2131886104).
     */
    public static final int AlertDialog = 2131886081;
    public static final int AlertDialogBuildStyle = 2131886089;
    public static final int AlertDialogBuildStyle_Bottom = 2131886090;
    public static final int AlertDialogBuildStyle_BottomAssignment = 2131886094;
    public static final int AlertDialogBuildStyle_BottomAssignment_NoFlag = 2131886095;
    public static final int AlertDialogBuildStyle_BottomWarning = 2131886096;
    public static final int AlertDialogBuildStyle_BottomWarning_ListDialog = 2131886097;
    /**
     * Declared below AlertDialogBuildStyle_BottomWarning_ListDialog (2131886097) but valued
     * 2131886091, right after AlertDialogBuildStyle_Bottom.
     */
    public static final int AlertDialogBuildStyle_Bottom_ListDialog = 2131886091;
    public static final int AlertDialogBuildStyle_Bottom_ListDialog_Tiny = 2131886092;
    public static final int AlertDialogBuildStyle_Bottom_Tiny = 2131886093;
    public static final int AlertDialogBuildStyle_Center = 2131886098;
    public static final int AlertDialogBuildStyle_Center_ListDialog = 2131886099;
    public static final int AlertDialogBuildStyle_Center_ListDialog_Tiny = 2131886100;
    public static final int AlertDialogBuildStyle_Center_Rotate = 2131886101;
    public static final int AlertDialogBuildStyle_Center_Tiny = 2131886102;
    public static final int AlertDialogBuildTheme = 2131886103;
    public static final int AlertDialogCustomImageViewStyle = 2131886104;
    public static final int AlertDialog_AppCompatSupport_Light = 2131886084;
    public static final int AlertDialog_COUI = 2131886085;
    public static final int AlertDialog_Style = 2131886086;
    public static final int AlertDialog_Style_Dark = 2131886087;
    public static final int AlertDialog_Style_Light = 2131886088;
    /**
     * The animation styles follow the same value rule: Animation_COUI_Dialog 2131886113,
     * Animation_COUI_Dialog_Alpha 2131886114, Animation_COUI_Dialog_AutoShowKeyboard 2131886115,
     * then Animation_COUI_DialogListWindow 2131886116, which is declared between them.
     */
    public static final int Animation_COUI_ActivityDialog = 2131886112;
    public static final int Animation_COUI_Dialog = 2131886113;
    public static final int Animation_COUI_DialogListWindow = 2131886116;
    public static final int Animation_COUI_Dialog_Alpha = 2131886114;
    public static final int Animation_COUI_Dialog_AutoShowKeyboard = 2131886115;
    /**
     * BaseActivityDialog (2131886414) is declared before Base_AlertDialog_AppCompatSupport
     * (2131886131) despite the larger value, so a neighbouring declaration says nothing about
     * where a style's value sits.
     */
    public static final int BaseActivityDialog = 2131886414;
    public static final int Base_AlertDialog_AppCompatSupport = 2131886131;
    /**
     * COUIAlertDialog is 2131886418 and the COUIAlertDialog_ styles, declared further down, take
     * 2131886419 to 2131886439; the COUIAlertDialogBottomButton to COUIAlertDialogTopPanelStyle
     * entries declared next start at 2131886440.
     */
    public static final int COUIAlertDialog = 2131886418;
    public static final int COUIAlertDialogBottomButton = 2131886440;
    public static final int COUIAlertDialogBottomButtonDivider = 2131886444;
    public static final int COUIAlertDialogBottomButtonDivider_Tiny = 2131886445;
    /**
     * COUIAlertDialogBottomButtonNewNormal and its _Last, _Recommend and _Recommend_Normal forms
     * are consecutive, 2131886446 to 2131886449, because here declaration and value order agree.
     */
    public static final int COUIAlertDialogBottomButtonNewNormal = 2131886446;
    public static final int COUIAlertDialogBottomButtonNewNormal_Last = 2131886447;
    public static final int COUIAlertDialogBottomButtonNewNormal_Recommend = 2131886448;
    public static final int COUIAlertDialogBottomButtonNewNormal_Recommend_Normal = 2131886449;
    /**
     * The COUIAlertDialogBottomButton_Bottom forms (2131886441 to 2131886443) are declared after
     * the divider and NewNormal styles (2131886444 to 2131886449) that they precede in value.
     */
    public static final int COUIAlertDialogBottomButton_Bottom = 2131886441;
    public static final int COUIAlertDialogBottomButton_Bottom_Last = 2131886442;
    public static final int COUIAlertDialogBottomButton_Bottom_Tiny = 2131886443;
    public static final int COUIAlertDialogClipCornerLayoutStyle = 2131886450;
    public static final int COUIAlertDialogContentPanelStyle = 2131886451;
    public static final int COUIAlertDialogCustomPanelStyle = 2131886452;
    public static final int COUIAlertDialogCustomStyle = 2131886453;
    public static final int COUIAlertDialogIconStyle = 2131886454;
    public static final int COUIAlertDialogLayoutStyle = 2131886455;
    public static final int COUIAlertDialogLayoutStyle_Bottom = 2131886456;
    public static final int COUIAlertDialogLayoutStyle_Rotate = 2131886457;
    public static final int COUIAlertDialogLayoutStyle_Tiny = 2131886458;
    public static final int COUIAlertDialogLinearLayoutStyle = 2131886459;
    public static final int COUIAlertDialogListPanelStyle = 2131886460;
    public static final int COUIAlertDialogMessageScrollViewStyle = 2131886461;
    public static final int COUIAlertDialogMessageStyle = 2131886462;
    public static final int COUIAlertDialogMessageStyle_Tiny = 2131886463;
    public static final int COUIAlertDialogTinyButton = 2131886464;
    public static final int COUIAlertDialogTinyButton_Last = 2131886465;
    public static final int COUIAlertDialogTinyButton_Normal = 2131886466;
    public static final int COUIAlertDialogTitleScrollViewStyle = 2131886467;
    public static final int COUIAlertDialogTitleStyle = 2131886468;
    public static final int COUIAlertDialogTitleStyle_Tiny = 2131886469;
    public static final int COUIAlertDialogTitleTemplateStyle = 2131886470;
    public static final int COUIAlertDialogTitleTemplateStyle_Tiny = 2131886471;
    public static final int COUIAlertDialogTopPanelStyle = 2131886472;
    /**
     * Declared after the Style-suffixed entries, COUIAlertDialog_Bottom holds 2131886419, the
     * value right after COUIAlertDialog.
     */
    public static final int COUIAlertDialog_Bottom = 2131886419;
    public static final int COUIAlertDialog_BottomAssignment = 2131886421;
    public static final int COUIAlertDialog_BottomAssignment_NoFlag = 2131886422;
    public static final int COUIAlertDialog_BottomWarning = 2131886423;
    public static final int COUIAlertDialog_Bottom_Tiny = 2131886420;
    public static final int COUIAlertDialog_Center = 2131886424;
    public static final int COUIAlertDialog_Center_Rotate = 2131886425;
    public static final int COUIAlertDialog_Center_Tiny = 2131886426;
    public static final int COUIAlertDialog_Custom = 2131886427;
    public static final int COUIAlertDialog_List = 2131886428;
    public static final int COUIAlertDialog_List_Bottom = 2131886429;
    public static final int COUIAlertDialog_List_Bottom_Tiny = 2131886430;
    public static final int COUIAlertDialog_List_Tiny = 2131886431;
    public static final int COUIAlertDialog_Progress = 2131886432;
    public static final int COUIAlertDialog_Progress_Cancelable = 2131886433;
    public static final int COUIAlertDialog_Rotate = 2131886434;
    public static final int COUIAlertDialog_Rotating = 2131886435;
    public static final int COUIAlertDialog_Rotating_Cancelable = 2131886436;
    public static final int COUIAlertDialog_Security = 2131886437;
    public static final int COUIAlertDialog_Security_Bottom = 2131886438;
    public static final int COUIAlertDialog_SingleEdit = 2131886439;
    /**
     * From COUIDialogAnimation (2131886482) to the end, declaration and value order agree again,
     * ending at Theme_COUI_Green_COUIBottomSheetDialog, 2131886996.
     */
    public static final int COUIDialogAnimation = 2131886482;
    public static final int COUIDialogTextAppearance = 2131886483;
    public static final int COUIDialogTextAppearance_Title = 2131886484;
    public static final int COUIDialogTextAppearance_Title_Tiny = 2131886485;
    public static final int DefaultDialogItemTextStyle = 2131886570;
    public static final int DialogWindowTitle = 2131886573;
    public static final int DialogWindowTitle_COUI = 2131886574;
    public static final int TextAppearance_COUI_DialogWindowTitle = 2131886836;
    public static final int Theme_COUI_ActivityDialog = 2131886979;
    public static final int Theme_COUI_Dialog = 2131886991;
    public static final int Theme_COUI_Dialog_Alert = 2131886992;
    public static final int Theme_COUI_Dialog_Alert_Share = 2131886993;
    public static final int Theme_COUI_Green_Alert = 2131886995;
    public static final int Theme_COUI_Green_COUIBottomSheetDialog = 2131886996;
}
