// Stand-in for the NXP vendor HAL extension service (vendor.nxp.hardware.nfc@1.1::INqNfc, also serving
// 1.0). It keeps the properties set on it and answers getSystemProperty from them ("" for a key never
// set); for ioctl it keeps the last in/out buffer given for each ioctl type and answers with the buffer
// it holds for that type.
package vendor.nxp.hardware.nfc.V1_1;

import java.util.ArrayList;
import java.util.HashMap;

public final class NqNfcHal implements INqNfc {
    private static NqNfcHal sInstance;

    private final HashMap<String, String> mProperties = new HashMap<>();
    private final HashMap<Long, ArrayList<Byte>> mIoctlData = new HashMap<>();

    private NqNfcHal() {
    }

    public static synchronized NqNfcHal getInstance() {
        if (sInstance == null) {
            sInstance = new NqNfcHal();
        }
        return sInstance;
    }

    @Override
    public synchronized ArrayList<Byte> ioctl(long ioctlType, ArrayList<Byte> inOutData) {
        mIoctlData.put(ioctlType, new ArrayList<>(inOutData));
        return new ArrayList<>(mIoctlData.get(ioctlType));
    }

    @Override
    public synchronized boolean setSystemProperty(String key, String value) {
        mProperties.put(key, value);
        return true;
    }

    @Override
    public synchronized String getSystemProperty(String key) {
        return mProperties.getOrDefault(key, "");
    }
}
