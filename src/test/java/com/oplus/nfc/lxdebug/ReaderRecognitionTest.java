package com.oplus.nfc.lxdebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.oplus.nfc.rfevents.NfcRfEventStateMachine;
import com.oplus.nfc.str.ProfileCompare;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReaderRecognitionTest {
    /** An iPhone reading an access card: field on, REQA, anticollision, MIFARE authentication, ... */
    static final String[] IPHONE = {"1708", "1711", "A80726", "AB0C0400500057CD", "A80752", "A60801",
            "181408", "A804026000", "AB0505", "AF0409", "AB0505", "AB0405", "AF0515", "AB0405", "AF0515",
            "AB0405", "AF0515", "1709"};
    /** A door reader: field on, WUPA, anticollision, the card's SAK, its halt, field off. */
    static final String[] DOOR_READER = {"1708", "1711", "A80752", "A60801", "181408", "A70B5000", "1709"};
    static int sSecond = 1;

    @BeforeClass
    public static void anSn2xxPhone() {
        System.setProperty("vendor.oplus.nfc.chip_version", "13");
    }

    /** The chip's lxdebug notification: each event is its header, its time (s) and its data. */
    static byte[] frames(String[] events) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String event : events) {
            byte[] data = HexFormat.of().parseHex(event);
            byte[] frame = new byte[(data[0] & 0x0F) + 1];
            frame[0] = data[0];
            frame[1] = (byte) sSecond;
            sSecond++;
            int offset = (data[0] & 0xF0) == 0xA0 ? 5 : 7;
            System.arraycopy(data, 1, frame, offset, Math.min(data.length - 1, frame.length - offset));
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    /** Lets the device's clock run in 100 ms steps, up to 5 s, until the condition holds. */
    static boolean afterSomeTime(BooleanSupplier condition) {
        for (int i = 0; i < 50; i++) {
            if (NfcHost.waitFor(condition, 20)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return false;
    }

    /** The field-on broadcasts sent so far (the card pop-up). */
    static long fieldOnBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.nfc_extras.action.RF_FIELD_ON_DETECTED".equals(i.getAction())).count();
    }

    static void readerReads(String[] events) {
        NfcChip.report("notifyRfFieldActivated");
        readerSends(events);
    }

    static void readerSends(String[] events) {
        byte[] trace = frames(events);
        NfcChip.report("notifyNfcDebugInfo", trace.length, trace);
    }

    @Test
    public void theFieldOnBroadcastWaitsForADoorReadersDataExchangeAndAnIphoneGetsNone() {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC);
        LxDebugProfileCompare compare = LxDebugProfileCompare.getInstance();

        // a door reader's field: no field-on broadcast until its frames show data exchange
        NfcChip.report("notifyRfFieldActivated");
        NfcRfEventStateMachine rfEvents = NfcRfEventStateMachine.getInstance();
        assertTrue(NfcHost.waitFor(() -> rfEvents.hasMessages(NfcRfEventStateMachine.MSG_ON_TO_POP_CARD_EVENT), 2000));
        afterSomeTime(() -> false);
        assertEquals(0, fieldOnBroadcasts());
        // it exchanges data with the card but is no phone: the card may pop up
        readerSends(DOOR_READER);
        assertTrue(afterSomeTime(compare::getDataExchangeCheckResult));
        assertTrue(afterSomeTime(() -> fieldOnBroadcasts() == 1));
        assertFalse(compare.getPhoneProfileCompareResult());
        assertFalse(NfcRfEventStateMachine.getInstance().getProfileMatchResult());
        NfcChip.report("notifyRfFieldDeactivated");
        assertTrue(afterSomeTime(() -> !compare.getDataExchangeCheckResult()));

        // an iPhone reading the card: a phone, so no card pop-up
        readerReads(IPHONE);
        assertTrue(afterSomeTime(compare::getPhoneProfileCompareResult));
        assertTrue(afterSomeTime(() -> NfcRfEventStateMachine.getInstance().getProfileMatchResult()));
        assertEquals("smart_phone", ProfileCompare.getInstance().getEndpointReaderType());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        NfcHost.waitFor(() -> false, 100);
        assertEquals(1, fieldOnBroadcasts());
    }
}
