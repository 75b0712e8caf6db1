// Stand-in for the phone-moving app's backup SDK plugin base (com.oplus.backup.sdk.component.plugin): what
// backup and restore plugins share: the host's handler, the lifecycle, and opening files
// under the root directory.
package com.oplus.backup.sdk.component.plugin;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

abstract class BRPlugin {
    private static final String TAG = "BRPlugin";

    private BRPluginHandler mPluginHandler;

    public void onCreate(Context context, BRPluginHandler pluginHandler, BREngineConfig config) {
        mPluginHandler = pluginHandler;
    }

    public BRPluginHandler getPluginHandler() {
        return mPluginHandler;
    }

    public abstract Bundle onPreview(Bundle bundle);

    public abstract Bundle onPrepare(Bundle bundle);

    public abstract void onPause(Bundle bundle);

    public abstract void onContinue(Bundle bundle);

    public abstract void onCancel(Bundle bundle);

    public abstract Bundle onDestroy(Bundle bundle);

    /**
     * Opens the file in ParcelFileDescriptor mode (read-only, or else read-write, creating it and its folders
     * and emptying it with MODE_TRUNCATE). Null when it cannot be opened.
     */
    public FileDescriptor getFileDescriptor(String path, int mode) {
        File file = new File(path);
        try {
            if ((mode & ParcelFileDescriptor.MODE_READ_WRITE) == ParcelFileDescriptor.MODE_READ_ONLY) {
                return new FileInputStream(file).getFD();
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            if ((mode & ParcelFileDescriptor.MODE_TRUNCATE) != 0) {
                raf.setLength(0);
            }
            return raf.getFD();
        } catch (IOException e) {
            Log.e(TAG, "getFileDescriptor " + path + ": " + e);
            return null;
        }
    }
}
