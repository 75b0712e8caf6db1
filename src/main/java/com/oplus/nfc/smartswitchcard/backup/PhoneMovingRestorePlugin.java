/*
 * Restores NFC settings from a phone-moving backup folder: the NFC on/off state, the lxdebug
 * switch-card profile preferences and, on V14.0 platforms, smart-switch-card fingerprint records.
 * The host calls onCreate first to hand over the progress handler and config, then onPrepare,
 * which reads SmartSwitchCard.xml and sets the step total. onRestore then runs the steps and
 * reports progress after each. Progress counters, the parsed fingerprint lines and the pause and
 * cancel flags are fields shared between these callbacks. onPause, onContinue and onCancel steer
 * the running restore through mPauseLock, and onDestroy turns the final flags into a result code.
 */
package com.oplus.nfc.smartswitchcard.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcService;
import com.android.nfc.R;
import com.android.nfc.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;
import com.oplus.backup.sdk.host.listener.ProgressHelper;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.smartswitchcard.AidSwitchManager;
import com.oplus.nfc.smartswitchcard.OplusFingerprint;
import com.oplus.nfc.util.NfcUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class PhoneMovingRestorePlugin extends RestorePlugin {
    private final String TAG = PhoneMovingRestorePlugin.class.getSimpleName();
    private static final int DEFAULT_BUFFER_SIZE = 512;
    /**
     * A profile segment whose mTimeDifference falls within 0.24 to 0.28 inclusive is dropped by
     * filterUselessProfile when the new phone has a TMS chip.
     */
    private static final float MIN_NXP_REQA_TIMEDIFF = 0.24f;
    private static final float MAX_NXP_REQA_TIMEDIFF = 0.28f;
    /**
     * The matching 0.007 to 0.015 inclusive range makes filterUselessProfile drop a segment when
     * the new phone has an NXP chip.
     */
    private static final float MIN_TMS_REQA_TIMEDIFF = 0.007f;
    private static final float MAX_TMS_REQA_TIMEDIFF = 0.015f;
    private static final String TAG_STRING = "string";
    private BREngineConfig mRestoreConfig;
    /**
     * Counts finished restore steps and is compared against mMaxCount to end the loop in
     * onRestore.
     */
    private int mCompleteCount;
    private int mMaxCount;
    /**
     * Lines of SmartSwitchCard.xml, each parsed as one OplusFingerprint JSON object; this stays
     * null unless onPrepare found content on a V14.0 platform.
     */
    private String[] mContent;
    private boolean mRestoreSuccess = true;
    /**
     * Monitor used by onRestore to wait while paused and by onContinue and onCancel to wake it.
     */
    private Object mPauseLock = new Object();
    private BRPluginHandler mBRPluginHandler;
    private boolean mIsPause;
    private boolean mIsCancel;
    private SharedPreferences mPrefsUidProfileConfig;
    private SharedPreferences.Editor mPrefsUidProfileConfigEditor;

    @Override
    public Bundle onPrepare(Bundle bmm) {
        // The file is read before the platform check, so a missing file is logged only on V14.0
        // builds and otherwise just leaves mContent null.
        String content = getContent(mRestoreConfig.getRestoreRootPath() + File.separator +
                PhoneMovingBackupPlugin.BACKUP_FOLDER + File.separator + "SmartSwitchCard.xml");
        String platform = SystemProperties.get("ro.build.version.oplusrom.confidential", "");
        // One step for the NFC state, one more for switch-card data, and one per fingerprint line;
        // for example, switch-card support on V14.0 with three lines gives 1 + 1 + 3 = 5.
        mMaxCount = 1;
        if (NfcUtils.isSupportSmartSwitchCard()) {
            mMaxCount++;
            if (platform.startsWith("V14.0")) {
                if (content == null || content.isEmpty()) {
                    Log.w(TAG, "content is empty");
                }
                else {
                    mContent = content.split("\n");
                    mMaxCount += mContent.length;
                }
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("max_count", mMaxCount);
        if (NfcService.DBG) Log.d(TAG, "onPrepare:" + bundle + ", mMaxCount = " + mMaxCount);
        return bundle;
    }

    @Override
    public void onRestore(Bundle bmm) {
        Log.i(TAG, "onRestore");
        if (mMaxCount > 0) {
            // A single pass normally brings mCompleteCount up to mMaxCount, because it adds the
            // same steps onPrepare counted.
            while (!mIsCancel && mCompleteCount < mMaxCount) {
                // The pause flag is checked only at the start of a pass, so a pause takes effect
                // before the NFC state step and not between fingerprint lines.
                synchronized (mPauseLock) {
                    while (mIsPause) {
                        try {
                            if (NfcService.DBG) Log.d(TAG, "on pause wait lock here");
                            // An interrupt is logged and the loop re-checks mIsPause, so it does
                            // not end the pause; only onContinue or onCancel clearing the flag
                            // does.
                            mPauseLock.wait();
                        }  catch (InterruptedException e) {
                            Log.e(TAG, "onRestore InterruptedException, " + e.getLocalizedMessage());
                        }
                    }
                }
                Log.i(TAG, "restore nfc state ");
                // Runs before the switch-card and fingerprint steps and counts as one step even
                // when the backup holds no usable state.
                restoreNfcNormalRequirement();
                mCompleteCount++;
                // The same bundle is reused for every later progress update in this pass, with
                // both counts overwritten each time.
                Bundle bundle = new Bundle();
                ProgressHelper.putMaxCount(bundle, mMaxCount);
                ProgressHelper.putCompletedCount(bundle, mCompleteCount);
                mBRPluginHandler.updateProgress(bundle);

                if (NfcUtils.isSupportSmartSwitchCard()) {
                    Log.i(TAG, "restore rt data");
                    restoreRtSwitchCardData();
                    mCompleteCount++;
                    ProgressHelper.putMaxCount(bundle, mMaxCount);
                    ProgressHelper.putCompletedCount(bundle, mCompleteCount);
                    mBRPluginHandler.updateProgress(bundle);
                }

                String platform = SystemProperties.get("ro.build.version.oplusrom.confidential", "");
                // Fingerprint lines are counted only when this matches the V14.0 check made in
                // onPrepare, keeping the completed count in line with the total.
                boolean isSCT = platform.startsWith("V14.0");
                Gson gson = new Gson();
                if (mContent != null) {
                    for (String content : mContent) {
                        if (isSCT) {
                            if (NfcService.DBG) Log.d(TAG, "onRestore, content = " + content);
                            // Without switch-card support the line is not parsed but still counts
                            // as a step.
                            if (NfcUtils.isSupportSmartSwitchCard()) {
                                OplusFingerprint fp = gson.fromJson(content, OplusFingerprint.class);
                                // A line that Gson parses to null, such as a blank line, is
                                // skipped but still advances the progress count.
                                if (fp != null) {
                                    restoreFingerprint(fp, content);
                                }
                            }

                            mCompleteCount++;
                            ProgressHelper.putMaxCount(bundle, mMaxCount);
                            ProgressHelper.putCompletedCount(bundle, mCompleteCount);
                            mBRPluginHandler.updateProgress(bundle);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPause(Bundle bundle) {
        // Only sets the flag; the restore loop notices it the next time it reaches the pause
        // check.
        mIsPause = true;
    }

    @Override
    public void onContinue(Bundle bundle) {
        // The flag is cleared before notifyAll so a woken loop sees it false and leaves its wait.
        mIsPause = false;
        synchronized (mPauseLock) {
            mPauseLock.notifyAll();
            if (NfcService.DBG) Log.d(TAG, "onContinue mPauseLock.notifyAll()");
        }
    }

    @Override
    public void onCancel(Bundle bundle) {
        // After waking a paused loop, the current pass still runs its steps before the outer loop
        // condition sees this flag and stops.
        mIsCancel = true;
        mRestoreSuccess = false;
        // Clearing the pause lets a waiting restore loop leave its inner wait after the notify
        // below.
        mIsPause = false;
        synchronized (mPauseLock) {
            mPauseLock.notifyAll();
            if (NfcService.DBG) Log.d(TAG, "onCancel mLock.notifyAll()");
        }
    }

    @Override
    public Bundle onPreview(Bundle bundle) {
        return null;
    }

    @Override
    public Bundle onDestroy(Bundle bundle) {
        Bundle bmm = new Bundle();
        int result;
        // Result 1 when the restore was not cancelled; otherwise 3 for a cancel and 2 for any
        // other failure.
        if (mRestoreSuccess) {
            result = 1;
        } else {
            if (mIsCancel) {
                result = 3;
            } else {
                result = 2;
            }
        }
        ProgressHelper.putBRResult(bmm, result);
        ProgressHelper.putMaxCount(bmm, mMaxCount);
        ProgressHelper.putCompletedCount(bmm, mCompleteCount);
        if (NfcService.DBG) Log.d(TAG, "onDestroy:" + bmm + ", completeCount:" + mCompleteCount + ", mMaxCount:" + mMaxCount + ", brResult:" + result);

        return bmm;
    }

    @Override
    public void onCreate(Context context, BRPluginHandler brPluginHandler, BREngineConfig config) {
        super.onCreate(context, brPluginHandler, config);
        mBRPluginHandler = brPluginHandler;
        mRestoreConfig = config;
        if (NfcService.DBG) Log.d(TAG, "onCreate:" +  mRestoreConfig);
    }

    /**
     * Stores one fingerprint's raw JSON in the AidSwitchManager preferences and appends its fpId
     * to a comma list for that card.
     */
    private void restoreFingerprint(OplusFingerprint fp, String content) {
        String key = "";
        // Access cards are keyed by UID and bus cards by AID; any other card type leaves the key
        // empty and nothing is stored.
        if ("accesscard".equals(fp.getCardType())) {
            key = fp.getUid();
        } else if ("buscard".equals(fp.getCardType())) {
            key = fp.getAid();
        }

        if (NfcService.DBG) Log.d(TAG, "onRestore, key = " + key + "_" + fp.getFpId());
        if (key != null && !key.isEmpty()) {
            // The full JSON line is kept under restore_<key>_<fpId>, so a later line with the same
            // key and fpId overwrites it.
            AidSwitchManager.getInstance().mPrefsEditor.putString("restore_" + key + "_" + fp.getFpId(), content);

            String restoreFpIds = AidSwitchManager.getInstance().mPrefs.getString("restore_" + key + "_fpIds", "");
            String newFpIds = "";
            // A list for key K holding "1" becomes "1,3" after fpId 3; a duplicate fpId is
            // appended again rather than skipped.
            if (restoreFpIds.isEmpty()) {
                newFpIds = String.valueOf(fp.getFpId());
            } else {
                newFpIds = restoreFpIds + "," + fp.getFpId();
            }
            AidSwitchManager.getInstance().mPrefsEditor.putString("restore_" + key + "_fpIds", newFpIds);
            AidSwitchManager.getInstance().mPrefsEditor.apply();
        }
    }

    /**
     * Reads the whole file behind the descriptor the base class returns and decodes it as UTF-8;
     * returns null when no descriptor is returned or reading throws.
     */
    private String getContent(String filePath) {
        InputStream inputStream = null;
        try {
            FileDescriptor fd = getFileDescriptor(filePath,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            if (fd != null) {
                inputStream = new FileInputStream(fd);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int len;
                // Copies in 512-byte chunks until read returns -1 at end of stream.
                while ((len = inputStream.read(buffer, 0, DEFAULT_BUFFER_SIZE)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                return outputStream.toString(StandardCharsets.UTF_8);
            }
            Log.w(TAG, "getContent. fd is null!");
        } catch (IOException e) {
            Log.e(TAG, "getContent catch IOException, " + e.getLocalizedMessage());
        } finally {
            // The stream is closed in every case, and a close failure is only logged so the result
            // or null return stands.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "getContent finally IOException, " + e.getLocalizedMessage());
            }
        }
        return null;
    }

    /**
     * Merges the backed-up lxdebug profile preferences into this phone's LxdebugProfileConfig
     * preferences, unless the two phones' chips are judged incompatible.
     */
    private void restoreRtSwitchCardData() {
        Log.i(TAG, "restoreRtSwitchCardData() enter ...");
        String bakName = "";
        String desDir = "";
        // Both paths are set only when lxdebug switch cards are supported; the restore work below
        // is guarded by the same check.
        if (NfcUtils.isSupportLxdebugSwitchCard()) {
            bakName = mRestoreConfig.getRestoreRootPath() + File.separator +
                    PhoneMovingBackupPlugin.BACKUP_FOLDER + File.separator + "LxdebugProfileConfig.xml";
            desDir = "data" + File.separator + "data" + File.separator + OplusNfcInjector.getInstance().getContext().getPackageName() +
                    File.separator + "shared_prefs" + File.separator + "LxdebugProfileConfig.xml";
        }

        FileDescriptor fileSourceDescriptor = getFileDescriptor(bakName);
        if (fileSourceDescriptor == null) {
            Log.e(TAG, "fileSourceDescriptor is null, return.");
            return;
        }

        if (NfcUtils.isSupportLxdebugSwitchCard()) {
            mPrefsUidProfileConfig = OplusNfcInjector.getInstance().getContext().getSharedPreferences("LxdebugProfileConfig", Context.MODE_PRIVATE);
            mPrefsUidProfileConfigEditor = mPrefsUidProfileConfig.edit();
            // An XML parse failure gives an empty or partial map, so the restore goes on with
            // whatever entries were read.
            Map<String, String> profileMap = parseUidProfileXml(fileSourceDescriptor);
            String oldChipType = "no_set";
            if (profileMap.containsKey("chipType")) {
                oldChipType = profileMap.get("chipType");
            }
            // Returns before any preference is written when the chip check fails, so a mismatched
            // backup changes nothing.
            if (!isLxdebugSimilarChip(oldChipType)) {
                Log.i(TAG, "chip type is different, not restore lxdebug profile on new phone");
                return;
            }
            // This drops the chipType entry along with the timing entries for the other vendor, so
            // the backup's chip type is never copied over.
            HashMap<String, String> usefulProfileMap = filterUselessProfile(profileMap);
            File file = new File(desDir);
            // An existing, non-empty preference file means this phone already has profiles; only
            // keys it lacks are added, and its current values win.
            if (file.exists() && file.length() != 0) {
                Map<String, ?> currentProfileMap = mPrefsUidProfileConfig.getAll();
                Set<String> keySet = usefulProfileMap.keySet();
                for (String key : keySet) {
                    if (!currentProfileMap.containsKey(key)) {
                        // old phone data need to restore
                        mPrefsUidProfileConfigEditor.putString(key, usefulProfileMap.get(key)).apply();
                        mPrefsUidProfileConfigEditor.commit();
                    }
                }
                Log.i(TAG, "file already exist, Nfc rt switch card data restore success");
            } else {
                // With no existing data every kept entry is written.
                Set<Map.Entry<String, String>> entrySet = usefulProfileMap.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    mPrefsUidProfileConfigEditor.putString(entry.getKey(), entry.getValue());
                    mPrefsUidProfileConfigEditor.commit();
                }
                Log.i(TAG, "restoreRtSwitchCardData(), dest file not exist or is null, restore success");
            }
            // Record the current chip type if none is stored yet
            if ("no_set".equals(mPrefsUidProfileConfig.getString("chipType", "no_set"))) {
                mPrefsUidProfileConfigEditor.putString("chipType", NfcChipManager.getChipVersionName());
                mPrefsUidProfileConfigEditor.commit();
            }
        }
    }

    /**
     * Collects name and text pairs from every string element in a preferences-style XML file;
     * elements with empty text are skipped, and on any exception the entries gathered so far are
     * returned.
     */
    private Map<String, String> parseUidProfileXml(FileDescriptor fileSourceDescriptor) {
        Map<String, String> tagMap = new HashMap<>();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(fileSourceDescriptor);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded while parsing the backup file.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document parse = builder.parse(inputStream);
            Element rootElement = parse.getDocumentElement();
            NodeList nodeList = rootElement.getElementsByTagName(TAG_STRING);
            int childNodeCount = nodeList.getLength();
            for (int i = 0; i < childNodeCount; i++) {
                Element element = (Element) nodeList.item(i);
                String name = element.getAttribute("name");
                String value = element.getTextContent();
                if (!value.isEmpty()) {
                    tagMap.put(name, value);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parseXml failed, " + e.getLocalizedMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close inputStream failed, " + e.getLocalizedMessage());
                }
            }
        }
        return tagMap;
    }

    /**
     * Returns a copy of the profile map without chipType, null values and entries whose timing
     * matches the other chip vendor.
     */
    private HashMap<String, String> filterUselessProfile(Map<String, String> profileMap) {
        Log.i(TAG,"enter filterUselessProfile");
        HashMap<String, String> usefulProfileMap = new HashMap<>();
        if (profileMap == null) {
            Log.e(TAG, "profileMap is null");
            return usefulProfileMap;
        }
        Set<Map.Entry<String, String>> entrySet = profileMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            if ("chipType".equals(entry.getKey()) || entry.getValue() == null) {
                Log.i(TAG,"the key is chipType or entry value is null");
                continue;
            }
            boolean shouldDelete = false;
            // Splitting on "}," separates the per-UID segments; for example
            // "{A80726,mTimeDifference:0.25},{...}" yields "{A80726,mTimeDifference:0.25" first.
            String[] splitUid = entry.getValue().toString().split("\\}\\,");
            for (int i = 0; i < splitUid.length; i++) {
                if (splitUid[i].contains("A80726") || splitUid[i].contains("A80752")) {
                    String[] subConfig = splitUid[i].split("\\,");
                    // The second comma field must hold mTimeDifference; in the example it splits
                    // on ":" into "mTimeDifference" and "0.25", and 0.25 lies in the NXP range, so
                    // on a TMS chip the whole entry is dropped.
                    if (subConfig.length >= 2 && subConfig[1].contains("mTimeDifference")) {
                        String[] subTimeDiff = subConfig[1].split(":");
                        // shouldDelete = true, meanning that nxp data should be deleted
                        if ((subTimeDiff.length >= 2) && (Double.valueOf(subTimeDiff[1]) >= MIN_NXP_REQA_TIMEDIFF)
                                && (Double.valueOf(subTimeDiff[1]) <= MAX_NXP_REQA_TIMEDIFF) && NfcChipManager.isTmsChip()) {
                            shouldDelete = true;
                            Log.i(TAG,"tms chip, shouldDelete == " + shouldDelete);
                            // One matching segment is enough to drop the entire entry, so the rest
                            // of the segments are not checked.
                            break;
                        }
                        // shouldDelete = true, meanning that tms data should be deleted
                        if ((subTimeDiff.length >= 2) && (Double.valueOf(subTimeDiff[1]) >= MIN_TMS_REQA_TIMEDIFF)
                                && (Double.valueOf(subTimeDiff[1]) <= MAX_TMS_REQA_TIMEDIFF) && NfcChipManager.isNxpChip()) {
                            shouldDelete = true;
                            Log.i(TAG,"nxp chip, shouldDelete == " + shouldDelete);
                            break;
                        }
                    }
                }
            }
            if (!shouldDelete) {
                if (NfcService.DBG) Log.d(TAG,"add useful profile == " + entry.getKey());
                usefulProfileMap.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return usefulProfileMap;
    }

    /**
     * Decides whether backed-up lxdebug data may be restored: true when the old chip type was
     * never recorded, when the chip names match, or when both names are in the same vendor list
     * from resources.
     */
    private boolean isLxdebugSimilarChip(String oldChipType) {
        // Old phone without a recorded chip type can restore lxdebug data
        if (oldChipType.equals("no_set")) {
            return true;
        }
        String newChipType = NfcChipManager.getChipVersionName();
        if (oldChipType.equals(newChipType)) {
            return true;
        }
        // Old phone and new phone use chips of the same vendor
        String[] nxpChipNames = OplusNfcInjector.getInstance().getContext().getResources().getStringArray(R.array.config_nxp_chip);
        String[] tmsChipNames = OplusNfcInjector.getInstance().getContext().getResources().getStringArray(R.array.config_tms_chip);
        // An empty chip name on this phone skips the vendor lists, so only the checks above can
        // allow a restore.
        if (!TextUtils.isEmpty(newChipType)) {
            if (Utils.arrayContains(nxpChipNames, newChipType) && Utils.arrayContains(nxpChipNames, oldChipType)) {
                return true;
            }
            if (Utils.arrayContains(tmsChipNames, newChipType) && Utils.arrayContains(tmsChipNames, oldChipType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the NFC adapter state saved as a JSON string map and turns NFC on or off to match,
     * leaving it alone when the states already agree.
     */
    private void restoreNfcNormalRequirement() {
        String content = getContent(mRestoreConfig.getRestoreRootPath() + File.separator +
                PhoneMovingBackupPlugin.BACKUP_FOLDER + File.separator + "NfcNormalRequirement.xml");
        Gson gson = new Gson();
        // A missing file makes content null, and Gson then returns null, which the check below
        // treats as nothing to restore.
        HashMap<String, String> map = gson.fromJson(content, new TypeToken<HashMap<String, String>>(){}.getType());
        if (map == null) {
            return;
        }
        String state = map.get("NfcAdapterState");
        if (state == null || state.isEmpty()) {
            return;
        }

        int lastNfcOnOff = Integer.parseInt(state);
        int nfcOnOff = NfcAdapter.getNfcAdapter(OplusNfcInjector.getInstance().getContext()).getAdapterState();
        // Turning-on counts as on and turning-off counts as off on both sides, so a transition in
        // progress is not reversed needlessly.
        if (lastNfcOnOff == NfcAdapter.STATE_TURNING_ON || lastNfcOnOff == NfcAdapter.STATE_ON) {
            // NFC was on in the backup: turn it on if it is currently off
            if (nfcOnOff == NfcAdapter.STATE_OFF || nfcOnOff == NfcAdapter.STATE_TURNING_OFF) {
                NfcAdapter.getNfcAdapter(OplusNfcInjector.getInstance().getContext()).enable();
                Log.i(TAG, "restoreNfcNormalRequirement, restore nfc state to ON");
            }
        } else if (lastNfcOnOff == NfcAdapter.STATE_TURNING_OFF || lastNfcOnOff == NfcAdapter.STATE_OFF) {
            // NFC was off in the backup: turn it off if it is currently on
            if (nfcOnOff == NfcAdapter.STATE_ON || nfcOnOff == NfcAdapter.STATE_TURNING_ON) {
                NfcAdapter.getNfcAdapter(OplusNfcInjector.getInstance().getContext()).disable();
                Log.i(TAG, "restoreNfcNormalRequirement, restore nfc state to OFF");
            }
        }
    }
}
