/*
 * Integer identifier for the sliding pane layout's divider drawable.
 */
package androidx.slidingpanelayout;

public final class R$drawable {
	public static final int slidingpanelayout_divider = 0x7f080381;
}
