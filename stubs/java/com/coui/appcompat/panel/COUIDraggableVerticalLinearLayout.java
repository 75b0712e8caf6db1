// Stand-in for the OEM UI library's bottom-sheet panel (com.coui.appcompat.panel): a vertical layout with
// the drag handle on top and the sheet's content below it.
package com.coui.appcompat.panel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class COUIDraggableVerticalLinearLayout extends LinearLayout {
    private final View mDragView;

    public COUIDraggableVerticalLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable handle = new GradientDrawable();
        handle.setColor(Color.GRAY);
        handle.setCornerRadius(2 * density);
        mDragView = new View(context);
        mDragView.setBackground(handle);
        LayoutParams params = new LayoutParams((int) (32 * density), (int) (4 * density));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = (int) (8 * density);
        params.bottomMargin = (int) (8 * density);
        addView(mDragView, params);
    }

    public View getDragView() {
        return mDragView;
    }
}
