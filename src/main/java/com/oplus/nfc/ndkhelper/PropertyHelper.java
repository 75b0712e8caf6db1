/*
 * Reads an Android system property, returning the given default when unset.
 */
package com.oplus.nfc.ndkhelper;

import android.os.SystemProperties;

public class PropertyHelper {

    public static String getProperty(String propKey, String propDefaultValue){
        return SystemProperties.get(propKey, propDefaultValue);
    }
}
