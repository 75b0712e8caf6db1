/*
 * Finds the file paths of the internal and removable storage volumes through StorageManager. Each
 * getter calls update first, which requeries the volume list and stores the paths in static fields
 * shared by both getters.
 */
package com.oppo.nfc;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

public class OppoNfcEnvironment {
    private static StorageManager mStorageManager;
    private static String internalSdDir = null;
    private static String externalSdDir = null;

    public static File getExternalSdDirectory(Context context) {
        update(context);
        // Returns null when no removable volume has been seen in this or any earlier update.
        if(externalSdDir == null) return null;
        return new File(externalSdDir);
    }

    public static File getInternalSdDirectory(Context context) {
        update(context);
        if(internalSdDir == null) return null;
        return new File(internalSdDir);
    }

    /**
     * When the manager or the volume list is null, it returns early and both paths keep the values
     * from an earlier call.
     */
    private static void update(Context context) {
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if(mStorageManager == null) return;

        StorageVolume[] volumes = mStorageManager.getVolumeList();
        if(volumes == null) return;

        // With several volumes of one kind, the last in the list wins; for example two removable
        // volumes leave externalSdDir set to the second one's path.
        for(int i = 0; i < volumes.length; i++) {
            if (volumes[i].isRemovable()) {
                externalSdDir = volumes[i].getPath();
            } else {
                internalSdDir = volumes[i].getPath();
            }
        }
    }
}
