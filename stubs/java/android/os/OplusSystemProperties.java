// Stand-in for the OEM framework's system-property access (android.os.OplusSystemProperties): reads the
// platform's system properties through the hidden android.os.SystemProperties.
package android.os;

public class OplusSystemProperties {
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
