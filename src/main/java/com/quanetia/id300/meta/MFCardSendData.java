/*
 * Builds the 6-byte command frame of the reader's own protocol from a station id and command set
 * beforehand, using the reply parser's XOR for BCC.
 */
package com.quanetia.id300.meta;

/**
 * One command frame to the reader itself: 02, station id, LEN (1 byte, counting CMD), CMD, BCC,
 * 03. BCC is the XOR of the station id through CMD.
 */
public class MFCardSendData {

    private byte stationid;
    private byte cmd;

    public void setStationid(byte stationid) {
        this.stationid = stationid;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public int getPacketLen() {
        return 6;
    }

    /**
     * Fills the frame into buf; false when buf is too short.
     */
    public boolean Packet(byte[] buf) {
        if (null == buf || buf.length < getPacketLen()) {
            return false;
        }
        buf[0] = 0x02;
        buf[1] = stationid;
        buf[2] = 0x01;
        buf[3] = cmd;
        // BCC covers station id, LEN and CMD; station 0 with CMD 0x86 gives 0x01 ^ 0x86 = 0x87.
        buf[4] = IDCardReaderRetData.xor(buf, 1, 4);
        buf[5] = 0x03;
        return true;
    }
}
