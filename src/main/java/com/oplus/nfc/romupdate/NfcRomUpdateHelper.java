/*
 * Fetches an NFC configuration package from a content provider after a config-update broadcast,
 * unpacks it into the rus directory, and announces the result. On the update broadcast, a worker
 * thread queries the provider for the row tagged FILTER_NAME and checks its version against the
 * last accepted one. If the version is newer, it writes the blob to the zip file and then unzips
 * it, refreshes the feature manager and broadcasts completion. A second broadcast skips the fetch
 * and only re-unzips the zip already on disk. The accepted version is shared between the fetch and
 * the version check, and is persisted in shared preferences, which init reads back when it
 * registers the receivers.
 */
package com.oplus.nfc.romupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.UserHandle;

import com.android.nfc.NfcService;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.records.NfcRusRecorder;
import com.oplus.nfc.util.NfcUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

public class NfcRomUpdateHelper extends BroadcastReceiver {

    private static final String TAG = "NfcRomUpdateHelper";

    private static final String FILTER_NAME = "sys_nfc_config_list";
    private static final String ROM_UPDATE_CONFIG_LIST = "ROM_UPDATE_CONFIG_LIST";
    public static final String RUS_PATH = "/data/vendor/nfc/rus/";
    private static final String RUS_ZIP_FILE = "/data/vendor/nfc/rus.zip";
    private static final String BROADCAST_ACTION_ROM_UPDATE_CONFIG_SUCCES =
            "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS";
    private static final String BROADCAST_ACTION_UNZIP_RUS =
            "com.oplus.nfc.action.UNZIP_RUS";
    public static final String ACTION_NFC_RUS_COMPLETED =
            "com.nfc.action.rus_completed";
    private static final String PREFS_RUS_NAME = "rus";
    private static final String PREFS_RUS_VERSION = "version";

    /**
     * Obtained from the injector at construction time, which the holder class delays until the
     * first getInstance call.
     */
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private String mVersion;

    private static final Uri CONTENT_URI_WHITE_LIST =
            Uri.parse("content://com.oplus.romupdate.provider.db/update_list");

    private static final String VERSION_COLUMN_NAME = "version";
    private static final String XML_COLUMN_NAME = "xml";
    private static final String BINARY_COLUMN_NAME = "binary";

    private NfcRomUpdateHelper() {
        mContext = OplusNfcInjector.getInstance().getContext();
        mPrefs = mContext.getSharedPreferences(PREFS_RUS_NAME, 0);
    }

    public void init() {
        final IntentFilter filter = new IntentFilter(BROADCAST_ACTION_ROM_UPDATE_CONFIG_SUCCES);
        // The category joins the action, the list extra key and FILTER_NAME into one string;
        // onReceive still checks the list itself before acting.
        filter.addCategory(
                "oplusBrEx"
                + "@" + BROADCAST_ACTION_ROM_UPDATE_CONFIG_SUCCES
                + "@EXTRA=" + ROM_UPDATE_CONFIG_LIST
                + "#StringArrayList#" + FILTER_NAME);
        mContext.registerReceiverAsUser(this, UserHandle.ALL, filter, null, null,
                Context.RECEIVER_EXPORTED);
        // The unzip action requires senders to hold WRITE_SECURE_SETTINGS, so only such senders
        // can make this receiver re-unpack the existing zip.
        mContext.registerReceiverAsUser(this, UserHandle.ALL,
                new IntentFilter(BROADCAST_ACTION_UNZIP_RUS),
                android.Manifest.permission.WRITE_SECURE_SETTINGS, null,
                Context.RECEIVER_EXPORTED);
        // Stays null until a package has been written once; isLatestVersion treats null as older
        // than any version.
        mVersion = mPrefs.getString(PREFS_RUS_VERSION, null);
        NfcFeatureManager.getInstance().init();
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("--- BEGIN:NfcRomUpdateHelper ---");
        pw.println("NfcRomUpdateHelper version = " + mVersion);
        NfcFeatureManager.getInstance().dump(fd, pw, args);
        pw.println("--- END:NfcRomUpdateHelper ---");
        pw.flush();
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();
        if (NfcService.DBG) {
            Log.d(TAG, "=== onReceive, action === " + action);
        }
        // The provider query and the file write run on a new thread rather than in onReceive
        // itself; the unzip-only branch below runs inline.
        if (BROADCAST_ACTION_ROM_UPDATE_CONFIG_SUCCES.equals(action)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> list
                            = intent.getStringArrayListExtra(ROM_UPDATE_CONFIG_LIST);
                    // A missing list extra, or a list without FILTER_NAME, ends the thread with
                    // only a debug log.
                    if (list != null && list.contains(FILTER_NAME)) {
                        if (NfcService.DBG) {
                            Log.d(TAG, "filter_name == " + FILTER_NAME);
                        }

                        // Unzipping happens only after the zip file was rewritten with the newer
                        // blob.
                        if (getBinaryDataFromRus()) {
                            unzipRusFileAndNotify();
                        } else {
                            Log.d(TAG, "get binary data failed");
                        }
                    } else {
                        if (NfcService.DBG) {
                            Log.d(TAG, "not contain " + "filter_name" + "...");
                        }
                    }
                }
            }).start();
        } else if (BROADCAST_ACTION_UNZIP_RUS.equals(action)) {
            unzipRusFileAndNotify();
        }
    }

    /**
     * Synchronized so the update thread and the unzip broadcast cannot unpack at the same time;
     * the directory is emptied first so files from an earlier package do not remain alongside the
     * new ones.
     */
    private synchronized void unzipRusFileAndNotify() {
        clearRusDir();
        if (NfcUtils.unzip(RUS_ZIP_FILE, RUS_PATH)) {
            // The feature manager reloads only after a successful unzip; the completion broadcast
            // is limited to this package and to receivers holding WRITE_SECURE_SETTINGS.
            NfcFeatureManager.getInstance().onFeatureUpdate();
            Intent intent = new Intent(ACTION_NFC_RUS_COMPLETED);
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcastAsUser(intent, UserHandle.CURRENT,
                    android.Manifest.permission.WRITE_SECURE_SETTINGS);
            Log.d(TAG, "notify rus updated success");
            NfcRusRecorder.uploadRUSResult("rusConfig",
                    "success",
                    "file_wrote_success");
        } else {
            Log.d(TAG, "unzip rus.zip failed");
            NfcRusRecorder.uploadRUSResult("rusConfig",
                    "failed",
                    "unzip_error");
        }
    }

    private void clearRusDir() {
        // A failed delete is only logged, and the unzip still goes ahead.
        if (NfcUtils.deleteFile(new File(RUS_PATH))) {
            if (NfcService.DBG) {
                Log.d(TAG, "delete rus folder success");
            }
        } else {
            Log.e(TAG, "delete rus folder failed");
        }
    }

    /**
     * Returns true only when the provider row has a newer version and its blob was written to the
     * zip file; each failure path reports its own reason before returning false.
     */
    private synchronized boolean getBinaryDataFromRus() {
        Log.d(TAG, "getBinaryDataFromRus called");
        String[] columns = new String[]{VERSION_COLUMN_NAME, BINARY_COLUMN_NAME};
        String selection = "filtername" + "=?";
        String[] selectionArgs = new String[]{FILTER_NAME};
        try (Cursor cursor = mContext.getContentResolver().query(
                CONTENT_URI_WHITE_LIST,
                columns,
                selection,
                selectionArgs,
                null)) {
            // Only the first matching row is read.
            if (cursor != null && cursor.moveToFirst()) {
                String currentVersion = cursor.getString(
                        cursor.getColumnIndex(VERSION_COLUMN_NAME));
                if (!isLatestVersion(currentVersion)) {
                    Log.d(TAG, "is not latest version");
                    NfcRusRecorder.uploadRUSResult("rusConfig",
                            "failed",
                            "version_is_not_lastest:" + "oldVersion="
                                    + mVersion + "," + "currentVersion=" + currentVersion);
                    return false;
                }
                byte[] content = cursor.getBlob(cursor.getColumnIndex(BINARY_COLUMN_NAME));
                Log.d(TAG, "getBinaryDataFromRus success, length=" + content.length);

                boolean writeOk = NfcUtils.writeByteArrayToFile(content, RUS_ZIP_FILE);
                if (writeOk) {
                    // The version is stored only after a successful write, so a failed write
                    // leaves the old version and the same package is accepted again on the next
                    // broadcast.
                    mVersion = currentVersion;
                    mPrefs.edit().putString(PREFS_RUS_VERSION, mVersion).apply();
                } else {
                    NfcRusRecorder.uploadRUSResult("rusConfig",
                            "failed",
                            "io_error");
                }
                return writeOk;
            } else {
                Log.d(TAG, "no binary data found");
                NfcRusRecorder.uploadRUSResult("rusConfig",
                        "failed",
                        "content_not_found");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "getDataFromRus failed, " + e.getLocalizedMessage());
            NfcRusRecorder.uploadRUSResult("rusConfig",
                    "failed",
                    "other_error:" + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Compares strings ignoring case, not numerically: a stored "A" and an incoming "b" give true,
     * while equal strings give false, so the same version sent twice is rejected. A null incoming
     * version always gives false.
     */
    private synchronized boolean isLatestVersion(String currentVersion) {
        String version = mVersion;
        if (NfcService.DBG) {
            Log.d(TAG, "new version = " + currentVersion + ", old version = " + version);
        }
        return (currentVersion != null && version == null)
                || (currentVersion != null && currentVersion.compareToIgnoreCase(version) > 0);
    }

    /**
     * The holder class creates the single instance the first time this is called.
     */
    public static NfcRomUpdateHelper getInstance() {
        return NfcRomUpdateHelperHolder.NFC_ROM_UPDATE_HELPER;
    }

    private static class NfcRomUpdateHelperHolder {
        static final NfcRomUpdateHelper NFC_ROM_UPDATE_HELPER = new NfcRomUpdateHelper();
    }
}
