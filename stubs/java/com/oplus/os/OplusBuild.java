// Stand-in for the OEM framework's build information (com.oplus.os.OplusBuild): the OS version code of the
// device, read from the system property ro.build.version.oplus.os_version (a run sets it; 0 when unset).
package com.oplus.os;

import android.os.SystemProperties;

public class OplusBuild {
    private static final String PROP_OS_VERSION = "ro.build.version.oplus.os_version";

    public static int getOplusOSVERSION() {
        return SystemProperties.getInt(PROP_OS_VERSION, 0);
    }
}
