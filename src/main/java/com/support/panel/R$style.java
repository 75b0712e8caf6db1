/*
 * Integer resource IDs for draggable layout, bottom sheet dialog and panel fragment container
 * styles.
 */
package com.support.panel;

public final class R$style {
    /**
     * COUIDraggableVerticalLinearLayout and DefaultBottomSheetDialog each have a base ID plus Dark
     * and Light IDs. DefaultBottomSheetDialog also has a MaxHeight variant.
     */
    public static final int COUIDraggableVerticalLinearLayout = 2131886486;
    public static final int COUIDraggableVerticalLinearLayout_Dark = 2131886487;
    public static final int COUIDraggableVerticalLinearLayout_Light = 2131886488;
    public static final int COUIFitContentBottomSheetDialog = 2131886489;
    public static final int COUIHandleBottomSheetDialog = 2131886490;
    public static final int COUIPanelFragmentContainerStyle = 2131886544;
    public static final int DarkBottomSheetDialog = 2131886565;
    public static final int DefaultBottomSheetDialog = 2131886566;
    public static final int DefaultBottomSheetDialog_Dark = 2131886567;
    public static final int DefaultBottomSheetDialog_Light = 2131886568;
    public static final int DefaultBottomSheetDialog_MaxHeight = 2131886569;
}
