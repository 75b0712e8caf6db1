// Host stand-in for the embedded secure element (the eSE1 chip): a small card model that keeps its
// applets (AID, contactless state, stored data), its CPLC, its logical channels, the access rules that
// say which apps may see a transaction of an applet, and every APDU it received; it answers each APDU
// from that state. SecureElementServiceHost reaches it as the "eSE1" reader.
package com.android.nfc.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NfcEse {
    /** The GlobalPlatform contactless registry service, which takes SET STATUS (80 F0 01 xx). */
    public static final String CRS_AID = "A00000015143525300";
    static final int LOGICAL_CHANNELS = 3;

    public static final NfcEse ESE1 = new NfcEse();

    public boolean present = true;
    /** Logical channels the card can still open (0 to 3). */
    public int freeChannels = LOGICAL_CHANNELS;
    public byte[] cplc = new byte[42];
    public final byte[] atr = {0x3B, (byte) 0x8A, (byte) 0x80, 0x01};
    public final Map<String, Applet> applets = new LinkedHashMap<>();
    /** AID to the packages allowed to get that applet's transaction events. */
    public final Map<String, Set<String>> eventRules = new LinkedHashMap<>();
    /** Every APDU received, in hex. */
    public final List<String> apdus = new ArrayList<>();
    public int resets;
    boolean basicChannelOpen;

    /** An applet on the card; the card manager has the empty AID. */
    public static final class Applet {
        public final String aid;
        public boolean contactlessActive = true;
        public byte[] data;
        public String notice;

        Applet(String aid) {
            this.aid = aid;
        }
    }

    NfcEse() {
        install("");
        install(CRS_AID);
    }

    public synchronized Applet install(String aid) {
        return applets.computeIfAbsent(aid.toUpperCase(), Applet::new);
    }

    public synchronized void allowEvents(String aid, String packageName) {
        eventRules.computeIfAbsent(aid.toUpperCase(), a -> new HashSet<>()).add(packageName);
    }

    synchronized boolean isEventAllowed(byte[] aid, String packageName) {
        Set<String> packages = eventRules.get(NfcChip.hex(aid));
        return packages != null && packages.contains(packageName);
    }

    /** The applet a SELECT by this AID reaches (null AID: the card manager), or null. */
    synchronized Applet select(byte[] aid) {
        return applets.get(aid == null ? "" : NfcChip.hex(aid));
    }

    synchronized boolean openChannel(boolean basic) {
        if (basic ? basicChannelOpen : freeChannels == 0) {
            return false;
        }
        if (basic) {
            basicChannelOpen = true;
        } else {
            freeChannels--;
        }
        return true;
    }

    synchronized void closeChannel(boolean basic) {
        if (basic) {
            basicChannelOpen = false;
        } else if (freeChannels < LOGICAL_CHANNELS) {
            freeChannels++;
        }
    }

    synchronized void reset() {
        resets++;
        freeChannels = LOGICAL_CHANNELS;
        basicChannelOpen = false;
    }

    /** Runs one command APDU on the selected applet and returns its response with the status word. */
    synchronized byte[] process(Applet applet, byte[] apdu) {
        apdus.add(NfcChip.hex(apdu));
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] body = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF)))
                : new byte[0];
        switch (ins) {
            case 0xCA: // GET DATA
                if (applet.aid.isEmpty() && p1 == 0x9F && p2 == 0x7F) {
                    byte[] rsp = new byte[3 + cplc.length + 2];
                    rsp[0] = (byte) 0x9F;
                    rsp[1] = 0x7F;
                    rsp[2] = (byte) cplc.length;
                    System.arraycopy(cplc, 0, rsp, 3, cplc.length);
                    rsp[rsp.length - 2] = (byte) 0x90;
                    return rsp;
                }
                return sw(0x6A88);
            case 0xF0: // SET STATUS, contactless availability of the applet named in tag 4F
                if (!applet.aid.equals(CRS_AID) || p1 != 0x01 || body.length < 2 || body[0] != 0x4F) {
                    return sw(0x6A86);
                }
                Applet target = applets.get(NfcChip.hex(Arrays.copyOfRange(body, 2,
                        Math.min(body.length, 2 + (body[1] & 0xFF)))));
                if (target == null) {
                    return sw(0x6A88);
                }
                target.contactlessActive = p2 == 0x01;
                return sw(0x9000);
            case 0xA7: // power notice to the applet
                applet.notice = new String(body, java.nio.charset.StandardCharsets.UTF_8);
                return sw(0x9000);
            case 0xD6: // UPDATE BINARY
                applet.data = body;
                return sw(0x9000);
            case 0xB0: // READ BINARY
                if (applet.data == null) {
                    return sw(0x6A82);
                }
                byte[] rsp = Arrays.copyOf(applet.data, applet.data.length + 2);
                rsp[rsp.length - 2] = (byte) 0x90;
                return rsp;
            default:
                return sw(0x6D00);
        }
    }

    static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
