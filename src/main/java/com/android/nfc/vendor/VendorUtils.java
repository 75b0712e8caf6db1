/*
 * Returns the primitive class for a boxed primitive and the runtime class for anything else.
 */
package com.android.nfc.vendor;

public class VendorUtils {
    /**
     * getObjectClass(5) gives int.class and getObjectClass("a") gives String.class. A null
     * argument fails every instanceof test and throws NullPointerException at getClass.
     */
    static public Class getObjectClass(Object obj) {
        if (obj instanceof Integer) {
            return int.class;
        } else if (obj instanceof Long) {
            return long.class;
        } else if (obj instanceof Boolean) {
            return boolean.class;
        } else if (obj instanceof Float) {
            return float.class;
        } else if (obj instanceof Double) {
            return double.class;
        } else if (obj instanceof Byte) {
            return byte.class;
        } else if (obj instanceof Short) {
            return short.class;
        } else if (obj instanceof Character) {
            return char.class;
        } else if (obj instanceof Void) {
            return void.class;
        }
        return obj.getClass();
    }

}
