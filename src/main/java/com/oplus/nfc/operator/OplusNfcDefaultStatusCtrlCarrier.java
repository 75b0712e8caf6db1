package com.oplus.nfc.operator;

import android.content.Context;
import android.os.OplusPropertyList;
import android.os.OplusSystemProperties;
import android.os.SystemProperties;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @brief This class sets the NFC default state by carrier (Vodafone, Spain Movistar)
 */

public class OplusNfcDefaultStatusCtrlCarrier {
    // To enable debug information
    public static final boolean DBG = !SystemProperties.getBoolean("ro.build.release_type", false)
            || SystemProperties.getBoolean("persist.sys.assert.panic", false);
    /**
     * true on builds whose ro.build.release_type is not true, or when persist.sys.assert.panic is
     * set.
     */
    private static final String TAG = "OplusNfcDefaultStatusCtrlCarrier";
    private List<String> mNfcWhiteListIssue = new ArrayList<String>();// Nfc
                                                                      // White
                                                                      // List,
                                                                      // Nfc
                                                                      // default
                                                                      // ON
    private List<String> mNfcBlackListIssue = new ArrayList<String>();// Nfc
                                                                      // Black
                                                                      // List,
                                                                      // Nfc
                                                                      // default
                                                                      // OFF

    private Context mContext;

    // Nfc White List, Nfc default ON, for Vodafone user
    private static final String[] WhiteListIssueNfcOn_Vodafone = { "CY", "DE", "ID", "KE", 
            "LS", "Management", "NL", "PT", "ES" };
    // Nfc Black List, Nfc default OFF, for Vodafone user
    private static final String[] BlackListIssueNfcOff_Vodafone = { "AL", "AU", "Channel Islands", "CZ",
            "GH", "GR", "HU", "IE", "MZ", "NZ", "QA", "SB", "ZA", "CH", "TW", "GB" };

    /**
     * Only stores the context. All of the default-state logic is in static methods.
     */
    public OplusNfcDefaultStatusCtrlCarrier(Context context) {
        mContext = context;
        if (DBG) {
            Log.d(TAG, "OplusNfcDefaultStatusCtrlCarrier enter");
        }
    }

    /**
     * Matches regardless of case, so "es" matches the entry "ES". A null str matches nothing,
     * because equalsIgnoreCase(null) is false. Every list element must be non-null.
     */
    private static boolean containsIgnoreCase(String str, List<String> searchList) {
        if (DBG) {
            Log.d(TAG, "containsIgnoreCase, str: " + str);
        }
        Iterator it = searchList.iterator();
        while (it.hasNext()) {
            if (((String) it.next()).equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }

    /*
     * * @brief The method Check nfc default status for carrier Vodafone
     * 
     * @param Set Nfc default status defaultOn
     * 
     * @return bUserOn, Current the Nfc default status
     */

    private static boolean getNfcDefaultStatusFirstBootByVodafone(boolean defaultOn) {
        // Returns defaultOn unchanged unless three things hold: the carrier check flag is unset,
        // opta is "VODAFONE", and OPLUS_OPERATOR is "VODAFONE_EEA". The lists are local, filled on
        // each qualifying call and cleared before returning.
        List<String> NfcWhiteListIssue = new ArrayList<String>();// Nfc White
                                                                 // List, Nfc
                                                                 // default ON
        List<String> NfcBlackListIssue = new ArrayList<String>();// Nfc Black
                                                                 // List, Nfc
                                                                 // default OFF
        String mIssueName = ""; // Issue name
        String mSubnetName = ""; // SubName
        boolean bUserOn = false; // Nfc default status
        if (DBG) {
            Log.d(TAG, "Vodafone: getNfcDefaultStatusFirstBootByVodafone enter");
        }

        // Check Nfc default status
        if (!SystemProperties.getBoolean("nfc.checkstatus.for.Carrier", false)
                && OplusSystemProperties.get("persist.sys.oplus.operator.opta", "oversea")
                        .equalsIgnoreCase("VODAFONE")
                && OplusPropertyList.OPLUS_OPERATOR.equalsIgnoreCase("VODAFONE_EEA")) {
            if (DBG) {
                Log.d(TAG,
                        "Vodafone: getNfcDefaultStatusFirstBootByVodafone check nfc default status for carrier Vodafone");
            }
            SystemProperties.set("nfc.checkstatus.for.Vodafone", "true");

            if (DBG) {
                Log.i(TAG, "Vodafone: getNfcDefaultStatusFirstBootByVodafone list init");
            }
            for (int i = 0; i < WhiteListIssueNfcOn_Vodafone.length; i++) {
                NfcWhiteListIssue.add(WhiteListIssueNfcOn_Vodafone[i]);
            }

            for (int i = 0; i < BlackListIssueNfcOff_Vodafone.length; i++) {
                NfcBlackListIssue.add(BlackListIssueNfcOff_Vodafone[i]);
            }

            mIssueName = OplusSystemProperties.get("persist.sys.oplus.operator.opta");
            mSubnetName = OplusSystemProperties.get("persist.sys.oplus.operator.optb");

            if (DBG) {
                Log.d(TAG,
                        "Vodafone: getNfcDefaultStatusFirstBoot_Vodafone, mIssueName: "
                                + mIssueName + " ,mSubnetName: " + mSubnetName);
            }
            // Guards against a missing optb value. If optb is unset, the lists are not consulted
            // and the result stays false.
            if (mIssueName.equalsIgnoreCase("Vodafone") && mSubnetName != null) {
                if (DBG) {
                    Log.d(TAG, "Vodafone: Check white list, mSubnetName: " + mSubnetName);
                }
                // Check white list for Nfc default Open
                bUserOn = containsIgnoreCase(mSubnetName, NfcWhiteListIssue);
            }

            if (mIssueName.equalsIgnoreCase("Vodafone") && mSubnetName != null) {
                if (DBG) {
                    Log.d(TAG, "Vodafone: Check Black list, mSubnetName: " + mSubnetName);
                }
                // Check black list for Nfc default off
                bUserOn = !containsIgnoreCase(mSubnetName, NfcBlackListIssue);
            }

            if (DBG) {
                Log.d(TAG, "Vodafone: getNfcDefaultStatusFirstBoot_Vodafone list cleanUp");
            }
            NfcWhiteListIssue.clear();
            NfcBlackListIssue.clear();

            if (DBG) {
                Log.d(TAG,
                        "Vodafone: getNfcDefaultStatusFirstBoot_Vodafone result ret: "
                                + bUserOn);
            }
        } else {
            // no need to limit the Set NFC default Status by carrier
            if (DBG) {
                Log.d(TAG,
                        "Vodafone: getNfcDefaultStatusFirstBootByVodafone do nothing, return input defaultOn");
            }
            bUserOn = defaultOn;
        }
        return bUserOn;
    }

    /*
     * * @brief The method Check nfc default status for carrier Vodafone
     * 
     * @param Set Nfc default status defaultOn
     * 
     * @return bUserOn, Current the Nfc default status
     */
    private static boolean getNfcDefaultStatusFirstBootByVodafone2(boolean defaultOn) {
        // A one-shot override. Only the first call on a VODAFONE_EEA or VODAFONE_NONEEA build
        // forces NFC off. That call sets persist.sys.nfc_vondafone, so later calls return
        // defaultOn.
        boolean bUserOn = false;
        if (DBG) {
            Log.d(TAG, "Vodafone: getNfcDefaultStatusFirstBootByVodafone2 enter");
        }

        // An unset ro.vendor.oplus.operator reads as "oversea", which matches neither Vodafone
        // value.
        if (!SystemProperties.getBoolean("persist.sys.nfc_vondafone", false) &&
                (OplusSystemProperties.get("ro.vendor.oplus.operator", "oversea")
                        .equalsIgnoreCase("VODAFONE_NONEEA")
                        || OplusSystemProperties
                                .get("ro.vendor.oplus.operator", "oversea")
                                .equalsIgnoreCase("VODAFONE_EEA"))) {
            if (DBG) {
                Log.d(TAG, "Vodafone: Vodafone card check,Set nfc default status to OFF");
            }
            // A persist.* property survives reboots, so the forced-off default is applied once per
            // device and not on every boot.
            SystemProperties.set("persist.sys.nfc_vondafone", "true");
            bUserOn = false;
        } else {
            if (DBG) {
                Log.i(TAG,
                        "Vodafone: getNfcDefaultStatusFirstBootByVodafone2 do nothing, return input defaultOn");
            }
            bUserOn = defaultOn;
        }

        if (DBG) {
            Log.i(TAG, "Vodafone: getNfcDefaultStatusFirstBootByVodafone2 result ret: "
                    + bUserOn);
        }
        return bUserOn;
    }

    /*
     * * @brief The method Check nfc default status for carrier Spain Movistar
     * 
     * @param Set Nfc default status defaultOn
     * 
     * @return bUserOn, Current the Nfc default status
     */
    private static boolean getNfcDefaultStatusBySpainMovistar(boolean defaultOn) {
        // Same one-shot pattern as the Vodafone check. It applies only when the operator is
        // MOVISTAR and the region mark is EUEX, and it is recorded in persist.sys.nfc_Movistar.
        boolean bUserOn = false;
        if (DBG) {
            Log.d(TAG, "SpainMovistar:getNfcDefaultStatusBySpainMovistar enter");
        }

        if (!SystemProperties.getBoolean("persist.sys.nfc_Movistar", false)
                && OplusSystemProperties.get("ro.vendor.oplus.operator", "oversea").equalsIgnoreCase(
                        "MOVISTAR")
                && OplusSystemProperties.get("ro.vendor.oplus.regionmark", "oversea")
                        .equalsIgnoreCase("EUEX")) {
            if (DBG) {
                Log.d(TAG,
                        "SpainMovistar: check version result:Spain Movistar,Set nfc default status to OFF");
            }
            SystemProperties.set("persist.sys.nfc_Movistar", "true");
            bUserOn = false;
        } else {
            if (DBG) {
                Log.d(TAG,
                        "SpainMovistar: getNfcDefaultStatusBySpainMovistar do nothing, return input defaultOn");
            }
            bUserOn = defaultOn;
        }

        if (DBG) {
            Log.d(TAG,
                    "SpainMovistar: getNfcDefaultStatusBySpainMovistar result ret: "
                            + bUserOn);
        }
        return bUserOn;
    }

    /**
     * @param defaultOn
     *            Nfc default status
     * @return bUserOn, Current the Nfc default status
     * @brief Top Method to Set NFC default state by Carrier: Vodafone, Spain Movistar
     */

    public static boolean getNfcDefaultStatusByCarriers(boolean defaultOn) {
        // The checks are chained: Movistar receives Vodafone's result. Either check can turn the
        // default off, and neither can turn it on. Each one consumes its own one-shot flag, so a
        // repeat call returns defaultOn.
        boolean bUserOn = false;

        // Check Vodafone default status
        bUserOn = getNfcDefaultStatusFirstBootByVodafone2(defaultOn);
        if (DBG) {
            Log.d(TAG,
                    "getNfcDefaultStatus_Carriers vondafone check result: "
                            + bUserOn);
        }

        // Check spainMovistar default status
        bUserOn = getNfcDefaultStatusBySpainMovistar(bUserOn);
        if (DBG) {
            Log.d(TAG,
                    "getNfcDefaultStatus_Carriers Spain Movistar check result: "
                            + bUserOn);
        }

        return bUserOn;
    }

}
