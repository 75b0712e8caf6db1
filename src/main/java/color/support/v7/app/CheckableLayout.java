/*
 * Makes a LinearLayout behave as Checkable by forwarding isChecked, setChecked and toggle to the
 * first direct child that implements Checkable, which is found once inflation finishes. If there
 * is no such child, the setters do nothing and isChecked returns false.
 */
package color.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLayout extends LinearLayout implements Checkable {
    /**
     * Null until onFinishInflate finds a child. Children added later in code are not searched.
     */
    private Checkable checkableChild;

    public CheckableLayout(final Context context) {
        super(context);
    }

    public CheckableLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        // Returns false when no Checkable child was found.
        return checkableChild != null && checkableChild.isChecked();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int count = getChildCount();
        if (count > 0) {
            // Stops at the first match; with children TextView, CheckBox and RadioButton, the
            // CheckBox is used.
            for (int i = 0; i < count; i++) {
                final View view = getChildAt(i);
                if (view instanceof Checkable) {
                    checkableChild = (Checkable) view;
                    break;
                }
            }
        }
    }

    @Override
    public void setChecked(final boolean checked) {
        if (checkableChild != null) {
            checkableChild.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (checkableChild != null) {
            checkableChild.toggle();
        }
    }
}
