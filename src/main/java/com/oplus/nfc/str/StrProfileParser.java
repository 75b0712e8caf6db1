/*
 * Keeps a map from profile names to profile content, read from an XML config, and three polling
 * timing values read from the POLLING_DETECTED feature. init creates the vendor folder, reads the
 * feature properties, then calls loadConfig, which parses the vendor-folder XML and then the
 * bundled asset. A parsed file replaces the map only when its update_time is above the last
 * accepted one, and when the asset wins its bytes are copied over the vendor file. A broadcast
 * registered in init starts a background thread that copies a file from the rus folder into the
 * vendor folder, reloads the config if that copy succeeded, and rereads the feature properties.
 */
package com.oplus.nfc.str;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.android.nfc.NfcService;
import androidx.annotation.RequiresApi;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RequiresApi(api = Build.VERSION_CODES.R)
public class StrProfileParser {
    private static final String TAG = "StrProfileParser";
    private static final boolean DBG = NfcService.DBG;

    private static final String STR_CONFIG_FOLDER = "/data/vendor/nfc/str/";
    private static final String STR_CONFIG_FILE_NAME = "profile_config.xml";
    private static final String STR_FOLDER_NAME = "str";

    private static final String TAG_PROFILE_MAP = "profile_map";
    private static final String TAG_NAME_PROFILE = "name_profile";
    private static final String ATTR_NAME = "name";
    private static final String TAG_PROFILE = "profile";
    private static final String ATTR_UPDATE_TIME = "update_time";

    /**
     * Start at 0 until init reads the feature; syncStrLocalFeature and loadFeatureConfig rewrite
     * them, and the static getters at the end return them.
     */
    private static int sDefaultStrPollingTime = 0;
    private static int sDefaultStrPollingWaitTime = 0;
    private static int sDefaultStrPollingFieldOnCount = 0;

    /**
     * Reassigned by every constructor call; only loadConfig fills it, clearing and refilling the
     * same map object when a newer file is accepted.
     */
    public static HashMap<String, String> sProfileMap;               // profile name -> profile content
    private final Context mContext;
    /**
     * Highest update_time accepted so far. Because loadConfig keeps a result only when it is above
     * 0, a file whose update_time is 0 is parsed but still discarded.
     */
    private int mConfigUpdateTime = -1;

    public StrProfileParser() {
        mContext = OplusNfcInjector.getInstance().getContext();
        sProfileMap = new HashMap<String, String>();
    }

    /**
     * The folder must exist before loadConfig can write the asset copy into it. mkdir creates only
     * the last path element and a failure is only logged. The receiver is registered last and
     * exported, with WRITE_SECURE_SETTINGS required of senders.
     */
    public void init() {
        File file = new File(STR_CONFIG_FOLDER);
        if (!file.exists()) {
            if (file.mkdir()) {
                if (DBG) Log.d(TAG, "create folder success, " +STR_CONFIG_FOLDER);
            } else {
                Log.e(TAG,"create folder failed, " + STR_CONFIG_FOLDER);
            }
        }

        syncStrLocalFeature();

        loadConfig();

        IntentFilter intentFilter = new IntentFilter("com.nfc.action.rus_completed");
        mContext.registerReceiver(mReceiver, intentFilter,
                android.Manifest.permission.WRITE_SECURE_SETTINGS, null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Assigns each field straight after parsing it. If the second property fails to parse, the
     * first field keeps its new value while the other two keep their old ones. A missing property
     * reaches Integer.parseInt as null, which throws NumberFormatException and is caught here.
     */
    private void syncStrLocalFeature() {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("POLLING_DETECTED");
        if (nfcFeature != null && nfcFeature.isEnable()) {
            try {
                sDefaultStrPollingTime = Integer.parseInt(nfcFeature.getProperty("str_polling_time"));
                sDefaultStrPollingWaitTime = Integer.parseInt(nfcFeature.getProperty("str_polling_wait_time"));
                sDefaultStrPollingFieldOnCount = Integer.parseInt(nfcFeature.getProperty("str_polling_field_on_count"));
                if (DBG) {
                    Log.d(TAG, "syncLocal, " + "sDefaultStrPollingTime == " + sDefaultStrPollingTime +
                            ",sDefaultStrPollingWaitTime == " + sDefaultStrPollingWaitTime +
                            ",sDefaultStrPollingFieldOnCount == " + sDefaultStrPollingFieldOnCount);
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "POLLING_DETECTED parse property failed, " + e.getLocalizedMessage());
            }
        } else {
            Log.i(TAG, "POLLING_DETECTED Feature is null or disable");
        }
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        // Only the header read of mConfigUpdateTime is under the lock; toString takes the same
        // lock itself.
        synchronized (this) {
            pw.println("--- BEGIN:" + TAG + "(" + mConfigUpdateTime + ") ---");
        }
        pw.print("[");
        pw.print(String.join(",", sProfileMap.keySet()));
        pw.println("]");
        pw.println(toString());
        pw.println("--- END:" + TAG + " ---");
    }

    @Override
    public synchronized String toString() {
        // Groups profile names by shared content, one line per distinct content. For example {a=X,
        // b=X, c=Y} prints "X = {a,b}" and "Y = {c}". Line order follows HashMap iteration.
        return sProfileMap.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue,
                Collectors.mapping(Map.Entry::getKey, Collectors.joining(","))))
                .entrySet().stream()
                .map(v -> v.getKey() + " = {" + v.getValue() + "}")
                .collect(Collectors.joining("\n"));
    }

    /**
     * Synchronized on this, so the startup call and the broadcast thread cannot interleave their
     * updates to sProfileMap and mConfigUpdateTime.
     */
    private synchronized void loadConfig() {
        Map<String, String> profileMap = new HashMap<String, String>();

        File file = new File(STR_CONFIG_FOLDER, STR_CONFIG_FILE_NAME);
        // load file in folder first
        if (file.exists()) {
            try (FileInputStream inputStream = new FileInputStream(file)) {
                int updateTime = parseProfileXml(profileMap, inputStream, mConfigUpdateTime);
                if (updateTime > 0) {
                    // The map is touched only after a full parse into the local map succeeded, so
                    // an unreadable or older file leaves the previous profiles in place.
                    sProfileMap.clear();
                    sProfileMap.putAll(profileMap);
                    if (DBG) Log.d(TAG, file.getAbsolutePath() + " parse success, update_time: "
                            + mConfigUpdateTime + " -> " + updateTime);
                    mConfigUpdateTime = updateTime;
                } else {
                    if (DBG) Log.d(TAG, file.getAbsolutePath() + " was not the latest version");
                }

            } catch (Exception e) {
                Log.e(TAG, "load " + file.getAbsolutePath() + " failed, "
                        + e.getLocalizedMessage());
            }
        } else {
            if (DBG) Log.d(TAG, file.getAbsolutePath() + " file nou found");
        }

        profileMap.clear();
        // load file in assets then
        boolean reload = false;
        String filePath = STR_FOLDER_NAME + "/" + STR_CONFIG_FILE_NAME;
        try (InputStream inputStream = mContext.getAssets().open(filePath)) {
            // Compared against mConfigUpdateTime, which the vendor file may have just raised.
            // Example: vendor file 5 and asset 7 loads the asset and sets reload. Vendor file 5
            // and asset 5 returns -1 and keeps the vendor profiles.
            int updateTime = parseProfileXml(profileMap, inputStream, mConfigUpdateTime);
            if (updateTime > 0) {
                sProfileMap.clear();
                sProfileMap.putAll(profileMap);
                reload = true;
                if (DBG) Log.d(TAG, "parse assets xml success, update_time : "
                        + mConfigUpdateTime + " -> " + updateTime);
                mConfigUpdateTime = updateTime;
            } else {
                if (DBG) Log.d(TAG, "assets xml was not the latest version");
            }
        } catch (Exception e) {
            Log.e(TAG, "load assets xml failed, " + e.getLocalizedMessage());
        }

        // Writes the newer asset over the vendor file so later loads find it there. The asset is
        // opened a second time because the first stream was consumed by parsing.
        if (reload) {
            if (DBG) Log.d(TAG, "need update " + file.getAbsolutePath() + " file from assets");
            try (InputStream inputStream = mContext.getAssets().open(filePath);
                 FileOutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
                if (DBG) Log.d(TAG, file.getAbsolutePath() + " file update success");
            } catch (Exception e) {
                Log.e(TAG, "copy assets xml failed, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns the root update_time when it is strictly greater than latest and the whole parse
     * succeeds, otherwise -1. A missing or non-numeric attribute becomes -1 and is rejected. Only
     * the first profile_map element is used, and getElementsByTagName matches descendants at any
     * depth. Profiles with empty text are skipped, and a repeated name keeps the later content.
     */
    private int parseProfileXml(Map<String, String> profileMap,
                                InputStream inputStream, int latest) {
        // If an exception occurs partway through, the map may hold some entries, but -1 is
        // returned, so callers ignore them.
        profileMap.clear();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            Element root = doc.getDocumentElement();

            int fileUpdateTime = -1;
            try {
                fileUpdateTime = Integer.parseInt(root.getAttribute(ATTR_UPDATE_TIME));
            } catch (NumberFormatException e) {
                Log.e(TAG, "parseXml, parseInt failed, " + e.getLocalizedMessage());
            }
            // An equal time is rejected too, so reloading the same version does nothing.
            if (fileUpdateTime <= latest) {
                if (DBG) Log.d(TAG,"not the latest version, file:" + fileUpdateTime+ ", "
                        +"latest:" + latest);
                return -1;
            }

            NodeList profileMapList = root.getElementsByTagName(TAG_PROFILE_MAP);
            if (profileMapList.getLength() > 0) {
                Element profileMapNode = (Element) profileMapList.item(0);
                NodeList nameProfileList = profileMapNode.getElementsByTagName(TAG_NAME_PROFILE);
                for (int i = 0; i < nameProfileList.getLength(); i++) {
                    Element nameProfileNode = (Element) nameProfileList.item(i);
                    NodeList profileList = nameProfileNode.getElementsByTagName(TAG_PROFILE);
                    int profileListSize = profileList.getLength();
                    Log.i(TAG, "profileListSize == " + profileListSize);
                    for (int j = 0; j < profileListSize; j++) {
                        Element profileNode = (Element) profileList.item(j);
                        String name = profileNode.getAttribute(ATTR_NAME);
                        String content = profileNode.getTextContent();
                        if (!content.isEmpty()) {
                            profileMap.put(name, content);
                        }
                    }
                }
            }
            return fileUpdateTime;
        } catch (Exception e) {
            Log.e(TAG, "parseXml failed, " + e.getLocalizedMessage());
        }
        return -1;
    }

    /**
     * Returns true only when the copy succeeded. The rus source file is left in place, so every
     * later broadcast copies it again, and loadConfig then decides by update_time whether to use
     * it.
     */
    private boolean syncRus() {
        File oldStrFile = new File("/data/vendor/nfc/rus/", STR_CONFIG_FILE_NAME);
        if (oldStrFile.exists()) {
            File strFile = new File(STR_CONFIG_FOLDER, STR_CONFIG_FILE_NAME);
            try {
                Files.copy(oldStrFile.toPath(), strFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                Log.i(TAG, "syncRus, copy file:" + oldStrFile.getAbsolutePath() + " -> " +
                        strFile.getAbsolutePath() + " success");
                return true;
            } catch (IOException e) {
                Log.e(TAG, "syncRus, copy file:" + oldStrFile.getAbsolutePath() + " -> " +
                        strFile.getAbsolutePath() + " failed, " + e.getLocalizedMessage());
            }
        } else {
            if (DBG) Log.d(TAG, "syncRus, no file updated");
        }
        return false;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DBG) Log.d(TAG, "onReceive action:" + action);

            if ("com.nfc.action.rus_completed".equals(action)) {
                // File copying and XML parsing run on a new thread instead of onReceive's thread.
                // Without a handler argument in registerReceiver, that thread is the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (syncRus()) {
                            loadConfig();
                        }
                        // Runs whether or not the copy happened, so feature property changes apply
                        // even without a new XML file.
                        loadFeatureConfig();
                    }
                }).start();
            }
        }
    };

    /**
     * Parses all three values before assigning any, so a parse failure keeps the previous values
     * as a set. A disabled or absent feature resets all three to 0, unlike syncStrLocalFeature,
     * which leaves them unchanged.
     */
    private void loadFeatureConfig() {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("POLLING_DETECTED");
        if (nfcFeature != null && nfcFeature.isEnable()) {
            try {
                int pollingTime = 0, waitTime = 0, fieldOnCount = 0;
                pollingTime = Integer.parseInt(nfcFeature.getProperty("str_polling_time"));
                waitTime = Integer.parseInt(nfcFeature.getProperty("str_polling_wait_time"));
                fieldOnCount = Integer.parseInt(nfcFeature.getProperty("str_polling_field_on_count"));
                if (pollingTime != sDefaultStrPollingTime || waitTime != sDefaultStrPollingWaitTime
                        || fieldOnCount != sDefaultStrPollingFieldOnCount) {
                    sDefaultStrPollingTime = pollingTime;
                    sDefaultStrPollingWaitTime = waitTime;
                    sDefaultStrPollingFieldOnCount = fieldOnCount;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "POLLING_DETECTED parse property failed, use default value.\n" +
                        e.getLocalizedMessage());
            }
            if (DBG) {
                Log.d(TAG, "str_polling_time : " + sDefaultStrPollingTime + ", str_polling_wait_time"
                        + " : " + sDefaultStrPollingWaitTime + ",str_polling_field_on_count : "
                        + sDefaultStrPollingFieldOnCount);
            }
        } else {
            Log.i(TAG, "POLLING_DETECTED feature disabled, set times to 0");
            sDefaultStrPollingTime = 0;
            sDefaultStrPollingWaitTime = 0;
            sDefaultStrPollingFieldOnCount = 0;
        }
    }

    /**
     * The JVM initializes the holder class on the first getInstance call, which makes creation
     * lazy and thread-safe. getInstance does not call init, so callers must do so once themselves.
     */
    private static class StrParserHolder {
        static final StrProfileParser STR_PARSER = new StrProfileParser();
    }

    public static StrProfileParser getInstance() {
        return StrParserHolder.STR_PARSER;
    }

    public static int getDefaultStrPollingTime() {
        return sDefaultStrPollingTime;
    }

    public static int getDefaultStrPollingWaitTime() {
        return sDefaultStrPollingWaitTime;
    }

    public static int getsDefaultStrPollingFieldOnCount() {
        return sDefaultStrPollingFieldOnCount;
    }
}
