// Stand-in for the OEM UI library's bottom-sheet behaviour (com.coui.appcompat.panel): whether the sheet
// follows a drag on its handle.
package com.coui.appcompat.panel;

public class COUIBottomSheetBehavior {
    private boolean mDraggable = true;

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    boolean isDraggable() {
        return mDraggable;
    }
}
