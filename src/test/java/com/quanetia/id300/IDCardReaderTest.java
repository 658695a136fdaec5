package com.quanetia.id300;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.quanetia.id300.meta.IDCardInfo;
import com.quanetia.id300.standin.StandInReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInReader.Socket.class)
public class IDCardReaderTest {

    private static final String[] CARD = {"张三", "1", "01", "19900101", "北京市东城区景山前街4号", "110101199001011234",
            "北京市公安局东城分局", "20200101", "20300101"};

    private StandInReader device;
    private IDCardReader reader;

    @Before
    public void setUp() {
        // Assigning the static field matters: every shadowed socket talks to StandInReader.reader,
        // so a fresh one drops flags such as asleep or refuseConnect left by an earlier test.
        device = StandInReader.reader = new StandInReader();
        device.card = CARD;
        device.samId = new byte[] {1, 2, 3, 4, 5, 0, 0, 0, 6, 0, 0, 0, 7, 0, 0, 0};
        for (int i = 0; i < device.photo.length; i++) {
            device.photo[i] = (byte) (i * 7);
        }
        reader = new IDCardReader();
        reader.setDevice("00:11:22:33:44:55");
    }

    /**
     * Expects ret 0, the SAM id, the seven text fields in CARD order under their keys, the two
     * dates joined by a dash, and a photo that starts with the JPEG marker FF D8 and decodes 102
     * pixels wide.
     */
    private static void assertCard(String json) throws Exception {
        JSONObject result = new JSONObject(json);
        assertEquals(0, result.getInt("ret"));
        assertEquals("2143000567", result.getString("samid"));
        JSONObject data = result.getJSONObject("data");
        String[] keys = {"name", "sex", "nation", "born", "address", "licenseid", "issueat"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(CARD[i], data.getString(keys[i]));
        }
        assertEquals("20200101-20300101", data.getString("vailddate"));
        byte[] jpeg = Base64.decode(data.getString("photo"), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(102, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void openSendsWakeAndCloseEndsTheLink() throws Exception {
        // Closing a link that was never opened, and closing twice, must not throw; readCard on the
        // closed link then reports -5.
        reader.closeDevice();
        assertEquals(0, reader.openDevice());
        assertArrayEquals(reader.cmd_wake, device.lastFrame);
        reader.closeDevice();
        reader.closeDevice();
        assertEquals(-5, new JSONObject(reader.readCard()).getInt("ret"));
    }

    @Test
    public void commandsFailAfterSleepUntilWakeup() {
        reader.openDevice();
        reader.sleep();
        assertEquals("", reader.sdtSAMID());
        reader.wakeup();
        assertEquals("2143000567", reader.sdtSAMID());
    }

    @Test
    public void readCardOnOpenLink() throws Exception {
        reader.openDevice();
        assertCard(reader.readCard());
    }

    @Test
    public void readCardExOpensReadsAndCloses() throws Exception {
        assertCard(reader.readCardEx());
        assertEquals(-5, new JSONObject(reader.readCard()).getInt("ret"));
    }

    @Test
    public void samIdFrameAndFormat() {
        reader.openDevice();
        assertEquals("2143000567", reader.sdtSAMID());
        byte[] frame = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x12, (byte) 0xFF,
                (byte) 0xEE};
        assertArrayEquals(frame, device.lastFrame);
    }

    @Test
    public void cardStepsReadTextWithoutFingerprintLayout() {
        reader.openDevice();
        assertTrue(reader.sdtFindCard());
        assertTrue(reader.sdtSelectCard());
        IDCardInfo info = new IDCardInfo();
        assertTrue(reader.sdtReadCard(0, info));
        assertEquals(0x01, device.lastFrame[8]);
        assertEquals("北京市东城区景山前街4号", info.getAddress());
        assertEquals(1024, info.getPhotolength());
        assertFalse(reader.sdtReadCard(2, info));
    }

    @Test
    public void firmwareVersionSkipsLeadingByte() {
        device.version = "V1.0.3";
        reader.openDevice();
        assertEquals("V1.0.3", reader.getFirmwareVersion());
        device.version = "";
        assertEquals("", reader.getFirmwareVersion());
    }

    @Test
    public void helpers() {
        assertEquals("0AF3", IDCardReader.bytesToHexString(new byte[] {0x0A, (byte) 0xF3}));
        assertEquals("", IDCardReader.bytesToHexString(null));
        assertEquals("", IDCardReader.bitmapToBase64(null));
    }

    @Test
    public void openErrors() throws Exception {
        reader.setDevice("");
        assertEquals(-3, reader.openDevice());
        assertEquals(-3, new JSONObject(reader.readCardEx()).getInt("ret"));

        device.refuseConnect = true;
        reader.setDevice("00:11:22:33:44:55");
        // refuseConnect makes the shadowed connect throw, which openDevice reports as -5.
        assertEquals(-5, reader.openDevice());
        reader.closeDevice();

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(-1, reader.openDevice());
    }

    @Test
    public void noCardGivesReadErrorWithSamId() throws Exception {
        device.card = null;
        reader.openDevice();
        assertFalse(reader.sdtFindCard());
        assertFalse(reader.sdtSelectCard());
        JSONObject result = new JSONObject(reader.readCard());
        assertEquals(-7, result.getInt("ret"));
        assertEquals("2143000567", result.getString("samid"));
    }

    @Test
    public void repliesWithWrongChecksumAreRefused() {
        device.version = "V1.0.3";
        // badChecksum flips the low bit of every reply's check byte, so both reply parsers reject
        // the frames and the calls return empty strings.
        device.badChecksum = true;
        reader.openDevice();
        assertEquals("", reader.sdtSAMID());
        assertEquals("", reader.getFirmwareVersion());
    }
}
