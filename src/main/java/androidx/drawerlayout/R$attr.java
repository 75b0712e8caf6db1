/*
 * Integer attribute identifiers for drawer layout style and elevation.
 */
package androidx.drawerlayout;

public final class R$attr {
	public static final int drawerLayoutStyle = 0x7f0403d8;
	public static final int elevation = 0x7f0403e4;
}
