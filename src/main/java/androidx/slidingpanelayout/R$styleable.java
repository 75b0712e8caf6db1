/*
 * Attribute arrays for the sliding pane layout and its child layout parameters, with index
 * constants into each array.
 */
package androidx.slidingpanelayout;

public final class R$styleable {
	/**
	 * Index into SlidingPaneLayout_Layout rather than SlidingPaneLayout, so it can share the value
	 * 0 with the next constant.
	 */
	public static final int SlidingPaneLayout_Layout_android_layout_weight = 0;
	public static final int SlidingPaneLayout_isChildClippingToResizeDividerEnabled = 0;
	public static final int SlidingPaneLayout_isOverlappingEnabled = 1;
	public static final int SlidingPaneLayout_isUserResizingEnabled = 2;
	public static final int SlidingPaneLayout_userResizeBehavior = 3;
	public static final int SlidingPaneLayout_userResizingDividerDrawable = 4;
	/**
	 * Entries follow R$attr's values in ascending order, so index 3 here equals
	 * R$attr.userResizeBehavior.
	 */
	public static final int[] SlidingPaneLayout = new int[]{0x7f0404db, 0x7f0404e8, 0x7f0404ef, 0x7f040829, 0x7f04082a};
	public static final int[] SlidingPaneLayout_Layout = new int[]{0x01010181};
}
