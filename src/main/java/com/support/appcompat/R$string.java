/*
 * Holds int identifiers for named string entries as public static final constants that other code
 * reads by name. There are no methods or mutable state, so no call order applies. Each field is a
 * compile-time constant, so javac copies its value into every class that reads it, and those
 * classes must be recompiled after any value here changes.
 */
package com.support.appcompat;

public final class R$string {
    public static final int abc = 2131820544;
    /**
     * Values rise with the alphabetical order of names but skip numbers: byteShort is 2131820601,
     * 57 above abc at 2131820544, so one identifier cannot be computed from another by an offset.
     */
    public static final int byteShort = 2131820601;
    public static final int byteSpeed = 2131820602;
    /**
     * The ten coui_accessibility_ entries happen to be consecutive, 2131820627 to 2131820636, but
     * nothing in the class enforces that adjacency.
     */
    public static final int coui_accessibility_checked = 2131820627;
    public static final int coui_accessibility_chosen = 2131820628;
    public static final int coui_accessibility_partchecked = 2131820629;
    public static final int coui_accessibility_select = 2131820630;
    public static final int coui_accessibility_select_all = 2131820631;
    public static final int coui_accessibility_selected = 2131820632;
    public static final int coui_accessibility_switch = 2131820633;
    public static final int coui_accessibility_unchecked = 2131820634;
    public static final int coui_accessibility_unchosen = 2131820635;
    public static final int coui_accessibility_unselected = 2131820636;
    public static final int coui_loading_rotating_json = 2131820642;
    public static final int coui_loading_rotating_json_dark = 2131820643;
    public static final int coui_loading_rotating_json_light = 2131820644;
    public static final int coui_slide_delete = 2131820664;
    public static final int coui_toolbar_navigation_back = 2131820665;
    public static final int coui_view_inflater_class = 2131820666;
    public static final int def = 2131820669;
    public static final int ghi = 2131820688;
    public static final int gigaByteSpeed = 2131820689;
    public static final int gigabyteShort = 2131820690;
    public static final int jkl = 2131820703;
    public static final int kiloByteSpeed = 2131820704;
    public static final int kilobyteShort = 2131820705;
    public static final int megaByteSpeed = 2131820746;
    public static final int megabyteShort = 2131820747;
    public static final int mno = 2131820749;
    public static final int more_time_download = 2131820750;
    public static final int most_time_download = 2131820751;
    public static final int petaByteSpeed = 2131820853;
    public static final int petabyteShort = 2131820854;
    public static final int pqrs = 2131820856;
    /**
     * The switch_ entries take 2131820883 to 2131820885 in alphabetical order, so loading comes
     * before off and on.
     */
    public static final int switch_loading = 2131820883;
    public static final int switch_off = 2131820884;
    public static final int switch_on = 2131820885;
    public static final int teraByteSpeed = 2131820904;
    public static final int terabyteShort = 2131820905;
    public static final int tuv = 2131820915;
    public static final int wxyz = 2131820921;
    public static final int ymdw = 2131820922;
    public static final int ymdwhm = 2131820923;
    public static final int ymdwshm = 2131820924;
}
