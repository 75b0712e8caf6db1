// Stand-in for the NXP NFC framework extension's class com.nxp.nfc.NfcAidServiceInfo: one entry of the
// list INxpNfcAdapter.getServicesAidInfo gives (a card-emulation service and its AIDs), built by
// CardEmulationManager. Nothing in this program reads its members yet, so it has none.
package com.nxp.nfc;

public class NfcAidServiceInfo {
}
