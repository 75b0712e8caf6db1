// Stand-in for the phone-moving app's backup SDK backup-plugin base (com.oplus.backup.sdk.component.plugin):
// a backup plugin writes its files under the backup root.
package com.oplus.backup.sdk.component.plugin;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

public abstract class BackupPlugin extends BRPlugin {
    public abstract void onBackup(Bundle bundle);

    /** Opens the file for writing, created empty. */
    public FileDescriptor getFileDescriptor(String path) {
        return getFileDescriptor(path, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                | ParcelFileDescriptor.MODE_TRUNCATE);
    }
}
