/*
 * Round-trips each KNX data type through IOKnxTelegram. A telegram is set, turned into bytes,
 * parsed into a fresh telegram by decode, and its value, command and addresses are compared.
 * decode also asserts that the parsed telegram is valid.
 */
package com.oblaria.knx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IOKnxTelegramTest {

    static final IOKnxGroupAddress SOURCE = new IOKnxGroupAddress(1, 1, 1);
    static final IOKnxGroupAddress GROUP = IOKnxGroupAddress.parse("1/2/3");

    @Test
    public void encodesAndDecodesEachDataTypeTheDriversUse() throws Exception {
        IOKnxTelegram bit = new IOKnxTelegram();
        bit.set(IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, SOURCE, GROUP, true);
        // The whole 1-bit write frame, 9 bytes long, is pinned byte for byte.
        assertArrayEquals(new byte[]{(byte) 0x9c, 0x11, 0x01, 0x0a, 0x03, (byte) 0xe1, 0x00, (byte) 0x81, 0x1a}, bit.toByteArray());
        assertEquals(1, decode(bit).get());
        assertEquals(IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, decode(bit).getCommand());
        assertEquals("1/1/1", decode(bit).getSourceAddressStr());
        assertEquals("1/2/3", decode(bit).getDestinationAddressStr());

        IOKnxTelegram fourBit = new IOKnxTelegram();
        fourBit.set4Bit(IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, SOURCE, GROUP, (byte) 9);
        assertEquals(9, decode(fourBit).get());

        IOKnxTelegram oneByte = new IOKnxTelegram();
        oneByte.set(IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_RESPONSE, SOURCE, GROUP, (byte) 200);
        // 200 comes back unsigned even though it was passed as a signed byte.
        assertEquals(200, decode(oneByte).get());
        assertEquals(IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_RESPONSE, decode(oneByte).getCommand());

        IOKnxTelegram twoByteFloat = new IOKnxTelegram();
        twoByteFloat.set(IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, SOURCE, GROUP, 21.5);
        // Bytes 8 and 9 hold the KNX two-byte float. 21.5 is 2150 hundredths, beyond the 11-bit
        // mantissa's 2047, so the exponent becomes 1 and the mantissa 1075 (0x433). With the
        // exponent in bits 11 to 14, that gives 0x0C33.
        assertEquals(0x0C, twoByteFloat.toByteArray()[8]);
        assertEquals(0x33, twoByteFloat.toByteArray()[9]);
        assertEquals(21.5, (Double) decode(twoByteFloat).get(), 0.001);
        // The same telegram is set again with a negative value, which overwrites the earlier one.
        twoByteFloat.set(IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, SOURCE, GROUP, -1.0);
        assertEquals(-1.0, (Double) decode(twoByteFloat).get(), 0.001);

        IOKnxTelegram read = new IOKnxTelegram();
        read.set(IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ, SOURCE, GROUP, (byte) 200);
        // A read carries no value, so the byte passed is dropped and the size is 9, the same as
        // the 1-bit telegram's.
        assertEquals(9, read.size());
        assertEquals(IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ, decode(read).getCommand());
    }

    static IOKnxTelegram decode(IOKnxTelegram sent) {
        IOKnxTelegram received = new IOKnxTelegram();
        byte[] bytes = sent.toByteArray();
        received.write(bytes, 0, bytes.length);
        assertEquals(IOKnxTelegram.IOKnxTelegramValidity.KNX_TELEGRAM_VALID, received.getValidity());
        return received;
    }
}
