/*
 * Maps NFC field strength values to levels 0 to 4 for an antenna guide, using thresholds read from
 * an XML file in the vendor antenna directory. init runs once: it resolves the feature property
 * name, syncs the enable flag from the feature manager, registers for the rus_completed broadcast
 * and calls startAntennaGuide. Each such broadcast re-syncs the flag, copies the per-project
 * threshold file into place and starts again. startAntennaGuide turns the vendor feature and the
 * config feature on only when the flag is set and every threshold loads, and otherwise turns both
 * off. fieldLevelTransform then sorts values into levels per mode and debounces reader-writer
 * levels over a time slice.
 */
package com.oplus.nfc.antenna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.util.Log;

import com.android.nfc.NfcApplication;
import com.android.nfc.NfcService;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nfc.util.NfcUtils;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @Description NfcAntennaGuider
 */
public class NfcAntennaGuider {

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class NfcAntennaGuiderHolder {
        static final NfcAntennaGuider MANAGER = new NfcAntennaGuider();
    }

    public static NfcAntennaGuider getInstance() {
        return NfcAntennaGuiderHolder.MANAGER;
    }

    private static final String TAG = "NfcAntennaGuider";
    private static final boolean DBG = NfcService.DBG;
    /**
     * Fallback name, kept when init cannot read the name from the feature config manager by
     * reflection.
     */
    private String mFeaturePropertyName = "oplus.software.nfc.antenna_guide";
    private static final String RUS_FEATURE_NAME = "NFC_ANTENNA_GUIDE";
    private static final String PROP_PROJECT = "project";
    private static final int INVALID_FIELD_LEVEL = -1;
    private static final String ANTENNA_DIR = "/data/vendor/nfc/antenna/";
    private static final String THRESHOLD_FILE_NAME = "threshold.xml";
    private static final String FEATURE_NAME = "oplus_antenna_guide";
    private static final String VAR_NAME_FEATURE_NFC_ANTENNA_GUIDE = "FEATURE_NFC_ANTENNA_GUIDE";
    private static final String ATTR_VERSION = "version";
    private static final String ATTR_UPDATE_TIME = "update_time";
    private static final String ATTR_KEY_CE_LEVEL1_DWN_THRSHLD = "ce_level1_down_threshold";
    private static final String ATTR_KEY_CE_LEVEL2_DWN_THRSHLD = "ce_level2_down_threshold";
    private static final String ATTR_KEY_CE_LEVEL3_DWN_THRSHLD = "ce_level3_down_threshold";
    private static final String ATTR_KEY_CE_LEVEL4_DWN_THRSHLD = "ce_level4_down_threshold";
    private static final String ATTR_KEY_CE_LEVEL4_UP_THRSHLD = "ce_level4_up_threshold";
    private static final String ATTR_KEY_RW_LEVEL1_DWN_THRSHLD = "rw_level1_down_threshold";
    private static final String ATTR_KEY_RW_LEVEL2_DWN_THRSHLD = "rw_level2_down_threshold";
    private static final String ATTR_KEY_RW_LEVEL3_DWN_THRSHLD = "rw_level3_down_threshold";
    private static final String ATTR_KEY_RW_LEVEL4_DWN_THRSHLD = "rw_level4_down_threshold";
    private static final String ATTR_KEY_RW_LEVEL_DEBOUNCE_SLICE = "rw_level_debounce_slice";
    private static final String ATTR_KEY = "key";
    private static final String ATTR_VALUE = "value";
    private static final String PROPERTY_NAME = "property";
    private static final String NFC_MODE_STR_CE = "CE";
    private static final String NFC_MODE_STR_RW = "RW";

    private String mThresholdVersion;
    private int mThresholdUpdateTime;
    /**
     * These defaults hold until loadThreshold succeeds, and a load that fails partway keeps the
     * values it already assigned. A value reaches a level when it is strictly above that level's
     * down threshold; CE level 4 also needs it below mCeFieldLevel4UpThreshold.
     */
    private int mCeFieldLevel1DwnThreshold = 0;
    private int mCeFieldLevel2DwnThreshold = 7;
    private int mCeFieldLevel3DwnThreshold = 11;
    private int mCeFieldLevel4DwnThreshold = 15;
    private int mCeFieldLevel4UpThreshold = 20;
    private int mRwFieldLevel1DwnThreshold = 0;
    private int mRwFieldLevel2DwnThreshold = 50;
    private int mRwFieldLevel3DwnThreshold = 80;
    private int mRwFieldLevel4DwnThreshold = 100;
    /**
     * Minimum time in milliseconds between two nonzero reader-writer level reports.
     */
    private int mRwFieldLevelDebounceSliceMs = 200;
    private boolean mIsFeatureEnable;
    /**
     * Time of the last reader-writer report; because it starts at 0, the first nonzero level is
     * reported at once.
     */
    private long mReportTimeMs;
    HashMap<Integer, Integer> mRwFieldLevelTimesMap = new HashMap<>();
    /**
     * Counts how often each reader-writer level was seen since the last report; cleared on every
     * report.
     */
    HashMap<Integer, Integer> mRwFieldLevelCounterMap = new HashMap<>();
    /**
     * Built by fieldLevelMapInit from level to lower threshold and ordered from level 4 down to 0,
     * with level 0 mapped to -1.
     */
    NavigableMap<Integer, Integer> mCeFieldLevelMap;
    NavigableMap<Integer, Integer> mRwFieldLevelMap;
    /**
     * Raw key-to-integer values from the last parsed threshold file.
     */
    HashMap<String, Integer> mThrshldMap = new HashMap<>();

    private final Context mContext;
    private boolean mIsInitialized;


    private NfcAntennaGuider() {
        mContext = NfcApplication.sNfcApplication;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DBG) Log.d(TAG, "receive action:" + action);
            if ("com.nfc.action.rus_completed".equals(action)) {
                onRusUpdate();
            }
        }
    };

    /**
     * Initialization
     */
    public synchronized void init() {
        // Repeated calls return at once, so the receiver is registered only once.
        if (mIsInitialized) {
            if (DBG) Log.d(TAG, "It's already initialized!");
            return;
        }
        File antennaDir = new File(ANTENNA_DIR);
        if (!antennaDir.exists()) {
            // Makes sure the copy target directory exists; if creating it fails, the later copy
            // reports an IOException.
            antennaDir.mkdirs();
        }
        try {
            // Reads the property name from a public field of the config manager's class; if the
            // lookup fails, the default name stays in use.
            Field field = OplusFeatureConfigManager.getInstance()
                    .getClass()
                    .getField(VAR_NAME_FEATURE_NFC_ANTENNA_GUIDE);
            mFeaturePropertyName = (String) field.get(
                    OplusFeatureConfigManager.getInstance());
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException ex) {
            Log.e(TAG, "get feature property name fail");
        }
        // The flag must be synced before startAntennaGuide, which reads it.
        syncFeature();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nfc.action.rus_completed");
        // WRITE_SECURE_SETTINGS is the required sender permission, so only senders holding it can
        // trigger a reload.
        mContext.registerReceiver(mReceiver, filter, android.Manifest.permission.WRITE_SECURE_SETTINGS, null);
        startAntennaGuide();
        // Set last, so an exception thrown above leaves init able to run again.
        mIsInitialized = true;
    }

    private synchronized void onRusUpdate() {
        if (DBG) Log.d(TAG, "onRusUpdate");
        // Order matters: the flag and the new threshold file must both be in place before
        // startAntennaGuide reloads them.
        syncFeature();
        copyFileFromRus();
        startAntennaGuide();
    }

    private void copyFileFromRus() {
        String project = NfcUtils.getProjectName();
        // Without a project name, the per-project source file cannot be named, so nothing is
        // copied.
        if (project.equals("")) {
            Log.e(TAG, "Fail to get project name");
            return;
        }
        try {
            // The source is the threshold file name with the project name appended, e.g.
            // threshold.xml_P1 for a project P1. It overwrites any existing threshold.xml, and
            // nothing is copied when the source is absent.
            File src = new File("/data/vendor/nfc/rus/" + THRESHOLD_FILE_NAME + "_" + project);
            if (src.exists()) {
                File dst = new File(ANTENNA_DIR + THRESHOLD_FILE_NAME);
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (DBG) Log.d(TAG, "copy rus file success");
        } catch (IOException e) {
            Log.e(TAG, "copyFileFromRus failed, " + e.getLocalizedMessage());
        }
    }

    private void syncFeature() {
        String project = NfcUtils.getProjectName();
        if (project.equals("")) {
            Log.e(TAG, "Fail to get project name");
            return;
        }
        NfcFeature feature = NfcFeatureManager.getInstance().getFeature(RUS_FEATURE_NAME);
        if (feature == null) {
            Log.i(TAG, "no feature found ");
            return;
        }
        String projectStr = feature.getProperty(PROP_PROJECT);
        // contains is a substring test on the property text. When the project is not found, the
        // earlier flag value is kept rather than cleared.
        if (projectStr != null && projectStr.contains(project)) {
            mIsFeatureEnable = feature.isEnable();
        } else
            Log.i(TAG, "Not contains " + project);
    }

    private void startAntennaGuide() {
        Log.d(TAG, "startAntennaGuide");
        // loadThreshold runs only when the flag is on, and it clears the flag itself on failure,
        // so later isFeatureEnable calls also report the feature as off.
        if (mIsFeatureEnable && loadThreshold()) {
            fieldLevelMapInit();
            // The config feature follows the vendor service's answer, so both sides agree even
            // when the vendor side refuses.
            if (NfcService.getVendorNfcService().setFeature(FEATURE_NAME, true)) {
                try {
                    OplusFeatureConfigManager.getInstance().enableFeature(mFeaturePropertyName);
                } catch (RemoteException e) {
                    Log.e(TAG, "appAccessNfc RemoteException ");
                }
            } else {
                try {
                    OplusFeatureConfigManager.getInstance().disableFeature(mFeaturePropertyName);
                } catch (RemoteException e) {
                    Log.e(TAG, "appAccessNfc RemoteException ");
                }
            }
        } else {
            NfcService.getVendorNfcService().setFeature(FEATURE_NAME, false);
            try {
                OplusFeatureConfigManager.getInstance().disableFeature(mFeaturePropertyName);
            } catch (RemoteException e) {
                Log.e(TAG, "appAccessNfc RemoteException ");
            }
        }
    }

    private int parseTime(Element element, String attrName, int defaultValue) {
        // getAttribute returns an empty string for a missing attribute; that fails to parse and
        // yields the default.
        String strTime = element.getAttribute(attrName);
        int time = defaultValue;
        try {
            time = Integer.parseInt(strTime);
        } catch (NumberFormatException e) {
            // keep the default value
        }
        return time;
    }

    private boolean loadThreshold() {
        boolean loadSuccess = true;
        try {
            File threshold = new File(ANTENNA_DIR + THRESHOLD_FILE_NAME);
            if (!threshold.exists()) {
                // A missing file also clears the flag, so only a later syncFeature can turn it
                // back on.
                mIsFeatureEnable = false;
                Log.e(TAG, "file not exist!");
                return false;
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            org.w3c.dom.Document dom = db.parse(threshold);
            Element docElem = dom.getDocumentElement();
            mThresholdVersion = docElem.getAttribute(ATTR_VERSION);
            mThresholdUpdateTime = parseTime(docElem, ATTR_UPDATE_TIME, 0);
            NodeList propElemList = docElem.getElementsByTagName(PROPERTY_NAME);
            // Cleared first, so keys left from an earlier file cannot satisfy the checks below.
            mThrshldMap.clear();
            int count = propElemList.getLength();
            for (int i = 0; i < count; i++) {
                Element propElem = (Element) propElemList.item(i);
                String key = propElem.getAttribute(ATTR_KEY);
                String value = propElem.getAttribute(ATTR_VALUE);
                // A non-numeric value throws NumberFormatException, which is caught below as a
                // failed load.
                mThrshldMap.put(key, new Integer(value));
                if (DBG) Log.d(TAG, key + "=" + value);
            }
            Integer v;
            // All ten thresholds are required; a missing one marks the load as failed, but later
            // ones are still assigned.
            if ((v = mThrshldMap.get(ATTR_KEY_CE_LEVEL1_DWN_THRSHLD)) != null) {
                mCeFieldLevel1DwnThreshold = v;
            } else {
                loadSuccess = false;
            }
            if ((v = mThrshldMap.get(ATTR_KEY_CE_LEVEL2_DWN_THRSHLD)) != null) {
                mCeFieldLevel2DwnThreshold = v;
            } else {
                loadSuccess = false;
            }
            if ((v = mThrshldMap.get(ATTR_KEY_CE_LEVEL3_DWN_THRSHLD)) != null) {
                mCeFieldLevel3DwnThreshold = v;
            } else {
                loadSuccess = false;
            }
            if ((v = mThrshldMap.get(ATTR_KEY_CE_LEVEL4_DWN_THRSHLD)) != null) {
                mCeFieldLevel4DwnThreshold = v;
            } else {
                loadSuccess = false;
            }
            if ((v = mThrshldMap.get(ATTR_KEY_CE_LEVEL4_UP_THRSHLD)) != null) {
                mCeFieldLevel4UpThreshold = v;
            } else {
                loadSuccess = false;
            }
            if ((v = mThrshldMap.get(ATTR_KEY_RW_LEVEL1_DWN_THRSHLD)) != null) {
                mRwFieldLevel1DwnThreshold = v;
            } else {
                loadSuccess = false;
            }
            if ((v = mThrshldMap.get(ATTR_KEY_RW_LEVEL2_DWN_THRSHLD)) != null) {
                mRwFieldLevel2DwnThreshold = v;
            } else {
                loadSuccess = false;
            }
            if ((v = mThrshldMap.get(ATTR_KEY_RW_LEVEL3_DWN_THRSHLD)) != null) {
                mRwFieldLevel3DwnThreshold = v;
            } else {
                loadSuccess = false;
            }
            if ((v = mThrshldMap.get(ATTR_KEY_RW_LEVEL4_DWN_THRSHLD)) != null) {
                mRwFieldLevel4DwnThreshold = v;
            } else {
                loadSuccess = false;
            }
            if ((v = mThrshldMap.get(ATTR_KEY_RW_LEVEL_DEBOUNCE_SLICE)) != null) {
                mRwFieldLevelDebounceSliceMs = v;
            } else {
                loadSuccess = false;
            }
        } catch (ParserConfigurationException | SAXException | IOException | NullPointerException
                | NumberFormatException e) {
            Log.e(TAG, "Exception while load thresholds");
            loadSuccess = false;
        }
        // Any failure clears the enable flag, which startAntennaGuide reads on its next run.
        if (!loadSuccess) {
            mIsFeatureEnable = false;
            Log.e(TAG, "failure to load thresholds, set mIsFeatureEnable to " + mIsFeatureEnable);
        }
        return loadSuccess;
    }

    private void fieldLevelMapInit() {
        // Keys are levels and values are their lower thresholds; level 0 gets -1 as its bound.
        NavigableMap<Integer, Integer> map = new TreeMap<>();
        map.put(0, -1);
        map.put(1, mCeFieldLevel1DwnThreshold);
        map.put(2, mCeFieldLevel2DwnThreshold);
        map.put(3, mCeFieldLevel3DwnThreshold);
        map.put(4, mCeFieldLevel4DwnThreshold);
        // descendingMap returns a view ordered from level 4 down to 0, so a walk meets the highest
        // level first.
        mCeFieldLevelMap = map.descendingMap();
        // descendingMap() is a view, so the RW levels need a map of their own
        map = new TreeMap<>();
        map.put(0, -1);
        map.put(1, mRwFieldLevel1DwnThreshold);
        map.put(2, mRwFieldLevel2DwnThreshold);
        map.put(3, mRwFieldLevel3DwnThreshold);
        map.put(4, mRwFieldLevel4DwnThreshold);
        mRwFieldLevelMap = map.descendingMap();
    }

    private int rwModeFieldLevelDebounce(int val) {
        int report = -1;
        // The new level is counted first, so it takes part in the vote below.
        if (mRwFieldLevelCounterMap.get(val) == null) {
            mRwFieldLevelCounterMap.put(val, 1);
        } else {
            mRwFieldLevelCounterMap.put(val, mRwFieldLevelCounterMap.get(val) + 1);
        }
        long currentTimeMs = System.currentTimeMillis();
        // Level 0 is reported at once, restarts the slice and drops any pending counts.
        if (val == 0) {
            report = 0;
            mReportTimeMs = currentTimeMs;
            mRwFieldLevelCounterMap.clear();
        } else if (currentTimeMs - mReportTimeMs >= mRwFieldLevelDebounceSliceMs) {
            List<Map.Entry<Integer, Integer>> list = new ArrayList<Map.Entry<Integer, Integer>>(mRwFieldLevelCounterMap.entrySet());
            // Sorted by ascending count, so the last entry is the most frequent level: levels 3,
            // 2, 3, 3 within a slice give counts 2:1 and 3:3, so 3 is reported.
            Collections.sort(list, (o1, o2) -> o1.getValue() - o2.getValue());
            for (int i = 0; i < list.size(); i++) {
                int counter = list.get(i).getValue();
            }
            // The list is never empty, because val was counted at the top.
            report = list.get(list.size() - 1).getKey();
            mReportTimeMs = currentTimeMs;
            mRwFieldLevelCounterMap.clear();
        }
        return report;
    }

    /**
     * transforms field strength value into field level value
     *
     * @param mode nfc usage mode
     * @param val  field strength value
     * @return level
     */
    public int fieldLevelTransform(String mode, int val) {
        int level = 1;
        if (mode.equals(NFC_MODE_STR_CE)) {
            // Level 4 needs a value strictly between the level 4 down and up thresholds; a value
            // at or above the up threshold drops to the level 3 test, so with defaults 25 gives 3
            // and 17 gives 4.
            if (val > mCeFieldLevel4DwnThreshold && val < mCeFieldLevel4UpThreshold) {
                level = 4;
            } else if (val > mCeFieldLevel3DwnThreshold) {
                level = 3;
            } else if (val > mCeFieldLevel2DwnThreshold) {
                // Bounds are exclusive: with defaults, 7 gives level 1 and 8 gives level 2.
                level = 2;
            } else if (val > mCeFieldLevel1DwnThreshold) {
                level = 1;
            } else {
                level = 0;
            }
        } else if (mode.equals(NFC_MODE_STR_RW)) {
            // RW level 4 has no upper bound; with defaults, 90 is level 3 and 150 is level 4.
            if (val > mRwFieldLevel4DwnThreshold) {
                level = 4;
            } else if (val > mRwFieldLevel3DwnThreshold) {
                level = 3;
            } else if (val > mRwFieldLevel2DwnThreshold) {
                level = 2;
            } else if (val > mRwFieldLevel1DwnThreshold) {
                level = 1;
            } else {
                level = 0;
            }
            // RW results are debounced, so this may return -1 when no report is due.
            level = rwModeFieldLevelDebounce(level);
        } else {
            // Any other mode gives -1, and a null mode throws NullPointerException at the first
            // equals call.
            level = -1;
        }
        if (DBG) Log.d(TAG, "fieldLevelTransform: mode="+mode+",value="+val+",level="+level);
        return level;
    }

    /**
     * Check if the feature is enabled
     *
     * @return enable status
     */
    public synchronized boolean isFeatureEnable() {
        // Synchronized, so callers see flag changes made by the synchronized init and update
        // paths.
        return mIsFeatureEnable;
    }
}
