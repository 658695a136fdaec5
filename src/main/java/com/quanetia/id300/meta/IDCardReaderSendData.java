/*
 * Builds the fixed 10-byte command frame from the cmd and para set beforehand, reusing the reply
 * parser's preamble and XOR; both bytes stay zero if never set.
 */
package com.quanetia.id300.meta;

/**
 * One command frame to the ID-card reader: AA AA AA 96 69, LEN (2 bytes, big-endian, counting
 * CMD, PARA and CHK), CMD, PARA, CHK. CHK is the XOR of LEN through PARA.
 */
public class IDCardReaderSendData {

    private byte cmd;
    private byte para;

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public void setPara(byte para) {
        this.para = para;
    }

    public int getPacketLen() {
        return 10;
    }

    /**
     * Fills the frame into buf; false when buf is too short.
     */
    public boolean packet(byte[] buf) {
        if (null == buf || buf.length < getPacketLen()) {
            return false;
        }
        System.arraycopy(IDCardReaderRetData.PREAMBLE, 0, buf, 0, 5);
        buf[5] = 0x00;
        buf[6] = 0x03;
        buf[7] = cmd;
        buf[8] = para;
        // For CMD 0x12 and PARA 0xFF the check byte is 0x00 ^ 0x03 ^ 0x12 ^ 0xFF = 0xEE.
        buf[9] = IDCardReaderRetData.xor(buf, 5, 9);
        return true;
    }
}
