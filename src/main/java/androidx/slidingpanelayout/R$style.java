/*
 * Integer identifier for the sliding pane layout widget style.
 */
package androidx.slidingpanelayout;

public final class R$style {
	public static final int Widget_SlidingPaneLayout = 0x7f120677;
}
