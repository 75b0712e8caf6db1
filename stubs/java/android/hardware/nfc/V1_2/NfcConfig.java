// Stand-in for the HIDL NFC HAL struct android.hardware.nfc@1.2::NfcConfig: the 1.1 configuration plus the
// off-host routes and the ISO-DEP route. As in a HIDL struct, the nested struct and the lists exist from
// construction.
package android.hardware.nfc.V1_2;

import java.util.ArrayList;

public final class NfcConfig {
    public android.hardware.nfc.V1_1.NfcConfig v1_1 = new android.hardware.nfc.V1_1.NfcConfig();
    public ArrayList<Byte> offHostRouteUicc = new ArrayList<Byte>();
    public ArrayList<Byte> offHostRouteEse = new ArrayList<Byte>();
    public byte defaultIsoDepRoute = 0;
}
