/*
 * Lists integer ids of the styles that give this package's progress bars, loading views, rating
 * bars and indicator text views their look. Code can pass one as the default style resource when
 * reading attributes, or a layout can name it in XML. In XML the underscores in these field names
 * appear as dots, so Widget_COUI_ProgressBar_Large is written Widget.COUI.ProgressBar.Large.
 */
package com.support.progressbar;

/**
 * Final and made only of compile-time constants, so callers keep their own copies of the numbers
 * and see a change only after being rebuilt.
 */
public final class R$style {
    public static final int COUIProgressHorizontal = 2131886552;
    public static final int COUIRatingBarSmall = 2131886553;
    /**
     * Names such as Widget_COUI_COUICircleProgressBar_Large follow the XML convention where a
     * dotted style inherits from the style named by its prefix unless it sets its own parent. The
     * ids themselves carry no such link.
     */
    public static final int Widget_COUI_COUICircleProgressBar = 2131887322;
    public static final int Widget_COUI_COUICircleProgressBar_Large = 2131887323;
    public static final int Widget_COUI_COUICircleProgressBar_Medium = 2131887324;
    public static final int Widget_COUI_COUICircularProgressBar = 2131887325;
    public static final int Widget_COUI_COUICircularProgressBar_Large = 2131887326;
    public static final int Widget_COUI_COUICircularProgressBar_Large_FollowTheme = 2131887327;
    public static final int Widget_COUI_COUICircularProgressBar_Large_OnImage = 2131887328;
    public static final int Widget_COUI_COUICircularProgressBar_Medium = 2131887329;
    public static final int Widget_COUI_COUICircularProgressBar_Medium_FollowTheme = 2131887330;
    public static final int Widget_COUI_COUICircularProgressBar_Medium_OnImage = 2131887331;
    public static final int Widget_COUI_COUICompProgressIndicator_SmallLottieViewStyleInMenu = 2131887332;
    public static final int Widget_COUI_COUICompProgressIndicator_TipsTextView = 2131887333;
    public static final int Widget_COUI_COUICompProgressIndicator_TipsTextView_Vertical = 2131887334;
    public static final int Widget_COUI_COUILoadProgress = 2131887341;
    public static final int Widget_COUI_COUILoadProgress_InstallDownload = 2131887342;
    public static final int Widget_COUI_COUILoadProgress_InstallDownloadCircle = 2131887343;
    public static final int Widget_COUI_COUILoadProgress_InstallDownloadLarge = 2131887344;
    public static final int Widget_COUI_COUILoadProgress_InstallDownloadSmall = 2131887345;
    public static final int Widget_COUI_COUILoadProgress_Transfer = 2131887346;
    public static final int Widget_COUI_COUILoadingView = 2131887347;
    public static final int Widget_COUI_COUILoadingView_Large = 2131887348;
    public static final int Widget_COUI_COUILoadingView_Medium = 2131887349;
    public static final int Widget_COUI_COUILottieLoadingView = 2131887350;
    public static final int Widget_COUI_COUILottieLoadingView_Dark = 2131887351;
    public static final int Widget_COUI_COUILottieLoadingView_Large = 2131887352;
    public static final int Widget_COUI_COUILottieLoadingView_Large_Dark = 2131887353;
    public static final int Widget_COUI_COUILottieLoadingView_Large_Light = 2131887354;
    public static final int Widget_COUI_COUILottieLoadingView_Light = 2131887355;
    public static final int Widget_COUI_ProgressBar = 2131887400;
    public static final int Widget_COUI_ProgressBar_Horizontal = 2131887401;
    public static final int Widget_COUI_ProgressBar_Inverse = 2131887402;
    public static final int Widget_COUI_ProgressBar_Large = 2131887403;
    public static final int Widget_COUI_ProgressBar_Large_Inverse = 2131887404;
    public static final int Widget_COUI_ProgressBar_Small = 2131887405;
    public static final int Widget_COUI_ProgressBar_Small_Inverse = 2131887406;
    public static final int Widget_COUI_ProgressBar_Small_Title = 2131887407;
}
