// Host stand-in for the ST JNI library's extensions: the HCI hosts (NFCEEs) and their connection state,
// and the proprietary configuration, kept in NfcChip. Natives not listed here answer their type's default.
package com.android.nfc.host;

import com.android.nfc.dhimpl.NativeNfcStExtensions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

@Implements(NativeNfcStExtensions.class)
public class ShadowNativeNfcStExtensions {
    @Implementation
    protected int getAvailableHciHostList(byte[] nfceeId, byte[] conInfo) {
        int count = 0;
        for (Map.Entry<Integer, Integer> nfcee : NfcChip.nfcees.entrySet()) {
            if (count == nfceeId.length || count == conInfo.length) {
                break;
            }
            nfceeId[count] = (byte) (int) nfcee.getKey();
            conInfo[count] = (byte) (int) nfcee.getValue();
            count++;
        }
        return count;
    }

    @Implementation
    protected boolean EnableSE(int nfceeId, boolean enable) {
        if (!NfcChip.nfcees.containsKey(nfceeId)) {
            return false;
        }
        NfcChip.nfcees.put(nfceeId, enable ? 0x00 : 0x01);
        return true;
    }

    @Implementation
    protected void sendPropSetConfig(int subSetId, int configId, byte[] param, int length) {
        byte[] value = new byte[length];
        System.arraycopy(param, 0, value, 0, length);
        NfcChip.propConfig.put(subSetId + ":" + configId, value);
    }

    @Implementation
    protected byte[] sendPropGetConfig(int subSetId, int configId) {
        return NfcChip.propConfig.get(subSetId + ":" + configId);
    }
}
