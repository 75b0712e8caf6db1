/*
 * Matches an NFC tag against a rule read from XML. The tag's NDEF message is scanned record by
 * record; when NDEF extras are absent, the message is instead built from an NFC Barcode tag's id.
 * Each record is tested first against URI prefixes and then against exact MIME types. The first
 * hit writes its URI or MIME type into the caller's Bundle and returns the card id. setDataOrType
 * and getDirectProperty later read that same Bundle, and parse must run first because it fills
 * both sets and the set_data flag.
 */
package com.oplus.nfc.dispatch.rules;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * NDEF card rule
 */
public class NdefCardRule extends CardRule {
    private static final String TAG = "NdefCardRule";

    private static final String ATTR_NAME = "name";
    private static final String ATTR_SET_DATA = "set_data";

    private static final String TAG_MIME_TYPE = "mime_type";
    private static final String TAG_URI = "uri";

    public static final String PROPERTY_KEY_MIME_TYPE = "mime_type";
    public static final String PROPERTY_KEY_URI = "uri";

    private static final String URI_COMMON_DIRECT = "nfc://direct/";
    private static final String URI_COMMON_DIRECT_TYPE_SERVICE = "s";
    private static final String URI_COMMON_DIRECT_TYPE_BACKGROUND_SERVICE = "bs";

    /**
     * The MIME types are matched exactly and the URI entries as prefixes, both taken from parse;
     * as HashSets they drop duplicates and have no defined iteration order.
     */
    private final Set<String> mMimeTypeList;
    private final Set<String> mUriLIst;
    /**
     * Stays false unless parse reads a set_data attribute that Boolean.parseBoolean accepts as
     * "true"; a missing attribute also gives false.
     */
    private boolean mIsNeedSetData;

    /**
     * constructor
     * @param name rule name
     * @param ruleType rule type
     * @param cardId card name
     * @param version card version
     * @param minVersion minVersion
     */
    NdefCardRule(String name, String ruleType, String cardId, int version, int minVersion) {
        super(name, ruleType, cardId, version, minVersion);

        mMimeTypeList = new HashSet<>();
        mUriLIst = new HashSet<>();
    }

    @Override
    public String match(Tag tag, Bundle extra) {
        // Besides finding the record, matchTag stores the matched URI or MIME type in extra, which
        // setDataOrType and getDirectProperty rely on.
        NdefRecord matched = matchTag(tag, extra);
        if (matched != null) {
            return mCardId;
        }
        return null;
    }

    private NdefRecord matchTag(Tag tag, Bundle extra) {
        // Only NDEF tags are matched.
        if (!tag.hasTech(TagTechnology.NDEF)) {
            return null;
        }

        NdefMessage message = null;
        // Any exception while reading extras or records is logged and treated as no match.
        try {
            Bundle ndefExtras = tag.getTechExtras(TagTechnology.NDEF);
            if (null != ndefExtras) {
                message = ndefExtras.getParcelable("ndefmsg");
            } else {
                Log.e(TAG, "NDEF tech extras are null. Try NfcBarcode tech extras.");
                // NfcBarcode support
                Bundle nfcBarcodeExtras = tag.getTechExtras(TagTechnology.NFC_BARCODE);
                // The barcode path is taken only when barcodetype is 1; other values leave message
                // null and the tag unmatched.
                if (null != nfcBarcodeExtras && nfcBarcodeExtras.getInt("barcodetype") == 1) {
                    message = decodeNfcBarcodeUri(tag);
                } else {
                    Log.e(TAG, "NfcBarcode tech extras error");
                }
            }

            if (message == null) {
                return null;
            }

            NdefRecord[] records = message.getRecords();
            return matchRecords(records, extra);
        } catch (Exception e) {
            Log.e(TAG, "match failed, " + e.getLocalizedMessage());
            return null;
        }
    }

    public void setDataOrType(Intent intent, Bundle extra) {
        // The URI key is checked before the MIME type, so when both are present in extra the
        // intent gets data and setType is not called.
        if (mIsNeedSetData) {
            String uriRecord = extra.getString(PROPERTY_KEY_URI);
            String mimeTypeRecord = extra.getString(PROPERTY_KEY_MIME_TYPE, null);
            if (uriRecord != null) {
                intent.setData(Uri.parse(uriRecord));
            } else if (mimeTypeRecord != null) {
                intent.setType(mimeTypeRecord);
            }
        }
    }

    public DirectProperty getDirectProperty(Bundle extra) {
        // isCommonDirect defaults a missing URI to "", so a Bundle without a URI returns null
        // here.
        if (!isCommonDirect(extra)) {
            return null;
        }

        String uri = extra.getString(PROPERTY_KEY_URI);
        if (uri == null) {
            return null;
        }

        DirectProperty property = null;
        if (uri.startsWith(URI_COMMON_DIRECT)) {
            final int typeIndex = URI_COMMON_DIRECT.length();
            final int startIndex = uri.indexOf(URI_COMMON_DIRECT) + typeIndex;
            String[] split = uri.substring(startIndex).split("/");
            if (split.length < 2) {
                return null;
            }

            // 1: service, 2: background service, 0: any other type
            int type = 0;
            // "s" is compared ignoring case, while "bs" must match exactly.
            if (URI_COMMON_DIRECT_TYPE_SERVICE.equalsIgnoreCase(split[0])) {
                type = 1;
            } else if (URI_COMMON_DIRECT_TYPE_BACKGROUND_SERVICE.equals(split[0])) {
                type = 2;
            }

            final String appId = split[1];
            property = new DirectProperty(appId, type, uri);
        }

        return property;
    }

    public boolean isCommonDirect(Bundle extra) {
        String uri = extra.getString(PROPERTY_KEY_URI, "");
        return uri.startsWith(URI_COMMON_DIRECT);
    }

    private NdefRecord matchRecords(NdefRecord[] records, Bundle extra) {
        if (records == null || records.length == 0) {
            return null;
        }

        // Within each record the URI test runs before the MIME test, and the first record that
        // passes either one ends the scan.
        for (int i = 0; i < records.length; i++) {
            NdefRecord item = records[i];
            Uri uri = item.toUri();
            String mime = item.toMimeType();
            if (isUriMatch(uri)) {
                if (NfcService.DBG) {
                    Log.d(TAG, "match success, uri record[" + i + "]");
                }
                extra.putString(PROPERTY_KEY_URI, uri.toString());
                return item;
            } else {
                // toMimeType is null for records that carry no MIME type, and an empty MIME set
                // skips this test entirely.
                if (mime != null && !mMimeTypeList.isEmpty()) {
                    if (mMimeTypeList.contains(mime)) {
                        if (NfcService.DBG) {
                            Log.d(TAG, "match success, mime_type record[" + i + "]");
                        }
                        extra.putString(PROPERTY_KEY_MIME_TYPE, mime);
                        return item;
                    }
                }
            }
        }

        return null;
    }

    private boolean isUriMatch(Uri uri) {
        // With no URI entries configured, URI matching never succeeds, so only MIME types can
        // match.
        if (mUriLIst.isEmpty() || uri == null) {
            return false;
        }

        final String uriString = uri.toString();
        for (String o : mUriLIst) {
            if (uriString.startsWith(o)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void parse(Element item) {
        // Clearing first makes a repeated parse replace the sets instead of adding to them.
        mMimeTypeList.clear();
        mUriLIst.clear();

        NodeList nodeList = item.getElementsByTagName(TAG_MIME_TYPE);
        int length = nodeList.getLength();
        for (int i = 0; i < length; i++) {
            Element cmdEl = (Element) nodeList.item(i);
            String aidString = cmdEl.getAttribute(ATTR_NAME);
            mMimeTypeList.add(aidString);
        }

        nodeList = item.getElementsByTagName(TAG_URI);
        length = nodeList.getLength();
        for (int i = 0; i < length; i++) {
            Element cmdEl = (Element) nodeList.item(i);
            String aidString = cmdEl.getAttribute(ATTR_NAME);
            mUriLIst.add(aidString);
        }

        mIsNeedSetData = Boolean.parseBoolean(item.getAttribute(ATTR_SET_DATA));
    }

    @Override
    public String getRuleDetail(String indent) {
        Stream<String> streamUri = mUriLIst.stream()
                .map(uri -> indent + "URI" + "[" + uri + "]");
        Stream<String> streamMime = mMimeTypeList.stream()
                .map(mime -> indent + "MIME_TYPE" + "[" + mime + "]");
        return Stream.concat(streamUri, streamMime)
                .collect(Collectors.joining("\n"));
    }

    private NdefMessage decodeNfcBarcodeUri(Tag tag) {
        byte[] id = tag.getId();
        // Ids shorter than four bytes are not decoded.
        if (id.length < 4) {
            return null;
        }

        int index = 2;
        switch(id[1]) {
        case 0x01:
        case 0x02:
        case 0x03:
        case 0x04:
            // The scan starts at index 2 and stops at a 0xFE byte or at length - 2. For a 6-byte
            // id with no 0xFE it stops at index 4.
            while (index < id.length - 2 && id[index] != ((byte)0xFE)) {
                index ++;
            }
            // The payload is id[1] through id[index - 1], so the 6-byte case copies 3 bytes; the
            // whole id becomes the record's id.
            byte[] payload = new byte[index - 1];
            System.arraycopy(id, 1, payload, 0, payload.length);
            NdefRecord record = new NdefRecord(
            NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, id, payload);
            return new NdefMessage(record);
        // Type 0x05 and every value not listed yield no message, so the tag is not matched.
        case 0x05:
        default:
            return null;
        }
    }

    /**
     * Holds the pieces getDirectProperty splits out of a direct URI; type is 1, 2 or 0 as set
     * there, and toString returns the full URI.
     */
    public static class DirectProperty {
        public final String appId;
        public final int type;
        public final String fullUri;

        public DirectProperty(String appId, int type, String fullUri) {
            this.appId = appId;
            this.type = type;
            this.fullUri = fullUri;
        }

        @Override
        public String toString() {
            return fullUri;
        }
    }
}
