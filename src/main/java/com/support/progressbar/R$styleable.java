/*
 * Records, for each widget in this package, which attributes it reads and where each lands in the
 * result. Every int[] lists attribute ids with the same numbers as fields in R$attr. A widget
 * passes one of these arrays to obtainStyledAttributes and gets back a TypedArray in the same
 * order. The int constants, named as array name, underscore and attribute name, are positions in
 * those arrays used to index that TypedArray; the arrays are filled once in the static block when
 * the class is first used.
 */
package com.support.progressbar;

public final class R$styleable {
    /**
     * Index constants must match their array: COUICircleProgressBar_couiCircleMax is 0 and
     * COUICircleProgressBar[0] is 2130969066, the value of R$attr.couiCircleMax, so
     * getInt(COUICircleProgressBar_couiCircleMax, d) on the TypedArray reads that attribute.
     * Moving an entry without renumbering its constants would make reads return a different
     * attribute.
     */
    public static final int COUICircleProgressBar_couiCircleMax = 0;
    public static final int COUICircleProgressBar_couiCircleProgress = 1;
    public static final int COUICircleProgressBar_couiCircleProgressBarBgCircleColor = 2;
    public static final int COUICircleProgressBar_couiCircleProgressBarColor = 3;
    public static final int COUICircleProgressBar_couiCircleProgressBarHeight = 4;
    /**
     * The index is 5, not 8, because the three style ids that R$attr lists between
     * couiCircleProgressBarHeight and couiCircleProgressBarType are not members of this array.
     */
    public static final int COUICircleProgressBar_couiCircleProgressBarType = 5;
    public static final int COUICircleProgressBar_couiCircleProgressBarWidth = 6;
    public static final int COUICircularProgressBar_couiCircularErrorDrawableTint = 0;
    public static final int COUICircularProgressBar_couiCircularMax = 1;
    public static final int COUICircularProgressBar_couiCircularPauseDrawableTint = 2;
    public static final int COUICircularProgressBar_couiCircularProgress = 3;
    public static final int COUICircularProgressBar_couiCircularProgressBarColor = 4;
    public static final int COUICircularProgressBar_couiCircularProgressBarHeight = 5;
    public static final int COUICircularProgressBar_couiCircularProgressBarSize = 6;
    public static final int COUICircularProgressBar_couiCircularProgressBarTrackColor = 7;
    public static final int COUICircularProgressBar_couiCircularProgressBarType = 8;
    public static final int COUICircularProgressBar_couiCircularProgressBarWidth = 9;
    public static final int COUICompProgressIndicator_couiAutoPlay = 0;
    public static final int COUICompProgressIndicator_couiLoadingType = 1;
    public static final int COUICompProgressIndicator_couiLottieLoadingJsonName = 2;
    public static final int COUICompProgressIndicator_couiLottieLoadingRawRes = 3;
    public static final int COUICompProgressIndicator_couiLottieLoadingViewHeight = 4;
    public static final int COUICompProgressIndicator_couiLottieLoadingViewWidth = 5;
    public static final int COUICompProgressIndicator_couiRepeatCount = 6;
    public static final int COUICompProgressIndicator_couiSmallLottieLoadingViewHeight = 7;
    public static final int COUICompProgressIndicator_couiSmallLottieLoadingViewWidth = 8;
    public static final int COUICompProgressIndicator_couiTextFix = 9;
    public static final int COUICompProgressIndicator_loadingTips = 10;
    public static final int COUIHorizontalProgressBar_couiHorizontalProgressBarBackgroundColor = 0;
    public static final int COUIHorizontalProgressBar_couiHorizontalProgressBarProgressColor = 1;
    public static final int COUIHorizontalProgressBar_couiHorizontalProgressNeedRadius = 2;
    public static final int COUIInstallLoadProgress_brightness = 0;
    public static final int COUIInstallLoadProgress_couiInstallDefaultColor = 1;
    public static final int COUIInstallLoadProgress_couiInstallGiftBg = 2;
    public static final int COUIInstallLoadProgress_couiInstallPadding = 3;
    public static final int COUIInstallLoadProgress_couiInstallTextsize = 4;
    public static final int COUIInstallLoadProgress_couiInstallTextview = 5;
    public static final int COUIInstallLoadProgress_couiInstallViewHeight = 6;
    public static final int COUIInstallLoadProgress_couiInstallViewWidth = 7;
    public static final int COUIInstallLoadProgress_couiStyle = 8;
    public static final int COUIInstallLoadProgress_couiThemeColor = 9;
    public static final int COUIInstallLoadProgress_couiThemeColorSecondary = 10;
    public static final int COUIInstallLoadProgress_couiThemeTextColor = 11;
    public static final int COUIInstallLoadProgress_disabledColor = 12;
    public static final int COUILoadProgress_couiDefaultDrawable = 0;
    public static final int COUILoadProgress_couiLoadProgressColor = 1;
    public static final int COUILoadProgress_couiMax = 2;
    public static final int COUILoadProgress_couiProgress = 3;
    public static final int COUILoadProgress_couiState = 4;
    public static final int COUILoadProgress_coui_state_default = 5;
    public static final int COUILoadProgress_coui_state_fail = 6;
    public static final int COUILoadProgress_coui_state_ing = 7;
    public static final int COUILoadProgress_coui_state_wait = 8;
    public static final int COUILoadProgress_loadingButtonNeedVibrate = 9;
    public static final int COUILoadingView_couiLoadingViewBgCircleColor = 0;
    public static final int COUILoadingView_couiLoadingViewColor = 1;
    public static final int COUILoadingView_couiLoadingViewHeight = 2;
    public static final int COUILoadingView_couiLoadingViewType = 3;
    public static final int COUILoadingView_couiLoadingViewWidth = 4;
    /**
     * The same attribute can have different indices in different arrays: couiLottieLoadingJsonName
     * is 0 here but COUICompProgressIndicator_couiLottieLoadingJsonName is 2. An index is
     * therefore valid only with the TypedArray obtained from its own array.
     */
    public static final int COUILottieLoadingView_couiLottieLoadingJsonName = 0;
    public static final int COUILottieLoadingView_couiLottieLoadingViewHeight = 1;
    public static final int COUILottieLoadingView_couiLottieLoadingViewWidth = 2;
    /**
     * These are declared without values and assigned in the static block below; being final, each
     * is assigned exactly once.
     */
    public static final int[] COUICircleProgressBar;
    public static final int[] COUICircularProgressBar;
    public static final int[] COUICompProgressIndicator;
    public static final int[] COUIHorizontalProgressBar;
    public static final int[] COUIInstallLoadProgress;
    public static final int[] COUILoadProgress;
    public static final int[] COUILoadingView;
    public static final int[] COUILottieLoadingView;

    static {
        // Each array is in ascending numeric order, and its length equals the count of its index
        // constants, for example seven entries for the seven COUICircleProgressBar_ constants 0 to
        // 6.
        COUICircleProgressBar = new int[]{2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969074,
                2130969075};
        COUICircularProgressBar = new int[]{2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081,
                2130969084, 2130969086, 2130969087, 2130969088};
        COUICompProgressIndicator = new int[]{2130969029, 2130969282, 2130969291, 2130969292, 2130969293, 2130969295,
                2130969325, 2130969372, 2130969373, 2130969439, 2130969989};
        COUIHorizontalProgressBar = new int[]{2130969244, 2130969245, 2130969247};
        // The first entry, 2130968766, is R$attr.brightness, the smallest id here, so it takes
        // index 0 ahead of the coui attributes, while disabledColor, the largest, takes index 12.
        COUIInstallLoadProgress = new int[]{2130968766, 2130969258, 2130969259, 2130969264, 2130969265, 2130969266,
                2130969267, 2130969268, 2130969386, 2130969445, 2130969446, 2130969448, 2130969525};
        COUILoadProgress = new int[]{2130969190, 2130969280, 2130969300, 2130969317, 2130969377, 2130969472, 2130969473,
                2130969474, 2130969476, 2130969985};
        COUILoadingView = new int[]{2130969283, 2130969284, 2130969285, 2130969289, 2130969290};
        COUILottieLoadingView = new int[]{2130969291, 2130969293, 2130969295};
    }
}
