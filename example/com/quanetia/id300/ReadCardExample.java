package com.quanetia.id300;

import com.quanetia.id300.standin.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Reads the card laid on the stand-in reader, then the reader's firmware version. Run it with
 * mvn -B -q test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInReader.Socket.class)
public class ReadCardExample {

    @Test
    public void readCard() throws Exception {
        StandInReader device = StandInReader.reader;
        device.version = "V1.0.3";
        // The nine strings follow the order of StandInReader.card: name, sex code, nation code,
        // birth, address, id number, authority, valid from, valid to.
        device.card = new String[] {"张三", "1", "01", "19900101", "北京市东城区景山前街4号", "110101199001011234",
                "北京市公安局东城分局", "20200101", "20300101"};

        IDCardReader reader = new IDCardReader();
        reader.setDevice("00:11:22:33:44:55");
        System.out.println(reader.readCardEx());

        reader.openDevice();
        System.out.println("firmware: " + reader.getFirmwareVersion());
        reader.closeDevice();
    }
}
