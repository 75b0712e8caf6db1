/*
 * Detects the NFC controller once per process and answers every chip question from that single
 * byte. CHIP_SET is fetched during class initialisation, from the vendor AIDL service first and
 * the HIDL service second. Every other method only switches on it: createNfcService picks the
 * vendor service class, getLibraryName picks the native library name, and the predicates group the
 * codes into families. Because the value is static final, a failed lookup leaves the default 2 in
 * force for the whole process.
 */
package com.android.nfc;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.android.nfc.nxp.NxpNfcService;
import com.android.nfc.st.StNfcService;
import com.android.nfc.tms.TmsNfcService;
import com.oplus.nfc.diagnose.Log;

import vendor.oplus.hardware.nfc.IOplusNfc;

public class NfcChipManager {
    /**
     * TAG and the service name are declared above CHIP_SET, so they are already set when
     * getChipVersion runs during static initialisation.
     */
    private static String TAG = "NfcChipManager";

    private static final String AIDL_OPLUS_NFC_SERVICE_NAME = IOplusNfc.DESCRIPTOR + "/default";
    public static final byte CHIP_SET = getChipVersion();
    /**
     * Has to be declared after CHIP_SET, because static fields initialise in textual order; in the
     * reverse order getLibraryName would see CHIP_SET as 0 and return "nq330nfc_nci".
     */
    public static final String LIBRARY_NAME = getLibraryName();


    /**
     * Codes 5–7 give the ST service and 14 gives the TMS service, and every other code, including
     * the fallback 2, gives the NXP service.
     */
    public static VendorNfcService createNfcService(Context context,
                                                    NfcService nfcService) {
        switch (CHIP_SET) {
            case 5:
            case 6:
            case 7:
                return new StNfcService(context, nfcService);
            case 14:
                return new TmsNfcService(context,nfcService);
            default:
                return new NxpNfcService(context, nfcService);
        }
    }

    /**
     * Of these ST codes, only 6 and 7 also pass isStChipSupportEse.
     */
    public static boolean isStChip() {
        switch (CHIP_SET) {
            case 5:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    public static boolean isTmsChip() {
        return CHIP_SET == 14;
    }

    public static boolean isSN1XXChip() {
        switch (CHIP_SET) {
            case 2:
            case 11:
                return true;
            default:
                return false;
        }
    }

    public static boolean isNxpChip() {
        switch (CHIP_SET) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 18:
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }

    public static boolean isStChipSupportEse() {
        switch (CHIP_SET) {
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches the same codes as isSN100PN560ChipAbove except 12.
     */
    public static boolean isSN100ChipAbove() {
        switch (CHIP_SET) {
            case 2:
            case 3:
            case 4:
            case 11:
            case 13:
            case 18:
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }

    public static boolean isSN100PN560ChipAbove() {
        switch (CHIP_SET) {
            case 2:
            case 3:
            case 4:
            case 11:
            case 12:
            case 13:
            case 18:
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }

    public static boolean isSN2XXChip() {
        switch (CHIP_SET) {
            case 13:
            case 18:
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches isSN2XXChip plus code 12.
     */
    public static boolean isSN2XXPN560ChipAbove() {
        switch (CHIP_SET) {
            case 12:
            case 13:
            case 18:
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }

    /**
     * These three codes are also the ones for which getLibraryName returns "nq330nfc_nci".
     */
    public static boolean isNxpPN55XChip() {
        switch (CHIP_SET) {
            case 0:
            case 1:
            case 10:
                return true;
            default:
                return false;
        }
    }

    // Queries the AIDL service first and falls back to the HIDL service; defaults to 2
    private static byte getChipVersion() {
        // Stays 2 when neither service is found or a remote call throws. With 2, isSN1XXChip and
        // isNxpChip hold, the NXP service is chosen and the library is "sn100nfc_nci".
        byte cmd_val = 2;
        IOplusNfc aidl_oplusNfc = IOplusNfc.Stub.asInterface(
                ServiceManager.getService(AIDL_OPLUS_NFC_SERVICE_NAME));
        // A RemoteException from either service is only printed, so cmd_val keeps whatever it held
        // before the failing call.
        try {
            if (aidl_oplusNfc == null) {
                Log.d(TAG, "aidl_oplusNfc == null , try to use IOplusNfc Hidl_service");
                vendor.oplus.hardware.nfc.V1_0.IOplusNfc hidl_oplusNfc = vendor.oplus.hardware.nfc.V1_0.IOplusNfc.getService();
                if(hidl_oplusNfc != null) {
                    cmd_val = hidl_oplusNfc.getChipVersion();
                } else {
                    Log.e(TAG, "iOplusNfcService null , need to check current NFC CHip");
                }
            } else {
                Log.d(TAG, "IOplusNfc normal: ");
                cmd_val = aidl_oplusNfc.getChipVersion();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getChipVersion: " + cmd_val);
        return cmd_val;
    }

    /**
     * Gives a name only for codes 13, 14 and 18–20; every other code, including 2, yields
     * "Unknown".
     */
    public static String getChipVersionName() {
        switch (CHIP_SET) {
            case 13:
                return "SN220T";
            case 14:
                return "THN31";
            case 18:
                return "SN220F";
            case 19:
                return "SN220P";
            case 20:
                return "SN220U";
            default:
                return "Unknown";
        }
    }

    /**
     * Runs once to initialise LIBRARY_NAME; codes not listed, such as 2 or 11, fall to
     * "sn100nfc_nci".
     */
    private static String getLibraryName() {
        switch (CHIP_SET) {
            case 0 :
            case 1 :
            case 10 :
                return "nq330nfc_nci";
            case 5:
            case 6:
            case 7:
                return "st54nfc_nci";
            case 14:
                return "thn31nfc_nci";
            default:
                return "sn100nfc_nci";
        }
    }

}
