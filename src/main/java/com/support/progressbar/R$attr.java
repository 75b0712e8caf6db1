/*
 * Holds integer ids for the attributes that this package's progress bar, loading view, install
 * progress and related widgets read from layouts and themes. Each field is a compile-time
 * constant, so classes that use it keep their own copy of the number and pick up a change only
 * when they are rebuilt. Many of these values also appear as raw numbers inside the arrays of
 * R$styleable, which lets a widget fetch several attributes in one call. An id changed here and
 * not there would leave the two out of step.
 */
package com.support.progressbar;

/**
 * The class is final and has only static fields, so it is never extended and needs no instance;
 * fields are read directly, as in R$attr.couiCircleMax.
 */
public final class R$attr {
    /**
     * brightness is the first entry of R$styleable.COUIInstallLoadProgress, which is why
     * COUIInstallLoadProgress_brightness is 0.
     */
    public static final int brightness = 2130968766;
    public static final int couiAutoPlay = 2130969029;
    public static final int couiCircleMax = 2130969066;
    public static final int couiCircleProgress = 2130969067;
    public static final int couiCircleProgressBarBgCircleColor = 2130969068;
    public static final int couiCircleProgressBarColor = 2130969069;
    public static final int couiCircleProgressBarHeight = 2130969070;
    /**
     * Unlike the couiCircle fields around them, these three style ids are in no array of
     * R$styleable, so no index constant there reads them.
     */
    public static final int couiCircleProgressBarLargeStyle = 2130969071;
    public static final int couiCircleProgressBarMediumStyle = 2130969072;
    public static final int couiCircleProgressBarStyle = 2130969073;
    public static final int couiCircleProgressBarType = 2130969074;
    public static final int couiCircleProgressBarWidth = 2130969075;
    public static final int couiCircularErrorDrawableTint = 2130969076;
    public static final int couiCircularMax = 2130969077;
    public static final int couiCircularPauseDrawableTint = 2130969078;
    public static final int couiCircularProgress = 2130969079;
    public static final int couiCircularProgressBarColor = 2130969080;
    public static final int couiCircularProgressBarHeight = 2130969081;
    public static final int couiCircularProgressBarLargeStyle = 2130969082;
    public static final int couiCircularProgressBarMediumStyle = 2130969083;
    public static final int couiCircularProgressBarSize = 2130969084;
    public static final int couiCircularProgressBarStyle = 2130969085;
    public static final int couiCircularProgressBarTrackColor = 2130969086;
    public static final int couiCircularProgressBarType = 2130969087;
    public static final int couiCircularProgressBarWidth = 2130969088;
    public static final int couiDefaultDrawable = 2130969190;
    public static final int couiHorizontalProgressBarBackgroundColor = 2130969244;
    public static final int couiHorizontalProgressBarProgressColor = 2130969245;
    public static final int couiHorizontalProgressBarStyle = 2130969246;
    public static final int couiHorizontalProgressNeedRadius = 2130969247;
    public static final int couiInstallDefaultColor = 2130969258;
    public static final int couiInstallGiftBg = 2130969259;
    public static final int couiInstallLoadProgressCircleStyle = 2130969260;
    public static final int couiInstallLoadProgressLargeStyle = 2130969261;
    public static final int couiInstallLoadProgressSmallStyle = 2130969262;
    public static final int couiInstallLoadProgressStyle = 2130969263;
    public static final int couiInstallPadding = 2130969264;
    public static final int couiInstallTextsize = 2130969265;
    public static final int couiInstallTextview = 2130969266;
    public static final int couiInstallViewHeight = 2130969267;
    public static final int couiInstallViewWidth = 2130969268;
    public static final int couiLoadProgressColor = 2130969280;
    public static final int couiLoadProgressStyle = 2130969281;
    public static final int couiLoadingType = 2130969282;
    public static final int couiLoadingViewBgCircleColor = 2130969283;
    public static final int couiLoadingViewColor = 2130969284;
    public static final int couiLoadingViewHeight = 2130969285;
    public static final int couiLoadingViewLargeStyle = 2130969286;
    public static final int couiLoadingViewMediumStyle = 2130969287;
    public static final int couiLoadingViewStyle = 2130969288;
    public static final int couiLoadingViewType = 2130969289;
    public static final int couiLoadingViewWidth = 2130969290;
    /**
     * One id can sit at different positions in different arrays: couiLottieLoadingJsonName is
     * index 2 of COUICompProgressIndicator and index 0 of COUILottieLoadingView, while
     * couiLottieLoadingRawRes is only in the first.
     */
    public static final int couiLottieLoadingJsonName = 2130969291;
    public static final int couiLottieLoadingRawRes = 2130969292;
    public static final int couiLottieLoadingViewHeight = 2130969293;
    public static final int couiLottieLoadingViewStyle = 2130969294;
    public static final int couiLottieLoadingViewWidth = 2130969295;
    public static final int couiMax = 2130969300;
    public static final int couiProgress = 2130969317;
    public static final int couiProgressbarBackgroundColorDisabled = 2130969318;
    public static final int couiProgressbarBackgroundColorNormal = 2130969319;
    public static final int couiProgressbarProgressColorDisabled = 2130969320;
    public static final int couiRepeatCount = 2130969325;
    public static final int couiSeekBarProgressColorDisabled = 2130969365;
    public static final int couiSmallLottieLoadingViewHeight = 2130969372;
    public static final int couiSmallLottieLoadingViewWidth = 2130969373;
    public static final int couiState = 2130969377;
    public static final int couiStyle = 2130969386;
    public static final int couiTextFix = 2130969439;
    public static final int couiThemeColor = 2130969445;
    public static final int couiThemeColorSecondary = 2130969446;
    public static final int couiThemeTextColor = 2130969448;
    public static final int couiTransferProgressStyle = 2130969458;
    public static final int couiUploadProgressStyle = 2130969461;
    /**
     * These four ids fill indices 5 to 8 of R$styleable.COUILoadProgress, after couiState at index
     * 4.
     */
    public static final int coui_state_default = 2130969472;
    public static final int coui_state_fail = 2130969473;
    public static final int coui_state_ing = 2130969474;
    public static final int coui_state_wait = 2130969476;
    public static final int disabledColor = 2130969525;
    /**
     * Each of these two ids is the last and largest entry of its array: index 9 of
     * COUILoadProgress and index 10 of COUICompProgressIndicator.
     */
    public static final int loadingButtonNeedVibrate = 2130969985;
    public static final int loadingTips = 2130969989;
}
