/*
 * Stand-in for the Bluetooth ID-card reader, a device these machines lack. It is not the device:
 * it holds a SAM id, a firmware version and the card laid on it (or none), parses each frame
 * written to it and answers from those, as ../shared/jobs.md gives the wire. Socket is a
 * Robolectric shadow of BluetoothSocket whose streams lead to the reader in `reader`; register it
 * with @Config(shadows = StandInReader.Socket.class).
 */
package com.quanetia.id300.standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInReader {

    /** The reader that every socket talks to. */
    public static StandInReader reader = new StandInReader();

    /** Byte widths of the card's text fields, the last one reserved. */
    private static final int[] WIDTHS = {30, 2, 4, 16, 70, 36, 30, 16, 16, 36};

    public byte[] samId = new byte[16];
    public String version = "";
    /** Name, sex code, nation code, birth, address, id number, authority, valid from, valid to. */
    public String[] card;
    public byte[] photo = new byte[1024];
    public boolean asleep, refuseConnect, badChecksum;
    /** The last frame written to the reader. */
    public byte[] lastFrame;

    private byte[] pending = new byte[0];
    private int pos;

    public final InputStream in = new InputStream() {
        @Override
        public int available() {
            return pending.length - pos;
        }

        @Override
        public int read() {
            // Returns -1 at once when no reply is pending, whereas a Bluetooth socket's stream
            // blocks until data arrives, so a caller reading further sees end of stream instead of
            // waiting.
            return pos < pending.length ? pending[pos++] & 0xFF : -1;
        }
    };

    public final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            byte[] reply = answer(Arrays.copyOfRange(b, off, off + len));
            if (null != reply) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                all.write(pending, pos, pending.length - pos);
                all.write(reply, 0, reply.length);
                pending = all.toByteArray();
                pos = 0;
            }
        }
    };

    private byte[] answer(byte[] f) {
        lastFrame = f;
        if (f.length == 9 && f[0] == (byte) 0xAA && f[6] == 2 && f[8] == xor(f, 5, 8)) {
            asleep = f[7] == 0;
            return null;
        }
        if (asleep) {
            return null;
        }
        if (f.length == 6 && f[0] == 0x02 && f[4] == xor(f, 1, 4) && f[3] == (byte) 0x86) {
            byte[] text = version.getBytes(StandardCharsets.UTF_8);
            byte[] r = new byte[text.length + 7];
            r[0] = 0x02;
            r[1] = f[1];
            r[2] = (byte) (text.length + 2);
            System.arraycopy(text, 0, r, 5, text.length);
            r[r.length - 2] = (byte) (xor(r, 1, r.length - 2) ^ (badChecksum ? 1 : 0));
            r[r.length - 1] = 0x03;
            return r;
        }
        if (f.length != 10 || f[0] != (byte) 0xAA || f[9] != xor(f, 5, 9)) {
            return null;
        }
        switch ((f[7] & 0xFF) << 8 | (f[8] & 0xFF)) {
            case 0x12FF:
                return idReply(0x90, samId);
            case 0x2001:
                return null == card ? idReply(0x80, new byte[0]) : idReply(0x9F, new byte[4]);
            case 0x2002:
                return null == card ? idReply(0x81, new byte[0]) : idReply(0x90, new byte[8]);
            case 0x3001:
            case 0x3010:
                if (null == card) {
                    return idReply(0x41, new byte[0]);
                }
                int head = f[8] == 0x01 ? 4 : 6;
                byte[] data = new byte[head + 256 + photo.length];
                data[0] = (byte) 1;
                data[2] = (byte) (photo.length >> 8);
                data[3] = (byte) photo.length;
                for (int i = 0, at = head; i < WIDTHS.length; at += WIDTHS[i++]) {
                    StringBuilder s = new StringBuilder(i < card.length ? card[i] : "");
                    while (s.length() < WIDTHS[i] / 2) {
                        s.append(' ');
                    }
                    byte[] b = s.toString().getBytes(StandardCharsets.UTF_16LE);
                    System.arraycopy(b, 0, data, at, WIDTHS[i]);
                }
                System.arraycopy(photo, 0, data, head + 256, photo.length);
                return idReply(0x90, data);
            default:
                return null;
        }
    }

    private byte[] idReply(int sw3, byte[] data) {
        byte[] r = new byte[data.length + 11];
        r[0] = r[1] = r[2] = (byte) 0xAA;
        r[3] = (byte) 0x96;
        r[4] = 0x69;
        r[5] = (byte) ((data.length + 4) >> 8);
        r[6] = (byte) (data.length + 4);
        r[9] = (byte) sw3;
        System.arraycopy(data, 0, r, 10, data.length);
        r[r.length - 1] = (byte) (xor(r, 5, r.length - 1) ^ (badChecksum ? 1 : 0));
        return r;
    }

    private static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }

    /**
     * The socket's side: its streams are the reader's, and it refuses to connect on request.
     * Robolectric hands out one socket for every device, so a closed one connects again.
     */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {

        @Implementation
        @Override
        protected InputStream getInputStream() {
            // Every socket gets the one shared reader's stream, whatever device it was created
            // for, whereas a real BluetoothSocket's stream belongs to its own connection.
            return reader.in;
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return reader.out;
        }

        @Implementation
        @Override
        protected void connect() throws IOException {
            // Succeeds at once with no link unless refuseConnect is set, whereas
            // BluetoothSocket.connect blocks until the remote device accepts and throws
            // IOException when it cannot.
            if (reader.refuseConnect) {
                throw new IOException("connection refused");
            }
        }
    }
}
