// Stand-in for the AIDL NFC HAL parcelable android.hardware.nfc.NfcConfig (the controller's vendor
// configuration), with the fields the ndkhelper HAL helpers copy into the HIDL 1.2 layout.
package android.hardware.nfc;

public class NfcConfig {
    public boolean nfaPollBailOutMode;
    /** A PresenceCheckAlgorithm code. */
    public byte presenceCheckAlgorithm;
    public ProtocolDiscoveryConfig nfaProprietaryCfg;
    public byte defaultOffHostRoute;
    public byte defaultOffHostRouteFelica;
    public byte defaultSystemCodeRoute;
    public byte defaultSystemCodePowerState;
    public byte defaultRoute;
    public byte offHostESEPipeId;
    public byte offHostSIMPipeId;
    public int maxIsoDepTransceiveLength;
    public byte[] offHostRouteUicc;
    public byte[] offHostRouteEse;
    public byte defaultIsoDepRoute;
    public byte[] hostAllowlist;
}
