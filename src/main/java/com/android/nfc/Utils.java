package com.android.nfc;

import java.util.Arrays;

/** Small helpers shared by the service's classes. */
public final class Utils {
    private Utils() {
    }

    public static <T> boolean arrayContains(T[] array, T value) {
        return array != null && Arrays.asList(array).contains(value);
    }
}
