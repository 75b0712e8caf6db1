// Stand-in for the device side of vendor.oplus.hardware.nfc@1.0::IOplusNfc: the chip version comes from
// the property vendor.oplus.nfc.chip_version (an OplusNfcChipVersion code), read from the JVM's system
// properties (-D on the start command) and then Android's, 2 (SN100T, the NXP path) when it is unset.
// A run sets it before NfcChipManager is first used, since NfcChipManager reads the version once.
package vendor.oplus.hardware.nfc.V1_0;

import android.os.SystemProperties;

final class OplusNfcHal implements IOplusNfc {
    private static final String PROP_CHIP_VERSION = "vendor.oplus.nfc.chip_version";
    private static final int DEFAULT_CHIP_VERSION = 2;
    private static OplusNfcHal sInstance;

    private OplusNfcHal() {
    }

    static synchronized OplusNfcHal getInstance() {
        if (sInstance == null) {
            sInstance = new OplusNfcHal();
        }
        return sInstance;
    }

    @Override
    public byte getChipVersion() {
        return (byte) Integer.parseInt(System.getProperty(PROP_CHIP_VERSION,
                String.valueOf(SystemProperties.getInt(PROP_CHIP_VERSION, DEFAULT_CHIP_VERSION))));
    }
}
