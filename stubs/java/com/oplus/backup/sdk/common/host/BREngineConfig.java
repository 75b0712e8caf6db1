// Stand-in for the phone-moving app's backup SDK engine configuration (com.oplus.backup.sdk.common.host):
// the root directory a backup writes its files under and a restore reads them from.
package com.oplus.backup.sdk.common.host;

public class BREngineConfig {
    private final String mRootPath;

    public BREngineConfig(String rootPath) {
        mRootPath = rootPath;
    }

    public String getBackupRootPath() {
        return mRootPath;
    }

    public String getRestoreRootPath() {
        return mRootPath;
    }

    @Override
    public String toString() {
        return "BREngineConfig{root=" + mRootPath + "}";
    }
}
