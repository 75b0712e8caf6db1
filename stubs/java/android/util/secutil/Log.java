// Stand-in for the other vendor's secure log (android.util.secutil.Log): writes to the platform log.
package android.util.secutil;

public final class Log {
    private Log() {
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
