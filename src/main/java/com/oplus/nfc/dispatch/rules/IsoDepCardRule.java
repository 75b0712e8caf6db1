/*
 * Matches ISO-DEP tags by sending a configured sequence of APDU commands and testing each response
 * against expected patterns. parse turns command children into Command objects, each holding raw
 * bytes, a timeout and one or more Result patterns. match connects to the tag, runs every command
 * in order and keeps the last matching Result. That Result's target_card, if set, replaces the
 * rule's card id, and NfcDispatchManager is asked for the balance before the id is returned.
 * Results compare the uppercase hex of the response against a trailing value and optionally check
 * that an exist value sits after or before marker strings, shifted by character offsets.
 */
package com.oplus.nfc.dispatch.rules;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.dispatch.NfcDispatchManager;
import com.oplus.nfc.util.NfcUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IsoDepCardRule extends CardRule {
    private static final String TAG = "IsoDepCardRule";

    public static final String TAG_COMMAND = "command";
    private static final String TAG_RESULT = "result";
    private static final String ATTR_CMD = "cmd";
    private static final String ATTR_RESULT = "result";
    private static final String ATTR_TIMEOUT = "timeout";
    private static final String ATTR_RESULT_VALUE = "value";
    private static final String ATTR_RESULT_AFTER = "after";
    private static final String ATTR_RESULT_BEFORE = "before";
    private static final String ATTR_RESULT_EXIST = "exist";
    private static final String ATTR_RESULT_OFFSET_LEFT = "offset_left";
    private static final String ATTR_RESULT_OFFSET_RIGHT = "offset_right";
    private static final String ATTR_RESULT_TARGET_CARD = "target_card";

    private static final String DEFAULT_RESULT_TEXT = "9000";
    private static final int DEFAULT_TIMEOUT = 200;

    /**
     * Rebuilt by parse; when it is empty, match returns null without touching the tag.
     */
    private List<Command> mCommandSequence = new ArrayList<>();

    IsoDepCardRule(String name, String type, String id, int version, int minVersion) {
        super(name, type, id, version, minVersion);
    }

    @Override
    public String match(Tag tag, Bundle data) {
        // Outside the CN region no commands are sent to the card at all.
        if (!NfcUtils.isRegionCN()) {
            Log.i(TAG, "is oversea, don't exec isodep cmd.");
            return null;
        }
        if (!tag.hasTech(TagTechnology.ISO_DEP)) {
            if (NfcService.DBG) {
                Log.d(TAG, "tag not support ISO_DEP");
            }
            return null;
        }
        if (mCommandSequence.isEmpty()) {
            Log.w(TAG, "no command available");
            return null;
        }
        // try-with-resources closes the IsoDep on every path, including when connect or a command
        // throws.
        try (IsoDep isoDep = IsoDep.get(tag)) {
            isoDep.connect();
            Result result = null;
            // Every command runs even after a match. A later match replaces an earlier result, and
            // a non-match leaves it as it was; for example, A matching with target X and then B
            // failing still yields X.
            for (Command cmd : mCommandSequence) {
                Result r = cmd.exec(isoDep);
                if (r != null) {
                    result = r;
                } else if (NfcService.DBG) {
                    Log.d(TAG, "match failed");
                }
            }

            if (null == result) {
                return null;
            }

            // Result.parse turns an empty target_card into null, so such results fall back to this
            // rule's card id.
            final String cardId = result.mTargetCard == null ? mCardId : result.mTargetCard;
            NfcDispatchManager.getInstance().getBalance(cardId, TYPE_ISO_DEP, tag);
            return cardId;
        } catch (Exception e) {
            Log.e(TAG, "match failed, " + e.getLocalizedMessage());
            return null;
        }
    }

    @Override
    public void parse(Element ruleElement) {
        // Cleared first so that parsing the same rule again does not append duplicate commands.
        mCommandSequence.clear();
        // getElementsByTagName returns every descendant command in document order; commands whose
        // hex is empty or cannot be decoded come back null and are skipped.
        NodeList nodeList = ruleElement.getElementsByTagName(TAG_COMMAND);
        int commandNum = nodeList.getLength();
        for (int j = 0; j < commandNum; j++) {
            Command command = Command.parse((Element) nodeList.item(j));
            if (command != null) {
                mCommandSequence.add(command);
            }
        }
    }

    /**
     * Returns one line per command, each prefixed with the indent, or an empty string when there
     * are no commands.
     */
    @Override
    public String getRuleDetail( String indent) {
        return mCommandSequence
                .stream()
                .map(command -> indent + command.toString())
                .collect(Collectors.joining("\n"));
    }

    /**
     * Any exception, including parseInt on the "" that DOM returns for an absent attribute, yields
     * defaultValue.
     */
    private static int getIntFromElementAttrSafe(Element el, String key, int defaultValue) {
        try {
            return Integer.parseInt(el.getAttribute(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * One APDU with its timeout and the ordered Result patterns its response is tested against.
     */
    public static class Command {
        final byte[] mCmd;
        final Result[] mResults;
        final int mTimeout;

        Command(byte[] cmd, Result[] results, int timeout) {
            mCmd = cmd;
            mResults = results;
            mTimeout = timeout;
        }

        Result exec(IsoDep isoDep) {
            // The tag's timeout is saved here and restored in finally, so a per-command timeout
            // does not carry over to later commands on the same IsoDep.
            int originalTimeout = isoDep.getTimeout();
            try {
                isoDep.setTimeout(mTimeout);
                byte[] data = isoDep.transceive(mCmd);
                String result = NfcDispatchManager.bytes2hex(data);
                Log.d(TAG, "mCmd = " + NfcDispatchManager.bytes2hex(mCmd));
                Log.d(TAG, "rspStr = " + result);
                // A response must end with DEFAULT_RESULT_TEXT at this point before any Result
                // pattern is consulted.
                if (!result.endsWith(DEFAULT_RESULT_TEXT)) {
                    return null;
                }
                int iinIndex = result.indexOf("f02010");
                // For this one command only, the eight hex characters after the six-character
                // marker are stored as iinNumber in the card bundle; requiring iinIndex + 14 <=
                // length keeps the substring within the response.
                if ("00A4040008A000000632010105".equals(NfcDispatchManager.bytes2hex(mCmd).toUpperCase(Locale.ROOT))) {
                    if (-1 != iinIndex && iinIndex + 14 <= result.length()) {
                        NfcDispatchManager.getInstance().getCardBundle().putString("iinNumber", result.substring(iinIndex + 6, iinIndex + 14));
                    }
                }
                // Results are tried in declaration order, and the first whose pattern holds is
                // returned.
                return checkResult(data);
            } catch (IOException e) {
                Log.e(TAG, "cmd[" + NfcDispatchManager.bytes2hex(mCmd) + "] exec failed, " + e.getLocalizedMessage());
                return null;
            } finally {
                isoDep.setTimeout(originalTimeout);
            }
        }

        private Result checkResult(byte[] data) {
            for (Result result : mResults) {
                if (result.checkResult(data)) {
                    return result;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "[cmd=" + NfcDispatchManager.bytes2hex(mCmd)
                    + ", result=" + Arrays.toString(mResults)
                    + ", timeout=" + mTimeout + "]";
        }

        /**
         * A missing or non-numeric timeout falls back to 200, which IsoDep.setTimeout treats as
         * milliseconds.
         */
        public static Command parse(Element cmdEl) {
            String cmdStr = cmdEl.getAttribute(ATTR_CMD);
            String timeoutStr = cmdEl.getAttribute(ATTR_TIMEOUT);
            int timeout;
            try {
                timeout = Integer.parseInt(timeoutStr);
            } catch (NumberFormatException e) {
                timeout = DEFAULT_TIMEOUT;
            }

            NodeList nodeList = cmdEl.getElementsByTagName(TAG_RESULT);
            int resultNum = nodeList.getLength();
            Result[] results;
            // Result elements are collected from all descendants. A command with none gets a
            // single default Result that only checks the trailing DEFAULT_RESULT_TEXT.
            if (resultNum > 0) {
                results = new Result[resultNum];
                for (int i = 0; i < resultNum; i++) {
                    Element result = (Element) nodeList.item(i);
                    results[i] = Result.parse(result);
                }
            } else {
                results = new Result[]{ Result.createDefault() };
            }

            try {
                // A command that decodes to no bytes, or fails to decode, returns null so that
                // parse leaves it out.
                byte[] cmd = NfcDispatchManager.hex2bytes(cmdStr);
                if (cmd.length == 0) {
                    return null;
                }
                return new Command(cmd, results, timeout);
            } catch (Exception e) {
                Log.e(TAG, "Command parse failed, " + e.getLocalizedMessage());
                return null;
            }
        }
    }

    /**
     * Response pattern whose strings are trimmed and uppercased by parse, so comparisons run
     * against the uppercased hex of the response.
     */
    private static class Result {
        final String mResult;
        final String mAfter;
        final String mBefore;
        final String mExist;
        final String mTargetCard;
        final int mOffsetLeft;
        final int mOffsetRight;

        private Result(String result,
                       String after,
                       String before,
                       String exist,
                       String targetCard,
                       int offsetLeft,
                       int offsetRight) {
            mResult = result;
            mAfter = after;
            mBefore = before;
            mExist = exist;
            mTargetCard = targetCard;
            mOffsetLeft = offsetLeft;
            mOffsetRight = offsetRight;
        }

        boolean checkResult(byte[] data) {
            // Fewer than two bytes cannot hold the four hex characters of the default status, so
            // such data fails at once.
            if (data == null || data.length < DEFAULT_RESULT_TEXT.length() / 2) {
                return false;
            }

            String response = NfcDispatchManager.bytes2hex(data).toUpperCase();
            if (!response.endsWith(mResult)) {
                if (NfcService.DBG) {
                    Log.d(TAG, "end value check not pass");
                }
                return false;
            }

            // Without an exist value, only the trailing mResult check applies.
            if (mExist == null || mExist.isEmpty()) {
                if (NfcService.DBG) {
                    Log.d(TAG, "no need check exist value");
                }
                return true;
            }

            // With exist set but neither marker set, exist may appear anywhere in the response.
            if ((mAfter == null || mAfter.isEmpty())
                    && (mBefore == null || mBefore.isEmpty())) {
                if (NfcService.DBG) {
                    Log.d(TAG, "just check exist value");
                }
                return response.contains(mExist);
            }

            // When both markers are set, both the after-side and the before-side tests must pass.
            boolean leftResult = true;

            if (mAfter != null && !mAfter.isEmpty()) {
                // Offsets count hex characters, two per byte. With response A1B2C3D49000, after
                // B2, exist C3 and offset 0: leftIndex is 2, the payload from 4 is C3D49000, and
                // it starts with C3, so this side passes.
                int leftIndex = response.indexOf(mAfter);
                if (leftIndex < 0 || leftIndex + mAfter.length() + mOffsetLeft > response.length()) {
                    return false;
                }
                String leftPayload = response.substring(leftIndex + mAfter.length() + mOffsetLeft);
                leftResult = leftPayload.startsWith(mExist);
            }

            boolean rightResult = true;
            if (mBefore != null && !mBefore.isEmpty()) {
                // Continuing the example with before D4 and offset 0: lastIndexOf gives 6,
                // substring(0, 6) is A1B2C3, and it ends with C3, so this side passes too.
                int rightIndex = response.lastIndexOf(mBefore);
                if (rightIndex < 0 || rightIndex - mOffsetRight < 0) {
                    return false;
                }
                String rightPayload = response.substring(0, rightIndex - mOffsetRight);
                rightResult = rightPayload.endsWith(mExist);
                if (leftResult && rightResult && NfcService.DBG) {
                    Log.d(TAG, "check response pass:" + response);
                }
            }
            return leftResult && rightResult;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{value='").append(mResult).append("'");
            if (mAfter != null && !mAfter.isEmpty()) {
                builder.append(", after='").append(mAfter).append("'");
            }
            if (mBefore != null && !mBefore.isEmpty()) {
                builder.append(", before='").append(mBefore).append("'");
            }
            if (mExist != null && !mExist.isEmpty()) {
                builder.append(", exist='").append(mExist).append("'");
            }
            if (mTargetCard != null && !mTargetCard.isEmpty()) {
                builder.append(", targetCard='").append(mTargetCard).append("'");
            }
            if (0 != mOffsetLeft) {
                builder.append(", offsetLeft='").append(mOffsetLeft).append("'");
            }
            if (0 != mOffsetRight) {
                builder.append(", offsetRight='").append(mOffsetRight).append("'");
            }
            builder.append("}");
            return builder.toString();
        }

        /**
         * Default pattern that requires only the DEFAULT_RESULT_TEXT suffix.
         */
        private static Result createDefault() {
            return new Result(DEFAULT_RESULT_TEXT, null, null, null, null, 0, 0);
        }

        /**
         * The value comes from the value attribute, then the element text, then
         * DEFAULT_RESULT_TEXT. Absent after, before and exist attributes come back as empty
         * strings, which checkResult treats as unset.
         */
        private static Result parse(Element el) {
            String result = el.getAttribute(ATTR_RESULT_VALUE);
            if (result == null || result.isEmpty()) {
                result = el.getTextContent();
            }
            if (result != null) {
                result = result.trim().toUpperCase();
            }
            if (result == null || result.isEmpty()) {
                result = DEFAULT_RESULT_TEXT;
            }
            String after = el.getAttribute(ATTR_RESULT_AFTER).trim().toUpperCase();
            String before = el.getAttribute(ATTR_RESULT_BEFORE).trim().toUpperCase();
            String exist = el.getAttribute(ATTR_RESULT_EXIST).trim().toUpperCase();
            String targetCard = el.getAttribute(ATTR_RESULT_TARGET_CARD).trim();
            int offsetLeft = getIntFromElementAttrSafe(el, ATTR_RESULT_OFFSET_LEFT, 0);
            int offsetRight = getIntFromElementAttrSafe(el, ATTR_RESULT_OFFSET_RIGHT, 0);
            return new Result(result, after, before, exist,
                    targetCard.isEmpty() ? null : targetCard,
                    offsetLeft, offsetRight);
        }
    }
}
