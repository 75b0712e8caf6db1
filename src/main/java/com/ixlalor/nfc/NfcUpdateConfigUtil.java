/*
 * Builds a table from configuration-type names to file names by parsing an XML mapping file once,
 * during construction. updateConfig then looks a type up in that table and returns the whole
 * content of the named file from the vendor etc directory as a UTF-8 string. Nothing reloads the
 * table later, so lookups depend only on what that single parse found. A null type, an unknown
 * type and an unreadable file all yield null instead of an exception.
 */
package com.ixlalor.nfc;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NfcUpdateConfigUtil {

    private static final boolean DBG = true;
    public static final String CONFIG_TYPE_PATH ="/vendor/etc/nfc_config_type.conf";   // mapping config type file
    /**
     * The mapped file name is joined directly onto this prefix, e.g. a mapping value of a.conf is
     * read from /vendor/etc/a.conf.
     */
    public static final String CONFIG_EXTRA_PATH ="/vendor/etc/";
    private static final String TAG = "NfcUpdateConfigUtil";
    private Context mContext;
    /**
     * Filled only by parseConfigs; keys are configType attribute values and values are element
     * texts, and a repeated configType keeps the last entry read.
     */
    private Map<String, String> mConfigMap = new HashMap<String, String>();

    public NfcUpdateConfigUtil(Context context) {
        this.mContext = context;

        loadConfigMap();
    }

    /** Update Config based on config type
     *  Read corresponding config file from vendor/etc/.
     * @param configType requested config type.
     */
    public String updateConfig(String configType) {
        // A null type stands for the default configuration, which has no file here, so the caller
        // gets null.
        if(configType == null) {
            if (DBG) Log.d(TAG, "Updating to Default configuration");
            return null;
        }
        Log.e(TAG, "Updating configuration in file: " + configType);
        // Types absent from the map are rejected, which is every type when the mapping file was
        // missing at construction.
        String configFileName = mConfigMap.get(configType);
        if (configFileName == null || configFileName.length() == 0) {
            Log.e(TAG, "no such config file: "+configType);
            return null;
        }
        File file = new File(CONFIG_EXTRA_PATH + configFileName);
        String configFileContent = null;
        // try-with-resources closes the stream even when reading fails; if
        // convertInputStreamToByteArray returns null after an IOException, the String constructor
        // throws and the catch turns that into a null result too.
        try (InputStream instream = new FileInputStream(file)) {
            byte[] byteData = convertInputStreamToByteArray(instream);
            configFileContent = new String(byteData, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            configFileContent = null;
            Log.e(TAG, "read instream failed : "+configFileName);
        }

        return configFileContent;
    }

    /**
     * Copies the stream into memory in 20 KB chunks until read returns -1, so the whole file is
     * held at once; returns null if any read fails and leaves closing the stream to the caller.
     */
    public byte[] convertInputStreamToByteArray(InputStream inputStream) {
        byte[] data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[20480];
            int count = -1;
            while ((count = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
            bos.flush();
            bos.close();
            data = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    private void loadConfigMap() {
        parseConfigs();
    }

    /**
     * Returns false only when the mapping file is absent; parse or I/O errors are logged and still
     * return true, keeping whatever entries were stored before the error, and loadConfigMap
     * ignores the result.
     */
    private boolean parseConfigs() {
        // The constant is appended to the system root directory, e.g. a root of /system gives
        // /system/vendor/etc/nfc_config_type.conf.
        final File confFile = new File(Environment.getRootDirectory(), CONFIG_TYPE_PATH);
        if (!confFile.exists()) {
            Log.d(TAG, "[parseConfigs] config file " + CONFIG_TYPE_PATH + " not exists");
            return false;
        }

        FileReader reader = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = factory.newPullParser();

            reader = new FileReader(confFile);
            pullParser.setInput(reader);
            int eventCode = pullParser.getEventType();
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                    case XmlPullParser.START_TAG:
                        String tag = pullParser.getName();
                        if (!tag.equalsIgnoreCase("config")) {  // ignore tags other than config
                            break;
                        } else {
                            // An element such as <config configType="x">x.conf</config> maps x to
                            // x.conf; nextText consumes the text and stops on the end tag, so the
                            // following next() continues after this element, and a missing
                            // attribute stores a null key that updateConfig never looks up.
                            String configType = pullParser.getAttributeValue(null, "configType");
                            String configFileName = pullParser.nextText();
                            mConfigMap.put(configType, configFileName);
                            Log.d(TAG, "[parseConfigs] " + configType + " \uff1a" + configFileName);
                        }
                        break;
                    default:
                        break;
                }
                eventCode = pullParser.next();
            }
        } catch (XmlPullParserException xmlException) {
            Log.d(TAG, "[parseConfigs] XmlPullParserException");
            xmlException.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, "[parseConfigs] Exception");
            e.printStackTrace();
        } finally {
            // Closing in finally releases the reader on the success path and on every caught error
            // once it was opened.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }
}
