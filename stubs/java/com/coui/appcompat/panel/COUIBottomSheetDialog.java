// Stand-in for the OEM UI library's bottom-sheet dialog (com.coui.appcompat.panel.COUIBottomSheetDialog): a
// platform dialog shown as a full-width panel at the bottom of the screen, with a drag handle (dragging it
// down by a third of the panel cancels the sheet while the behaviour is draggable; dragging up moves it only
// when it can be pulled up), a panel background, and a back listener that replaces cancelling on back.
package com.coui.appcompat.panel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class COUIBottomSheetDialog extends Dialog {
    private final COUIDraggableVerticalLinearLayout mPanel;
    private final COUIBottomSheetBehavior mBehavior = new COUIBottomSheetBehavior();
    private boolean mCanPullUp = true;
    private OnBackInvokedLocalListener mOnBackInvokedLocalListener;
    private float mDownY;

    public interface OnBackInvokedLocalListener {
        void onBackInvokedLocal();
    }

    public COUIBottomSheetDialog(Context context, int theme) {
        super(context, theme);
        mPanel = new COUIDraggableVerticalLinearLayout(getContext());
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPanel.getDragView().setOnTouchListener(this::onDragTouch);
    }

    private boolean onDragTouch(View v, MotionEvent event) {
        if (!mBehavior.isDraggable()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - mDownY;
                mPanel.setTranslationY(dy < 0 && !mCanPullUp ? 0 : dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getRawY() - mDownY > mPanel.getHeight() / 3f;
                mPanel.setTranslationY(0);
                if (dismiss) {
                    cancel();
                }
                return true;
            default:
                return false;
        }
    }

    public void setCanPullUp(boolean canPullUp) {
        mCanPullUp = canPullUp;
    }

    @Override
    public void setContentView(View view) {
        while (mPanel.getChildCount() > 1) {
            mPanel.removeViewAt(1);
        }
        mPanel.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        super.setContentView(mPanel);
    }

    public COUIBottomSheetBehavior getBehavior() {
        return mBehavior;
    }

    public COUIDraggableVerticalLinearLayout getDragableLinearLayout() {
        return mPanel;
    }

    public void setPanelBackground(Drawable drawable) {
        mPanel.setBackground(drawable);
    }

    public void setOnBackInvokedLocalListener(OnBackInvokedLocalListener listener) {
        mOnBackInvokedLocalListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (mOnBackInvokedLocalListener != null) {
            mOnBackInvokedLocalListener.onBackInvokedLocal();
        } else {
            super.onBackPressed();
        }
    }
}
