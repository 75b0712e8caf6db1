/*
 * Integer IDs of attributes that R$styleable groups into the COUIHintRedDot,
 * COUIRedDotFrameLayout, COUITagBackgroundView, COUITagMarqueeScrollView and COUITagView arrays.
 * Code usually reads them through those arrays and their index constants, not by ID. Each field is
 * a compile-time constant, so code built against it holds the number itself.
 */
package com.support.reddot;

public final class R$attr {
    public static final int anchorViewDpSize = 2130968635;
    public static final int anchorViewShapeType = 2130968636;
    public static final int couiColorBackgroundWithTag = 2130969101;
    public static final int couiCornerRadius = 2130969188;
    public static final int couiDotDiameter = 2130969196;
    public static final int couiDrawableTagViewImage = 2130969198;
    public static final int couiDrawableTagViewImageTint = 2130969199;
    public static final int couiEllipsisDiameter = 2130969212;
    public static final int couiHeight = 2130969229;
    public static final int couiHintRedDotColor = 2130969234;
    /**
     * couiHintRedDotSmallStyle and couiHintRedDotStyle belong to no array in R$styleable. An
     * attribute like this can be passed as the defStyleAttr argument of obtainStyledAttributes to
     * pick a style from the theme.
     */
    public static final int couiHintRedDotSmallStyle = 2130969235;
    public static final int couiHintRedDotStyle = 2130969236;
    public static final int couiHintRedDotTextColor = 2130969237;
    public static final int couiHintRedDotType = 2130969238;
    /**
     * couiHintRedPointMode and couiHintRedPointText both appear in the COUIHintRedDot and
     * COUIRedDotFrameLayout arrays. One XML value under either ID can therefore be read by code
     * that uses either array.
     */
    public static final int couiHintRedPointMode = 2130969239;
    public static final int couiHintRedPointNum = 2130969240;
    public static final int couiHintRedPointText = 2130969241;
    public static final int couiHintTextSize = 2130969242;
    public static final int couiLargeTextSize = 2130969275;
    public static final int couiLargeWidth = 2130969276;
    public static final int couiMediumWidth = 2130969304;
    public static final int couiSmallTextSize = 2130969374;
    public static final int couiSmallWidth = 2130969375;
    public static final int couiTagBLCornerRadius = 2130969393;
    public static final int couiTagBRCornerRadius = 2130969394;
    public static final int couiTagBackgroundColor = 2130969395;
    public static final int couiTagCornerRadius = 2130969396;
    public static final int couiTagMarqueeRepeatLimit = 2130969397;
    public static final int couiTagMarqueeSpeed = 2130969398;
    public static final int couiTagStrokeColor = 2130969399;
    public static final int couiTagStrokeWidth = 2130969400;
    public static final int couiTagTLCornerRadius = 2130969401;
    public static final int couiTagTRCornerRadius = 2130969402;
    public static final int couiTagViewLeftDrawable = 2130969403;
    public static final int couiTagViewLeftDrawableTint = 2130969404;
    public static final int couiTagViewText = 2130969405;
    public static final int couiTagViewTextColor = 2130969406;
    public static final int couiTagViewTextSize = 2130969407;
}
