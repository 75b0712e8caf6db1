// Host stand-in for the NFC controller and its JNI library: the state the natives keep (answered by the
// Robolectric shadows beside this file), and the chip's events, which a run or a test makes the chip
// report through the library's up-calls on the device host, as the JNI library would.
package com.android.nfc.host;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NfcChip {
    public static boolean initialized;
    public static boolean discoveryEnabled;
    public static int pollTechMask;
    public static boolean hostRouting;
    public static int listenTechMask = -1;
    public static int screenState;
    public static final Map<String, Integer> aidTable = new LinkedHashMap<>();
    public static final List<int[]> routingEntries = new ArrayList<>();
    public static int commits;
    public static final Map<String, Boolean> features = new LinkedHashMap<>();
    public static final List<byte[]> sentFrames = new ArrayList<>();
    /** The RF log configuration the library set since the chip was initialised (0 after a reset). */
    public static int rfLogConf;
    /** The device host the library reports to: the one whose natives ran last. */
    static Object sDeviceHost;

    private NfcChip() {
    }

    /** Calls one of the device host's up-calls, as the JNI library does. */
    public static void report(String upCall, Object... args) {
        for (Method method : sDeviceHost.getClass().getDeclaredMethods()) {
            if (method.getName().equals(upCall) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    method.invoke(sDeviceHost, args);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(upCall, e);
                }
            }
        }
        throw new IllegalArgumentException("no up-call " + upCall);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
