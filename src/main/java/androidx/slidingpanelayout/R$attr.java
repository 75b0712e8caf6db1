/*
 * Integer attribute identifiers for the sliding pane layout's overlap, child clipping, user
 * resizing and divider drawable options.
 */
package androidx.slidingpanelayout;

public final class R$attr {
	public static final int isChildClippingToResizeDividerEnabled = 0x7f0404db;
	public static final int isOverlappingEnabled = 0x7f0404e8;
	public static final int isUserResizingEnabled = 0x7f0404ef;
	public static final int userResizeBehavior = 0x7f040829;
	public static final int userResizingDividerDrawable = 0x7f04082a;
}
