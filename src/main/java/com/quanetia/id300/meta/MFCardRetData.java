/*
 * Parses one reply frame of the reader's own protocol into its status and data. Status stays -1
 * and data null until UnPacket succeeds, and a failed parse leaves earlier values in place.
 * PreGetLen gives the frame size from the third byte.
 */
package com.quanetia.id300.meta;

import java.util.Arrays;

/**
 * One reply frame from the reader itself: 02, station id, LEN (counting STATUS and data), STATUS,
 * data, BCC, 03. BCC is the XOR of the station id through the last data byte.
 */
public class MFCardRetData {

    private int status = -1;
    private byte[] data;

    /**
     * The whole reply's length, LEN + 5, read from the header.
     */
    public int PreGetLen(byte[] buf) {
        return (buf[2] & 0xFF) + 5;
    }

    /**
     * False on a wrong start or end byte, a length that does not fit buf or a wrong BCC.
     */
    public boolean UnPacket(byte[] buf) {
        if (null == buf || buf.length < 6 || buf[0] != 0x02) {
            return false;
        }
        // bcc indexes BCC: LEN 2 (STATUS and one data byte) gives a 7-byte frame with BCC at 5 and
        // 03 at 6.
        int bcc = PreGetLen(buf) - 2;
        if (bcc < 4 || bcc + 1 >= buf.length || buf[bcc + 1] != 0x03
                || buf[bcc] != IDCardReaderRetData.xor(buf, 1, bcc)) {
            return false;
        }
        status = buf[3] & 0xFF;
        data = Arrays.copyOfRange(buf, 4, bcc);
        return true;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }
}
