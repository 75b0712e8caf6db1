package com.android.nfc.dhimpl;

import android.content.Context;

/**
 * The ST library's extensions: versions, RF and proprietary configuration, HCI pipes and
 * gates, the NFCEEs and their connections. Calls go to the library; the connection state of the
 * secure elements is read from the library's host list.
 */
public class NativeNfcStExtensions {
    /** Enough entries for every NFCEE the ST controller reports. */
    private static final int MAX_HCI_HOSTS = 6;
    /** conInfo value of a host that is present and connected. */
    private static final int NFCEE_CONNECTED = 0x00;

    private final Context mContext;

    public NativeNfcStExtensions(Context context) {
        mContext = context;
    }

    public native byte[] getFirmwareVersion();

    public native byte[] getHWVersion();

    public native byte[] getSWVersion();

    public native int loopback();

    public native void setRfConfiguration(int modeBitmap, byte[] techArray);

    /**
     * Fills techArray and returns the mode bitmap, or -1.
     */
    public native int getRfConfiguration(byte[] techArray);

    public native void setRfBitmap(int modeBitmap);

    public native boolean getProprietaryConfigSettings(int subSetId, int byteNb, int bitNb);

    public native void setProprietaryConfigSettings(int subSetId, int byteNb, int bitNb,
            boolean status);

    /**
     * Fills list with the pipe ids of the host and returns their count.
     */
    public native int getPipesList(int hostId, byte[] list);

    public native void getPipeInfo(int hostId, int pipeId, byte[] info);

    public native byte[] getATR();

    public native boolean connectEE(int ceeId);

    public native byte[] transceiveEE(int ceeId, byte[] dataCmd);

    public native boolean disconnectEE(int ceeId);

    public native int connectGate(int gateId, int hostId);

    public native byte[] transceive(int pipeId, int hciCmd, byte[] dataIn);

    public native void disconnectGate(int pipeId);

    public native void setNciConfig(int paramId, byte[] param, int length);

    public native byte[] getNciConfig(int paramId);

    /**
     * Fills nfceeId and conInfo (one entry per host, at most their length) and returns the
     * number of hosts.
     */
    public native int getAvailableHciHostList(byte[] nfceeId, byte[] conInfo);

    public native void sendPropSetConfig(int subSetId, int configId, byte[] param, int length);

    public native byte[] sendPropGetConfig(int subSetId, int configId);

    public native byte[] sendPropTestCmd(int subCode, byte[] paramTx, int length);

    public native byte[] getCustomerData();

    public native boolean EnableSE(int nfceeId, boolean enable);

    public boolean isUiccConnected() {
        return isAnyConnected(0x81, 0x83, 0x85);
    }

    public boolean iseSEConnected() {
        return isAnyConnected(0x82, 0x84, 0x86);
    }

    public boolean isSEConnected(int nfceeId) {
        return isAnyConnected(nfceeId);
    }

    private boolean isAnyConnected(int... nfceeIds) {
        byte[] nfceeId = new byte[MAX_HCI_HOSTS];
        byte[] conInfo = new byte[MAX_HCI_HOSTS];
        int count = getAvailableHciHostList(nfceeId, conInfo);
        for (int i = 0; i < count && i < MAX_HCI_HOSTS; i++) {
            if (conInfo[i] != NFCEE_CONNECTED) {
                continue;
            }
            for (int id : nfceeIds) {
                if ((nfceeId[i] & 0xFF) == id) {
                    return true;
                }
            }
        }
        return false;
    }
}
