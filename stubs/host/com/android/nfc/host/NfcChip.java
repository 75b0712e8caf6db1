// Host stand-in for the NFC controller and its JNI library: the state the natives keep (answered by the
// Robolectric shadows beside this file), and the chip's events, which a run or a test makes the chip
// report through the library's up-calls on the device host, as the JNI library would. A tag the chip
// finds is kept as a FieldTag: the natives of its NxpNativeNfcTag (StNativeNfcTag on ST) answer from it
// until the run removes it.
package com.android.nfc.host;

import android.nfc.tech.TagTechnology;

import com.android.nfc.dhimpl.NxpNativeNfcTag;
import com.android.nfc.dhimpl.StNativeNfcManager;
import com.android.nfc.dhimpl.StNativeNfcTag;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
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
    /** The AID table as of the last commit: what the chip routes a reader's SELECT by. */
    public static final Map<String, Integer> committedAidTable = new LinkedHashMap<>();
    public static final List<int[]> routingEntries = new ArrayList<>();
    public static int commits;
    /** The secure elements the chip finds: eSE (1) and SIM (2). */
    public static int[] secureElements = {1, 2};
    public static int emptyAidRoute = -1;
    /** The listen-A parameters of the device host's card emulation: ATQA, SAK, UID (hex), or null. */
    public static String[] hceTypeA;
    public static boolean dh85Config;
    public static int forcedSak = -1;
    public static final Map<String, Boolean> features = new LinkedHashMap<>();
    public static final List<byte[]> sentFrames = new ArrayList<>();
    /** The HAL events and NCI data the HAL gave the library's HAL helper. */
    public static final List<Integer> halEvents = new ArrayList<>();
    public static final List<byte[]> halData = new ArrayList<>();
    /** ST: the techs muted in listen mode (A, B, F). */
    public static final boolean[] mutedTechs = new boolean[3];
    /** ST: the default routes the service asked for (aid, mifare, iso-dep, felica, ab-tech, sc). */
    public static final int[] defaultRoutes = new int[6];
    /** ST: the NFCEEs (HCI hosts) by id with their connection state, 0x00 connected, 0x01 disabled. */
    public static final Map<Integer, Integer> nfcees = new LinkedHashMap<>();
    /** ST: proprietary configuration values by "subset:config id". */
    public static final Map<String, byte[]> propConfig = new LinkedHashMap<>();
    /** The RF log configuration the library set since the chip was initialised (0 after a reset). */
    public static int rfLogConf;
    /** The extended field detect (STR) window the library runs, in ms; 0 while it is off. */
    public static int fieldDetectTimeout;
    /** The device host the library reports to: the one whose natives ran last. */
    static Object sDeviceHost;
    /** The Java side of the HAL binding the library made for the chip. */
    static Object sHalHelper;

    static {
        nfcees.put(0x81, 0x00); // SIM1
        nfcees.put(0x82, 0x00); // eSE
    }

    /** The tags the chip has reported, by the NxpNativeNfcTag the library made for each. */
    static final Map<Object, FieldTag> sTags = new IdentityHashMap<>();
    private static int sNextHandle = 1;

    /** A tag in the chip's field: what it answers to the reader. */
    public static final class FieldTag {
        public volatile boolean present = true;
        /** The NDEF message the tag holds (null: no NDEF), its capacity and whether it is locked. */
        public byte[] ndef;
        public int ndefMaxLength;
        public boolean readOnly;
        /** What the tag answers to each command (hex), as the run gave it. */
        public final Map<String, byte[]> responses = new LinkedHashMap<>();

        /** The tag leaves the field: presence checks fail from now on. */
        public void remove() {
            present = false;
        }
    }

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

    /** Opens the HAL through the chip's HAL helper, as the library does when it initialises. */
    static void openHal(String helperClass) {
        try {
            sHalHelper = Class.forName("com.oplus.nfc.ndkhelper." + helperClass)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(helperClass, e);
        }
        callHal("halOpen");
        callHal("halCoreInitialized", (Object) new byte[0]);
        callHal("halPrediscover");
    }

    /** Calls a method of the HAL helper the library holds. */
    static void callHal(String name, Object... args) {
        if (sHalHelper == null) {
            return;
        }
        for (Method method : sHalHelper.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    method.invoke(sHalHelper, args);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
    }

    /**
     * The chip finds a tag: the library builds its NxpNativeNfcTag (StNativeNfcTag on ST) with one entry
     * per technology (all on one RF interface) and reports it through notifyNdefMessageListeners.
     * pollBytes and actBytes hold each technology's poll and activation answers (see
     * NxpNativeNfcTag.getTechExtras); ndef is the NDEF message the tag holds, or null.
     */
    public static FieldTag reportTag(byte[] uid, int[] techList, byte[][] pollBytes, byte[][] actBytes,
            byte[] ndef) {
        FieldTag fieldTag = new FieldTag();
        fieldTag.ndef = ndef;
        fieldTag.ndefMaxLength = ndef == null ? 0 : ndef.length;
        NxpNativeNfcTag tag = sDeviceHost instanceof StNativeNfcManager ? new StNativeNfcTag()
                : new NxpNativeNfcTag();
        int[] handles = new int[techList.length];
        int[] protocols = new int[techList.length];
        int handle;
        synchronized (NfcChip.class) {
            handle = sNextHandle++;
            sTags.put(tag, fieldTag);
        }
        Arrays.fill(handles, handle);
        Arrays.fill(protocols, protocolOf(techList));
        setField(tag, "mTechList", techList.clone());
        setField(tag, "mTechHandles", handles);
        setField(tag, "mTechLibNfcTypes", protocols);
        setField(tag, "mTechPollBytes", pollBytes);
        setField(tag, "mTechActBytes", actBytes);
        setField(tag, "mUid", uid);
        report("notifyNdefMessageListeners", tag);
        return fieldTag;
    }

    static synchronized FieldTag fieldTag(Object nativeTag) {
        return sTags.get(nativeTag);
    }

    /** The NCI protocol of the RF interface: ISO-DEP 4, T3T 3, T5T 6, MIFARE Classic 0x80, else T2T 2. */
    private static int protocolOf(int[] techList) {
        int protocol = 2;
        for (int tech : techList) {
            if (tech == TagTechnology.ISO_DEP) {
                return 4;
            } else if (tech == TagTechnology.NFC_F) {
                protocol = 3;
            } else if (tech == TagTechnology.NFC_V) {
                protocol = 6;
            } else if (tech == TagTechnology.MIFARE_CLASSIC) {
                protocol = 0x80;
            }
        }
        return protocol;
    }

    private static void setField(Object target, String name, Object value) {
        try {
            Field field = NxpNativeNfcTag.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
