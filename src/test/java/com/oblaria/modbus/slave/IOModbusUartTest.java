/*
 * Runs an IOModbusUart slave with unit id 1 on one end of a PtyPair and plays a Modbus RTU master
 * on the other. It checks that a read of one input register returns the set-temperature value held
 * at that register.
 */
package com.oblaria.modbus.slave;

import static org.junit.Assert.assertArrayEquals;

import com.oblaria.device.IOAddress;
import com.oblaria.device.IOAddressType;
import com.oblaria.device.IOCommandType;
import com.oblaria.modbus.base.IOCRC16;
import com.prirotix.io.IOSerialStream;
import com.prirotix.io.PtyPair;
import com.valnenor.gateway.IOSetTempValue;

import com.utils.AndroidMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IOModbusUartTest {

    @Rule
    public AndroidMain.RunningClock clock = new AndroidMain.RunningClock();

    @Test
    public void answersAReadOfInputRegistersOverASerialLine() throws Exception {
        try (PtyPair line = new PtyPair()) {
            IOModbusUart slave = new IOModbusUart(1, line.a, 9600);
            IOSetTempValue setTemp = new IOSetTempValue(null, "5", 23.0, IOCommandType.READWRITE);
            // Register 163 of unit 1 holds the value 23.0, which the reply below carries as the
            // integer 23.
            setTemp.getAddressList().add(new IOAddress("1", "163", IOAddressType.MODBUS_ADDR, IOCommandType.READONLY));
            slave.open();
            slave.write(setTemp);

            IOSerialStream master = new IOSerialStream(line.b, 9600, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One, true);
            master.open();
            // another slave's request on the shared line gets no answer from this one
            master.write(withCrc(7, 4, 0, 163, 0, 1), 0, 8);
            Thread.sleep(500);
            master.write(withCrc(1, 4, 0, 163, 0, 1), 0, 8);
            byte[] reply = new byte[7];
            int read = 0;
            // Reads until all 7 reply bytes are in or 20 reads have passed.
            for (int i = 0; i < 20 && read < reply.length; i++) {
                read += Math.max(0, master.read(reply, read, reply.length - read));
            }
            master.close();
            slave.close();
            // The reply is unit 1, function 4, a byte count of 2 and the register 0x0017, then its
            // CRC.
            assertArrayEquals(withCrc(1, 4, 2, 0, 23), reply);
        }
    }

    /**
     * Appends the Modbus CRC-16 to the given bytes, low byte first as RTU frames carry it; each
     * int is cut to its low 8 bits.
     */
    static byte[] withCrc(int... bytes) {
        List<Byte> frame = new ArrayList<>();
        for (int b : bytes) {
            frame.add((byte) b);
        }
        int crc = IOCRC16.CalcCRC16(frame, 0, frame.size());
        frame.add((byte) crc);
        frame.add((byte) (crc >> 8));
        byte[] result = new byte[frame.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = frame.get(i);
        }
        return result;
    }
}
