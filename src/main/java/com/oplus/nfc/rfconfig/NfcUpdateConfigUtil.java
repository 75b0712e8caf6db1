/*
 * Chooses NFC radio configuration files by card type, city and global settings, then hands their
 * text to callers or copies one into the fixed transit config location. A single shared instance
 * is used: init stores the Context and immediately runs the settings-driven copy, so init must
 * come before the public no-argument copyTransitConfig, which reads settings through that Context.
 * updateConfig and getConfParamByte look first in the updatable data directory and then, through
 * getConfigFullPath, in PATH_LIST, with fallbacks to the default, car, access-card or SuperCard
 * files. A comma-separated name/version file tracks config versions, and parseSetConfigCmd decodes
 * a hex command into the public fields mSubSetId, mConfigId and mConfParam.
 */
package com.oplus.nfc.rfconfig;

import android.content.Context;
import android.provider.Settings;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.util.NfcUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NfcUpdateConfigUtil {
    public static final String CITY_SUPERCARD_CONFIG_FILE = "libnfc_SuperCard_config.conf";
    public static final String CITY_DEFAULT_DCEP_CONFIG_FILE = "libnfc_dcep_config.conf";
    public static final String CITY_DEFAULT_CAR_CONFIG_FILE = "libnfc_car_config.conf";
    public static final String CITY_DEFAULT_CONFIG_FILE = "libnfc_default_config.conf";
    public static final String CITY_DEFAULT_ACCESSCARD_CONFIG_FILE =
            "libnfc_accesscard_config.conf";
    /**
     * Each line of this file is a name followed by comma-separated fields, with the version in
     * field 1, as in "shanghai,3".
     */
    public static final String CITY_CONF_UPDATE_HASHMAP_FILE =
            "/data/vendor/nfc/nfc_config_hashmap.conf";
    /**
     * The city name goes between this prefix and CITY_CONF_SUFFIX, so "shanghai" becomes
     * /data/vendor/nfc/libnfc_shanghai_config.conf.
     */
    public static final String CITY_CONF_UPDATE_PREFIX = "/data/vendor/nfc/libnfc_";
    public static final String CITY_CONF_PREFIX = "libnfc_";
    public static final String CITY_CONF_SUFFIX = "_config.conf";
    public static final String SPLIT = ",";
    /**
     * These three fields are written only by parseSetConfigCmd. A parse that returns false leaves
     * the values from the previous successful parse in place.
     */
    public int mSubSetId = 0x00;
    public int mConfigId = 0x00;
    public byte[] mConfParam;

    private static final String TAG = "NfcUpdateConfigUtil";
    private static NfcUpdateConfigUtil sInstance;
    private Context mContext;
    /**
     * Searched in this order and the first existing file wins, so a file in /vendor/etc/ hides a
     * same-named file in the later directories.
     */
    private static final String[] PATH_LIST = {
        "/vendor/etc/", "/data/vendor/euclid/product/vendor/etc/", "/data/vendor/nfc/",
    };

    private NfcUpdateConfigUtil() {}

    /**
     * Lazy creation is synchronized so that concurrent first calls share one instance. init is not
     * synchronized and overwrites mContext on each call.
     */
    public static synchronized NfcUpdateConfigUtil getInstance() {
        if (sInstance == null) {
            sInstance = new NfcUpdateConfigUtil();
        }

        return sInstance;
    }

    /**
     * The copy runs straight away and needs mContext, so the Context must be non-null.
     */
    public void init(Context context) {
        mContext = context;
        copyTransitConfig();
    }

    /**
     * Returns "" rather than null when no directory holds the file. Callers test for "", and new
     * File("") does not exist, so the exists checks in copyTransitConfig also treat it as missing.
     */
    private String getConfigFullPath(String configFile) {
        for (int i = 0; i < PATH_LIST.length; i++) {
            String configFullPath = PATH_LIST[i] + configFile;
            File f = new File(configFullPath);
            if (f.exists()) {
                return configFullPath;
            }
        }
        Log.w(TAG, configFile + " not exists, return null string");
        return "";
    }

    /**
     * Reads only the updated file in the data directory; shipped files are not consulted. Returns
     * null when the file is missing, is empty, or fails to parse.
     */
    public byte[] getConfParamByte(String city) {
        String configUpdateFile = CITY_CONF_UPDATE_PREFIX + city + CITY_CONF_SUFFIX;
        File f = new File(configUpdateFile);
        String content = "";
        InputStream inputStream = null;
        byte[] totalParam;
        if (f.exists()) {
            try {
                inputStream = new FileInputStream(f);
                byte[] data = convertInputStreamToByteArray(inputStream);
                if (data != null) {
                    content = new String(data, StandardCharsets.UTF_8);
                }
                if (content == null || content.isEmpty()) {
                    Log.e(TAG, "func : getConfParamByte -->configStr not exists, return null ");
                    inputStream.close();
                    return null;
                }

                // Takes the text between the first "{" and the last "}". Without braces, indexOf
                // gives -1, so start is 0 and end is -1; substring throws, and the catch returns
                // null.
                int startHexId = content.indexOf("{") + 1;
                int endHexId = content.lastIndexOf("}");
                String configParams = content.substring(startHexId, endHexId);
                // Each comma-separated token is parsed as bare hex with no "0x" prefix and
                // truncated to a byte. For example "{ 01, A5, FF }" gives 0x01, 0xA5, 0xFF (stored
                // as -1), and "1FF" keeps only 0xFF. A token like "0x01" throws and yields null.
                String[] tempParamStr = configParams.split(",");
                totalParam = new byte[tempParamStr.length];
                for (int m = 0; m < tempParamStr.length; m++) {
                    totalParam[m] =
                            (byte) Integer.parseUnsignedInt(tempParamStr[m].trim(), 16);
                }
                inputStream.close();
                return totalParam;
            } catch (Exception ex) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // keep going;
                    }
                }
                return null; // return default value if Exception happens
            }
        }
        return null;
    }

    /**
     * Check whether city config exist in designate directory
     *
     * @return String The file's content
     */
    public String updateConfig(String carInfo, String cityName) {
        if (carInfo == null) {
            Log.e(TAG, "cardType should exist, current is null ,direct return");
            return null;
        }
        String configStr = null;
        String configUpdateFile = null;
        String configFileStr = null;

        if (NfcUtils.isEnableSuperCard()) {
            if (cityName == null) {
                configUpdateFile = CITY_CONF_UPDATE_PREFIX + CITY_SUPERCARD_CONFIG_FILE;
                configFileStr = CITY_SUPERCARD_CONFIG_FILE;
            } else {

                // The city is lowercased here with the default locale, so "Shanghai" and
                // "shanghai" pick the same file.
                String keyPara = cityName.toLowerCase();
                Log.d(TAG, "Updating configuration in file keyPara: " + keyPara);

                // Under SuperCard, "tap" maps to libnfc_tap_config.conf. Every other city maps to
                // libnfc_<city>_SuperCard_config.conf.
                if ("tap".equals(keyPara)) {
                    // For example, city "Tap" gives libnfc_tap_config.conf, while "Shanghai" gives
                    // libnfc_shanghai_SuperCard_config.conf.
                    configFileStr = CITY_CONF_PREFIX + keyPara + CITY_CONF_SUFFIX;
                    configUpdateFile = CITY_CONF_UPDATE_PREFIX + keyPara + CITY_CONF_SUFFIX;
                } else {
                    configFileStr =
                            CITY_CONF_PREFIX + keyPara + "_SuperCard" + CITY_CONF_SUFFIX;
                    configUpdateFile =
                            CITY_CONF_UPDATE_PREFIX
                                    + keyPara
                                    + "_SuperCard"
                                    + CITY_CONF_SUFFIX;
                }
            }
        } else {
            // Without a city, "buscard" gets the default file and "ccc" the car file. Any other
            // carInfo, "dcep" included, gets the access-card file.
            if (cityName == null) {
                if (carInfo.equals("buscard")) {
                    Log.d(TAG, "cityName is null, Updating to Default configuration");
                    configUpdateFile = CITY_CONF_UPDATE_PREFIX + CITY_DEFAULT_CONFIG_FILE;
                    configFileStr = CITY_DEFAULT_CONFIG_FILE;
                } else if (carInfo.equals("ccc")) {
                    Log.d(TAG, "car name is null, Updating to ccc configuration");
                    configUpdateFile = CITY_CONF_UPDATE_PREFIX + CITY_DEFAULT_CAR_CONFIG_FILE;
                    configFileStr = CITY_DEFAULT_CAR_CONFIG_FILE;
                } else {
                    Log.d(TAG, "accesscard name is null, Updating to accesscard configuration");
                    configUpdateFile =
                            CITY_CONF_UPDATE_PREFIX + CITY_DEFAULT_ACCESSCARD_CONFIG_FILE;
                    configFileStr = CITY_DEFAULT_ACCESSCARD_CONFIG_FILE;
                }
            } else {
                String keyPara = cityName.toLowerCase();
                Log.d(TAG, "Updating configuration in file keyPara: " + keyPara);
                configFileStr = CITY_CONF_PREFIX + keyPara + CITY_CONF_SUFFIX;
                configUpdateFile = CITY_CONF_UPDATE_PREFIX + keyPara + CITY_CONF_SUFFIX;
            }
        }

        // A readable file in the updatable directory takes priority. If reading fails, configStr
        // stays null and the search falls through to PATH_LIST.
        File configUpdateSet = new File(configUpdateFile);
        if (configUpdateSet.exists()) {
            Log.d(TAG, "Updating configuration in file configUpdateFile: " + configUpdateSet);
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(configUpdateSet);
                byte[] data = convertInputStreamToByteArray(inputStream);
                if (data != null) {
                    configStr = new String(data, StandardCharsets.UTF_8);
                }
                inputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // keep going;
                    }
                }
                configStr = null;
            }
            if (configStr != null) {
                return configStr;
            }
        }
        // Looks for the plain file name in PATH_LIST. If it is missing, a second lookup uses a
        // fallback chosen by carInfo.
        configFileStr = getConfigFullPath(configFileStr);
        if (configFileStr.equals("")) {
            Log.i(TAG, String.format("The conf is not exist, try the default conf"));
            // The fallback checks carInfo for "accesscard" explicitly. So with no city and carInfo
            // "dcep", the first lookup used the access-card file but the fallback uses the default
            // file.
            if (NfcUtils.isEnableSuperCard()) {
                configFileStr = CITY_SUPERCARD_CONFIG_FILE;
            } else if (carInfo.equals("accesscard")) {
                configFileStr = CITY_DEFAULT_ACCESSCARD_CONFIG_FILE;
            } else if (carInfo.equals("ccc")) {
                configFileStr = CITY_DEFAULT_CAR_CONFIG_FILE;
            } else {
                configFileStr = CITY_DEFAULT_CONFIG_FILE;
            }
            configFileStr = getConfigFullPath(configFileStr);
            if (configFileStr.equals("")) {
                Log.w(TAG, String.format("The default conf is also not exist, return null"));
                return null;
            }
        }

        // Reads the file found in PATH_LIST. Any read failure returns null.
        Log.d(TAG, "Updating configuration in file configFileStr: " + configFileStr);
        File configSet = new File(configFileStr);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(configSet);
            byte[] data = convertInputStreamToByteArray(inputStream);
            if (data != null) {
                configStr = new String(data, StandardCharsets.UTF_8);
            }
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // keep going;
                }
            }
            configStr = null;
        }
        return configStr;
    }

    /**
     * Check the transit config type
     *
     * @param carInfo NFC card type
     */
    private void copyTransitConfig(String carInfo) {
        String configFileStr = CITY_CONF_PREFIX + carInfo + CITY_CONF_SUFFIX;
        // Transit config CRC32 state file, removed before copying a new config
        File crc32Fms = new File("/data/vendor/nfc/libnfc-nxpTransitConfigState.bin");

        configFileStr = getConfigFullPath(configFileStr);
        File configFms = new File(configFileStr);
        if (NfcUtils.isEnableSuperCard()) {
            if (!configFms.exists()) {
                configFileStr = getConfigFullPath(CITY_SUPERCARD_CONFIG_FILE);
                configFms = new File(configFileStr);
            }
        } else {
            // For "default" the requested name already is CITY_DEFAULT_CONFIG_FILE, so a fallback
            // would only repeat the same lookup.
            if (!configFms.exists() && !"default".equals(carInfo)) {
                Log.i(
                        TAG,
                        String.format(
                                "copyTransitConfig: The %s conf is not exist, try the default conf",
                                carInfo));
                configFileStr = getConfigFullPath(CITY_DEFAULT_CONFIG_FILE);
                configFms = new File(configFileStr);
            }
        }
        if (configFms.exists()) {
            // The result of the delete is only logged; the copy goes ahead whether or not the
            // state file existed.
            if (crc32Fms.delete()) {
                Log.e(TAG, "Removing transit config Crc32 file successfully.");
            } else {
                Log.e(TAG, "Removing transit config Crc32 file failed.");
            }
            Path srcFile = Paths.get(configFileStr);
            Path dstFile = Paths.get("/data/nfc/libnfc-nxpTransit.conf");
            Path dstFile_vendor_nfc = Paths.get("/data/vendor/nfc/libnfc-nxpTransit.conf");
            // The two copies are independent, so a failure writing the first destination does not
            // stop the second. The success log below is printed even if both copies failed.
            try {
                Files.copy(srcFile, dstFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Log.e(
                        TAG,
                        "Copy conf from /data/vendor/nfc/XXX_config.conf to data/nfc/libnfc-nxpTransit.conf fail.");
            }
            try {
                Files.copy(srcFile, dstFile_vendor_nfc, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Log.e(
                        TAG,
                        "Copy conf from /data/vendor/nfc/XXX_config.conf to"
                            + " data/vendor/nfc/libnfc-nxpTransit.conf fail.");
            }
            Log.d(TAG, configFms + " copy successfully");
        } else {
            Log.d(TAG, configFms + " not exists, do nothing");
        }
    }

    /**
     * Copies each file in the rus directory into the NFC data directory, unless a "<name>_backup"
     * file sits beside it there. Only names whose second dot-separated part is "conf" are copied,
     * so "a_config.conf" and "a.conf.bak" are copied but "a.txt" is not. Returns true if at least
     * one file was copied. An IOException ends the loop and returns whatever was reached so far. A
     * missing directory makes listFiles return null, giving false.
     */
    public boolean copyRusConfigFile() {
        boolean copy = false;
        try {
            File file = new File("/data/vendor/nfc/rus/");
            File[] files = file.listFiles();
            if (files == null) {
                return false;
            }
            for (File c : files) {
                String srcFileName = c.getName();
                String srcFilePath = "/data/vendor/nfc/rus/" + srcFileName;
                srcFileName = srcFileName + "_backup";
                File dstFile = new File("data/vendor/nfc/" + srcFileName);
                File srcFile = new File(srcFilePath);
                if (!dstFile.exists()) {
                    String[] nameParts = c.getName().split("\\.");
                    if (nameParts.length > 1 && "conf".equals(nameParts[1])) {
                        srcFilePath = "data/vendor/nfc/" + c.getName();
                        dstFile = new File(srcFilePath);
                        Files.copy(
                                srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        if (NfcService.DBG) {
                            Log.d(TAG, "Rus update file" + c.getName() + "success");
                        }
                        copy = true;
                    }
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "copy file fail" + ex.getLocalizedMessage());
        }
        return copy;
    }

    /**
     * Chooses the transit config name from the global settings "cardType" and "city", plus
     * "parameter_index", "carBrand" and "carMode" for some card types. Then it delegates to
     * copyTransitConfig(String). An empty or missing cardType copies nothing.
     */
    public void copyTransitConfig() {
        String cityName = Settings.Global.getString(mContext.getContentResolver(), "city");
        String carInfo = Settings.Global.getString(mContext.getContentResolver(), "cardType");
        String carModel = "";
        if (carInfo == null || carInfo.isEmpty()) {
            Log.i(TAG, " cardType not exists from SettingsProvider, do nothing");
            return;
        } else {
            // With SuperCard enabled, the city-specific name is used only when a city is set and
            // cardType contains "buscard_". For example "shanghai" becomes "shanghai_SuperCard".
            // Otherwise "SuperCard" is used. Unlike updateConfig, the city is not lowercased here.
            if (NfcUtils.isEnableSuperCard()) {
                if (cityName == null) {
                    copyTransitConfig("SuperCard");
                    return;
                } else if (carInfo.contains("buscard_")) {
                    copyTransitConfig(cityName + "_SuperCard");
                    return;
                } else {
                    copyTransitConfig("SuperCard");
                    return;
                }
            } else {
                // With the ACCESSCARD_TUNNING feature enabled, a "parameter_index" of "2" selects
                // libnfc_accesscard_2_config.conf, but only if that file exists in PATH_LIST.
                // Otherwise the plain access-card name is used.
                if ("accesscard".equals(carInfo)) {
                    NfcFeature feature =
                            NfcFeatureManager.getInstance().getFeature("ACCESSCARD_TUNNING");
                    if (feature != null && feature.isEnable()) {
                        String paramIndex =
                                Settings.Global.getString(
                                        mContext.getContentResolver(), "parameter_index");
                        if (paramIndex != null && !paramIndex.isEmpty()) {
                            String configPath =
                                    CITY_CONF_PREFIX
                                            + carInfo
                                            + "_"
                                            + paramIndex
                                            + CITY_CONF_SUFFIX;
                            configPath = getConfigFullPath(configPath);
                            File configFile = new File(configPath);
                            if (configFile.exists()) {
                                copyTransitConfig(carInfo + "_" + paramIndex);
                                return;
                            }
                        }
                    }
                    copyTransitConfig(carInfo); // default accesscard
                    return;
                } else if ("buscard".equals(carInfo) && cityName != null && !cityName.isEmpty()) {
                    copyTransitConfig(cityName);
                    return;
                } else if ("ccc".equals(carInfo)) {
                    carModel =
                            Settings.Global.getString(mContext.getContentResolver(), "carMode");
                    String carBrand =
                            Settings.Global.getString(mContext.getContentResolver(), "carBrand");
                    if (carBrand != null
                            && !carBrand.isEmpty()
                            && carModel != null
                            && !carModel.isEmpty()) {
                        copyTransitConfig(carBrand + "_" + carModel);
                    }
                    return;
                } else if ("dcep".equals(carInfo)) {
                    copyTransitConfig(carInfo);
                    return;
                } else {
                    copyTransitConfig(carInfo); // default buscard
                    return;
                }
            }
        }
    }

    /**
     * Parse the set config cmd passed in and keep its sub set id, config id and parameters.
     * Return true if parse successful, false if parse fail.
     */
    public boolean parseSetConfigCmd(String api) {
        String data0 = api;
        if (NfcService.DBG) {
            Log.d(TAG, "config:" + data0);
        }
        int position = data0.lastIndexOf(SPLIT);
        String data1 = data0.substring(position + 1, data0.length());
        if (!data1.startsWith("0400")) {
            return false;
        } // not set config cmd
        byte[] data = hexStr2Byte(data1);
        if (data == null) {
            return false;
        }
        mSubSetId = hexToInt(data, 2, 1);
        mConfigId = hexToInt(data, 4, 1);
        // A length byte larger than the remaining bytes makes arraycopy throw
        // IndexOutOfBoundsException, which is not caught. In that case mSubSetId and mConfigId
        // have already been overwritten.
        int config_len = hexToInt(data, 5, 1);
        mConfParam = new byte[config_len];
        System.arraycopy(data, 6, mConfParam, 0, config_len);
        return true;
    }

    /**
     * Get city config version from city config hashmap file
     *
     * @return the version, or null if not found
     */
    public String getCityConfigVersion(String carInfo) {
        File hashMap = new File(CITY_CONF_UPDATE_HASHMAP_FILE);
        String version = null;
        if (hashMap.exists()) {
            InputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            try {
                inputStream = new FileInputStream(hashMap);
                inputStreamReader = new InputStreamReader(inputStream, Charset.defaultCharset());
                bufferedReader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.contains(carInfo)) {
                        String[] splitBuf = line.split(SPLIT);
                        if (splitBuf.length > 1) {
                            Log.d(TAG, "city= " + carInfo + " version = " + splitBuf[1]);
                            version = splitBuf[1];
                            break;
                        }
                    }
                }
            } catch (FileNotFoundException ex1) {
                Log.d(TAG, "The File doesn't not exist.");
            } catch (IOException ex1) {
                Log.d(TAG, ex1.getMessage());
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }

                    if (inputStreamReader != null) inputStreamReader.close();

                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ex2) {
                }
            }
        }
        return version;
    }

    /**
     * Set city config version to city config hashmap file
     *
     * @return Set city config result
     */
    public Boolean setCityConfigVersion(String carInfo, String version) {
        Boolean setResult = false;
        File hashMap = new File(CITY_CONF_UPDATE_HASHMAP_FILE);

        // A failed createNewFile is only logged; the FileInputStream below then throws
        // FileNotFoundException, an IOException, so the method returns false.
        if (!hashMap.exists()) {
            try {
                if (hashMap.createNewFile()) {
                    Log.i(TAG, "create file [ " + hashMap + " ] success");
                } else {
                    Log.i(TAG, "create file fail  [ " + hashMap + " ]");
                }
            } catch (Exception ex1) {
                ex1.printStackTrace();
                return false;
            }
        }

        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            fileInputStream = new FileInputStream(CITY_CONF_UPDATE_HASHMAP_FILE);
            inputStreamReader = new InputStreamReader(fileInputStream, Charset.defaultCharset());
            bufferedReader = new BufferedReader(inputStreamReader);
            String line = "";
            String s = "";
            Boolean include = false;
            // read file line by line
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(carInfo)) { // update the content
                    include = true;
                    // A matching line with no comma splits into one element. So no version is
                    // inserted, yet include is true and nothing is appended. Trailing empty fields
                    // are dropped by split.
                    String[] splitBuf = line.split(SPLIT);
                    for (int i = 0; i < splitBuf.length; i++) {
                        if (i == 1) {
                            s = s + version;
                        } else {
                            s = s + splitBuf[i];
                        }
                        if (i != splitBuf.length - 1) {
                            s = s + SPLIT;
                        }
                    }
                } else {
                    s = s + line;
                }
                s = s + "\r\n";
            }

            if (!include) { // doesn't include, adding name and version to the content
                s = s + carInfo;
                s = s + SPLIT;
                s = s + version;
                s = s + "\r\n";
            }
            outputStreamWriter =
                    new OutputStreamWriter(
                            new FileOutputStream(CITY_CONF_UPDATE_HASHMAP_FILE),
                            Charset.defaultCharset());
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(s);
            setResult = true;
        } catch (IOException ex1) {
            setResult = false;
        } finally {
            // Closing bufferedWriter flushes the buffered text to the file, so a failure here
            // means the write may not have landed, and the result becomes false.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
            } catch (IOException ex2) {
                setResult = false;
            }
            try {
                if (inputStreamReader != null) inputStreamReader.close();
                if (outputStreamWriter != null) outputStreamWriter.close();
            } catch (IOException ex2) {
                setResult = false;
            }
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
            } catch (IOException ex2) {
                return false;
            }
        }

        return setResult;
    }

    /**
     * Reads the stream to its end in 20480-byte chunks without closing it; callers close it.
     * Returns null if a read throws IOException.
     */
    public byte[] convertInputStreamToByteArray(InputStream inputStream) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int bufferSize = 20480;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            bos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses two hex characters per byte, and a trailing odd character is ignored. For example
     * "A1F" gives a single byte 0xA1, and "FF" gives (byte)255, which is -1. Inputs shorter than
     * two characters give null, and non-hex pairs throw NumberFormatException.
     */
    public static byte[] hexStr2Byte(String str) {
        byte[] data = null;
        if (str == null) {
            return null;
        }
        if (str.length() < 2) {
            return null;
        }
        int len = str.length() / 2;
        data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * Reads n bytes starting at index s as a big-endian unsigned value. For example {0x01, 0x02}
     * with s=0 and n=2 gives 0x0102 = 258. n=0 gives 0, and for n above 4 the earliest bytes are
     * shifted out of the int.
     */
    public static int hexToInt(byte[] b, int s, int n) {
        int d = 0;
        for (int i = s; i < s + n; i++) {
            d = (d << 8) | (b[i] & 0xff);
        }
        return d;
    }
}
