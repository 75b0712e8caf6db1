// Stand-in for the phone-moving app's backup SDK progress helper (com.oplus.backup.sdk.host.listener): puts
// the progress and result values a plugin reports to the host into a Bundle.
package com.oplus.backup.sdk.host.listener;

import android.os.Bundle;

public class ProgressHelper {
    private static final String KEY_MAX_COUNT = "max_count";
    private static final String KEY_COMPLETED_COUNT = "completed_count";
    private static final String KEY_PREVIEW_DATA_SIZE = "preview_data_size";
    private static final String KEY_BR_RESULT = "br_result";

    public static void putMaxCount(Bundle bundle, int maxCount) {
        bundle.putInt(KEY_MAX_COUNT, maxCount);
    }

    public static void putCompletedCount(Bundle bundle, int completedCount) {
        bundle.putInt(KEY_COMPLETED_COUNT, completedCount);
    }

    public static void putPreviewDataSize(Bundle bundle, long size) {
        bundle.putLong(KEY_PREVIEW_DATA_SIZE, size);
    }

    public static void putBRResult(Bundle bundle, int result) {
        bundle.putInt(KEY_BR_RESULT, result);
    }
}
