package com.android.nfc;

/**
 * The controller's answer to a raw vendor NCI command: status, the response's group and opcode
 * identifiers and its payload, as the chip library hands them over.
 */
public class NfcVendorNciResponse {
    public final byte status;
    public final int gid;
    public final int oid;
    public final byte[] payload;

    public NfcVendorNciResponse(byte status, int gid, int oid, byte[] payload) {
        this.status = status;
        this.gid = gid;
        this.oid = oid;
        this.payload = payload;
    }
}
