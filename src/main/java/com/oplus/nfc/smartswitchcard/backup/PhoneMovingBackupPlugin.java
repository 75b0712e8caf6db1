/*
 * Backs up NFC settings into a Setting/NFC folder under the backup engine's root path, with
 * progress reporting. onCreate counts the steps into mMaxCount, and onPreview and onPrepare report
 * that count. onBackup then works through the steps: it writes the adapter state file, writes one
 * Gson line per collected OplusFingerprint entry and copies a uid profile shared-preferences file,
 * updating progress after each step. onPause, onContinue and onCancel steer the running onBackup
 * through the flags and mPauseLock. onDestroy turns the final flags into a result code.
 */
package com.oplus.nfc.smartswitchcard.backup;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.SystemProperties;

import com.android.nfc.NfcService;
import com.google.gson.Gson;
import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.backup.sdk.component.plugin.BackupPlugin;
import com.oplus.backup.sdk.host.listener.ProgressHelper;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.smartswitchcard.OplusFingerprint;
import com.oplus.nfc.smartswitchcard.OplusLocationManager;
import com.oplus.nfc.util.NfcUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public final class PhoneMovingBackupPlugin extends BackupPlugin {
    private final String TAG = PhoneMovingBackupPlugin.class.getSimpleName();

    public static final String PARENT_FOLDER = "Setting";
    public static final String BACKUP_FILE = "SmartSwitchCard.xml";
    public static final String KEY_NFC_ADAPTER_STATE = "NfcAdapterState";
    public static final String NFC_NORMAL_REQUIREMENT_BACKUP_FILE = "NfcNormalRequirement.xml";
    public static final String UID_LXDEBUG_PROFILE_BACKUP_FILE = "LxdebugProfileConfig.xml";
    public static final String UID_PROFILE_BACKUP_FILE = "UidProfileConfig.xml";

    private BREngineConfig mBackupConfig;
    /**
     * Set by the engine callbacks and read by the onBackup loop; neither flag is reset anywhere in
     * this class.
     */
    private boolean mIsCancel;
    private boolean mIsPause;
    private boolean mBackupSuccess;
    /**
     * Progress counter compared against mMaxCount, the total number of steps computed in onCreate.
     */
    private int mCompleteCount;
    private int mMaxCount;
    /**
     * Monitor on which onBackup waits while paused and which onContinue and onCancel notify.
     */
    private Object mPauseLock = new Object();
    public static final String BACKUP_FOLDER =
        PARENT_FOLDER + File.separator + "NFC";

    @Override
    public void onCreate(Context context, BRPluginHandler pluginHandler,
        BREngineConfig brEngineConfig) {
        super.onCreate(context, pluginHandler, brEngineConfig);
        // Example: with smart switch card support on a V14.0 build and three collected entries,
        // mMaxCount = 1 + 3 + 1 = 5; without support it stays 1.
        mMaxCount = 1;//NFC normal requirement
        if (NfcUtils.isSupportSmartSwitchCard()) {
            //add support moving all cards on ROM14.0
            if (SystemProperties.get("ro.build.version.oplusrom.confidential", "").startsWith("V14.0")) {
                //mAllCollectedFps add into mMaxCount
                mMaxCount += OplusLocationManager.getInstance().mAllCollectedFps.size();
            }
            mMaxCount++;//Smartswitchcard data process
        }
        mBackupConfig = brEngineConfig;
        if (NfcService.DBG) Log.d(TAG, "onCreate, mMaxCount = " + mMaxCount);
    }

    @Override
    public Bundle onPreview(Bundle bundle) {
        Bundle previewBundle = new Bundle();
        ProgressHelper.putMaxCount(previewBundle, mMaxCount);
        // The preview size is a fixed 100 regardless of what will actually be written.
        ProgressHelper.putPreviewDataSize(previewBundle, 100L);
        if (NfcService.DBG) Log.d(TAG, "onPreview:" + previewBundle);
        return previewBundle;
    }

    @Override
    public Bundle onPrepare(Bundle bundle) {
        Bundle result = new Bundle();
        // The max count goes under a literal "max_count" key here rather than through
        // ProgressHelper as in onPreview.
        result.putInt("max_count", mMaxCount);
        if (NfcService.DBG) Log.d(TAG, "onPrepare:" + result + ", mMaxCount = " + mMaxCount);
        return result;
    }

    @Override
    public void onBackup(Bundle bundle) {
        Log.i(TAG, "onBackup...");
        FileDescriptor fileDescriptor;
        Bundle progressBundle;
        String smartSwitchCardBackupPath;
        BufferedWriter writer = null;
        try {
            // Resolves to <backup root>/Setting/NFC/SmartSwitchCard.xml.
            smartSwitchCardBackupPath = mBackupConfig.getBackupRootPath() + File.separator + BACKUP_FOLDER +
                File.separator + BACKUP_FILE;
            fileDescriptor = getFileDescriptor(smartSwitchCardBackupPath);
            // Returning here leaves mBackupSuccess false, so onDestroy reports 2, or 3 if a cancel
            // arrived.
            if(fileDescriptor == null) {
                Log.w(TAG, "fileDescriptor is null");
                return;
            }
            writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(fileDescriptor), StandardCharsets.UTF_8));
            // Runs one pass at most, because the pass ends by forcing mCompleteCount to mMaxCount;
            // a cancel set before the loop starts skips all steps.
            while (!mIsCancel && mCompleteCount < mMaxCount) {
                // backup/restore pause. just wait
                synchronized (mPauseLock) {
                    // The flag is re-checked after every wake. An interrupt is only logged, and
                    // the thread waits again while still paused.
                    while (mIsPause) {
                        try {
                            if (NfcService.DBG) Log.d(TAG, "on pause wait lock here");
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            Log.e(TAG, "onBackup InterruptedException, " + e.getLocalizedMessage());
                        }
                    }
                }
                // The pause check happens once per pass, so a pause requested after this point
                // does not stop the remaining steps.
                backupNfcNormalRequirement();
                mCompleteCount++;
                progressBundle = new Bundle();
                ProgressHelper.putMaxCount(progressBundle, mMaxCount);
                ProgressHelper.putCompletedCount(progressBundle, mCompleteCount);
                getPluginHandler().updateProgress(progressBundle);
                // backup Smart SwitchCard Data
                if (NfcUtils.isSupportSmartSwitchCard()) {
                    //add support moving all cards on ROM14.0
                    boolean isRom14 = SystemProperties.get("ro.build.version.oplusrom.confidential", "").startsWith("V14.0");
                    // The completed count lands on mMaxCount here only if the map still has the
                    // size counted in onCreate; the assignment after the branch makes the final
                    // value mMaxCount either way.
                    for (OplusFingerprint fp : OplusLocationManager.getInstance().mAllCollectedFps.values()) {
                        // Non-V14.0 builds visit the entries but write and count none of them.
                        if(!isRom14){
                            continue;
                        }
                        Gson gson = new Gson();
                        Log.i(TAG, "onBackup, key = " + fp.getAid() + "/" + fp.getUid() + "_" + fp.getFpId());
                        // Each entry becomes one JSON object on its own line in the same file.
                        writer.write(gson.toJson(fp));
                        writer.write("\n");
                        mCompleteCount++;
                        ProgressHelper.putMaxCount(progressBundle, mMaxCount);
                        ProgressHelper.putCompletedCount(progressBundle, mCompleteCount);
                        getPluginHandler().updateProgress(progressBundle);
                    }
                    // Counted as one step even when the copy returns early because the source file
                    // or descriptor is missing.
                    backUpRtSwitchCardData();
                    mCompleteCount++;
                    ProgressHelper.putMaxCount(progressBundle,mMaxCount);
                    ProgressHelper.putCompletedCount(progressBundle, mCompleteCount);
                    getPluginHandler().updateProgress(progressBundle);
                }else {
                    // Without smart switch card support the single normal-requirement step is the
                    // whole job.
                    mCompleteCount = mMaxCount;
                }
                // A single pass writes every entry, so the loop ends here.
                mCompleteCount = mMaxCount;
                ProgressHelper.putMaxCount(progressBundle,mMaxCount);
                ProgressHelper.putCompletedCount(progressBundle, mCompleteCount);
                getPluginHandler().updateProgress(progressBundle);
            }
            // Flushes through to the descriptor-backed stream before success is recorded.
            writer.flush();
            // Reached after a cancel as well, since the loop also exits when mIsCancel is set. A
            // cancel, a null descriptor or an IOException leaves it false.
            mBackupSuccess = !mIsCancel;
        } catch (IOException e) {
            Log.e(TAG, "onBackup catch IOException, " + e.getLocalizedMessage());
        }finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "onBackup finally IOException, " + e.getLocalizedMessage());
                }
            }
        }
    }

    @Override
    public void onPause(Bundle bundle) {
        // Only raises the flag; onBackup notices it at the start of a pass.
        mIsPause = true;
    }

    @Override
    public void onContinue(Bundle bundle) {
        // The flag is cleared before notifyAll so the woken onBackup sees false and leaves its
        // wait loop.
        mIsPause = false;
        synchronized(mPauseLock) {
            mPauseLock.notifyAll();
            if (NfcService.DBG) Log.d(TAG, "onContinue mPauseLock.notifyAll()");
        }
    }

    @Override
    public void onCancel(Bundle bundle) {
        // Clearing the pause as well lets a paused onBackup wake, leave its wait and then exit the
        // outer loop on mIsCancel.
        mIsCancel = true;
        mIsPause = false;
        synchronized(mPauseLock) {
            mPauseLock.notifyAll();
            if (NfcService.DBG) Log.d(TAG, "onCancel mLock.notifyAll()");
        }
    }

    @Override
    public Bundle onDestroy(Bundle bundle) {
        Bundle result = new Bundle();
        int brResult;
        // Success is tested before cancel, so a run that finished onBackup before any cancel
        // reports the success code even if mIsCancel is set later.
        if (mBackupSuccess) {
            brResult = 1;
        } else if (mIsCancel) {
            brResult = 3;
        } else {
            // Covers a run that neither succeeded nor was cancelled, such as a missing descriptor
            // or an IOException in onBackup.
            brResult = 2;
        }
        ProgressHelper.putBRResult(result, brResult);
        ProgressHelper.putMaxCount(result, mMaxCount);
        // After a full run with mMaxCount 5 this reports 5 of 5; after an early failure it reports
        // however far the counter got.
        ProgressHelper.putCompletedCount(result, mCompleteCount);
        if (NfcService.DBG) Log.d(TAG, "onDestroy:" + result + " , completeCount:" + mCompleteCount +
            ",mMaxCount:" + mMaxCount + ",brResult:" + brResult);
        return result;
    }

    /**
     * Copies the uid profile shared preferences file into the backup folder.
     */
    private void backUpRtSwitchCardData() {
        Log.i(TAG, "backUpRtSwitchCardData() enter...");
        String  srcRoot , fileDestPath, backupFileName;
        // Builds the relative path data/data/<package>/shared_prefs/ for the NFC context's own
        // package.
        String dataPackageDir = "data" + File.separator + "data" + File.separator +
            (OplusNfcInjector.getInstance().getContext()).getPackageName() + File.separator +
            "shared_prefs" + File.separator;
        String backupDir = File.separator + BACKUP_FOLDER + File.separator;

        // The same file name serves as both the source under shared_prefs and the backup copy's
        // name, so only one of the two profile files is ever copied.
        if (NfcUtils.isSupportLxdebugSwitchCard()) {
            srcRoot = dataPackageDir + UID_LXDEBUG_PROFILE_BACKUP_FILE;
            backupFileName = UID_LXDEBUG_PROFILE_BACKUP_FILE;
        } else {
            srcRoot = dataPackageDir + UID_PROFILE_BACKUP_FILE;
            backupFileName = UID_PROFILE_BACKUP_FILE;
        }
        
        // A missing source is not an error: nothing is written, and onBackup still counts the
        // step.
        if (!new File(srcRoot).exists()) {
            Log.i(TAG, "uid profile file not exist, no need backup, return.");
            return;
        }
        fileDestPath = mBackupConfig.getBackupRootPath() + backupDir + backupFileName;
        FileDescriptor fd = getFileDescriptor(fileDestPath);
        if (fd == null) {
            Log.i(TAG, "fileDestDescriptor is null");
            return;
        }
        BufferedReader br= null;
        BufferedWriter bw = null;
        // Copies in chunks of up to 1024 chars, writing exactly the len chars each read returned.
        // FileReader and FileWriter both use the platform default charset.
        char[] buf = new char[1024];
        int len;
        try {
            br= new BufferedReader(new FileReader(srcRoot));
            bw = new BufferedWriter(new FileWriter(fd));
            while ((len = br.read(buf)) != -1) {
                bw.write(buf, 0, len);
            }
            Log.i(TAG, "backUpRtSwitchCardData success.");
        } catch (IOException e) {
            Log.e(TAG, "backup failed: " + e.getLocalizedMessage());
        } finally {
            // The reader and writer are closed in separate try blocks, so a failing reader close
            // still lets the writer close and flush.
            try {
                if (br!= null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "br close failed: " + e.getLocalizedMessage());
            }
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "bw close failed: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Writes the current NFC adapter state as JSON into the backup folder.
     */
    private void backupNfcNormalRequirement() {
        FileDescriptor fileDescriptor;
        String nfcBackupFile;
        BufferedWriter writer = null;
        try {
            // Resolves to <backup root>/Setting/NFC/NfcNormalRequirement.xml, a separate file from
            // the one onBackup holds open.
            nfcBackupFile = mBackupConfig.getBackupRootPath() + File.separator + BACKUP_FOLDER +
                File.separator + NFC_NORMAL_REQUIREMENT_BACKUP_FILE;
            fileDescriptor = getFileDescriptor(nfcBackupFile);
            // Returns silently without a log, unlike onBackup, and the caller still counts the
            // step.
            if(fileDescriptor == null) {
                return;
            }
            writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(fileDescriptor), StandardCharsets.UTF_8));
            int state = NfcAdapter.getNfcAdapter(
                (OplusNfcInjector.getInstance().getContext())).getAdapterState();
            Log.i(TAG, "backupNfcNormalRequirement, nfc state = " + state);
            HashMap<String, String> hashMap = new HashMap<>();
            // The state is stored as a string; for an adapter state of 3 the file holds
            // {"NfcAdapterState":"3"} followed by a newline.
            hashMap.put(KEY_NFC_ADAPTER_STATE, String.valueOf(state));
            Gson gson = new Gson();
            String json = gson.toJson(hashMap);
            writer.write(json);
            writer.write("\n");
        } catch (IOException e) {
            Log.e(TAG, "backupNfcNormalRequirement IOException, " + e.getLocalizedMessage());
        }finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "backupNfcNormalRequirement finally IOException, " +
                        e.getLocalizedMessage());
                }
            }
        }
    }
}
