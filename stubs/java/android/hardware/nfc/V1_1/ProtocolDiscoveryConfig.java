// Stand-in for the HIDL NFC HAL struct android.hardware.nfc@1.1::ProtocolDiscoveryConfig: the NCI
// protocol and discovery codes of the controller's proprietary technologies.
package android.hardware.nfc.V1_1;

public final class ProtocolDiscoveryConfig {
    public byte protocol18092Active = 0;
    public byte protocolBPrime = 0;
    public byte protocolDual = 0;
    public byte protocol15693 = 0;
    public byte protocolKovio = 0;
    public byte protocolMifare = 0;
    public byte discoveryPollKovio = 0;
    public byte discoveryPollBPrime = 0;
    public byte discoveryListenBPrime = 0;
}
