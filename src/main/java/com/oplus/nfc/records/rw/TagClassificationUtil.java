/*
 * Builds a TagMsg that describes a discovered tag, filling in its hex UID, a protocol label and a
 * card type. getTagMsg picks the protocol from the tech list and the given NCI protocol id, and
 * for NfcA tags classifyNfcA derives the SAK and a Mifare type. The dispatch manager's card type,
 * IIN number or the caller's message can then replace that type. generateMap turns the result into
 * a keyed map, and toString prints that map.
 */
package com.oplus.nfc.records.rw;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;

import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.dispatch.NfcDispatchManager;

import java.util.HashMap;

/**
 * An utility, used for analysis the Tel/Tag Info.
 */
public class TagClassificationUtil {
    /**
     * Map keys written by generateMap; a key is left out when its value is null, except the
     * protocol key.
     */
    public static final String KEY_TAG_PROTOCOL = "protocol";
    public static final String KEY_TAG_TYPE = "type";
    public static final String KEY_TAG_SAK = "sak";
    public static final String KEY_TAG_UID = "uid";

    private static final String TAG = "TagClassificationUtil";
    private static final int NCI_PROTOCOL_UNKNOWN = 0x00;
    private static final int NCI_PROTOCOL_T1T = 0x01;
    private static final int NCI_PROTOCOL_T2T = 0x02;
    private static final int NCI_PROTOCOL_T3T = 0x03;
    private static final int NCI_PROTOCOL_ISO_DEP = 0x04;
    private static final int NCI_PROTOCOL_NFC_DEP = 0x05;
    private static final int NCI_PROTOCOL_T5T = 0x06;
    private static final int NCI_PROTOCOL_THINFILM = 0x8A;
    private static final int NCI_PROTOCOL_MIFARE = 0x90;
    private static final int NCI_PROTOCOL_TAG_CMD = 0x80;

    // Tag technology ids as used by Tag.hasTech()
    private static final int NFC_TAG_TECH_A = 1;
    private static final int NFC_TAG_TECH_B = 2;

    /**
     * Tel/Tag Info holder.
     */
    public static class TagMsg {
        /**
         * These stay null until getTagMsg or classifyNfcA sets them; null means the value was not
         * determined.
         */
        private String sak = null;
        private String protol = null;
        private String type = null;
        private String uid = null;

        /**
         * The protocol entry is always put, even when it is null, while type, sak and uid are
         * added only when set.
         */
        public HashMap<String, String> generateMap() {
            HashMap<String, String> map = new HashMap<>();
            map.put(KEY_TAG_PROTOCOL, protol);
            if (type != null) {
                map.put(KEY_TAG_TYPE, type);
            }

            if (sak != null) {
                map.put(KEY_TAG_SAK, sak);
            }

            if (uid != null) {
                map.put(KEY_TAG_UID, uid);
            }

            return map;
        }

        @Override
        public String toString() {
            return generateMap().toString();
        }
    }

    /**
     * Get the Tel/Tag Info.
     *
     * @param tag     Tag obj.
     * @param id      NCI protocol of the tag.
     * @param message fallback type description.
     */
    public static TagMsg getTagMsg(Tag tag, int id, String message) {
        TagMsg msg = new TagMsg();
        msg.uid = NfcDispatchManager.bytes2hex(tag.getId());
        String[] techList = tag.getTechList();
        // A tag whose only tech is NfcB returns early as T4TB/chinaId, so the protocol switch and
        // the card-type lookup below never run for it.
        if (techList.length == 1
                && techList[0].equals(android.nfc.tech.NfcB.class.getName())) {
            msg.protol = "T4TB";
            msg.type = "chinaId";
            return msg;
        }
        switch (id) {
            case NCI_PROTOCOL_T1T:
                msg.protol = "T1T";
                classifyNfcA(msg, tag);
                break;
            // These three ids all map to T2T; the SAK classification runs only when the tag also
            // reports tech A.
            case NCI_PROTOCOL_TAG_CMD:
            case NCI_PROTOCOL_MIFARE:
            case NCI_PROTOCOL_T2T:
                msg.protol = "T2T";
                if (tag.hasTech(NFC_TAG_TECH_A)) { // Mifare Ultra
                    // Light
                    classifyNfcA(msg, tag);
                }
                break;
            case NCI_PROTOCOL_T3T:
                msg.protol = "T3T";
                break;
            // ISO-DEP starts as generic T4T and is refined to T4TA, with SAK classification, or to
            // T4TB.
            case NCI_PROTOCOL_ISO_DEP:
                msg.protol = "T4T";
                if (tag.hasTech(NFC_TAG_TECH_A)) {
                    msg.protol = "T4TA";
                    classifyNfcA(msg, tag);
                } else if (tag.hasTech(NFC_TAG_TECH_B)) {
                    msg.protol = "T4TB";
                }
                break;
            case NCI_PROTOCOL_T5T:
                msg.protol = "T5T";
                break;
            case NCI_PROTOCOL_THINFILM:
                msg.protol = "THINFILM";
                break;
            default:
                msg.protol = "UNKNOWN";
                break;
        }
        // This runs after classification, so it can replace a SAK-derived type. A card type other
        // than null or "text" wins; otherwise the IIN number is used; otherwise a non-empty
        // message is used; if none of these exist, the SAK type remains.
        String cardType = NfcDispatchManager.getInstance().getCardType(tag.getId());
        String iinNumber = NfcDispatchManager.getInstance().getCardBundle().getString("iinNumber");
        if (null == cardType || "text".equals(cardType)) {
            if (null != iinNumber) {
                msg.type = iinNumber;
            } else {
                if (message != null && !message.isEmpty()) {
                    msg.type = message;
                }
            }
        } else {
            msg.type = cardType;
        }

        return msg;
    }

    private static void classifyNfcA(TagMsg msg, Tag tag) {
        NfcA nfcA = NfcA.get(tag);
        if (nfcA != null) {
            // getSak returns a short that is masked to its low 16 bits and formatted as at least
            // two lowercase hex digits; for example, SAK 0x08 becomes "08" and 0x28 becomes "28".
            msg.sak = String.format("%02x", ((int) nfcA.getSak()) & 0xffff);
            // An unmatched SAK keeps the string in msg.sak but leaves the type unset.
            switch (msg.sak) {
            case "00":
                msg.type = "Mifare Ultralight";
                break;
            case "08":
                msg.type = "Mifare 1k";
                break;
            case "10":
                msg.type = "Mifare Plus 2k";
                break;
            case "11":
                msg.type = "Mifare Plus 4k";
                break;
            case "18":
                msg.type = "Mifare 4k";
                break;
            case "20":
                msg.type = "Mifare Desfire";
                break;
            case "28":
                // SAK "28" also replaces the protocol, so an ISO-DEP tag first labeled T4TA ends
                // up as CompositeCard.
                msg.protol = "CompositeCard";
                msg.type = "CompositeCard";
                break;
            default:
                break;
            }
        } else {
            // When NfcA.get returns null, sak and type stay unset, and only the protocol chosen by
            // the caller remains.
            Log.e(TAG, "classifyNfcA: nfcA object is null !!");
        }
    }
}
