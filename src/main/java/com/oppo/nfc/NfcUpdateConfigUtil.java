/*
 * Looks up a city-specific NFC stack configuration file and returns its text. updateConfig maps a
 * city string to a file name, and getConfigFullPath searches a fixed list of directories for that
 * file. convertInputStreamToByteArray then reads the file, and the bytes are decoded as UTF-8.
 * Every failure path returns null rather than throwing.
 */
package com.oppo.nfc;

import android.content.Context;
import android.util.Log;

import com.android.nfc.NfcService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class to update the NFC stack configuration
 *
 */
public class NfcUpdateConfigUtil {

    /***
     * Debug, when set to false disables verbose logging
     */
    private static final boolean DBG = NfcService.DBG;

    /***
     * TAG Used for debugging purpose
     */
    private static final String TAG = "NfcUpdateConfigUtil";

    /**** CONFIG FILES *****/
    public static final String CITY_SHENZHEN_CONFIG_FILE = "libnfc_shenzhen_config.conf";
    public static final String CITY_GUANGZHOU_CONFIG_FILE = "libnfc_guangzhou_config.conf";
    public static final String CITY_BEIJING_CONFIG_FILE = "libnfc_beijing_config.conf";

    /*** CITY ****/
    public static final String CITY_SHENZHEN = "shenzhen";
    public static final String CITY_GUANGZHOU = "guangzhou";
    public static final String CITY_BEIJING = "beijing";


    /**
     * Searched in this order; the first directory containing the file wins.
     */
    private static final String[] PATH_LIST = { "/vendor/etc/", "/data/vendor/euclid/product/vendor/etc/"
            , "/data/vendor/nfc/"
    };

    public NfcUpdateConfigUtil(Context context) {

    }

    /**
     * Returns "" when no directory holds the file; updateConfig checks for that value.
     */
    private String getConfigFullPath(String configFileName) {
        String configFullPath = "";
        for (int i = 0; i < PATH_LIST.length; i++) {
            String path = PATH_LIST[i] + configFileName;
            File configFile = new File(path);
            if (configFile.exists()) {
                configFullPath = path;
                break;
            }
        }
        return configFullPath;
    }

    /**
     *
     * @param ins
     * @return byte array used for updating the configuration
     */
    public byte[] convertInputStreamToByteArray(InputStream ins) {

        try {
            ByteArrayOutputStream bous = new ByteArrayOutputStream();

            // Reads in 20480-byte chunks until read returns -1; the input stream is left open for
            // the caller to close.
            byte[] buffer = new byte[20480];
            int len = 0;
            while ((len = ins.read(buffer)) != -1) {
                bous.write(buffer, 0, len);
            }
            bous.flush();
            bous.close();

            return bous.toByteArray();
        } catch (IOException e) {
            // Any IOException discards the partial data and the method yields null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     *
     * @param city name of the city
     * @return contents of the city's configuration file, or null if none applies
     */
    public String updateConfig(String city) {
        String configFileName;
        String configFullPath;
        String helpString = null;
        if (city == null) {
            Log.d(TAG, "Updating to Default configuration");
            return null;
        }else
            Log.e(TAG, "Updating configuration in file: " + city);

        // Substring match, checked in this order, so a string containing both "shenzhen" and
        // "beijing" selects the Shenzhen file; a string matching none returns null.
        if (city.contains(CITY_SHENZHEN)) {
            configFileName = CITY_SHENZHEN_CONFIG_FILE;
        } else if (city.contains(CITY_GUANGZHOU)) {
            configFileName = CITY_GUANGZHOU_CONFIG_FILE;
        } else if (city.contains(CITY_BEIJING)) {
            configFileName = CITY_BEIJING_CONFIG_FILE;
        } else {
            return null;
        }

        configFullPath = getConfigFullPath(configFileName);
        if (configFullPath.equals("")) {
            return null;
        }

        Log.e(TAG, "Updating configuration in configFile: " + configFullPath);

        File configFile = new File(configFullPath);

        byte[] byteArray = null;
        // try-with-resources closes the stream. Any exception here, including the one from
        // decoding a null array after a failed read, leaves helpString null.
        try (FileInputStream configInputStream = new FileInputStream(configFile)) {
            byteArray = convertInputStreamToByteArray(configInputStream);
            helpString = new String(byteArray, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return helpString;
    }

}
