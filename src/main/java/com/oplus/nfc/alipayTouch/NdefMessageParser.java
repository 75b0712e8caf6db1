package com.oplus.nfc.alipayTouch;

import android.net.Uri;
import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Names the kind of an NDEF record and reads its content as text.
 */
public class NdefMessageParser {

    /**
     * Returns "URI" (well-known URI or absolute URI), "TEXT" (well-known text), "MIME",
     * "EXTERNAL", or "UNKNOWN".
     */
    public String parseRecordType(NdefRecord record) {
        short tnf = record.getTnf();
        byte[] type = record.getType();
        if (tnf == NdefRecord.TNF_WELL_KNOWN) {
            if (Arrays.equals(type, NdefRecord.RTD_URI)) {
                return "URI";
            } else if (Arrays.equals(type, NdefRecord.RTD_TEXT)) {
                return "TEXT";
            }
        } else if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
            return "URI";
        } else if (tnf == NdefRecord.TNF_MIME_MEDIA) {
            return "MIME";
        } else if (tnf == NdefRecord.TNF_EXTERNAL_TYPE) {
            return "EXTERNAL";
        }
        return "UNKNOWN";
    }

    /**
     * Returns the full URI of a URI record (its prefix code expanded), and the payload read as
     * UTF-8 for any other record.
     */
    public String parseRecordData(NdefRecord record) {
        if ("URI".equals(parseRecordType(record))) {
            Uri uri = record.toUri();
            return uri != null ? uri.toString() : "";
        }
        return new String(record.getPayload(), StandardCharsets.UTF_8);
    }
}
