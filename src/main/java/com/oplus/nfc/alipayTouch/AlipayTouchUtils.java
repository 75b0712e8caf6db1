package com.oplus.nfc.alipayTouch;

import android.content.Context;
import android.content.res.Configuration;

import com.android.nfc.NfcChipManager;

public class AlipayTouchUtils {
    public static boolean isEmpty(String content) {
        return content == null || content.isEmpty();
    }

    /**
     * Check if the current device is a tablet
     */
    public static boolean isTablet(Context context) {
        // True only for large or xlarge layouts. Normal and small screens are treated as phones.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE
                || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * dp to px
     */
    public static int dpToPx(Context context, float dpValue) {
        // Rounded to the nearest pixel, so 16 dp at density 2.75 gives 44 px.
        return Math.round(dpValue * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Check whether the lx value is Alipay touch symbol
     * Matching characteristics: 18 characters, starting with 18 and ending with 0301
     */
    public static boolean matchAlipayTouchPattern(String lxDebugStr) {
        if (AlipayTouchUtils.isEmpty(lxDebugStr)) {
            return false;
        }
        // Full-string match: "18" + "ABCDEF123456" + "0301" passes (18 characters). The second
        // clause is an exact comparison used only on TMS chips.
        return lxDebugStr.matches("18[A-Za-z0-9]{12}0301")
                || (NfcChipManager.isTmsChip() && "6F430122".equals(lxDebugStr));
    }
}
