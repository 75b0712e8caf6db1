/*
 * Maps AIDs to one of six fixed HCI data parsers through an XML config, then pulls a POS id,
 * amount and status out of hex transaction data. init creates the config folder, loads the config
 * and registers a receiver; that broadcast copies a file into the folder and triggers a reload.
 * loadConfig reads the folder file and then the bundled asset, and accepts each only if its
 * update_time is above the last accepted one; a newer asset is also written back to the folder.
 * Both parseHciData forms look up the parser by AID, and lookups find nothing until a config has
 * been accepted. The byte form keeps its result in mParseResult, which getTransAmount reads, while
 * the parsers share the TLV and substring helpers at the end.
 */
package com.oplus.nfc.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.android.nfc.NfcApplication;
import com.android.nfc.NfcService;
import com.android.org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses HCI transaction data from NFC events, choosing a parser by AID.
 */
public class NciParser {

    private static final String TAG = "NciParser";

    /**
     * Most debug-level logs below are written only when the NFC service's debug flag is set.
     */
    private static final boolean DBG = NfcService.DBG;

    /**
     * Writable folder for the active config: init creates it, syncRus copies into it and
     * loadConfig writes a newer asset into it.
     */
    private static final String CONFIG_FOLDER = "/data/vendor/nfc/parser/";

    private static final String CONFIG_FILE_NAME = "nci_parser_config.xml";

    private static final int RADIX_HEX = 16;

    /**
     * update_time of the last accepted config. A file is accepted only if its time is above this
     * value and above 0; for example, with a stored 5 and an asset 7, the asset wins.
     */
    private int mConfigUpdateTime = -1;


    /**
     * The holder class is initialized on the first call, so the singleton is built lazily and only
     * once by JVM class initialization.
     */
    public static NciParser getInstance() {
        return NciParser.NciParserHolder.NCI_PARSER;
    }

    private NciParser() {

    }

    private static class NciParserHolder {
        static final NciParser NCI_PARSER = new NciParser();
    }

    /**
     * Reloads only when syncRus really copied a file; loadConfig still rejects that file unless
     * its update_time is newer.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DBG)
                Log.d(TAG, "onReceive action:" + action);
            if ("com.nfc.action.rus_completed".equals(action)) {
                if (syncRus()) {
                    loadConfig();
                }
            }
        }
    };

    /**
     * Read when the singleton is constructed, so the application field must already be set by
     * then; init relies on it for the assets and receiver registration.
     */
    private final Context mContext = NfcApplication.sNfcApplication;

    public void init() {
        // Make sure the parser config folder exists
        File parserFolder = new File(CONFIG_FOLDER);
        // mkdir creates only the last path element, and a failure is only logged, so later reads
        // and writes of the folder file fail and are logged on their own.
        if (!parserFolder.exists()) {
            if (parserFolder.mkdir()) {
                if (DBG)
                    Log.d(TAG, "create folder success, " + CONFIG_FOLDER);
            } else {
                Log.e(TAG, "create folder failed, " + CONFIG_FOLDER);
            }
        }
        loadConfig();
        // The config is loaded before the receiver is registered, so a broadcast cannot trigger a
        // reload before the first load.
        final IntentFilter filter = new IntentFilter("com.nfc.action.rus_completed");
        // Only senders holding WRITE_SECURE_SETTINGS reach the receiver; the null scheduler runs
        // onReceive on the main thread.
        mContext.registerReceiver(mReceiver, filter, android.Manifest.permission.WRITE_SECURE_SETTINGS, null);
    }

    /**
     * Expected XML: a root with an update_time attribute, holding an aid_map element with
     * hci_parser elements (name attribute), each containing aid elements whose text is the AID in
     * hex.
     */
    private static final String TAG_PARSER = "hci_parser";

    private static final String TAG_AID = "aid";
    private static final String TAG_AID_MAP = "aid_map";
    private static final String ATTR_NAME  = "name";

    private static final String ATTR_UPDATE_TIME  = "update_time";

    /**
     * Upper-case AID hex mapped to a parser name; on each accepted load it is cleared and refilled
     * as a whole.
     */
    private final HashMap<String, String> mAidMap = new HashMap<>();

    /**
     * Result of the last byte-array parse; it is emptied at the start of each call, so it never
     * mixes transactions.
     */
    private HashMap<String, String> mParseResult = new HashMap<>();

    private static final HciDataParser[] HCI_DATA_PARSERS = new HciDataParser[] {
            new WfcHciDataParser(),
            new FdwHciDataParser(),
            new KwChongqingHciDataParser(),
            new SnowballV1HciDataParser(),
            new SnowballV2HciDataParser(),
            new SnowballV8HciDataParser(),
    };

    /**
     * Keyed by getName, the simple class name, so a config name must match exactly, for example
     * "WfcHciDataParser".
     */
    private static final HashMap<String, HciDataParser> sAllParser = new HashMap<>(HCI_DATA_PARSERS.length);

    static {
        for (HciDataParser parser : HCI_DATA_PARSERS)
            sAllParser.put(parser.getName(), parser);
    }

    /**
     * The AID must equal a stored key exactly, and the keys are upper case, so the caller must
     * pass upper-case hex. Returns null when no parser is found, when parsing fails or yields
     * nothing, or when it throws.
     */
    public String parseHciData(String aid, String dataHex) {
        String parserName = mAidMap.get(aid);
        HciDataParser parser = sAllParser.get(parserName);
        // An unknown AID gives a null parserName, and HashMap.get(null) then returns null, which
        // lands in the else branch.
        if (parser != null) {

            final HashMap<String, String> results = new HashMap<>(3);
            try {
                if (parser.parse(dataHex, results)) {
                    if (!results.isEmpty()) {
                        // data_len counts bytes: for example, 40 hex chars give "20".
                        results.put(HciDataParser.DATA_LEN, Integer.toString(dataHex.length() / 2));
                        // Joins pairs as "key":"value" separated by commas, with no surrounding
                        // braces; the order follows HashMap iteration, not insertion.
                        return results.entrySet().stream().map(entry -> "\"" + entry.getKey() + "\":\"" + entry.getValue() + "\"")
                                .collect(Collectors.joining(","));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "parseHciData failed, " + e.getLocalizedMessage());
            }
        } else {
            Log.w(TAG, "aid:" + aid + ", no parser found");
        }
        return null;
    }

    /**
     * Converts both arrays to upper-case hex so the AID can match the upper-cased config keys.
     */
    public void parseHciData(byte[] aid, byte[] dataHex) {
        String aidHexStr = Hex.toHexString(aid).toUpperCase();
        String dataHexStr = Hex.toHexString(dataHex).toUpperCase();
        // Cleared before the lookup, so an unknown AID or a failed parse leaves it empty and
        // getTransAmount returns -1.
        mParseResult.clear();
        String parserName = mAidMap.get(aidHexStr);
        HciDataParser parser = sAllParser.get(parserName);
        if (parser != null) {

            final HashMap<String, String> results = new HashMap<>(3);
            try {
                if (parser.parse(dataHexStr, results)) {
                    // Results are cleared for each transaction, so no keys from an earlier AID
                    // remain.
                    mParseResult.putAll(results);
                }
            } catch (Exception e) {
                Log.e(TAG, "parseHciData failed, " + e.getLocalizedMessage());
            }
        } else {
            Log.w(TAG, "aid:" + aidHexStr + ", no parser found");
        }
    }

    /**
     * Reads the amount from the last byte-array parse as hex: for example, "00000064" gives 100;
     * -1 means there was no amount.
     */
    public int getTransAmount() {
        if (mParseResult != null) {
            String amount = mParseResult.get(HciDataParser.TRANS_AMOUNT);
            if (amount != null) {
                return Integer.parseInt(amount, RADIX_HEX);
            }
        }
        return -1;
    }

    /**
     * Prints the accepted update_time, the registered parser names, then toString's AID grouping.
     */
    public void dump(FileDescriptor fd, final PrintWriter pw, String[] args) {
        pw.println("--- BEGIN:NciParser(" + mConfigUpdateTime + ") ---");
        pw.println("[" + String.join(",", sAllParser.keySet()) + "]");
        pw.println(toString());
        pw.println("--- END:NciParser ---");
    }

    /**
     * Inverts mAidMap so each line reads as parser = {AID,AID,...}; for example, two AIDs sharing
     * WfcHciDataParser give one line.
     */
    @Override
    public synchronized String toString() {
        final Map<String, List<String>> mapListEntry = mAidMap.entrySet().stream()
                .collect(Collectors.groupingBy(Map.Entry::getValue,
                        Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

        return mapListEntry.entrySet().stream()
                .map(entry -> entry.getKey() + " = {" + String.join(",", entry.getValue()) + "}")
                .collect(Collectors.joining("\n"));
    }

    /**
     * Loads the AID to parser map from the config folder, then from the bundled asset if that is newer.
     */
    private synchronized void loadConfig() {
        {
            // A scratch map, so mAidMap is only replaced once a whole file has parsed and proved
            // newer.
            final HashMap<String, String> aidMap = new HashMap<>();
            // Load the config file from the config folder
            File configFile = new File(CONFIG_FOLDER, CONFIG_FILE_NAME);
            if (configFile.exists()) {
                try(FileInputStream fis = new FileInputStream(configFile)) {
                    // The folder file is compared with the current time, so on a reload an
                    // unchanged file is rejected.
                    int updateTime = parseXml(aidMap, fis, mConfigUpdateTime);
                    if (updateTime > 0) {
                        mAidMap.clear();
                        mAidMap.putAll(aidMap);
                        if (DBG)
                            Log.d(TAG, configFile.getAbsolutePath() + " parse success, update_time: " + mConfigUpdateTime + " -> " + updateTime);
                        mConfigUpdateTime = updateTime;
                    } else {
                        if (DBG)
                            Log.d(TAG, configFile.getAbsolutePath() + " was not the latest version");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "load " + configFile.getAbsolutePath() + " failed, " + e.getLocalizedMessage());
                }
            } else {
                if (DBG)
                    Log.d(TAG, configFile.getAbsolutePath() + " file nou found");
            }

            // Reused for the asset, which is compared against whatever time the folder file just
            // set, so the newer of the two wins.
            aidMap.clear();

            boolean isAssetsLatest = false;
            // Any failure, including a missing asset, is only logged, and the map from the folder
            // file stays.
            try (InputStream inputStream = mContext.getAssets().open(CONFIG_FILE_NAME)) {
                int updateTime = parseXml(aidMap, inputStream, mConfigUpdateTime);
                if (updateTime > 0) {
                    isAssetsLatest = true;
                    mAidMap.clear();
                    mAidMap.putAll(aidMap);
                    if (DBG)
                        Log.d(TAG, "parse assets xml success, update_time : " + updateTime +" -> " + mConfigUpdateTime);

                    mConfigUpdateTime = updateTime;
                } else {
                    if (DBG)
                        Log.d(TAG, "assets xml was not the latest version");
                }
            } catch (Exception e) {
                Log.e(TAG, "load assets xml failed, " +  e.getLocalizedMessage());
            }

            // The folder file is overwritten with the asset, so the next load finds the same
            // version there.
            if (isAssetsLatest) {
                // Copy the newer asset xml into the config folder
                if (DBG)
                    Log.d(TAG, "need update " + configFile.getAbsolutePath() + " file from assets");
                // The asset is opened again because the first stream was used up by parsing.
                try (InputStream assetsInputStream = mContext.getAssets().open(CONFIG_FILE_NAME);
                     FileOutputStream fileOutputStream = new FileOutputStream(configFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = assetsInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }
                    fileOutputStream.flush();
                    if (DBG)
                        Log.d(TAG, configFile.getAbsolutePath() + " file update success");
                } catch (Exception e) {
                    Log.e(TAG, "copy assets xml failed, " +  e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Parses the config xml into the AID map.
     * @return the file's update time, or -1 if it is not newer or could not be parsed
     */
    private int parseXml(Map<String, String> aidMap, InputStream inputStream, int configUpdateTime) {
        // Cleared first, so on rejection the caller's map holds no stale entries.
        aidMap.clear();
        try {
            final DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            try {
                // Rejects any DOCTYPE, which blocks DTD and external entity processing; if a
                // parser doesn't support the feature, parsing goes on without it.
                fac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Not every parser implementation supports this feature
            }
            final DocumentBuilder documentBuilder = fac.newDocumentBuilder();
            final Document document = documentBuilder.parse(inputStream);
            Element rootElement = document.getDocumentElement();
            int fileUpdateTime;
            try {
                // A missing attribute gives an empty string, which fails parseInt and becomes -1,
                // so the file is rejected.
                fileUpdateTime = Integer.parseInt(rootElement.getAttribute(ATTR_UPDATE_TIME));
            } catch (NumberFormatException e) {
                Log.e(TAG, "parseXml, parseInt failed, " + e.getLocalizedMessage());
                fileUpdateTime = -1;
            }
            // Equal times count as old, so reloading the same file is a no-op.
            if (fileUpdateTime <= configUpdateTime) {
                if (DBG)
                    Log.d(TAG, "not the latest version, file:" + fileUpdateTime + ", latest:" + configUpdateTime);
                return -1;
            }
            // try to parse xml
            NodeList aidMapList = rootElement.getElementsByTagName(TAG_AID_MAP);
            // Only the first aid_map is read; getElementsByTagName also matches nested
            // descendants.
            if (aidMapList.getLength() > 0) {
                Element aidMapElement = (Element) aidMapList.item(0);
                NodeList hciParserNodeList = aidMapElement.getElementsByTagName(TAG_PARSER);
                for (int i = 0, hciParserNodeSize = hciParserNodeList.getLength(); i < hciParserNodeSize; i++) {
                    Element hciParserNode = (Element) hciParserNodeList.item(i);
                    String parserName = hciParserNode.getAttribute(ATTR_NAME);
                    NodeList aidList = hciParserNode.getElementsByTagName(TAG_AID);
                    for (int j = 0, aidListSize = aidList.getLength(); j < aidListSize; j++) {
                        Element aidNode = (Element) aidList.item(j);
                        String name = aidNode.getAttribute(ATTR_NAME);
                        String content = aidNode.getTextContent();
                        // Empty AID text is skipped. A duplicate AID keeps the parser that appears
                        // later in document order.
                        if (!content.isEmpty())
                            aidMap.put(content.toUpperCase(), parserName);
                    }
                }
            }
            // A newer file with no aid_map still returns its time, so an empty map then replaces
            // the current one.
            return fileUpdateTime;
        } catch (Exception e) {
            Log.e(TAG, "parseXml failed, " + e.getLocalizedMessage());
        }
        return -1;
    }

    /**
     * A parser fills results with the keys below and returns true only if it found all the fields
     * it needs.
     */
    private interface HciDataParser {
        // Common result keys
        String DATA_LEN = "data_len";
        String POS_ID = "pos_id";
        String TRANS_AMOUNT = "trans_amount";
        String STATUS = "status";

        /**
         * This name is the key the config uses to choose the parser.
         */
        default String getName() {
            return getClass().getSimpleName();
        }

        /**
         * Parses the HCI data.
         * @param dataHex hex string of the NFC data
         * @param results parse results
         * @return whether parsing succeeded
         */
        boolean parse(String dataHex, HashMap<String, String> results) throws Exception;
    }

    /**
     * Tags are searched as text from the start, so the first match at any character position is
     * used; the status is the 4 hex chars (2 bytes) right after the first E301.
     */
    private static class WfcHciDataParser implements HciDataParser {
        @Override
        public boolean parse(String dataHex, HashMap<String, String> results) {
            // POS id in tag 9F1C
            String posId = findTlv(dataHex, "9F1C", 0);
            // Amount in tag 9F02
            String amount = findTlv(dataHex, "9F02", 0);
            // Status follows E301
            String status = findAndGet(dataHex, "E301", 0, 4, 0);
            // All three fields are needed; a partial match adds nothing to results.
            if (posId != null && status != null && amount != null) {
                results.put(POS_ID, posId);
                results.put(TRANS_AMOUNT, amount);
                results.put(STATUS, status);
                return true;
            }
            return false;
        }
    }

    /**
     * Byte n starts at hex index 2n, so bytes 7..12 are chars 14..26. The data needs at least 13
     * bytes, and the status is a fixed constant.
     */
    private static class KwChongqingHciDataParser implements HciDataParser {
        @Override
        public boolean parse(String dataHex, HashMap<String, String> results) throws Exception {
            // POS id (byte[7]..byte[12])
            String posId = subStringSafe(dataHex, 14, 26);
            // Amount (byte[2]..byte[5])
            String amount = subStringSafe(dataHex, 4, 12);

            // subStringSafe returns null only when the data is too short, so this amounts to a
            // length check.
            if (posId != null && amount != null) {
                results.put(POS_ID, posId);
                results.put(TRANS_AMOUNT, amount);
                // No status in the data, report success
                results.put(STATUS, "9000");
                return true;
            }
            return false;
        }
    }

    /**
     * Same layout as above, shifted one byte earlier, so the data needs at least 12 bytes (24 hex
     * chars).
     */
    private static class SnowballV1HciDataParser implements HciDataParser {
        @Override
        public boolean parse(String dataHex, HashMap<String, String> results) throws Exception {
            // POS id (byte[6]..byte[11])
            String posId = subStringSafe(dataHex, 12, 24);
            // Amount (byte[1]..byte[4])
            String amount = subStringSafe(dataHex, 2, 10);

            if (posId != null && amount != null) {
                results.put(POS_ID, posId);
                results.put(TRANS_AMOUNT, amount);
                // No status in the data, report success
                results.put(STATUS, "9000");
                return true;
            }
            return false;
        }
    }

    /**
     * The data needs at least 16 bytes (32 hex chars); bytes 4 and 9..12 are not read.
     */
    private static class SnowballV2HciDataParser implements HciDataParser {
        @Override
        public boolean parse(String dataHex, HashMap<String, String> results) {
            // Status (byte[2]..byte[3])
            String status = subStringSafe(dataHex, 4, 8);
            // Amount (byte[5]..byte[8])
            String amount = subStringSafe(dataHex, 10, 18);
            // POS id (byte[13]..byte[15])
            String posId = subStringSafe(dataHex, 26, 32);


            if (posId != null && status != null && amount != null) {
                results.put(POS_ID, posId);
                results.put(TRANS_AMOUNT, amount);
                results.put(STATUS, status);
                return true;
            }
            return false;
        }
    }

    /**
     * The B1 TLV is searched in the data after byte 8, starting 2 bytes into that rest. Its body
     * gives the amount (body bytes 0..3) and POS id (body bytes 5..10), and the status comes from
     * bytes 3..4 of the full data. Data shorter than 9 bytes makes substring throw, and the
     * caller's catch then yields no result.
     */
    private static class SnowballV8HciDataParser implements HciDataParser {
        @Override
        public boolean parse(String dataHex, HashMap<String, String> results) throws Exception {
            String INDICATE_TAG = "B1";

            // Data from byte[9] on
            String data10 = subStringSafe(dataHex, 18, dataHex.length());
            // Null only when the source is null, since stop equals the length.
            if (data10 == null) {
                return false;
            }
            // Look up the B1 TLV
            String b1TlvBody = findTlv(data10, INDICATE_TAG, 4);
            // A body shorter than 11 bytes gives a null POS id, and false is returned.
            if (b1TlvBody != null) {
                // Amount
                String amount = subStringSafe(b1TlvBody, 0, 8);
                // POS id
                String posId = subStringSafe(b1TlvBody, 10, 22);
                // Status (byte[3]..byte[4])
                String status = subStringSafe(dataHex, 6, 10);
                if (posId != null && status != null && amount != null) {
                    results.put(POS_ID, posId);
                    results.put(TRANS_AMOUNT, amount);
                    results.put(STATUS, status);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Status comes from bytes 2..3. The A1 TLV is found from byte 40 on, its body is split into
     * consecutive TLVs using A1_TAG, and the A2 body is split again with A2_TAG; D8 gives the POS
     * id and D4 the amount.
     */
    private static class FdwHciDataParser implements HciDataParser {
        /**
         * Tags accepted at each nesting level; the lists overlap on D3 and D5.
         */
        private static final List<String> A1_TAG = List.of("D1", "D2", "D5", "5F2A", "D3", "5F24", "A2");
        private static final List<String> A2_TAG = List.of("9A", "9F21", "D3", "D4", "D5", "D6", "D7", "5F32", "D8", "D9");

        @Override
        public boolean parse(String dataHex, HashMap<String, String> results) {
            // Read before the length check below, but data under 40 bytes still makes the next
            // substring throw, and that is caught by the caller.
            String status = subStringSafe(dataHex, 4, 8);

            // The A1 TLV is searched from byte[40] on
            String data24 = subStringSafe(dataHex, 80, dataHex.length());
            if (data24 != null && status != null) {
                String a1Data = findTlv(data24, "A1", 0);
                if (a1Data != null) {
                    HashMap<String, String> a1Map = new HashMap<>();
                    // The return value is ignored: when no full split exists, a1Map stays empty
                    // and the lookup of A2 finds nothing.
                    findTlvs(a1Data, a1Map, A1_TAG, 0, a1Data.length());
                    // POS id and amount are nested in A2
                    final String a2Data = a1Map.get("A2");
                    if (a2Data != null) {
                        HashMap<String, String> a2Map = new HashMap<>();
                        findTlvs(a2Data, a2Map, A2_TAG, 0, a2Data.length());
                        final String posId = a2Map.get("D8");
                        if (posId != null) {
                            results.put(POS_ID, posId);
                        }
                        final String amount = a2Map.get("D4");
                        if (amount != null) {
                            results.put(TRANS_AMOUNT, amount);
                        }
                    }
                }
                // The status is added only when both fields were found. Otherwise results may hold
                // one field, but false keeps either caller from using it.
                if (results.get(POS_ID) != null && results.get(TRANS_AMOUNT) != null) {
                    results.put(STATUS, status);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Finds a TLV in a hex string, searching forward.
     * @param source source data
     * @param tag tag
     * @param startIndex index to start searching at
     * @return the value, without tag and length, or null if not found
     */
    private static String findTlv(String source, String tag, int startIndex) {
        // Only single-byte lengths are read (2 hex chars, 0..255 bytes). For example,
        // "9F020400000064" with tag "9F02" reads length 04 and returns "00000064".
        if (source != null && tag != null) {
            // A text match, so the tag may be found at an odd char index or inside another field's
            // value.
            int tagIndex = source.indexOf(tag, startIndex);
            if (tagIndex >= 0) {
                int lenIndex = tagIndex + tag.length();
                lenIndex += 2;
                // Guards that both length digits exist; non-hex digits would make parseInt throw.
                if (lenIndex > source.length()) {
                    return null;
                }
                int dataLen = Integer.parseInt(source.substring((tagIndex + tag.length()), lenIndex), RADIX_HEX);
                // Value end = start of the value plus 2 hex chars per byte.
                int dataEndOffset = lenIndex +  dataLen * 2;
                if (dataEndOffset > source.length()) {
                    return null;
                }
                return source.substring(lenIndex, dataEndOffset);
            }
        }
        return null;
    }

    /**
     * Recursively parses consecutive TLVs whose tags are in the given list.
     * @param source source data
     * @param map parse results
     * @param tagList allowed tags
     * @param offset index to start at
     * @param end end index
     * @return whether parsing succeeded
     */
    private static boolean findTlvs(String source, HashMap<String, String> map, List<String> tagList, int offset, int end) {
        // Reads a 1-byte and a 2-byte tag candidate at offset. It tries a listed candidate first,
        // then the other candidates even if they are unlisted, and backtracks until a chain of
        // TLVs ends exactly at end. For example, "D801AAD40105" splits into D8=AA and D4=05. An
        // empty source returns false.
        String maybeTag1 = subStringSafe(source, offset, offset + 2);
        String maybeTag2 = subStringSafe(source, offset, offset + 4);
        String matchedTag = null;
        // Prefer a tag that is in the list
        if (tagList.contains(maybeTag1)) {
            matchedTag = maybeTag1;
        } else if (tagList.contains(maybeTag2)) {
            matchedTag = maybeTag2;
        }
        // findTlv on a tag cut from source at offset always finds it at offset, which the offset
        // math below relies on.
        if (matchedTag != null) {
            if (findTlvsByTag(source, map, tagList, offset, end, matchedTag)) {
                return true;
            }
        }
        // Then try the remaining one- and two-byte tags
        if (maybeTag1 != null && !maybeTag1.equals(matchedTag)) {
            if (findTlvsByTag(source, map, tagList, offset, end, maybeTag1)) {
                return true;
            }
        }
        // A 2-byte candidate is only tried when at least 4 chars remain.
        if (maybeTag2 != null && !maybeTag2.equals(matchedTag)) {
            if (findTlvsByTag(source, map, tagList, offset, end, maybeTag2)) {
                return true;
            }
        }
        if (DBG)
            Log.d(TAG, "findTlvs() called with: source = [" + source + "], start = [" + offset
                    + "], end = [" + end + "]. tag1:" + maybeTag1 + ", tag2:" + maybeTag2 + " all not match");
        // False means no candidate led to a split ending exactly at end.
        return false;
    }

    /**
     * Entries are added only after the rest of the chain succeeds, so map holds only the
     * successful path. Because the puts run innermost first, a repeated tag keeps its earliest
     * value.
     */
    private static boolean findTlvsByTag(String source, HashMap<String, String> map,
                                         List<String> tagList, int offset, int end, String tag) {
        String tagValue = findTlv(source, tag, offset);
        if (tagValue != null) {
            // Offset of the next TLV
            int newOffset = offset + tag.length() + 2  + tagValue.length();
            // Passing end fails later, because too-short substrings become null and no tag
            // matches.
            if (newOffset == end || findTlvs(source, map, tagList, newOffset, end)) {
                map.put(tag, tagValue);
                return true;
            }
        }
        return false;
    }

    /**
     * substring that returns null instead of throwing on bad arguments.
     * @param source source string
     * @param begin begin index, null is returned if negative
     * @param stop end index, null is returned if greater than the source length
     * @return the substring or null
     */
    private static String subStringSafe(String source, int begin, int stop) {
        // begin > stop is not checked, so substring still throws StringIndexOutOfBoundsException
        // in that case.
        if (source == null) {
            return null;
        }
        if (begin < 0) {
            return null;
        }
        if (stop > source.length()) {
            return null;
        }
        return source.substring(begin, stop);
    }

    /**
     * Finds a string and returns the data following it.
     * @param source source data
     * @param what string to search for
     * @param startIndex index in source to start searching at
     * @param dataLen length of the data to return
     * @param offset offset of the data after the end of what
     * @return the data or null
     */
    private static String findAndGet(String source, String what, int startIndex, int dataLen, int offset) {
        // Returns dataLen chars starting offset chars after the match; for example, "E3011234"
        // with what "E301", dataLen 4 and offset 0 gives "1234".
        int tagIndex = source.indexOf(what, startIndex);
        int start = tagIndex + what.length() + offset;
        int end = start + dataLen;
        // tagIndex is checked here, so the -1 from a missed search never reaches substring.
        if (tagIndex >= 0 && end <= source.length()) {
            return source.substring(start, end);
        }
        return null;
    }

    /**
     * Copies the file from the second folder over the folder file, replacing it whatever its
     * update_time. Returns true only when the copy succeeded.
     */
    private boolean syncRus() {
        // /data/vendor/nfc/rus/nci_parser_config.xml
        File rusConfigFile = new File("/data/vendor/nfc/rus/", CONFIG_FILE_NAME);
        boolean fileUpdated;
        if (rusConfigFile.exists()) {
            File parserConfigFile = new File(CONFIG_FOLDER, CONFIG_FILE_NAME);
            try {
                Files.copy(rusConfigFile.toPath(), parserConfigFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Log.i(TAG, "syncRus, copy file:" + rusConfigFile.getAbsolutePath() + " -> " + parserConfigFile.getAbsolutePath() + " success");
                fileUpdated = true;
            } catch (IOException e) {
                fileUpdated = false;
                Log.e(TAG, "syncRus, copy file:" + rusConfigFile.getAbsolutePath() + " -> " + parserConfigFile.getAbsolutePath() + " failed, " + e.getLocalizedMessage());
            }
        } else {
            if (DBG)
                Log.d(TAG, "syncRus, no file updated");
            fileUpdated = false;
        }
        return fileUpdated;
    }
}
