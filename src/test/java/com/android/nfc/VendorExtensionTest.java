/*
 * Checks that the vendor binder interfaces of the "nfc" system service reach the vendor layer and
 * the emulated chip. Each interface is fetched by vendorInterface, which sends a raw transaction
 * to the service and reads a binder from the reply. The work mode is read back both in process and
 * through an AIDL proxy, and a route set through the second interface is looked for in the chip's
 * routing entries after NFC restarts.
 */
package com.android.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.nxp.nfc.INxpNfcAdapter;
import com.oplus.nfc.cardetectce.CccManager;
import com.quanenix.nfc.IVendorNfcAdapter;
import com.quanenix.nfc.VendorNfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VendorExtensionTest {
    @Test
    public void vendorInterfacesOfTheNfcServiceReachTheVendorLayerAndTheChip() throws Exception {
        // The result of waitFor is asserted, so a service that never reaches STATE_ON within 20000
        // ms fails here, before any interface is used.
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));

        // the work mode CccManager holds is what the "nfc" service's vendor extension answers
        CccManager.getInstance().setNfcWorkMode(CccManager.NFC_WORK_MODE_CCC_OWNER_PAIRING);
        assertEquals(CccManager.NFC_WORK_MODE_CCC_OWNER_PAIRING,
                VendorNfcAdapter.getVendorNfcAdapter().getNfcWorkMode());
        // a caller in another process holds a binder that is not local, so it goes through the proxy
        NfcService.getVendorNfcService().setFeature("oplus_antenna_guide", true);
        IBinder vendor = vendorInterface("vendor");
        // A plain Binder has no local interface attached, so asInterface returns the proxy, which
        // marshals each call into a Parcel; onTransact passes that parcel unchanged to the real
        // vendor binder.
        IVendorNfcAdapter remote = IVendorNfcAdapter.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return vendor.transact(code, data, reply, flags);
            }
        });
        assertEquals(CccManager.NFC_WORK_MODE_CCC_OWNER_PAIRING, remote.getNfcWorkMode());
        assertTrue(remote.hasFeature("oplus_antenna_guide"));

        // the NXP extension: a route set by an app holding the NFC permission reaches the chip
        // when NFC comes back on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.NFC);
        INxpNfcAdapter nxp = INxpNfcAdapter.Stub.asInterface(vendorInterface("nxp"));
        assertArrayEquals(new int[] {1, 2}, nxp.getActiveSecureElementList("pkg"));
        // The chip sees the route only on the next start, so NFC is turned off and on before the
        // entries are checked.
        nxp.MifareDesfireRouteSet(1, true, false, false);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        adapter.disable();
        adapter.enable();
        // 0x02/0x01 is the pair SecureElementSelectionTest reads as the ISO-DEP protocol entry;
        // the third value 1 matches the first argument of the route call.
        assertTrue(NfcHost.waitFor(() -> NfcChip.routingEntries.stream()
                .anyMatch(e -> e[0] == 0x02 && e[1] == 0x01 && e[2] == 1), 20000));
    }

    /**
     * The interface token goes in first, then the name, matching the order the service reads them.
     * Flags 0 make the call synchronous. readException rethrows any exception the service wrote
     * before the binder is read.
     */
    private static IBinder vendorInterface(String name) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("android.nfc.INfcAdapter");
        data.writeString(name);
        ServiceManager.getService("nfc").transact(6, data, reply, 0);
        reply.readException();
        return reply.readStrongBinder();
    }
}
