// Host stand-in for the kernel's uevent socket behind android.os.UEventObserver (its JNI natives): keeps the
// matches the observers registered and hands each uevent a run or a test sends (send), when it matches one,
// to the observers' thread, which waits for it as it waits on the socket.
package com.android.nfc.host;

import android.os.UEventObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(value = UEventObserver.class, isInAndroidSdk = false)
public class ShadowNfcUEventObserver {
    private static final List<String> sMatches = new CopyOnWriteArrayList<>();
    private static final BlockingQueue<String> sEvents = new LinkedBlockingQueue<>();

    /** The kernel sends a uevent: "KEY=value" fields, e.g. "DEVPATH=/devices/virtual/misc/nfc". */
    public static void send(String... fields) {
        String message = String.join("\0", fields) + "\0";
        for (String match : sMatches) {
            if (message.contains(match)) {
                sEvents.add(message);
                return;
            }
        }
    }

    /** Whether an observer listens to uevents carrying this field. */
    public static boolean isWatched(String field) {
        for (String match : sMatches) {
            if ((field + "\0").contains(match)) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static void nativeSetup() {
    }

    @Implementation
    protected static String nativeWaitForNextEvent() {
        try {
            return sEvents.take();
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Implementation
    protected static void nativeAddMatch(String match) {
        sMatches.add(match);
    }

    @Implementation
    protected static void nativeRemoveMatch(String match) {
        sMatches.remove(match);
    }
}
