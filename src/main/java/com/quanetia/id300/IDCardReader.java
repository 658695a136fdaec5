/*
 * Reads identity cards through a card reader reached over a Bluetooth RFCOMM serial link and
 * returns the card fields and photo as a JSON string. setDevice stores the reader's MAC,
 * openDevice connects and opens the socket streams before sending a wake frame, and closeDevice
 * releases them. readCard expects an already open connection, while readCardEx opens and closes
 * around a single read. Each reader command is built in an sdt method or getFirmwareVersion, then
 * controlDevice writes the packet, polls the input stream until the reply header's length is met
 * or the timeout passes, and unpacks the reply. deviceLock serializes opening, closing and each
 * request–reply exchange over the shared streams.
 */
package com.quanetia.id300;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.util.Base64;

import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.id300.meta.IDCardInfo;
import com.quanetia.id300.meta.IDCardReaderRetData;
import com.quanetia.id300.meta.IDCardReaderSendData;
import com.quanetia.id300.meta.MFCardRetData;
import com.quanetia.id300.meta.MFCardSendData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Formatter;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IDCardReader {


    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket mBluetoothSocket;
    public final static UUID myuuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); /* serial port
     service id */
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private String mac = null;
    /**
     * Shared by openDevice, closeDevice and both controlDevice overloads, so one exchange's bytes
     * cannot interleave with another's or with a connect or close. wakeup and sleep write without
     * taking it.
     */
    protected Object deviceLock = new Object();
    /**
     * cmd_sleep and cmd_wake are complete frames written raw by sleep and wakeup; they skip the
     * packet builders and no reply is read for them.
     */
    byte[] cmd_sleep = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x02,
            (byte) 0x00, (byte) 0x02};
    byte[] cmd_wake = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x02,
            (byte) 0x01, (byte) 0x03};

    /**
     * Zero means success and every failure is negative; readCard and readCardEx report these
     * values in the "ret" field of their JSON.
     */
    public static int ERROR_SUCC = 0;
    public static int ERROR_GET_ADAPTER_FAIL = -1;
    public static int ERROR_ENABLE_BLUETOOTH = -2;
    public static int ERROR_NULL_MAC = -3;
    public static int ERROR_GET_DEVICE_FAIL = -4;
    public static int ERROR_CONNECT_FAIL = -5;
    public static int ERROR_NOT_SUPPORT = -6;
    public static int ERROR_READ = -7;


    /**
     * Only stores the address; it is used at the next openDevice.
     */
    public void setDevice(String mac) {
        this.mac = mac;
    }

    /**
     * open card device
     */
    public int openDevice() {
        synchronized (deviceLock) {

            // An address that is null or empty is rejected before the adapter is touched.
            if (null == mac || mac.isEmpty()) {
                System.out.println("null mac");
                return ERROR_NULL_MAC;
            }

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (null == mBluetoothAdapter) {
                System.out.println("null adapter");
                return ERROR_GET_ADAPTER_FAIL;
            }

            // If Bluetooth is off, enable() asks for it to be turned on, and the one-second pause
            // gives the adapter time to come up before the device lookup and connect. An
            // interruption only cuts the wait short.
            if (!mBluetoothAdapter.isEnabled()) {
                if (!mBluetoothAdapter.enable()) {
                    System.out.println("bluetooth is disable");
                    return ERROR_ENABLE_BLUETOOTH;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);

            if (null == device) {
                System.out.println("null device");
                return ERROR_GET_DEVICE_FAIL;
            }

            try {
                // The streams are fetched only after connect succeeds. wakeup then writes through
                // the new output stream, and sendBuffer swallows its write errors, so a failed
                // wake frame still lets this method return ERROR_SUCC.
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(myuuid);
                mBluetoothSocket.connect();
                mInputStream = mBluetoothSocket.getInputStream();
                mOutputStream = mBluetoothSocket.getOutputStream();
                wakeup();

            } catch (IOException e) {
                e.printStackTrace();
                // On failure the socket is closed and dropped and the streams are left as they were.
                if (mBluetoothSocket != null) {
                    try {
                        mBluetoothSocket.close();
                    } catch (IOException ignored) {
                    }
                }
                mBluetoothSocket = null;
                System.out.println("createRfcommSocketToServiceRecord or connect exception, msg=" + e.getMessage());
                return ERROR_CONNECT_FAIL;
            }
            return ERROR_SUCC;
        }
    }

    /**
     * close device
     */
    public void closeDevice() {
        synchronized (deviceLock) {
            try {
                // Output, input and socket are closed in that order, each only if it exists, so
                // closing a device that is not open does nothing. Nulling the streams makes
                // readCard return ERROR_CONNECT_FAIL until the device is opened again.
                if (mOutputStream != null) mOutputStream.close();
                if (mInputStream != null) mInputStream.close();
                if (mBluetoothSocket != null) mBluetoothSocket.close();
                mOutputStream = null;
                mInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * awake card device
     */
    public void wakeup() {
        // Writes the frame and returns without reading a reply; sendBuffer's result is dropped.
        sendBuffer(cmd_wake);
    }

    /**
     * sleep card device
     */
    public void sleep() {
        sendBuffer(cmd_sleep);
    }

    /**
     * read card info , need maintain open and close device
     *
     * @return json string
     */
    public String readCard() throws JSONException {

        // Works only on a connection already opened with openDevice, and the caller closes it
        // afterwards.
        int ret = 0;
        JSONObject result = new JSONObject();
        JSONObject info = new JSONObject();
        String samid = "";

        IDCardInfo idCardInfo = new IDCardInfo();

        if (null != mInputStream && null != mOutputStream) {
            // The SAM id, find and select requests are sent in this order before the read. The
            // find and select results are not used, so success or ERROR_READ depends only on
            // sdtReadCard.
            samid = sdtSAMID();
            sdtFindCard();
            sdtSelectCard();
            // Action 1 requests base info with the photo, so idCardInfo is filled by unPacketExt.
            if (sdtReadCard(1, idCardInfo)) {
                info.put("name", idCardInfo.getName());
                info.put("sex", idCardInfo.getSex());
                info.put("nation", idCardInfo.getNation());
                info.put("born", idCardInfo.getBirth());
                info.put("address", idCardInfo.getAddress());
                info.put("licenseid", idCardInfo.getId());
                info.put("issueat", idCardInfo.getDepart());
                info.put("vailddate", idCardInfo.getValidityTime());

                // The photo is kept only when the card has photo bytes, wlt2Bmp returns 1 into a
                // buffer of WLTService.imgLength and Bgr2Bitmap gives a bitmap. Any other outcome
                // stores an empty "photo" string, and ret still becomes ERROR_SUCC.
                byte[] bgrBuf = new byte[WLTService.imgLength];
                Bitmap bitmap = null;

                if (idCardInfo.getPhotolength() > 0 && 1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), bgrBuf) && null != (bitmap = IDPhotoHelper.Bgr2Bitmap(bgrBuf))) {
                    info.put("photo", bitmapToBase64(bitmap));
                } else {
                    info.put("photo", "");
                }
                ret = ERROR_SUCC;

            } else {
                ret = ERROR_READ;
            }


        } else {
            ret = ERROR_CONNECT_FAIL;
        }
        // All three keys are written on every path. On failure "data" is an empty object and
        // "samid" may be empty.
        result.put("ret", ret);
        result.put("samid", samid);
        result.put("data", info);


        return result.toString();
    }

    /**
     * read card info
     *
     * @return json data string;
     */
    public String readCardEx() throws JSONException {

        // ret takes openDevice's code, so an open failure such as ERROR_NULL_MAC is reported as
        // is, and closeDevice is not called because openDevice cleaned up the socket itself.
        int ret = -1;
        JSONObject result = new JSONObject();
        JSONObject info = new JSONObject();
        String samid = "";

        IDCardInfo idCardInfo = new IDCardInfo();

        ret = openDevice();
        if (ERROR_SUCC == ret) {
            samid = sdtSAMID();
            sdtFindCard();
            sdtSelectCard();
            if (sdtReadCard(1, idCardInfo)) {
                info.put("name", idCardInfo.getName());
                info.put("sex", idCardInfo.getSex());
                info.put("nation", idCardInfo.getNation());
                info.put("born", idCardInfo.getBirth());
                info.put("address", idCardInfo.getAddress());
                info.put("licenseid", idCardInfo.getId());
                info.put("issueat", idCardInfo.getDepart());
                info.put("vailddate", idCardInfo.getValidityTime());

                byte[] bgrBuf = new byte[WLTService.imgLength];
                Bitmap bitmap = null;

                if (idCardInfo.getPhotolength() > 0 && 1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), bgrBuf) && null != (bitmap = IDPhotoHelper.Bgr2Bitmap(bgrBuf))) {
                    info.put("photo", bitmapToBase64(bitmap));
                } else {
                    info.put("photo", "");
                }
                ret = ERROR_SUCC;

            } else {
                ret = ERROR_READ;
            }


            // Reached only after a successful open, whether or not the read succeeded, so the
            // connection is released on both outcomes.
            closeDevice();
        }

        result.put("ret", ret);
        result.put("samid", samid);
        result.put("data", info);


        return result.toString();
    }

    private static final char[] HexCode = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f'};

    /**
     * Emits two digits per byte, high nibble first. For byte -86 the int 0xFFFFFFAA shifted by >>>
     * 4 and masked with 0x0F gives 0xA, and the low nibble is also 0xA, so "aa" becomes "AA". Null
     * and empty input both give "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (null == bytes) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            stringBuilder.append(HexCode[(bytes[i] >>> 4) & 0x0F]);
            stringBuilder.append(HexCode[bytes[i] & 0x0F]);
        }
        return stringBuilder.toString().toUpperCase();
    }


    /**
     * Returns false when there is no output stream or the write throws. The 50 ms pause after each
     * write comes before any caller starts reading the reply, and an interrupt only shortens it.
     */
    private boolean sendBuffer(byte[] buffer) {
        boolean result = true;

        try {
            if (mOutputStream != null) {
                mOutputStream.write(buffer);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                result = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Reads only when available() reports bytes, so it returns 0 at once instead of blocking. This
     * makes controlDevice's loop a poll bounded by its timeout. An IOException also yields 0 and
     * is treated as no data.
     */
    private int readBuffer(byte[] buffer) {
        int size = 0;
        try {
            if (null == mInputStream) {
                return 0;
            }
            if (mInputStream.available() > 0) {
                size = mInputStream.read(buffer);

            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            size = 0;
        }
        return size;
    }


    /**
     * control card read device
     */
    private boolean controlDevice(IDCardReaderSendData idCardReaderSendData, IDCardReaderRetData idCardReaderRetData, int timeout) {
        synchronized (deviceLock) {
            int length = idCardReaderSendData.getPacketLen();
            byte[] inbuf = new byte[length];
            byte[] outbuf = new byte[4096];

            // packet fills inbuf, which is sized by getPacketLen; if building fails, nothing is
            // sent.
            if (!idCardReaderSendData.packet(inbuf)) {
                return false;
            }

            if (sendBuffer(inbuf)) {
                long tickStart = System.currentTimeMillis();
                // totalsize starts at the 11-byte header. Once that many bytes have arrived,
                // preGetDataLen reads the full reply length from outbuf and replaces totalsize.
                // For example, a header announcing 1295 bytes keeps the loop polling until
                // readSize reaches 1295 or timeout ms pass.
                int totalsize = 11, readSize = 0, realLen = 0;
                while ((System.currentTimeMillis() - tickStart) < timeout) {
                    int size;
                    byte[] tempBuffer = new byte[4096];
                    if ((size = readBuffer(tempBuffer)) > 0) {
                        // A chunk that would not fit in the space left in outbuf ends the exchange
                        // with false instead of being copied.
                        if (size > outbuf.length - readSize) {
                            return false;
                        }
                        System.arraycopy(tempBuffer, 0, outbuf, readSize, size);
                        readSize += size;
                    }

                    // realLen == 0 makes the header parse run only once per exchange.
                    if (realLen == 0 && readSize >= totalsize) {
                        realLen = idCardReaderRetData.preGetDataLen(outbuf);
                        totalsize = realLen;
                    }
                    if (readSize >= totalsize) {
                        break;
                    }
                }
                // Success needs every announced byte plus an accepted unPacket; after a timeout
                // with a partial reply, false is returned.
                if (readSize < totalsize || !idCardReaderRetData.unPacket(outbuf)) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Same request–reply loop for the other packet format, used by getFirmwareVersion. Its header
     * is 6 bytes, and PreGetLen and UnPacket take the place of preGetDataLen and unPacket.
     */
    private boolean controlDevice(MFCardSendData mfCardSendData,
                                  MFCardRetData mfCardRetData, int timeout) {
        synchronized (deviceLock) {
            int length = mfCardSendData.getPacketLen();
            byte[] inbuf = new byte[length];
            byte[] outbuf = new byte[4096];
            if (!mfCardSendData.Packet(inbuf)) {
                return false;
            }
            if (sendBuffer(inbuf)) {
                long tickStart = System.currentTimeMillis();
                int totalsize = 6, readSize = 0;
                int realLen = 0;
                while (System.currentTimeMillis() - tickStart < timeout) {
                    int size;
                    byte[] tempBuffer = new byte[4096];
                    if ((size = readBuffer(tempBuffer)) > 0) {
                        if (size > outbuf.length - readSize) {
                            return false;
                        }
                        System.arraycopy(tempBuffer, 0, outbuf, readSize, size);
                        readSize += size;
                    }
                    if (realLen == 0 && readSize >= totalsize) {
                        realLen = mfCardRetData.PreGetLen(outbuf);
                        totalsize = realLen;
                    }
                    if (readSize >= totalsize)
                        break;
                }
                if (readSize < totalsize || !mfCardRetData.UnPacket(outbuf)) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }
    }



    /**
     * get card SAM id
     * @return card SAM id
     */
    public String sdtSAMID() {
        IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
        IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

        idCardReaderSendData.setCmd((byte) 0x12);
        idCardReaderSendData.setPara((byte) 0xff);
        boolean ret = controlDevice(idCardReaderSendData, idCardReaderRetData, 2000);
        // Accepted only when the exchange succeeds and sw3 is 0x90; otherwise, or when fewer than
        // 16 data bytes come back, the result is "".
        if (ret && idCardReaderRetData.getSw3() == (byte) 0x90) {

            int length = idCardReaderRetData.getDataLen();
            if (length < 16) {
                return "";
            }
            byte[] bufSamid = new byte[length];
            idCardReaderRetData.getData(bufSamid);
            Formatter fmt = new Formatter();
            // Bytes 4–7, 8–11 and 12–15 are each joined little-endian into a 32-bit int, and each
            // byte is masked after shifting so sign extension cannot spill into higher bytes. For
            // example, bytes 4..7 of 0x01, 0x02, 0x00, 0x00 give 0x0201 = 513.
            int date = (bufSamid[4] & 0x000000FF)
                    | ((bufSamid[5] << 8) & 0x0000FF00)
                    | ((bufSamid[6] << 16) & 0x00FF0000)
                    | ((bufSamid[7] << 24) & 0xFF000000);
            int unknow1 = (bufSamid[8] & 0x000000FF)
                    | ((bufSamid[9] << 8) & 0x0000FF00)
                    | ((bufSamid[10] << 16) & 0x00FF0000)
                    | ((bufSamid[11] << 24) & 0xFF000000);
            int unknow2 = (bufSamid[12] & 0x000000FF)
                    | ((bufSamid[13] << 8) & 0x0000FF00)
                    | ((bufSamid[14] << 16) & 0x00FF0000)
                    | ((bufSamid[15] << 24) & 0xFF000000);

            // Bytes 1, 0, 3 and 2 are printed in that order as signed decimals, then a literal
            // "000", then the three ints in signed decimal. For example, bytes 0..3 of 5, 1, 2, 0
            // and a date of 513 give "1502000513" followed by the other two numbers.
            fmt.format("%d%d%d%d000%d%d%d", bufSamid[1], bufSamid[0], bufSamid[3], bufSamid[2], date, unknow1, unknow2);
            return fmt.toString();

        }
        return "";
    }

    /**
     * find card
     *
     * @return if true found card
     */
    public boolean sdtFindCard() {
        boolean ret = false;
        IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
        IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

        idCardReaderSendData.setCmd((byte) 0x20);
        idCardReaderSendData.setPara((byte) 0x01);

        ret = controlDevice(idCardReaderSendData, idCardReaderRetData, 2000);

        // Unlike the other commands, success here is status 0x9F; any other status or a failed
        // exchange returns false.
        if (ret && idCardReaderRetData.getSw3() == (byte) 0x9F) {
            return true;
        }

        return false;

    }

    /**
     * select card
     *
     * @return if true card selected
     */
    public boolean sdtSelectCard() {
        boolean ret = false;
        IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
        IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

        idCardReaderSendData.setCmd((byte) 0x20);
        idCardReaderSendData.setPara((byte) 0x02);
        ret = controlDevice(idCardReaderSendData, idCardReaderRetData, 2000);

        // True only for a completed exchange with status 0x90.
        if (ret && idCardReaderRetData.getSw3() == (byte) 0x90) {
            return true;
        }

        return false;

    }

    /**
     * @param action 0 read base info,1 read base info and photo information
     */
    public boolean sdtReadCard(int action, IDCardInfo idCardInfo) {
        boolean ret = false;
        IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
        IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

        idCardReaderSendData.setCmd((byte) 0x30);
        // Action 0 sends para 0x01 and is parsed with unPacket, and action 1 sends para 0x10 and
        // is parsed with unPacketExt. Any other action returns false without sending anything.
        if (action == 0) {
            idCardReaderSendData.setPara((byte) 0x01);
        } else if (action == 1) {
            idCardReaderSendData.setPara((byte) 0x10);
        } else {
            return false;
        }

        ret = controlDevice(idCardReaderSendData, idCardReaderRetData, 2000);

        if (ret && idCardReaderRetData.getSw3() == (byte) 0x90) {

            // The data buffer is sized from the reply's own length, and the whole buffer is passed
            // to the parser chosen by action.
            int length = idCardReaderRetData.getDataLen();
            byte[] cardInfo = new byte[length];
            idCardReaderRetData.getData(cardInfo);
            if (action == 0) {
                idCardInfo.unPacket(cardInfo, length);
            } else if (action == 1) {
                idCardInfo.unPacketExt(cardInfo, length);
            }
            return true;
        }
        return false;
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 and Base64 with NO_WRAP, so the text has no line
     * breaks and fits inside a JSON string. A null bitmap or an I/O error gives "".
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = "";
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // bytes after the close above and again in finally.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * 读取机器固件版本号
     *
     * @return 返回机器的固件版本号
     */
    public String getFirmwareVersion() {
        // Uses the other packet format with station id 0 and command 0x86, waiting up to 2000 ms.
        MFCardSendData mfCardSendData = new MFCardSendData();
        MFCardRetData mfCardRetData = new MFCardRetData();
        byte[] buf = null;
        mfCardSendData.setStationid((byte) 0x0);
        mfCardSendData.setCmd((byte) 0x86);

        boolean ret = controlDevice(mfCardSendData, mfCardRetData, 2000);
        // Status 0 means success. The first data byte is dropped and the rest is decoded with the
        // platform default charset; a reply with one data byte or none returns "".
        if (ret && mfCardRetData.getStatus() == 0) {
            if (null != (buf = mfCardRetData.getData()) && buf.length > 1) {
                byte[] bufStr = new byte[buf.length - 1];
                System.arraycopy(buf, 1, bufStr, 0, buf.length - 1);
                return new String(bufStr);
            }
        }
        return "";
    }


}
