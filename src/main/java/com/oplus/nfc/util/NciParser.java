/*
 * Maps the application identifier (AID) of an NFC HCI transaction event to one of a fixed set of
 * payload parsers, which pull the POS ID, transaction amount and status out of the hex-encoded
 * payload. The AID-to-parser table comes from an XML file, and its update_time decides which copy
 * wins. init loads the data-folder file and the bundled asset, keeps the newer one, and copies the
 * asset over the file when the asset is newer; a later broadcast copies an updated file in and
 * reloads. Callers get the singleton through getInstance and must call init first, or no AID finds
 * a parser. The byte-array parse stores its results in shared state that getTransAmount reads and
 * clearTransAmount empties.
 */
package com.oplus.nfc.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.android.internal.util.HexDump;
import com.android.nfc.NfcService;
import androidx.annotation.RequiresApi;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;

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

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RequiresApi(api = Build.VERSION_CODES.R)
public class NciParser {

    private static final String TAG = "NciParser";

    /**
     * The data-folder copy of the AID table lives at CONFIG_FOLDER plus CONFIG_FILE_NAME; the
     * bundled asset uses the same file name.
     */
    private static final String CONFIG_FILE_NAME = "nci_parser_config.xml";
    private static final String CONFIG_FOLDER = "/data/vendor/nfc/parser/";

    /**
     * Expected XML shape: a root carrying update_time, an aid_map element, hci_parser elements
     * named by their name attribute, and aid elements whose text is the AID in hex.
     */
    private static final String TAG_PARSER = "hci_parser";
    private static final String TAG_AID_MAP = "aid_map";
    private static final String TAG_AID = "aid";

    private static final String ATTR_NAME = "name";
    private static final String ATTR_UPDATE_TIME = "update_time";

    /**
     * Parsers count offsets in hex characters, two per byte; TLV lengths and the transaction
     * amount are read in base 16.
     */
    private static final int RADIX_HEX = 16;
    /**
     * These are all the parsers the XML can name; a parser is chosen when an hci_parser name
     * attribute equals its simple class name, e.g. name="FdwHciDataParser".
     */
    private static final HciDataParser[] HCI_DATA_PARSERS = {
            new WfcHciDataParser(),
            new FdwHciDataParser(),
            new KwChongqingHciDataParser(),
            new SnowballV1HciDataParser(),
            new SnowballV2HciDataParser(),
            new SnowballV8HciDataParser(),

    };

    /**
     * Lookup from parser name to instance, filled once by the static block below and not modified
     * anywhere else in this class.
     */
    private static final HashMap<String, HciDataParser> ALLPARSER =
        new HashMap<>(HCI_DATA_PARSERS.length);

    static {
        final int len = HCI_DATA_PARSERS.length;
        for (int i = 0; i < len; i++) {
            final HciDataParser parser = HCI_DATA_PARSERS[i];
            ALLPARSER.put(parser.getName(), parser);
        }
    }

    /**
     * Reloads the AID table after an update broadcast, but only when syncRus actually copied a
     * file into the data folder; loadConfig still rejects that file unless its update_time is
     * newer.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (NfcService.DBG) Log.d(TAG, "onReceive action:" + action);
            if ("com.nfc.action.rus_completed".equals(action)) {
                if (syncRus()) loadConfig();
            }
        }
    };

    /**
     * update_time of the last accepted config; it stays -1 until one is loaded, so the first file
     * with a positive update_time is accepted. dump prints it.
     */
    private int mConfigUpdateTime = -1;

    /**
     * The context comes from the injector when the singleton is built, i.e. on the first
     * getInstance call.
     */
    private final Context mContext = OplusNfcInjector.getInstance().getContext();

    /**
     * Maps an upper-case hex AID to a parser name; loadConfig replaces its contents wholesale
     * while holding the instance lock.
     */
    private final HashMap<String, String> mAidMap = new HashMap<>();
    /**
     * Holds the results of the last byte-array parseHciData call, which getTransAmount reads.
     */
    private HashMap<String, String> mParseResult = new HashMap<>();

    private NciParser() {
    }

    /**
     * Must run once before parsing, since every lookup misses while mAidMap is empty. The folder
     * must exist before loadConfig can write the asset copy into it.
     */
    public void init() {
        File parserFolder = new File(CONFIG_FOLDER);
        if (!parserFolder.exists()) {
            // mkdir creates only the last path element, so this fails when the parent directory
            // does not exist.
            if (parserFolder.mkdir()) {
                if (NfcService.DBG) Log.d(TAG, "create folder success, " + CONFIG_FOLDER);
            } else {
                Log.e(TAG, "create folder failed, " + CONFIG_FOLDER);
            }
        }
        loadConfig();
        IntentFilter filter = new IntentFilter("com.nfc.action.rus_completed");
        // Only senders holding WRITE_SECURE_SETTINGS can deliver the update broadcast to this
        // exported receiver.
        mContext.registerReceiver(mReceiver, filter, "android.permission.WRITE_SECURE_SETTINGS", null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Returns the parsed fields as comma-joined "key":"value" pairs with no surrounding braces. It
     * returns null when no parser is mapped, or the parse fails, throws or yields nothing. The AID
     * must be upper-case hex because the mAidMap keys are upper-cased.
     */
    public String parseHciData(String aid, String data) {
        final String parserName = mAidMap.get(aid);
        // An unmapped AID gives a null parserName, which misses in the HashMap and leads to the
        // no-parser branch.
        final HciDataParser parser = ALLPARSER.get(parserName);
        if (parser != null) {
            final HashMap<String, String> result = new HashMap<>(3);
            try {
                if (parser.parse(data, result) && !result.isEmpty()) {
                    // data_len is the payload size in bytes, e.g. a 40-character hex string gives
                    // 20. It is added only after a successful, non-empty parse.
                    result.put(HciDataParser.DATA_LEN, Integer.toString(data.length() / 2));
                    // HashMap iteration order applies, so the key order in the output is not
                    // fixed, e.g. "status":"9000","pos_id":"…","trans_amount":"…","data_len":"20".
                    return result.entrySet().stream().map(e -> String.format("\"%s\":\"%s\"", e.getKey(), e.getValue())).collect(Collectors.joining(","));
                }
            }catch (Exception e) {
                Log.e(TAG, "parseHciData failed, " + e.getLocalizedMessage());
            }
            return null;
        } else {
            Log.w(TAG, "aid:" + aid + ", no parser found");
            return null;
        }
    }

    /**
     * Each call replaces the results of the previous one; clearTransAmount also clears them.
     */
    public void parseHciData(byte[] globalHostAidBytes,byte[] data) {
        // Clearing first means a null argument, unmapped AID, failed parse or exception all leave
        // getTransAmount returning -1. Both arrays become upper-case hex, so the AID matches the
        // upper-cased keys.
        mParseResult.clear();
        if (globalHostAidBytes == null || data == null) {
            Log.e(TAG, "aid or data is null");
            return;
        }
        String aid = HexDump.toHexString(globalHostAidBytes).toUpperCase();
        String hciData = HexDump.toHexString(data).toUpperCase();
        final String parserName = mAidMap.get(aid);
        final HciDataParser parser = ALLPARSER.get(parserName);
        if (parser != null) {
            final HashMap<String, String> result = new HashMap<>(3);
            try {
                boolean res = parser.parse(hciData, result);
                Log.i(TAG, "result == " + res);
                if (res) {
                    // Only a parse that reports success is published; any partial fields a failed
                    // parser left in result are discarded.
                    mParseResult.putAll(result);
                }
            } catch (Exception e) {
                Log.e(TAG, "parseHciData failed, " + e.getLocalizedMessage());
            }
        } else {
            Log.w(TAG, "aid:" + aid + ", no parser found");
        }
    }

    /**
     * Reads trans_amount from the last byte-array parse as base 16, e.g. "00000100" gives 256. It
     * returns -1 when there is no result or the value is not valid hex or is too long for a long.
     */
    public long getTransAmount() {
        long transAmount = -1;
        if (mParseResult != null) {
            String mTransAmount = mParseResult.get("trans_amount");
            if (mTransAmount != null) {
                try {
                    transAmount = Long.parseLong(mTransAmount, RADIX_HEX);
                } catch (NumberFormatException ex) {
                    Log.i(TAG, ex.toString());
                }
            }
        }
        Log.i(TAG, "Trans amount== " + transAmount);
        return transAmount;
    }

    public void clearTransAmount() {
        mParseResult.clear();
    }

    /**
     * Prints the accepted update_time, the known parser names and, through toString, the current
     * AID table.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("--- BEGIN:NciParser("+ mConfigUpdateTime + ") ---");
        pw.println("["+ String.join(",", ALLPARSER.keySet()) +"]");
        pw.println(this);
        pw.println("--- END:NciParser ---");
    }

    @Override
    public synchronized String toString() {
        // Inverts mAidMap by grouping AIDs under their parser name, one line per parser, e.g.
        // "WfcHciDataParser = {AID1,AID2}".
        return mAidMap.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.joining(","))))
            .entrySet().stream().map(e -> e.getKey() + " = {" + e.getValue() + "}").collect(Collectors.joining("\n"));
    }

    /**
     * Tries two candidates in order, each accepted only if its update_time beats the current
     * mConfigUpdateTime: first the data-folder file, then the bundled asset, compared against
     * whatever the first step left. Example: with 5 stored, a file at 7 and an asset at 6, the
     * file is kept. An asset at 9 would replace it and be copied over the file. A rejected or
     * unreadable candidate leaves mAidMap untouched.
     */
    private synchronized void loadConfig() {
        final HashMap<String, String> temp = new HashMap<>();
        int updateTime;
        boolean needCopy = false;

        // 配置文件路径固定：/data/vendor/nfc/parser/nci_parser_config.xml
        final File parserFile = new File(CONFIG_FOLDER, CONFIG_FILE_NAME);
        if (parserFile.exists()) {

            try (final FileInputStream in = new FileInputStream(parserFile)) {
                // temp is parsed separately and swapped into mAidMap only when accepted, so a
                // broken file never leaves a partial table. A returned update_time of 0 also
                // counts as not newer here.
                updateTime = parseXml(temp, in, mConfigUpdateTime);
                if (updateTime > 0) {
                    mAidMap.clear();
                    mAidMap.putAll(temp);
                    Log.d(TAG, parserFile.getAbsolutePath() + " parse success, update_time: " + mConfigUpdateTime + " -> " + updateTime);
                    mConfigUpdateTime = updateTime;
                } else {
                    Log.d(TAG, parserFile.getAbsolutePath() + " was not the latest version");
                }
            } catch (Exception e) {
                Log.e(TAG, "load " + parserFile.getAbsolutePath() + " failed, " + e.getLocalizedMessage());
            }
        } else {
            Log.d(TAG, parserFile.getAbsolutePath() + " file nou found");
        }

        temp.clear();
        try (final InputStream in = mContext.getAssets().open(CONFIG_FILE_NAME)) {
            updateTime = parseXml(temp, in , mConfigUpdateTime);
            if (updateTime > 0) {
                mAidMap.clear();
                mAidMap.putAll(temp);
                Log.d(TAG, "parse assets xml success, update_time : " + mConfigUpdateTime + " -> " + updateTime);
                mConfigUpdateTime = updateTime;
                // The asset is copied only when it won, so a newer data-folder file is never
                // overwritten by an older asset.
                needCopy = true;
            } else {
                Log.d(TAG, "assets xml was not the latest version");
            }
        } catch (Exception e) {
            Log.e(TAG, "load assets xml failed, " + e.getLocalizedMessage());
        }

        if (needCopy) {
            Log.d(TAG, "need update " + parserFile.getAbsolutePath() + " file from assets");
            // The asset is opened again because parsing consumed the first stream;
            // FileOutputStream truncates the existing file before the bytes are written.
            try (final InputStream in2 = mContext.getAssets().open(CONFIG_FILE_NAME);
                 final FileOutputStream out2 = new FileOutputStream(parserFile)) {
                final byte[] buffer = new byte[1024];
                int len;
                while ((len = in2.read(buffer)) != -1) out2.write(buffer, 0, len);
                out2.flush();
                Log.d(TAG, parserFile.getAbsolutePath() + " file update success");
            } catch (final Exception e) {
                Log.e(TAG, "copy assets xml failed, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns the root's update_time and fills out with upper-cased AIDs mapped to parser names.
     * It returns -1 when the timestamp is missing, non-numeric or not greater than latestVersion,
     * or when parsing throws; callers then ignore out.
     */
    private int parseXml(Map<String, String> out, InputStream in, int latestVersion) {
        out.clear();
        try {
            final DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Element root = db.parse(in).getDocumentElement();
            int updateTime;
            try {
                // A missing attribute reads as an empty string, which fails parseInt and becomes
                // -1, so such a file is never accepted.
                updateTime = Integer.parseInt(root.getAttribute(ATTR_UPDATE_TIME));
            } catch (NumberFormatException e) {
                Log.e(TAG, "parseXml, parseInt failed, " + e.getLocalizedMessage());
                updateTime = -1;
            }
            // 低于最近版本或解析不出时间戳时，解析下一个
            if (updateTime <= latestVersion) {
                if (NfcService.DBG) Log.d(TAG, "not the latest version, file:" + updateTime + ", latest:" + latestVersion);
                return -1;
            }
            final NodeList aidMapNodeList = root.getElementsByTagName(TAG_AID_MAP);
            if (aidMapNodeList.getLength() > 0) {
                // Only the first aid_map is read; getElementsByTagName searches all descendants,
                // so nested hci_parser and aid elements are collected too.
                final Element aidMap = (Element) aidMapNodeList.item(0);
                final NodeList parserList = aidMap.getElementsByTagName(TAG_PARSER);
                for (int i = 0, len = parserList.getLength(); i < len; i++) {
                    final Element parser = (Element) parserList.item(i);
                    final String parserName = parser.getAttribute(ATTR_NAME);
                    final NodeList aidList = parser.getElementsByTagName(TAG_AID);
                    for (int j = 0, len2 = aidList.getLength(); j < len2; j++) {
                        final Element aid = (Element) aidList.item(j);
                        final String aidName = aid.getAttribute(ATTR_NAME);
                        final String aidValue = aid.getTextContent();
                        // Empty AIDs are skipped, and a duplicate AID keeps the parser of its last
                        // occurrence in document order.
                        if (!aidValue.isEmpty()) out.put(aidValue.toUpperCase(), parserName);
                    }
                }
            }
            return updateTime;
        } catch (Exception e) {
            Log.e(TAG, "parseXml failed, " + e.getLocalizedMessage());
            return -1;
        }
    }

    /**
     * Each implementation receives the payload as a hex string and writes fields under these keys
     * into out. It returns true only when it has found every field it needs.
     */
    private interface HciDataParser {

        String DATA_LEN = "data_len";
        String POS_ID = "pos_id";
        String TRANS_AMOUNT = "trans_amount";
        String STATUS = "status";

        /**
         * The simple class name is the identifier written in the XML name attribute.
         */
        default String getName() {
            return getClass().getSimpleName();
        }

        boolean parse(String data, HashMap<String, String> out);
    }

    /**
     * Finds the POS ID and amount as TLVs anywhere in the payload. The status is the four
     * characters (two bytes) right after the first E301.
     */
    private static class WfcHciDataParser implements HciDataParser {

        @Override
        public boolean parse(String data, HashMap<String, String> out) {
            // POS ID
            String posId = findTlv(data, "9F1C", 0);
            // 交易金额
            String amount = findTlv(data, "9F02", 0);
            // 交易结果
            String status = findAndGet(data, "E301", 0, 4, 0);

            // All three fields must be present; a missing tag, or a length running past the end,
            // makes the helpers return null.
            if (posId != null && status != null && amount != null) {
                out.put(POS_ID, posId);
                out.put(TRANS_AMOUNT, amount);
                out.put(STATUS, status);
                return true;
            }
            return false;
        }
    }

    /**
     * Skips a 9-byte header and finds the B1 TLV from character 4 of the remainder. It then reads
     * fixed slices of B1's value: the amount at characters 0-8 and the POS ID at 10-22, leaving
     * one byte between them unread. The status comes from characters 6-10 of the full payload.
     */
    private static class SnowballV8HciDataParser implements HciDataParser {

        @Override
        public boolean parse(String data, HashMap<String, String> out) {
            // 交易金额
            String amount = null;
            // POS ID
            String posId = null;
            // 交易结果
            String status = null;

            // skip the 18-char header
            String body = subStringSafe(data, 18, data.length());
            if (body == null) return false;

            // TLV B1
            body = findTlv(body, "B1", 4);

            if (body != null) {
                // 0-8, 交易金额
                amount = subStringSafe(body, 0, 8);
                // 10-22, POS ID
                posId = subStringSafe(body, 10, 22);

                // 交易结果, taken from the whole data
                status = subStringSafe(data, 6, 10);

                if (posId != null && status != null && amount != null) {
                    out.put(POS_ID, posId);
                    out.put(TRANS_AMOUNT, amount);
                    out.put(STATUS, status);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Fixed layout: the amount is at characters 2-10 (4 bytes) and the POS ID at 12-24 (6 bytes).
     * The status is always reported as 9000.
     */
    private static class SnowballV1HciDataParser implements HciDataParser {
        @Override
        public boolean parse(String data, HashMap<String, String> out) {
            final String amount = subStringSafe(data, 2, 10);
            final String posId = subStringSafe(data, 12, 24);
            if (posId != null && amount != null) {
                out.put(POS_ID, posId);
                out.put(TRANS_AMOUNT, amount);
                out.put(STATUS, "9000"); // fake status
                return true;
            }
            return false;
        }
    }

    /**
     * Fixed layout: the status is at characters 4-8, the amount at 10-18 and the POS ID at 26-32
     * (3 bytes). Any payload shorter than 32 characters fails.
     */
    private static class SnowballV2HciDataParser implements HciDataParser {
        @Override
        public boolean parse(String data, HashMap<String, String> out) {
            // 交易金额
            String amount = null;
            // POS ID
            String posId = null;
            // 交易结果
            String status = null;

            // 交易结果
            status = subStringSafe(data, 4, 8);

            // 交易金额
            amount = subStringSafe(data, 10, 18);

            // POS ID
            posId = subStringSafe(data, 26, 32);

            if (posId != null && status != null && amount != null) {
                out.put(POS_ID, posId);
                out.put(TRANS_AMOUNT, amount);
                out.put(STATUS, status);
                return true;
            }
            return false;
        }
    }

    /**
     * The amount is at characters 4-12 and the POS ID at 14-26, so at least 26 characters are
     * needed; the status is always reported as 9000.
     */
    private static class KwChongqingHciDataParser implements HciDataParser {
        @Override
        public boolean parse(String data, HashMap<String, String> out) {
            // POS ID
            String posId = subStringSafe(data, 14, 26);
            // 交易金额
            String amount = subStringSafe(data, 4, 12);
            if (posId != null && amount != null) {
                out.put(POS_ID, posId);
                out.put(TRANS_AMOUNT, amount);
                out.put(STATUS, "9000");
                return true;
            }
            return false;
        }
    }

    /**
     * Reads the status from characters 4-8, drops the first 80 characters (40 bytes) and finds the
     * A1 TLV. It splits A1's value into TLVs, then splits the nested A2 value the same way, taking
     * D8 as the POS ID and D4 as the amount. The status is stored only when both are found.
     */
    private static class FdwHciDataParser implements HciDataParser {

        /**
         * These are the tags expected at each nesting level. findTlvs tries them first but also
         * accepts other one- or two-byte tags when that lets the sequence parse to its end.
         */
        private static final List<String> A1_TAG = List.of("D1", "D2", "D5", "5F2A", "D3", "5F24", "A2");
        private static final List<String> A2_TAG = List.of("9A", "9F21", "D3", "D4", "D5", "D6", "D7", "5F32", "D8", "D9");

        @Override
        public boolean parse(String data, HashMap<String, String> out) {
            String status = subStringSafe(data, 4, 8);
            data = subStringSafe(data, 80, data.length());
            if (data == null || status == null) return false;
            data = findTlv(data, "A1", 0);
            if (data != null) {
                final HashMap<String, String> a1 = new HashMap<>();
                // The return value is ignored: when the A1 value cannot be split exactly, a1 stays
                // empty, A2 is missing and the parse fails.
                findTlvs(data, a1, A1_TAG, 0 , data.length());
                data = a1.get("A2");
                if (data != null) {
                    final HashMap<String, String> a2 = new HashMap<>();
                    findTlvs(data, a2, A2_TAG, 0, data.length());
                    data = a2.get("D8");
                    if (data != null) out.put(POS_ID, data);
                    data = a2.get("D4");
                    if (data != null) out.put(TRANS_AMOUNT, data);
                }
            }
            if (out.get(POS_ID) != null && out.get(TRANS_AMOUNT) != null) {
                out.put(STATUS, status);
                return true;
            }
            return false;
        }
    }

    /**
     * Finds the first textual occurrence of tag at or after start, reads the next two characters
     * as a one-byte hex length, and returns that many bytes of value as hex. Example:
     * "9F0206000000000100" with tag 9F02 gives length 06, i.e. 12 characters, "000000000100".
     * Returns null if the tag is absent or the data is truncated; a non-hex length throws
     * NumberFormatException.
     */
    private static String findTlv(String data, String tag, int start) {
        if (data == null || tag == null) return null;
        int pos = data.indexOf(tag, start);
        if (pos >= 0) {
            pos = pos + tag.length();
            if (pos + 2 > data.length()) return null;
            int len = 2 * Integer.parseInt(data.substring(pos, pos + 2), RADIX_HEX);
            int valuePos = pos + 2;
            if (valuePos + len > data.length()) return null;
            return data.substring(valuePos, valuePos + len);
        }
        return null;
    }

    /**
     * Backtracking parser: at start it tries a one-byte (2-character) and a two-byte (4-character)
     * tag, preferring the one listed in tag. It succeeds only if consecutive TLVs end exactly at
     * end. Example: "D10105D2021234" reads D1=05 up to position 6, then D2=1234 up to 14, which
     * equals end. Recursion depth grows with the TLV count.
     */
    private static boolean findTlvs(String data, HashMap<String, String> out, List<String> tag, int start, int end) {
        final String tag2 = subStringSafe(data, start, start + 2);
        final String tag4 = subStringSafe(data, start, start + 4);
        String tagNow = null;
        if (tag.contains(tag2)) {
            tagNow = tag2;
        } else if (tag.contains(tag4)) {
            tagNow = tag4;
        }
        // When tagNow is set, the two checks below skip that candidate. An unlisted tag is still
        // tried, so an unknown TLV does not stop the walk.
        if (tagNow != null && findTlvsByTag(data, out, tag, start, end, tagNow)) return true;
        if (tag2 != null && !tag2.equals(tagNow) && findTlvsByTag(data, out, tag, start, end, tag2)) return true;
        if (tag4 != null && !tag4.equals(tagNow) && findTlvsByTag(data, out, tag, start, end, tag4)) return true;
        if (NfcService.DBG) {
            Log.d(TAG, "findTlvs() called with: source = [" + data + "], start = [" + start + "], end = [" + end + "]. tag1:" + tag2 + ", tag2:" + tag4 + " all not match");
        }
        return false;
    }

    /**
     * The tag text begins at start, so indexOf in findTlv finds it there. The entry is stored only
     * after the rest of the sequence has parsed, so a branch that later fails adds nothing to out.
     */
    private static boolean findTlvsByTag(String data, HashMap<String, String> out, List<String> tag, int start, int end, String tagNow) {
        final String tlv = findTlv(data, tagNow, start);
        if (tlv != null) {
            // The next TLV begins after the tag, two length characters and the value, e.g. 0 + 2 +
            // 2 + 2 = 6 for D10105.
            final int newStart = start + tagNow.length() + 2 + tlv.length(); // 新的起始位置
            if (newStart == end || findTlvs(data, out, tag, newStart, end)) {
                out.put(tagNow, tlv);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null instead of throwing for null input, a negative start or an end past the string;
     * callers treat null as a missing field.
     */
    private static String subStringSafe(String data, int start, int end) {
        if (data == null) return null;
        if (start < 0) return null;
        if (end > data.length()) return null;
        return data.substring(start, end);
    }

    /**
     * Returns len characters beginning offset characters after the first match of find at or after
     * start. Returns null when there is no match or the slice would run past the end.
     */
    private static String findAndGet(String data, String find, int start, int len, int offset) {
        final int index = data.indexOf(find, start);
        final int pos = index + find.length() + offset;
        if (index >= 0 && pos + len <= data.length()) {
            return data.substring(pos, pos + len);
        }
        return null;
    }

    /**
     * Copies the update file from the rus folder over the data-folder config, replacing it. It
     * returns true only when a copy was made, which is what triggers loadConfig.
     */
    private boolean syncRus() {
        File rusFile = new File("/data/vendor/nfc/rus/", "nci_parser_config.xml");
        if (rusFile.exists()) {
            File dataFile = new File(CONFIG_FOLDER, "nci_parser_config.xml");
            try {
                Files.copy(rusFile.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Log.i(TAG, "syncRus, copy file:" + rusFile.getAbsolutePath() + " -> " + dataFile.getAbsolutePath() + " success");
                return true;
            } catch (IOException e) {
                Log.e(TAG, "syncRus, copy file:" + rusFile.getAbsolutePath() + " -> " + dataFile.getAbsolutePath() + " failed, " + e.getLocalizedMessage());
                return false;
            }
        } else {
            if (NfcService.DBG) Log.d(TAG, "syncRus, no file updated");
            return false;
        }
    }

    /**
     * Lazy singleton: the holder class, and with it the instance, is initialized on the first
     * call, and JVM class initialization makes this happen once.
     */
    public static NciParser getInstance() {
        return NciParserHolder.NCI_PARSER;
    }

    private static class NciParserHolder {
        static final NciParser NCI_PARSER = new NciParser();
    }

}
