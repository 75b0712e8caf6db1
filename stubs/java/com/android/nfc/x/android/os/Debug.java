// Stand-in for the other vendor's addition to the framework's android.os.Debug (isProductShip), which the
// Android host lacks: answers from the ro.product_ship system property.
package com.android.nfc.x.android.os;

import android.os.SystemProperties;

public final class Debug {
    private Debug() {
    }

    /** 1 on a ship (user) build, that is when ro.product_ship is "true"; else 0. */
    public static int isProductShip() {
        return "true".equals(SystemProperties.get("ro.product_ship")) ? 1 : 0;
    }
}
