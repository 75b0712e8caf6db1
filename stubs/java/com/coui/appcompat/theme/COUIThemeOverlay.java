// Stand-in for the OEM UI library's theme overlay (com.coui.appcompat.theme.COUIThemeOverlay): lays the
// theme overlays the user picked in the system settings over a screen's theme. The host has no such
// overlays, so there is nothing to lay over.
package com.coui.appcompat.theme;

import android.content.Context;

public class COUIThemeOverlay {
    private static COUIThemeOverlay sInstance;

    public static synchronized COUIThemeOverlay getInstance() {
        if (sInstance == null) {
            sInstance = new COUIThemeOverlay();
        }
        return sInstance;
    }

    public void applyThemeOverlays(Context context) {
    }
}
