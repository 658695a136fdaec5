/*
 * Holds one card's parsed text fields and photo. unPacket and unPacketExt differ only in how many
 * 2-byte length words come first, and both go through parse, which checks the first two lengths,
 * cuts the text into fixed fields and copies out the photo. Getters return what the last
 * successful parse stored; before any parse the text getters give null and the photo is empty.
 */
package com.quanetia.id300.meta;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The fields of one ID card, as the card stores them with their space padding trimmed. The text
 * is 256 bytes of UCS-2 little-endian in fixed fields; the photo is the card's compressed image.
 */
public class IDCardInfo {

    /** Byte widths of name, sex, nation, birth, address, id, depart, valid from and valid to. */
    private static final int[] WIDTHS = {30, 2, 4, 16, 70, 36, 30, 16, 16};

    private final String[] fields = new String[WIDTHS.length];
    private byte[] photo = new byte[0];

    /**
     * Parses the read reply's data laid out as text length, photo length (2 bytes each,
     * big-endian), text, photo. False when data is shorter than the lengths say.
     */
    public boolean unPacket(byte[] data, int length) {
        return parse(data, length, 2);
    }

    /**
     * As unPacket, for the layout with a fingerprint length after the photo length and the
     * fingerprint after the photo.
     */
    public boolean unPacketExt(byte[] data, int length) {
        return parse(data, length, 3);
    }

    private boolean parse(byte[] data, int length, int lengths) {
        // The text starts at 4 for unPacket and at 6 for unPacketExt; only the first two length
        // words are ever read.
        int head = lengths * 2;
        if (length < head) {
            return false;
        }
        int textLen = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        int photoLen = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        // For example, text 256 and photo 1024 with unPacket need length of at least 4 + 256 +
        // 1024 = 1284; bytes past that, such as a fingerprint, are ignored.
        if (head + textLen + photoLen > length) {
            return false;
        }
        int offset = head;
        for (int i = 0; i < WIDTHS.length; i++) {
            // Clamping to the end of the text keeps a short text from reading into the photo;
            // fields that lie wholly past it become empty strings.
            int width = Math.max(0, Math.min(WIDTHS[i], head + textLen - offset));
            fields[i] = new String(data, offset, width, StandardCharsets.UTF_16LE).trim();
            offset += width;
        }
        photo = Arrays.copyOfRange(data, head + textLen, head + textLen + photoLen);
        return true;
    }

    public String getName() {
        return fields[0];
    }

    public String getSex() {
        return fields[1];
    }

    public String getNation() {
        return fields[2];
    }

    public String getBirth() {
        return fields[3];
    }

    public String getAddress() {
        return fields[4];
    }

    public String getId() {
        return fields[5];
    }

    public String getDepart() {
        return fields[6];
    }

    public String getValidityTime() {
        return fields[7] + "-" + fields[8];
    }

    public int getPhotolength() {
        return photo.length;
    }

    public byte[] getPhoto() {
        return photo;
    }
}
