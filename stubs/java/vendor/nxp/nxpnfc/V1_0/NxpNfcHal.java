// Stand-in for the NXP vendor HAL extension service vendor.nxp.nxpnfc@1.0::INxpNfc: for ioctl it keeps
// the last in/out buffer given for each ioctl type and answers with the buffer it holds for that type.
package vendor.nxp.nxpnfc.V1_0;

import java.util.ArrayList;
import java.util.HashMap;

final class NxpNfcHal implements INxpNfc {
    private static NxpNfcHal sInstance;

    private final HashMap<Long, ArrayList<Byte>> mIoctlData = new HashMap<>();

    private NxpNfcHal() {
    }

    static synchronized NxpNfcHal getInstance() {
        if (sInstance == null) {
            sInstance = new NxpNfcHal();
        }
        return sInstance;
    }

    @Override
    public synchronized ArrayList<Byte> ioctl(long ioctlType, ArrayList<Byte> inOutData) {
        mIoctlData.put(ioctlType, new ArrayList<>(inOutData));
        return new ArrayList<>(mIoctlData.get(ioctlType));
    }
}
