/*
 * Attribute array for the drawer layout, with the index of its entry.
 */
package androidx.drawerlayout;

public final class R$styleable {
	public static final int[] DrawerLayout = new int[]{0x7f0403e4};
	/**
	 * Index into DrawerLayout, whose only entry equals the value of R$attr.elevation.
	 */
	public static final int DrawerLayout_elevation = 0;
}
