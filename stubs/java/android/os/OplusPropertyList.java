// Stand-in for the OEM framework's property list (android.os.OplusPropertyList): property values read once
// when the class loads; OPLUS_OPERATOR is the operator the build is for (ro.vendor.oplus.operator, "" if unset).
package android.os;

public class OplusPropertyList {
    public static final String OPLUS_OPERATOR = SystemProperties.get("ro.vendor.oplus.operator");
}
