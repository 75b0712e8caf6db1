/*
 * Integer identifier for the default drawer elevation dimension resource.
 */
package androidx.drawerlayout;

public final class R$dimen {
	public static final int def_drawer_elevation = 0x7f07043e;
}
