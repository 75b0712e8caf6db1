// Stand-in for the phone-moving app's backup SDK restore-plugin base (com.oplus.backup.sdk.component.plugin):
// a restore plugin reads its files from the restore root.
package com.oplus.backup.sdk.component.plugin;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

public abstract class RestorePlugin extends BRPlugin {
    public abstract void onRestore(Bundle bundle);

    /** Opens the file for reading. */
    public FileDescriptor getFileDescriptor(String path) {
        return getFileDescriptor(path, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
