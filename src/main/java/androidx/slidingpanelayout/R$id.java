/*
 * Integer view identifiers named for relayout when complete and when moved.
 */
package androidx.slidingpanelayout;

public final class R$id {
	public static final int relayoutWhenComplete = 0x7f09024b;
	public static final int relayoutWhenMoved = 0x7f09024c;
}
