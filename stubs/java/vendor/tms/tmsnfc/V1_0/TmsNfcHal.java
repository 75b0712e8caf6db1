// Stand-in for the TMS vendor HAL extension service vendor.tms.tmsnfc@1.0::ITmsNfc. It keeps the transit
// configuration set on it; a configuration counts as modified once one has been set. Its vendor
// parameters are the ones it holds: none is set through this interface, so every key answers "".
package vendor.tms.tmsnfc.V1_0;

import java.util.HashMap;

final class TmsNfcHal implements ITmsNfc {
    private static TmsNfcHal sInstance;

    private final HashMap<String, String> mVendorParams = new HashMap<>();
    private String mTransitConfig;

    private TmsNfcHal() {
    }

    static synchronized TmsNfcHal getInstance() {
        if (sInstance == null) {
            sInstance = new TmsNfcHal();
        }
        return sInstance;
    }

    @Override
    public synchronized String getVendorParam(String key) {
        return mVendorParams.getOrDefault(key, "");
    }

    @Override
    public synchronized boolean isConfigModified(byte tmsConfig) {
        return mTransitConfig != null;
    }

    @Override
    public synchronized boolean setTmsTransitConfig(String configStr) {
        mTransitConfig = configStr;
        return true;
    }
}
