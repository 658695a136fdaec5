/*
 * Checks one reply frame and keeps its SW3 status byte and data for the getters. PREAMBLE and xor
 * are shared with the command builders and the other reply parser. preGetDataLen gives the full
 * frame size from the first seven bytes before unPacket sees the whole frame.
 */
package com.quanetia.id300.meta;

import java.util.Arrays;

/**
 * One reply frame from the ID-card reader: AA AA AA 96 69, LEN (2 bytes, big-endian, counting
 * SW1 SW2 SW3, data and CHK), SW1, SW2, SW3, data, CHK. CHK is the XOR of LEN through the last
 * data byte.
 */
public class IDCardReaderRetData {

    static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69};

    private byte sw3;
    private byte[] data = new byte[0];

    static byte xor(byte[] buf, int from, int to) {
        byte chk = 0;
        for (int i = from; i < to; i++) {
            chk ^= buf[i];
        }
        return chk;
    }

    /**
     * The whole reply's length, 7 + LEN, read from the header.
     */
    public int preGetDataLen(byte[] buf) {
        return 7 + (((buf[5] & 0xFF) << 8) | (buf[6] & 0xFF));
    }

    /**
     * False on a wrong preamble, a length that does not fit buf or a wrong checksum.
     */
    public boolean unPacket(byte[] buf) {
        if (null == buf || buf.length < 11 || !Arrays.equals(PREAMBLE, Arrays.copyOf(buf, 5))) {
            return false;
        }
        // end indexes CHK. LEN 0x0004 gives 7 + 4 - 1 = 10, the smallest frame, holding only SW1
        // to SW3 and CHK, so the data copied below is empty.
        int end = preGetDataLen(buf) - 1;
        if (end < 10 || end >= buf.length || buf[end] != xor(buf, 5, end)) {
            return false;
        }
        sw3 = buf[9];
        data = Arrays.copyOfRange(buf, 10, end);
        return true;
    }

    public byte getSw3() {
        return sw3;
    }

    public int getDataLen() {
        return data.length;
    }

    /**
     * Copies the data part into buf, as much as fits.
     */
    public void getData(byte[] buf) {
        System.arraycopy(data, 0, buf, 0, Math.min(buf.length, data.length));
    }
}
