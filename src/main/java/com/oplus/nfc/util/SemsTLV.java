package com.oplus.nfc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A BER-TLV node. The tag keeps all its bytes (0x7F60 for the two-byte tag 7F 60); a constructed
 * node (bit 6 of the first tag byte set) also holds the nodes parsed from its value.
 */
public class SemsTLV {

    private final int mTag;
    private final byte[] mValue;
    private final List<SemsTLV> mNodes;

    private SemsTLV(int tag, byte[] value, List<SemsTLV> nodes) {
        mTag = tag;
        mValue = value;
        mNodes = nodes;
    }

    /**
     * Parses the top-level nodes of data. Throws IllegalArgumentException when a tag, length or
     * value runs past the end of the data.
     */
    public static List<SemsTLV> parse(byte[] data) {
        return parse(data, 0, data.length);
    }

    private static List<SemsTLV> parse(byte[] data, int offset, int end) {
        List<SemsTLV> nodes = new ArrayList<>();
        int pos = offset;
        while (pos < end) {
            // Tag: a low five bits of 1F means more tag bytes follow, each with bit 8 set except
            // the last.
            int first = data[pos++] & 0xFF;
            int tag = first;
            if ((first & 0x1F) == 0x1F) {
                int b;
                do {
                    checkAvailable(pos, 1, end);
                    b = data[pos++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            // Length: short form below 0x80, otherwise the low seven bits count the length bytes.
            checkAvailable(pos, 1, end);
            int length = data[pos++] & 0xFF;
            if (length > 0x7F) {
                int count = length & 0x7F;
                checkAvailable(pos, count, end);
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            }
            checkAvailable(pos, length, end);
            byte[] value = Arrays.copyOfRange(data, pos, pos + length);
            List<SemsTLV> children = (first & 0x20) != 0 ? parse(data, pos, pos + length) : null;
            pos += length;
            nodes.add(new SemsTLV(tag, value, children));
        }
        return nodes;
    }

    private static void checkAvailable(int pos, int count, int end) {
        if (count < 0 || pos + count > end) {
            throw new IllegalArgumentException("TLV data truncated at " + pos);
        }
    }

    public int getTag() {
        return mTag;
    }

    public byte[] getValue() {
        return mValue;
    }

    /**
     * The nodes inside a constructed node, or null for a primitive node.
     */
    public List<SemsTLV> getNodes() {
        return mNodes;
    }
}
