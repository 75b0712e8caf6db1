// Stand-in for the HIDL NFC HAL struct android.hardware.nfc@1.1::NfcConfig (the controller's vendor
// configuration), with the fields the ndkhelper HAL helpers fill. As in a HIDL struct, the nested
// struct exists from construction.
package android.hardware.nfc.V1_1;

import java.util.ArrayList;

public final class NfcConfig {
    public boolean nfaPollBailOutMode = false;
    /** A PresenceCheckAlgorithm code. */
    public byte presenceCheckAlgorithm = 0;
    public ProtocolDiscoveryConfig nfaProprietaryCfg = new ProtocolDiscoveryConfig();
    public byte defaultOffHostRoute = 0;
    public byte defaultOffHostRouteFelica = 0;
    public byte defaultSystemCodeRoute = 0;
    public byte defaultSystemCodePowerState = 0;
    public byte defaultRoute = 0;
    public byte offHostESEPipeId = 0;
    public byte offHostSIMPipeId = 0;
    public int maxIsoDepTransceiveLength = 0;
    public ArrayList<Byte> hostWhitelist = new ArrayList<Byte>();
}
