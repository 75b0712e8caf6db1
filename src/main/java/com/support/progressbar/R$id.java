/*
 * Holds integer ids declared for this package's layouts and attribute values; code passes one to a
 * lookup such as findViewById to reach the matching view.
 */
package com.support.progressbar;

public final class R$id {
    public static final int bigRoundButton = 2131296375;
    public static final int defaultSmallRoundButton = 2131296494;
    public static final int default_type = 2131296497;
    public static final int defualtUpOrDown = 2131296498;
    public static final int failUpOrDown = 2131296555;
    public static final int follow_theme = 2131296572;
    public static final int installGift = 2131296621;
    public static final int large = 2131296636;
    public static final int large_animation = 2131296639;
    public static final int large_animation_with_text_vertical = 2131296640;
    public static final int large_size = 2131296641;
    public static final int medium = 2131296691;
    public static final int medium_size = 2131296692;
    /**
     * menu_loading_end and menu_loading_start share their names with two entries in R$layout but
     * have other numbers, so an id from this class cannot stand in for the layout of the same
     * name.
     */
    public static final int menu_loading_end = 2131296693;
    public static final int menu_loading_start = 2131296694;
    public static final int on_image = 2131296762;
    public static final int small = 2131296922;
    public static final int smallCircleButton = 2131296924;
    public static final int small_animation = 2131296926;
    public static final int small_animation_with_text_horizontal = 2131296927;
    public static final int small_animation_with_text_vertical = 2131296928;
    public static final int upingOrDowning = 2131297073;
    public static final int waitUpOrDown = 2131297087;
}
