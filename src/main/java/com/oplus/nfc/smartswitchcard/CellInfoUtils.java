/*
 * Converts platform CellInfo objects to a compact NfcCellInfo and back. NfcCellInfo holds a rat
 * code, a cell id, two signal values and the registration flag. toNfcCellInfo picks the fields by
 * CellInfo subtype. toTelephonyCellInfo rebuilds a CellInfo of the matching subtype and fills
 * every other constructor argument with 0, null or an empty list, so a round trip keeps only the
 * stored fields. Both methods return null for a rat or subtype they do not handle.
 */
package com.oplus.nfc.smartswitchcard;

import android.telephony.CellConfigLte;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;

import java.util.ArrayList;
import java.util.Collections;

/**
 * These private codes are the only values toTelephonyCellInfo accepts as NfcCellInfo.getRat(); any
 * other rat yields null.
 */
public class CellInfoUtils {
    //CellInfoGsm
    private static final int CELL_TYPE_GSM = 0;
    //CellInfoWcdma
    private static final int CELL_TYPE_WCDMA = 1;
    //CellInfoLte
    private static final int CELL_TYPE_LTE = 2;
    //CellInfoTdscdma
    private static final int CELL_TYPE_TDSCDMA = 3;
    //CellInfoCdma
    private static final int CELL_TYPE_CDMA = 4;
    //CellInfoNr
    private static final int CELL_TYPE_NR = 5;

    /**
     * Stored per type: GSM keeps cid and getDbm; CDMA keeps the base station id and getDbm; WCDMA
     * and TDSCDMA keep only cid, with both signal values 0; LTE keeps ci, rssi and rsrp; NR keeps
     * nci and ss-rsrp. A null argument fails every instanceof check and returns null.
     */
    public static NfcCellInfo toNfcCellInfo(CellInfo cellInfo) {
        if (cellInfo instanceof CellInfoGsm) {
            CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
            CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
            return new NfcCellInfo(CELL_TYPE_GSM, cellIdentityGsm.getCid(), cellSignalStrengthGsm.getDbm(), 0, cellInfo.isRegistered());
        } else if (cellInfo instanceof CellInfoCdma) {
            CellIdentityCdma cellIdentityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
            CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma) cellInfo).getCellSignalStrength();
            return new NfcCellInfo(CELL_TYPE_CDMA, cellIdentityCdma.getBasestationId(), cellSignalStrengthCdma.getDbm(), 0, cellInfo.isRegistered());
        } else if (cellInfo instanceof CellInfoWcdma) {
            CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
            return new NfcCellInfo(CELL_TYPE_WCDMA, cellIdentityWcdma.getCid(), 0, 0, cellInfo.isRegistered());
        } else if (cellInfo instanceof CellInfoTdscdma) {
            CellIdentityTdscdma cellIdentityTdscdma = ((CellInfoTdscdma) cellInfo).getCellIdentity();
            return new NfcCellInfo(CELL_TYPE_TDSCDMA, cellIdentityTdscdma.getCid(), 0, 0, cellInfo.isRegistered());
        } else if (cellInfo instanceof CellInfoLte) {
            CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
            CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) cellInfo).getCellSignalStrength();
            return new NfcCellInfo(CELL_TYPE_LTE, cellIdentityLte.getCi(), cellSignalStrengthLte.getRssi(), cellSignalStrengthLte.getRsrp(), cellInfo.isRegistered());
        } else if (cellInfo instanceof CellInfoNr) {
            // The casts are needed because CellInfoNr declares its getters with the general
            // CellIdentity and CellSignalStrength types. getNci returns a long, which is why mCid
            // is a long.
            CellIdentityNr cellIdentityNr = (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity();
            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength();
            return new NfcCellInfo(CELL_TYPE_NR, cellIdentityNr.getNci(), 0, cellSignalStrengthNr.getSsRsrp(), cellInfo.isRegistered());
        }
        return null;
    }

    /**
     * cellInfo must be non-null, because getRat is called on it directly. For every rat except NR,
     * the cid is cast to int, so a value outside the int range wraps.
     */
    public static CellInfo toTelephonyCellInfo(NfcCellInfo cellInfo) {
        if (cellInfo.getRat() == CELL_TYPE_GSM) {
            // The stored value, read with getDbm for GSM, goes in as the first constructor
            // argument.
            CellSignalStrengthGsm cellSignalStrengthGsm = new CellSignalStrengthGsm(cellInfo.getRssi(), 0, 0);
            CellIdentityGsm cellIdentityGsm = new CellIdentityGsm(0, (int) (cellInfo.getCid()), 0, 0, null, null,
                    null, null, new ArrayList<>());
            return new CellInfoGsm(0, cellInfo.isRegistered(),
                    0, cellIdentityGsm, cellSignalStrengthGsm);
        } else if (CELL_TYPE_CDMA == cellInfo.getRat()) {
            // The one stored signal value is passed in both the first and the third positions.
            CellSignalStrengthCdma cellSignalStrengthCdma = new CellSignalStrengthCdma(cellInfo.getRssi(), 0, cellInfo.getRssi(), 0, 0);
            CellIdentityCdma cellIdentityCdma = new CellIdentityCdma(0, 0, (int) (cellInfo.getCid()), 0, 0, null, null);
            return new CellInfoCdma(0, cellInfo.isRegistered(),
                    0, cellIdentityCdma, cellSignalStrengthCdma);
        } else if (CELL_TYPE_WCDMA == cellInfo.getRat()) {
            CellSignalStrengthWcdma cellSignalStrengthWcdma = new CellSignalStrengthWcdma(cellInfo.getRssi(), 0, 0, 0);
            CellIdentityWcdma cellIdentityWcdma = new CellIdentityWcdma(0, (int) (cellInfo.getCid()), 0, 0, null,
                    null, null, null, Collections.emptyList(), null);
            return new CellInfoWcdma(0, cellInfo.isRegistered(),
                    0, cellIdentityWcdma, cellSignalStrengthWcdma);
        } else if (CELL_TYPE_TDSCDMA == cellInfo.getRat()) {
            CellSignalStrengthTdscdma cellSignalStrengthTdscdma = new CellSignalStrengthTdscdma(cellInfo.getRssi(), 0, 0);
            CellIdentityTdscdma cellIdentityTdscdma = new CellIdentityTdscdma(null, null, 0, (int) (cellInfo.getCid()), 0,
                    0, null, null, Collections.emptyList(), null);
            return new CellInfoTdscdma(0,
                    cellInfo.isRegistered(), 0, cellIdentityTdscdma, cellSignalStrengthTdscdma);
        } else if (CELL_TYPE_LTE == cellInfo.getRat()) {
            // LTE is the only type whose stored rssi and rsrp both go back in, as the first two
            // arguments.
            CellSignalStrengthLte cellSignalStrengthLte = new CellSignalStrengthLte(cellInfo.getRssi(), cellInfo.getRsrp(), 0, 0, 0, 0);

            CellIdentityLte cellIdentityLte = new CellIdentityLte(0, 0, (int) cellInfo.getCid(), 0, 0);
            return new CellInfoLte(0, cellInfo.isRegistered(),
                    0, cellIdentityLte, cellSignalStrengthLte, new CellConfigLte());
        } else if (CELL_TYPE_NR == cellInfo.getRat()) {
            // Only the stored rsrp is set, in the fourth position. toNfcCellInfo filled it from
            // getSsRsrp.
            CellSignalStrengthNr cellSignalStrengthNr = new CellSignalStrengthNr(0, 0, 0, cellInfo.getRsrp(), 0, 0);
            // The NR cid goes in as the full long, with no int cast.
            CellIdentityNr cellIdentityNr = new CellIdentityNr(0, 0, 0, new int[]{}, null, null, cellInfo.getCid(), null,
                    null, Collections.emptyList());
            return new CellInfoNr(0, cellInfo.isRegistered(), 0, cellIdentityNr, cellSignalStrengthNr);
        }
        return null;
    }

    /**
     * Value holder whose fields are set once in the constructor and have no setters. mRssi holds
     * dBm for GSM and CDMA, rssi for LTE, and 0 for the rest. mRsrp is non-zero only when built
     * from LTE or NR.
     */
    public static class NfcCellInfo {
        private int mRat;
        private long mCid;
        private int mRssi;
        private int mRsrp;
        private boolean mIsRegister;

        public NfcCellInfo(int rat, long cid, int rssi, int rsrp, boolean isRegister) {
            mRat = rat;
            mCid = cid;
            mRssi = rssi;
            mRsrp = rsrp;
            mIsRegister = isRegister;
        }

        public int getRat() {
            return mRat;
        }

        public long getCid() {
            return mCid;
        }

        public int getRssi() {
            return mRssi;
        }

        public int getRsrp() {
            return mRsrp;
        }

        public boolean isRegistered() {
            return mIsRegister;
        }
    }
}
