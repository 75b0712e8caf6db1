/*
 * Detects the NFC controller chip once, during class initialization, and answers chip-family
 * questions from that cached byte. getChipVersion fills CHIP_SET, and getLibraryName then derives
 * a native library name from it. The predicates and createNfcService all compare CHIP_SET against
 * the chip constants in android.hardware.nfc.V1_1.Constant. createNfcService uses the same three
 * values as isStChip to pick StNfcService and builds NxpNfcService for everything else.
 */
package com.android.nfc.vendor;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.nfc.NfcService;
import com.android.nfc.VendorNfcService;
import com.android.nfc.nxp.NxpNfcService;
import com.android.nfc.st.StNfcService;

import vendor.oplus.hardware.nfc.IOplusNfc;

public class NfcChipManager {
    private static String TAG = "NfcChipManager";
    private static final String AIDL_OPLUS_NFC_SERVICE_NAME = vendor.oplus.hardware.nfc.IOplusNfc.DESCRIPTOR + "/default";
    /**
     * Static fields initialize top to bottom. TAG and the service name must come before this line
     * because getChipVersion uses them, and LIBRARY_NAME must come after because getLibraryName
     * reads CHIP_SET.
     */
    static public final byte CHIP_SET = getChipVersion();
    static public final String LIBRARY_NAME = getLibraryName();

    public static VendorNfcService createNfcService(Context context, NfcService service) {
        if (CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x06
                ||CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x05
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x07) {
            return new StNfcService(context, service);
        }
        // Any other chip gets this service, including a value that isNxpChip also rejects.
        return new NxpNfcService(context, service);
    }

    static public boolean isStChip() {
        return CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x06
                ||CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x05
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x07;
    }

    static public boolean isNxpChip() {
        // A value found in neither this list nor isStChip's makes both predicates false.
        return CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x00
                ||CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x01
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x02
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x03
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x04
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x0A
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x0B
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x0D
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x12
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x13
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x14;

    }

    static public boolean isStChipSupportEse() {
        // Narrower than isStChip, because CHIP_0x05 is left out.
        return CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x06
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x07;
    }

    static public boolean isSN100Chip() {
        // All four names that isSN2XXChip checks appear here too, so that predicate implies this
        // one.
        return CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x02
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x03
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x04
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x0B
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x0D
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x12
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x13
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x14;
    }

    static public boolean isSN2XXChip() {
        return CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x0D
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x12
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x13
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x14;
    }

    static public boolean isNxpPN55XChip() {
        // The names here and in isSN100Chip together make up isNxpChip's list.
        return CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x00
                ||CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x01
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x0A;

    }

    private static byte getChipVersion(){
        // prefer the AIDL service, fall back to the HIDL one
        IOplusNfc aidl_oplusNfc = IOplusNfc.Stub.asInterface(ServiceManager.getService(AIDL_OPLUS_NFC_SERVICE_NAME));
        // CHIP_0x02 is in the isNxpChip and isSN100Chip lists, so an undetected chip gets
        // NxpNfcService and sn100nfc_nci.
        byte type_oplusNfc = android.hardware.nfc.V1_1.Constant.CHIP_0x02; // default when no service answers
        try{
            if (aidl_oplusNfc == null) {
                android.util.Log.d(TAG, "aidl_oplusNfc == null , try to use IOplusNfc Hidl_service");
                vendor.oplus.hardware.nfc.V1_0.IOplusNfc iOplusNfcService = vendor.oplus.hardware.nfc.V1_0.IOplusNfc.getService();
                if (iOplusNfcService != null) {
                    type_oplusNfc = iOplusNfcService.getChipVersion();
                } else {
                    android.util.Log.e(TAG, "iOplusNfcService null , need to check current NFC CHip");
                }
            } else {
                android.util.Log.d(TAG, "IOplusNfc normal: ");
                type_oplusNfc = aidl_oplusNfc.getChipVersion();
            }
        } catch (RemoteException e){
            // A RemoteException from either getChipVersion call is printed, and the default is
            // kept.
            e.printStackTrace();
        }
        android.util.Log.d(TAG, "getChipVersion: " + type_oplusNfc);
        return type_oplusNfc;
    }

    /**
     * CHIP_0x00, CHIP_0x01 and CHIP_0x0A map to nq330nfc_nci, and the three isStChip values map to
     * st54nfc_nci. Every other value, including unlisted ones, gets sn100nfc_nci.
     */
    private static String getLibraryName() {
        if (CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x00 ||CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x01) {
            return "nq330nfc_nci";
        } else if(CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x0A) {
            return "nq330nfc_nci";
        } else if (CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x05|| CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x06
                || CHIP_SET == android.hardware.nfc.V1_1.Constant.CHIP_0x07) {
            return "st54nfc_nci";
        } else {
            return "sn100nfc_nci";
        }
    }
}
