// Stand-in for the AIDL NFC HAL parcelable android.hardware.nfc.ProtocolDiscoveryConfig: the NCI
// protocol and discovery codes of the controller's proprietary technologies.
package android.hardware.nfc;

public class ProtocolDiscoveryConfig {
    public byte protocol18092Active;
    public byte protocolBPrime;
    public byte protocolDual;
    public byte protocol15693;
    public byte protocolKovio;
    public byte protocolMifare;
    public byte discoveryPollKovio;
    public byte discoveryPollBPrime;
    public byte discoveryListenBPrime;
}
